/*
 * Turns a semicolon-separated list of firm feature codes into an active flag for each of five
 * known features and passes the result to FirmProperties requests. onEventProcessing checks each
 * of db, tr, t, dt and td against the sixth message value, and mapValueToEnum renames each code.
 * getJsonSchemaForCdtContainer then splits the flags into two containers, keyed by the first two
 * names in FirmProperties.SETTING_ENTRIES. If the message fails, onPnaError hands the exception to
 * the same requests.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PNA_158_Firmsettings extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "FirmProperties-" + "PNA158";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] pnaValues = Helper.getValues(argument);
        String cdtValues = pnaValues[5];

        String[] values = {"db", "tr", "t", "dt", "td"};
        // Matching is on whole, case-sensitive tokens: "db;t" marks driverBehaviour and toll
        // active and the other three inactive.
        String[] cdtValuesGiven = cdtValues.split(";");

        Map<String, JSONObject> firmfeaturesCDT = new HashMap<>();
        for (String value : values) {
            JSONObject obj = new JSONObject();

            boolean hasFeature = false;
            for (String cdtValue : cdtValuesGiven) {
                if (value.equals(cdtValue)) {
                    hasFeature = true;
                    break;
                }
            }

            obj.put("active", hasFeature);
            // Each of the five features gets an entry, so a code that is absent is sent explicitly
            // as inactive.
            firmfeaturesCDT.put(mapValueToEnum(value), obj);
        }

        FirmProperties.processRequests(ApiUtils.CacheDefines.FORCED, getJsonSchemaForCdtContainer(firmfeaturesCDT));

        return null;
    }

    /**
     * Only the five codes used by the loop are accepted; any other value throws
     * IllegalArgumentException.
     */
    public static String mapValueToEnum(String value) {
        switch (value) {
            case "db": // Driver Behaviour
                return "driverBehaviour";
            case "tr": // Time Recording
                return "timeRecording";
            case "t": // Toll
                return "toll";
            case "dt": // Driver Times
                return "driverTimes";
            case "td": // Tacho device
                return "tachoDevice";
            default:
                throw new IllegalArgumentException();
        }
    }

    private static JSONObject getJsonSchemaForCdtContainer(Map<String, JSONObject> firmfeaturesCDT) throws JSONException
    {
        JSONObject containerSettings = new JSONObject();
        JSONObject containerDeviceCdt = new JSONObject();
        JSONObject result = new JSONObject();

        for(Map.Entry<String, JSONObject> entry : firmfeaturesCDT.entrySet()) {
            // tachoDevice goes into the device container and the other four features go into the
            // settings container.
            if(!Objects.equals(entry.getKey(), "tachoDevice"))
                containerSettings.put(entry.getKey(), entry.getValue());
            else
                containerDeviceCdt.put(entry.getKey(), entry.getValue());
        }

        result.put(FirmProperties.SETTING_ENTRIES[0], containerSettings);
        result.put(FirmProperties.SETTING_ENTRIES[1], containerDeviceCdt);

        return result;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        FirmProperties.processRequests(ApiUtils.CacheDefines.FORCED, e);
        // The error goes to the waiting FirmProperties requests instead of a portal reply, and
        // false is returned.
        return false;
    }
}
