package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.communication.event.PngEventData;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedPayloadCdt;
import de.belmeza.yellowfleetapp.upload.event.data.Response;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.CheckSumUtils;
import de.belmeza.yellowfleetapp.utils.Converter;

import java.util.concurrent.TimeoutException;

/**
 * Message pairing for sending a fragment to the ABox and receiving a response for the uploaded fragment.
 *
 */
public class Png362_363_UploadCdt extends YfMessagePairing<ProvidedPayloadCdt, PngEventData, Response>
{
	private static final String TAG = "UploadManager";

	@SuppressWarnings({"MagicNumber", "UnusedReturnValue"})
	public Png362_363_UploadCdt() {
		super(Globals.DELAY_TIME_OUT, false);


		init(Node.PNG362.toGraph(), cdt -> {
			// Checksum and Base64 cover only the first mPayloadSize bytes, because the buffer may
			// hold fewer read bytes than its length.
			byte checkSum = CheckSumUtils.createCheckSum(cdt.mPayload, cdt.mPayloadSize);
			String base64 = Base64YF.encode(cdt.mPayload, 0, cdt.mPayloadSize);
			// The one-byte checksum goes out as a hex string after the Base64 payload.
			String hexValue = Converter.byteArrayToHexString(new byte[]{checkSum});
			int count = 0;
			Response response = null;

			// The same fragment is resent after a timeout. Since count starts at 0 and the limit
			// is ++count > 3, there are at most four sends before the timeout is rethrown.
			while(true) {
				// Reset on every round so a retry cannot see the answer meant for the previous
				// send.
				resetResponse();

				if(!MessageQueueManager.SerialMessage.instance().add("PNG|362|" + cdt.mUploadId + '|' + cdt.mFragmentId + '|' + cdt.mFragmentCount + '|' + base64 + '|' + hexValue + "|*"))
					throw new UploadException.Fatal(new IllegalStateException("No connection to accept a fragment."));

				// Wait for an asynchronous response of the box
				Logger.get().d(TAG, "[ABOX PNG 362 ->] Wait for response: " + cdt.mUploadId + ", fragment: " + cdt.mFragmentId);

				try {
					response = waitForYf(cdt.mParentPropagator.get(), null, null);
					break;
				}
				catch(UploadException.Fatal ex) {
					// retry up to three times on a timeout
					if(cdt.isCancelled() || !(ex.getCause() instanceof TimeoutException) || ++count > 3) {
						throw ex;
					}
				}

				// Cancellation seen after a tolerated timeout leaves the loop with response still
				// null.
				if(cdt.isCancelled())
					break;
			}

			// Nothing is verified when cancelled or when no answer arrived.
			if(cdt.isCancelled() || response == null)
				return;

			// Only result 1 triggers FRAGMENT_SEND_TCP, and get() blocks until it completes.
			// Result 0 accepts the fragment with no further step.
			if(verifyResponse(cdt, response)) {
				Graph.instance().start(Void.class, Node.FRAGMENT_SEND_TCP.toGraph(), cdt).get();
			}
		}, Node.PNG363.toGraph(), Response::makeFor);
	}

	/**
	 * Verify the response and cause exception, if the response not appropriate.
	 *
	 * @param cdt
	 *       Data object containing all relevant information for this upload
	 * @param response
	 *       Object containing the response of the ABox
	 * @return <code>true</code> if the ABox answered with result 1
	 * @throws Throwable
	 *       Cause of this exception may be {@link IllegalStateException} or {@link IllegalArgumentException}
	 */
	@SuppressWarnings("MagicNumber")
	private boolean verifyResponse(ProvidedPayloadCdt cdt, Response response) throws Throwable
	{
		if(!response.uploadId().equals(cdt.mUploadId))
			throw new UploadException.Package(new IllegalStateException("Wrong upload Id (" + response.uploadId() + " / " + cdt.mUploadId + ")."), Globals.DELAY_ON_ERROR);
		if(response.fragmentId() != cdt.mFragmentId)
			throw new UploadException.Package(new IllegalStateException("Invalid fragment response (" + response.fragmentId() + '/' + cdt.mFragmentId + ')'), Globals.DELAY_ON_ERROR);

		// Upload id and fragment id must match first. Codes -4 to -2 become Package errors with
		// DELAY_ON_ERROR, and any code besides 0 and 1 is Fatal.
		switch(response.result()) {
			case -4: throw new UploadException.Package(new IllegalStateException("Resent message because wrong check sum"), Globals.DELAY_ON_ERROR);
			case -3: throw new UploadException.Package(new IllegalArgumentException("Wrong fragment id of box upload."), Globals.DELAY_ON_ERROR);
			case -2: throw new UploadException.Package(new IllegalArgumentException("Wrong upload id of current box upload."), Globals.DELAY_ON_ERROR);
			case 0:
			case 1: break;
			default: throw new UploadException.Fatal(new IllegalStateException("Invalid Response " + response.result()));
		}

		return response.result() == 1;
	}

	@Override
	protected Response createEmpty() {
		return Response.makeEmpty();
	}
}
