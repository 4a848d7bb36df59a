/*
 * Reports the device and app details to the portal as PNA 40. The event path runs gather and then
 * PreparePna40 on the resulting JSON. If handling fails, onPnaError sends a cached fallback string
 * with empty device fields and only this app's entry. PreparePna40 chooses between Base64 of gzip
 * (type 2) and plain text (type 1).
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNA_12_FirmwareRequest extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
  {
    private static final String TAG = "PNA_12_FirmwareRequest";
    /**
     * Fallback JSON, built lazily on first use and kept for the life of the process.
     */
    private static String ERROR_PAYLOAD;

    @Override
    public Void onEventProcessing(Graph.Completer<?> source, String event, Object data) throws Throwable
      {
        Logger.get().d(TAG, "onEventProcessing()");
        processInternal();

        return null;
      }

    @Override
    public boolean onPnaError(int pna, Throwable ex) throws IOException
      {
        Logger.get().e(TAG, "Failed on properly creation", ex);
        // Passed as a String, so PreparePna40 sends it as type 1 without compression.
        PreparePna40(getErrorPayload());
        return true;
      }

    /**
     * Synchronized so that concurrent first calls build the payload once. Locale.ENGLISH fixes the
     * digits of the numeric fields. The package name is a literal here, whereas gather asks the
     * context for it at runtime.
     */
    private static synchronized String getErrorPayload()
      {
        if(ERROR_PAYLOAD == null)
            ERROR_PAYLOAD = String.format(Locale.ENGLISH,
                    "{\"manufacturer\":\"\",\"model\":\"\",\"deviceId\":\"\",\"sdk\":%1$d,\"launcher\":\"\",\"apps\":[{\"packageName\":\"de.belmeza.yellowfleetapp.activities\",\"version\":\"%2$s\",\"versionCode\":%3$d,\"flavor\":\"%4$s\"}]}",
                    Build.VERSION.SDK_INT,
                    YellowFleetApp.getVersionName(),
                    YellowFleetApp.getVersionCode(),
                    BuildConfig.FLAVOR);
        return ERROR_PAYLOAD;
      }

    /**
     * Collects manufacturer, model, device id, SDK level, current launcher and an apps array. The
     * garminSdk field is added only on Garmin devices, the launcher app only if installed, and the
     * navigator entry only for PTV when it returns non-null info.
     */
    public static JSONObject gather() throws JSONException
      {
        JSONObject data = new JSONObject().put("manufacturer", Build.MANUFACTURER)
                                          .put("model", Build.MODEL)
                                          .put("deviceId", DeviceIdentification.get().DeviceId)
                                          .put("sdk", Build.VERSION.SDK_INT)
                                          .put("launcher", DeviceUtils.getCurrentLauncher(YellowFleetApp.getAppContext()));

        if(Device.get().isGarmin())
            data.put("garminSdk", String.format(YellowFleetApp.PortalMassageLocale, "%.2f", Device.get().Sdk()).replace(",", "."));

        JSONArray apps = new JSONArray().put(new JSONObject().put("packageName", YellowFleetApp.getAppContext().getPackageName())
                                                             .put("version", YellowFleetApp.getVersionName())
                                                             .put("versionCode", YellowFleetApp.getVersionCode())
                                                             .put("flavor", BuildConfig.FLAVOR));
        try
          {
            // NameNotFoundException means the launcher package is not installed; its entry is then
            // left out of apps.
            PackageInfo info = YellowFleetApp.getAppContext().getPackageManager().getPackageInfo("de.belmeza.yellowfoxlauncher", 0);
            apps.put(new JSONObject().put("packageName", info.packageName)
                                     .put("version", info.versionName)
                                     .put("versionCode", AppUtils.extractVersionCode(info)));
          }
        catch(PackageManager.NameNotFoundException ignore)
          {
          }

        if(Navigator.get().type() == Navigator.Type.PTV)
          {
            // getNavigatorInfo may return null, in which case no navigator entry is added.
            JSONObject jsNavi = Navigator.get().getNavigatorInfo();
            if(jsNavi != null)
                apps.put(jsNavi);
          }

        data.put("apps", apps);

        return data;
      }

    private static void processInternal() throws Exception
      {
        JSONObject data = gather();
        PreparePna40(data);
      }

    /**
     * Accepts a JSONObject or a String. Any other type, including null, sends nothing.
     */
    public static void PreparePna40(Object content) throws IOException
      {
        if(content instanceof JSONObject)
          {
            String message = content.toString();
            // Bytes come from the default charset, are gzipped, then Base64-encoded with Base64YF.
            String compressed = Base64YF.encode(GzipUtils.compress(message.getBytes()));

            // Send compressed only if it is shorter than the plain text
            boolean workable = compressed.length() < message.length();
            // Type code 2 marks the compressed payload and 1 the plain one. A small JSON whose
            // Base64 form is longer than itself goes out as 1 with the plain text.
            PNAProcessor
                    .number(40)
                    .addValues(workable ? 2 : 1, workable ? compressed : message)
                    .handle();
          }
        else if(content instanceof String)
          {
            // Strings skip the size comparison and are sent as type 1.
            PNAProcessor
                    .number(40)
                    .addValues(1, content)
                    .handle();
          }
      }
  }
