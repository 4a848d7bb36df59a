/*
 * Unpacks car properties sent by the portal and hands them to pending car-property requests. The
 * sixth message value is Base64 decoded, gunzipped and parsed as a JSON array, and each entry's
 * first key, lowercased, becomes a map key for a {name, value} object. The map, or any error
 * raised on the way, goes to CarProperties.processAllRequests with the forced cache mode, so the
 * waiting requests are answered either way.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNA_156_CarProperties extends IEventHandler<Void> {
    private static final String TAG = "PNA_156_CarProperties";

    /**
     * \brief    Car property data sent by the portal as a gzip compressed, Base64 encoded JSON array.
     * Every array entry contributes its first key/value pair as a property.
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        try {
            String[] values = Helper.getValues(argument);
            // Index 5 holds the payload; the message number and the expected count of 7 go to
            // Helper.testValueCount first.
            Helper.testValueCount(TAG, 156, values, 7);

            byte[] carPropertiesCompressed = Base64YF.decode(values[5]);
            // The decompressed bytes become text with the platform default charset.
            String carPropertiesJsonArrayString = new String(GzipUtils.decompress(carPropertiesCompressed));

            JSONArray carPropertiesJsonArray = new JSONArray(carPropertiesJsonArrayString);
            Map<String, JSONObject> carProperties = new HashMap<>();
            for (int i = 0; i < carPropertiesJsonArray.length(); i++) {
                JSONObject propertyJsonObject = carPropertiesJsonArray.getJSONObject(i);
                Iterator<String> iterator = propertyJsonObject.keys();
                // Entries without keys are skipped, and keys after the first are ignored.
                if (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = propertyJsonObject.getString(key);
                    String keyLower = key.toLowerCase(Locale.ROOT);
                    JSONObject car = new JSONObject().put("name", keyLower).put("value", value);
                    // Lowercasing merges keys that differ only in case, so with "Color" followed
                    // by "COLOR" the later entry wins under "color".
                    carProperties.put(keyLower, car);
                }
            }

            CarProperties.processAllRequests(ApiUtils.CacheDefines.FORCED, carProperties);
        } catch (Throwable th) {
            // Too few values and bad Base64, gzip or JSON all end here and reach the same requests
            // as a failure.
            CarProperties.processAllRequests(ApiUtils.CacheDefines.FORCED, th);
        }

        return null;
    }
}
