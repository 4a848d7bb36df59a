/*
 * Handles portal message 858 by resetting failed uploads. It reads a reset type and a where
 * clause, stops the upload manager, and runs UploadManager.resetFailedUploadsBy on later
 * background stages. Once that chain completes, it answers with another 858 message.
 * onEventProcessing returns before any reset has happened. Whatever the outcome, uploads are
 * unlocked and processing is started again at the end.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

public class PNA_858_ResetUploadsOverPna extends IEventHandler<Void> {
    private static final String TAG = "YFFormPNA858_ResetUploads";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        String[] lnValues = Helper.getValues(data);

        Helper.testValueCount(TAG, 858, lnValues, 8);

        // values[5] - reset type
        // values[6] - where clause
        final UploadManager.ResetType type = UploadManager.ResetType.fromPNA(lnValues[5]);

        // fromPNA above runs before stop(), so an unknown reset type fails synchronously and
        // uploads are never stopped. The empty where-clause check, by contrast, runs inside the
        // chain and reaches the completion handler as ex.
        UploadManager.instance().stop().thenApplyAsync(v -> {
            // Check for incorrect data.
            if (lnValues[6].trim().isEmpty()) {
                throw new IllegalArgumentException("Incorrect where parameter.");
            }

            return    Pair.create(type, lnValues[6]);
        }).thenApplyAsync(p ->       UploadManager.resetFailedUploadsBy(0L, p.second, p.first))
          .whenCompleteAsync((result, ex) -> {
              // Unlocking comes first and runs in every branch, including failure, so an error
              // never leaves uploads locked.
              UploadManager.instance().unlockUploads();

              // INFO_ONLY marks the action as an estimate in both the log and the reply text.
              final String atAction = (type == UploadManager.ResetType.INFO_ONLY) ? "uploadResetOverPna(estimate)" : "uploadResetOverPna()";

              if (ex != null) {       // ----- HANDLE ERROR ------------------------------------------------------------------------

                  YFErrorHandler.handleError(ex, 5001);
                  Logger.get().e(TAG, atAction, ex);

                  // Status 1 carries the exception message back to the portal.
                  PNAProcessor.number(858).addValues(1, ex.getMessage() )
                              .handle();

              } else if (result == 0) {   // no upload record updated ----------------------------------------------------------------

                  Logger.get().d(TAG, atAction + " Result of PNF-queue is empty.");

                  PNAProcessor.number(858).addValues(0, "Result of PNF-queue is empty.")
                              .handle();

              } else {                             // some uploads are updated ---------------------------------------------------

                  Logger.get().d(TAG, atAction + " of PNF-queue updates: " + result.intValue() );

                  // The upper 32 bits hold the total quantity.
                  final int qtyAll = (int)(result >>> 32);

                  // The low 32 bits (intValue) hold the updated count. Example: result
                  // 0x0000000A_00000004 gives qtyAll 10 and 4 updated, reported as "4/10". When
                  // the total does not exceed the count, only the count is sent.
                  if (qtyAll > result.intValue()) {
                      PNAProcessor.number(858).addValues(0, atAction + " of PNF-queue updates: " + result.intValue() + "/" + qtyAll)
                                              .handle();
                  } else {
                      PNAProcessor.number(858).addValues(0, atAction + " of PNF-queue updates: " + result.intValue())
                                              .handle();
                  }

                  Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);

              }

              // Called after the reply in every branch, so upload processing resumes whether or
              // not the reset worked.
              UploadManager.instance().process();
          });

        return null;
    }
}
