/*
 * Waits for the portal's verification of a whole upload and fails with a Package error carrying
 * the five-minute delay when the upload id or the checksum differs. Whatever the outcome,
 * exceptions included, the upload's saved fragment progress is completed, so any later attempt
 * sends every fragment again from number 1.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedVerify;
import de.belmeza.yellowfleetapp.upload.event.data.Response;

public class Pna364_UploadVerification extends YfMessagePairing<ProvidedVerify, String, Response> {
    private static final String TAG = "UploadManager";

    public Pna364_UploadVerification() {
        super(Globals.DELAY_TIME_OUT, true);
        init(Node.WAIT_FOR_VERIFY.toGraph(), (payload) -> {
            Logger.get().d(TAG, "[PNA 364 ->] Wait for response: " + payload.mUploadId + ", sum: " + payload.mCheckSum);
            try {
                // Two predicates are passed, one matching upload id and checksum and one matching
                // only the upload id; the checks below still reject a response whose checksum
                // differs.
                final var response = waitForYf(payload.mParentPropagator.get(), resp -> payload.mUploadId.equals(resp.uploadId()) && payload.mCheckSum.equals(resp.checkSum()),
                    (point -> payload.mUploadId.equals(point.uploadId())));

                if( !payload.mUploadId.equals(response.uploadId()) )
                    throw new UploadException.Package(new IllegalStateException("Wrong upload Id (" + payload.mUploadId + " / " + response.uploadId() + ")."), Globals.DELAY_ON_ERROR);

                if( !payload.mCheckSum.equals(response.checkSum()) )
                    throw new UploadException.Package(new IllegalStateException("Invalid Checksum. File: " + payload.mCheckSum + " Portal: " + response.checkSum()), Globals.DELAY_ON_ERROR);

                resetResponse();
                Logger.get().d(TAG, "[PNA 364 ->] File " + payload.mUploadId + " succeeded");
            }
            finally {
                UploadManager.instance().getPartStorage().complete(payload.mUploadId);
            }
        }, Node.PNA364.toGraph(), Response::makeFor);
    }

    @Override
    protected Response createEmpty() { return Response.makeEmpty(); }
}
