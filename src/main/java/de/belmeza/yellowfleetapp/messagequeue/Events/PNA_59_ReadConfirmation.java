/*
 * Takes read confirmations for chat messages (message 59) and advances the stored last-read time.
 * Field 5 selects plain (1) or Base64 gzip (2) JSON. Its members are keyed "0", "1" and so on,
 * each with a createdOn time in seconds and a state. The newest read confirmation later than the
 * cached time is saved, and the chat messages are rescanned on the UI thread. A failure is
 * reported as a system-log message 18.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONObject;

public class PNA_59_ReadConfirmation extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
  private static final String TAG = "ChatMessageModule-PNA59_Confirmation";

  @Override
  public Void onEventProcessing(
          final Graph.Completer<?> completer, final String inItem, final Object data)
          throws Throwable {
    final String[] parts = Helper.getValues(data);
    Helper.testValueCount(TAG, 59, parts, 8);

    // Parse content
    final String messageStr;
    int contentType = Integer.parseInt(parts[5]);
    switch (contentType) {
      case 1:
        messageStr = parts[6];
        break;

      case 2:
        final byte[] bytes =
                GzipUtils.decompress(Base64YF.decode(parts[6]));
        messageStr = new String(bytes);
        break;

      default:
        throw new Exception("Unknown content type.");
    }

    // Cache current last read confirmation time
    final long cachedReadConfirmation = ConfigurationManager.Chat.lastReadConfirmation();
    long lastReadConfirmation = cachedReadConfirmation;

    // Parse json of last read timestamps
    JSONObject confirmations = new JSONObject(messageStr);

    // Check all confirmations
    for(int userId = 0;; userId++)
    {
      // Keys are read in order from "0", and the first missing key ends the loop, so entries after
      // a gap are never seen.
      final JSONObject confirmation = confirmations.optJSONObject(String.valueOf(userId));
      if (confirmation == null) break;

      // Confirmation timestamp, Portal uses seconds
      final long confirmationTime = (confirmation.getLong("createdOn") + 1) * 1000;

      // Check if above last know time, and is read message state
      if (confirmation.getInt("state") == ChatMessage.MsgStatus.MSG_READ.toPNA() && confirmationTime > lastReadConfirmation)
      {
        // Example: createdOn 1700 gives (1700 + 1) * 1000 = 1701000 ms. It becomes the new time
        // only for a read state and only if it exceeds both the cached time and every earlier
        // entry, so the maximum wins.
        lastReadConfirmation = confirmationTime;
      }
    }

    // Check if an update is available
    if (lastReadConfirmation != cachedReadConfirmation)
    {
      // Only a strictly later time is stored; equal or older confirmations leave the setting
      // unchanged.
      Logger.get().d(TAG,"New last read time received: " + DateTimeUtils.toLogString(lastReadConfirmation));
      ConfigurationManager.Chat.lastReadConfirmation(lastReadConfirmation);

      // Reload chat messages
      ChainableFuture.runAsyncUI(() -> ChatMessageObserver.instance().rescan());
    }
    else
    {
      // Also reached when the JSON is empty or holds no read state.
      Logger.get().w(TAG,"Last read time is not accepted: " + DateTimeUtils.toLogString(lastReadConfirmation));
    }

    return null;
  }

  @Override
  public boolean onPnaError(int pna, final Throwable e) throws Throwable {
    Logger.get().e(TAG, "Failure", e);

    // The failure is sent as message 18, not 59, and carries the exception text; true is returned
    // afterwards.
    PNAProcessor.number(18)
            .addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 59 failed: " + e)
            .handle();

    return true;
  }
}
