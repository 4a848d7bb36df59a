/*
 * Forwards trailer data from a message to Trailers. The payload in values[7] is either plain JSON
 * or, when values[6] is non-zero, Base64-encoded gzip of UTF-8 JSON. Its "trailers" array is
 * passed to Trailers.instance().notify together with the timestamp in values[5]. When notify
 * returns false, or processing throws, a system-log message is sent as PNA 18.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.Trailers;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNA_750_Trailer extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG = "Trailers_PNA_750";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {

        final String[] values = Helper.getValues(argument);

        // 9 values are expected: the timestamp at 5, the compression flag at 6 and the payload at
        // 7.
        Helper.testValueCount(TAG, 750, values, 9);

        long time = Long.parseLong(values[5]);

        String _params;
        // Any non-zero flag selects decoding. For example, "1" means Base64-decode, gunzip, then
        // read as UTF-8; "0" uses the text as is.
        if (Integer.parseInt(values[6]) != 0)
            _params = new String(GzipUtils.decompress(Base64YF.decode(values[7])), "UTF-8");
        else
            _params = values[7];

        JSONArray assets = new JSONObject(_params).getJSONArray("trailers");

        Logger.get().d(TAG, "Incoming for " + assets.length() + " trailers [" + assets + "]");

        // A false result is reported as a rejected, too-old timestamp, with values[1] included in
        // the text.
        if (!Trailers.instance().notify(time, assets))
            PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 750 (" + values[1] + ") was rejected: the timestamp is too old")
                    .handle();

        return null;
    }

    @Override
    public boolean onPnaError(final int event, final Throwable throwable) throws Throwable {
        // Errors are reported as PNA 18, not as a PNA 750 reply.
        PNAProcessor.number(18)
                .addValues( PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 750 failed [" + throwable.getMessage() + "]" )
                .handle();

        return true;
    }
}
