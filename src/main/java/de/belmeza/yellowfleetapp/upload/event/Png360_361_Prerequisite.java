package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.communication.event.PngEventData;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedPayloadCdt;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedSetup;
import de.belmeza.yellowfleetapp.upload.event.data.Response;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;

/**
 * The prerequisite message pairing to send the init header to the ABox to prepare an upload.
 *
 */
public class Png360_361_Prerequisite extends YfMessagePairing<File, PngEventData, Response>
{
	private static final String TAG = "UploadManager";

	public Png360_361_Prerequisite() {
		super(Globals.DELAY_TIME_OUT, false);

		// Sends on the PNG360 node; answers arriving on PNG361 are turned into a Response by
		// Response::makeFor.
		init(Node.PNG360.toGraph(), file -> {
			Graph.Completer completer = (Graph.Completer) mPropagator.get();
			String uploadId = StorageUtils.getFileNameWithoutExtension(file);
			// Cleared before sending so the wait below cannot pick up the answer to an earlier
			// request.
			resetResponse();

			// The request is one pipe-separated line ending in '*'. For example, file "abc.dat"
			// gives "PNG|360|abc|*".
			if(!MessageQueueManager.SerialMessage.instance().add("PNG|360|" + uploadId + "|*"))
				throw new UploadException.Fatal(new IllegalStateException("No connection to accept a fragment."));

			// Wait for an asynchronous response of the box
			Logger.get().d(TAG, "[ABOX PNG 360 ->] Wait for response: " + uploadId);
			final Response response = waitForYf(completer.get(), null, null);

			// A cancelled graph ends here without verifying or propagating anything.
			if(completer.get().isCancelled())
				return;

			verifyResponse(uploadId, response);
			Logger.get().d(TAG, "[ABOX PNG 360 ->] Response for " + uploadId + " succeeded -> upload file with chunk " + response.chunkSize());
			// Hands the file and the chunk size granted by the box to UPLOAD_FILE. Each chunk read
			// there starts a PNG362 graph and blocks on get(), so fragments go out one at a time.
			propagate(completer, Node.UPLOAD_FILE.toGraph(), new ProvidedSetup(file, response.chunkSize(), data -> Graph.instance().start(Void.class, Node.PNG362.toGraph(), new ProvidedPayloadCdt(data.mBuffer, data.mRead, data.mFragmentCount, data.mUploadId, data.mFragmentId, data.mPropagator)).get()));
		}, Node.PNG361.toGraph(), Response::makeFor);
	}

	/**
	 * Verify the response here and cause exception, if the response not appropriate.
	 *
	 * @param uploadId
	 *       Id of the upload to send to the ABox
	 * @param response
	 *       Object containing the response of the ABox
	 * @throws Throwable
	 *       Cause of this exception may be {@link IllegalStateException}
	 */
	@SuppressWarnings("MagicNumber")
	private void verifyResponse(String uploadId, Response response) throws Throwable
	{
		if(!uploadId.equals(response.uploadId()))
			throw new UploadException.Package(new IllegalStateException("Wrong upload Id (" + uploadId + " / " + response.uploadId() + ")."), Globals.DELAY_ON_ERROR);

		final int result = response.result();

		// Results -4 to -2 are recoverable Package errors with DELAY_ON_ERROR. Any other nonzero
		// result is Fatal. A zero result still needs a positive chunk size.
		if(result == -4 || result == -3 || result == -2)
			throw new UploadException.Package(new IllegalStateException("The ABox is busy."), Globals.DELAY_ON_ERROR);
		else if(result != 0)
			throw new UploadException.Fatal(new IllegalStateException("General error from the ABox: " + response.result()));
		else if(response.chunkSize() <= 0)
			throw new UploadException.Fatal(new IllegalStateException("The chunk size is invalid: " + response.chunkSize()));
	}

	@Override
	protected Response createEmpty() {
		return Response.makeEmpty();
	}
}
