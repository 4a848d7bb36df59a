/*
 * Handles the TCP fragment-send event: unless a matching response is already buffered, it sends
 * message 713 for the fragment and waits for the portal response with the same upload and fragment
 * id. The result code is then mapped to success or an UploadException. On success the fragment is
 * recorded in the part storage, so a resumed upload skips it, and buffered responses are cleared.
 * Buffering, waiting and the five-minute DELAY_TIME_OUT handling come from the pairing base class
 * via getIfAny, waitForYf and resetResponse.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.YfPortalMessage;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedPayload;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedPayloadTcp;
import de.belmeza.yellowfleetapp.upload.event.data.Response;

public class Pna363_UploadPackageResponse extends YfMessagePairing<ProvidedPayload, String, Response> {
    private static final String TAG = "UploadManager";

    public Pna363_UploadPackageResponse() {
        super(Globals.DELAY_TIME_OUT, true);
            init(Node.FRAGMENT_SEND_TCP.toGraph(), payload -> {
                // A response that came in before this fragment was sent is reused, so the fragment
                // is not sent a second time.
                Response response = getIfAny(resp -> payload.mUploadId.equals(resp.uploadId()) && payload.mFragmentId == resp.fragmentId());

                if( response == null ) {
                    if(payload instanceof ProvidedPayloadTcp) {
                        var tcpPayload = (ProvidedPayloadTcp)payload;
                        // Fields are joined with '|' in the order upload id, fragment id, fragment
                        // count, fragment id again, then the base64 payload.
                        var sendMsg = tcpPayload.mUploadId + "|" + tcpPayload.mFragmentId + "|" + tcpPayload.mFragmentCount + "|" + tcpPayload.mFragmentId + "|" + tcpPayload.mPayload;
                        var msg = YfPortalMessage.compile(713, DeviceIdentification.get().getImei(), sendMsg, GpsTracker.instance().now());

                        // Drops buffered responses of this upload before sending, so only a reply
                        // that arrives after this send can be matched below.
                        resetResponse(resp -> payload.mUploadId.equals(resp.uploadId()));
                        // A rejected queue add is Fatal, carrying no retry delay.
                        if( !MessageQueueManager.SerialMessage.instance().add(msg) )
                            throw new UploadException.Fatal(new IllegalStateException("No connection to accept a fragment."));
                    }

                    Logger.get().d(TAG, "[PNA 363 ->] Wait for response: " + payload.mUploadId + ", fragment: " + payload.mFragmentId);

                    response = waitForYf(payload.mParentPropagator.get(), null,
                            (point -> payload.mUploadId.equals(point.uploadId()) && payload.mFragmentId == point.fragmentId()));
                }

                // A cancelled upload returns here without checking the response or recording
                // progress.
                if( payload.isCancelled() ) return;

                // There are exactly three possible failure reasons:
                // 1) a wrong upload id
                // 2) a wrong fragment id
                // 3) a wrong check sum

                if( !response.uploadId().equals(payload.mUploadId) )
                    throw new UploadException.Package(new IllegalStateException("Wrong upload Id (" + response.uploadId() + " / " + payload.mUploadId + ")."), Globals.DELAY_ON_ERROR);

                if( response.fragmentId() != payload.mFragmentId )
                    throw new UploadException.Package(new IllegalStateException("Invalid fragment response (" + response.fragmentId() + "/" + payload.mFragmentId + ")"), Globals.DELAY_ON_ERROR);

                // Codes 0 and 1 mean success; -2, -3 and -4 become Package errors with the
                // five-minute DELAY_ON_ERROR; any other code is Fatal. Example: -4, a checksum
                // mismatch, throws Package with a delay of 300000 ms.
                switch (response.result()) {
                    default -> throw new UploadException.Fatal(new IllegalStateException("Invalid Response " + response.result())); // And this is really a fatal error.

                    case 0, 1 -> {}
                    case -2 -> throw new UploadException.Package(new IllegalArgumentException("Wrong upload id of current box upload."), Globals.DELAY_ON_ERROR);
                    case -3 -> throw new UploadException.Package(new IllegalArgumentException("Wrong fragment id of box upload."), Globals.DELAY_ON_ERROR);
                    case -4 -> throw new UploadException.Package(new IllegalStateException("Resent message because wrong check sum"), Globals.DELAY_ON_ERROR);
                }

                // Reached only after a success code, so the part storage holds only acknowledged
                // fragments.
                UploadManager.instance().getPartStorage().markAsUploaded(payload.mUploadId, payload.mFragmentId);

                resetResponse();
                Logger.get().d(TAG, "[PNA 363 ->] Fragment " + response.uploadId() + ", " + response.fragmentId() + " succeeded");
            }, Node.PNA363.toGraph(), Response::makeFor);
    }

    @Override
    protected Response createEmpty() { return Response.makeEmpty(); }
}
