/*
 * Answers PNA 141 with the order list item format, made of title, subtitle and destinations from
 * ConfigurationManager.Order. Success replies with status 0, a content type and the payload. On
 * failure, onPnaError replies with status 1 and the error message as text.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONObject;

public class PNA_141_GetOrderListItemFormat extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
  {
    private static final String TAG = "CrossTour-PNA141-GetFormat";

    @Override
    public Void onEventProcessing(Graph.Completer<?> source, String event, Object data) throws Throwable
      {
        Logger.get().d(TAG, "onEventProcessing()");

        JSONObject format = new JSONObject().put("title", ConfigurationManager.Order.getFormatTitle())
                                            .put("subtitle", ConfigurationManager.Order.getFormatSubtitle())
                                            .put("destinations", ConfigurationManager.Order.getFormatDestination());

        // Same size rule as PNA 40, but the type codes come from PNAProcessor.ContentType instead
        // of literals.
        String compressed = Base64YF.encode(GzipUtils.compress(format.toString().getBytes()));
        boolean workable = compressed.length() < format.toString().length();
        // Field order is status 0, content type, then either the Base64 gzip string or the plain
        // JSON text.
        PNAProcessor
                .number(141)
                .addValues(0,
                        workable ? PNAProcessor.ContentType.GZIP.toPna() : PNAProcessor.ContentType.TEXT.toPna(),
                        workable ? compressed : format.toString())
                .handle();

        return null;
      }

    @Override
    public boolean onPnaError(int pna, Throwable error) throws Throwable
      {
        Logger.get().a(TAG, "onEventProcessing()", error);
        PNAProcessor
                .number(141)
                .addValues(1, PNAProcessor.ContentType.TEXT.toPna(), error.getMessage())
                .handle();

        return false;
      }
  }
