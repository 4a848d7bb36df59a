/*
 * Answers a !19 telegram with the list of launchable apps on the device. onEventProcessing checks
 * the value count, reads an option bit mask from values[5] and calls installedApps. installedApps
 * queries all MAIN/LAUNCHER activities, builds one JSON object per app and sends the result as a
 * gzip-compressed, Base64-encoded !19 reply with status 0. Any exception goes to onPnaError, which
 * logs it and sends !19 with status 1 and the exception message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.BitUtils;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regelt !19 Verhalten
 */
public class PNA_19_InstalledApps extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    
    private static final String TAG = "PNA_19_InstalledApps";
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        // Ermitteln der zusätzlichen gewünschten Infos
        
        final String[] values = Helper.getValues(obj);
        
        // values[5] is read only after the count check; a non-numeric value there makes
        // Integer.parseInt throw, which ends in the status 1 reply.
        Helper.testValueCount(TAG, 19, values, 7);
        
        // Mögliche gewünschte Zusatzinfos, wie Classname und Dateiname
        final int options = Integer.parseInt(values[5]);
        
        installedApps(options);
        
        return null;
    }
    
    @Override
    public boolean onPnaError(int pna, Throwable e) {
        Logger.get().a(TAG, "processPna_InstalledApps()", e);
        PNAProcessor.number(19).addValues(1, e.getMessage()).handle();
        return true;
    }
    
    /**
     * Listet alle installierten Apps auf (optional mit zusätzliche gewünschten Infos, wie ClassName und Dateiname)
     * @param options optionale zusätzliche Infos
     */
    private static void installedApps(int options) throws Exception {
        // Parameter übernehmen
        final Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // optionale zusätzliche Informationen
        final boolean addSystemApps = BitUtils.bitIsSet(options, 1);
        final boolean addFileName   = BitUtils.bitIsSet(options, 2);
        final boolean addName       = BitUtils.bitIsSet(options, 3);
        
        // Liste aller verfügbaren Programme erstellen
        final PackageManager       manager = YellowFleetApp.getAppContext().getPackageManager();
        // Every activity with MAIN and LAUNCHER is returned, so an app with several launcher
        // activities appears once per activity.
        final List<ResolveInfo>    infos   = manager.queryIntentActivities(mainIntent, 0);
        final JSONArray            apps    = new JSONArray();
        
        for (final ResolveInfo info : infos) {
            // getPackageInfo throws if the package is no longer installed, which stops the whole
            // list and leads to the error reply.
            final PackageInfo pinfo = manager.getPackageInfo(info.activityInfo.packageName, 0);
            final File        file  = new File(info.activityInfo.applicationInfo.publicSourceDir);
            
            final String appName     = info.loadLabel(manager).toString();
            final String packageName = info.activityInfo.packageName;
            final String className   = info.activityInfo.name;
            // A missing versionName is sent as an empty string, so the JSON key is always present.
            final String versionName = (pinfo.versionName == null) ? "" : pinfo.versionName;
            final int    versionCode = AppUtils.extractVersionCode(pinfo);
            
            // Apps whose source path lies under /system/ are treated as system apps and skipped
            // unless the system-app bit is set.
            if (addSystemApps || !file.getAbsolutePath().startsWith("/system/")) {
                
                final JSONObject data = new JSONObject();
                data.put("appName", appName);
                data.put("packageName", packageName);
                data.put("versionName", versionName);
                data.put("versionCode", versionCode);
                
                if (addFileName) {
                    data.put("fileName", file.getAbsolutePath());
                }
                if (addName) {
                    data.put("className", className);
                }
                apps.put(data);
            }
        }
        
        // Alle Applications in dem Portal melden
        final JSONObject json = new JSONObject();
        json.put("apps", apps);
        json.put("createdOn", new DateTime());
        
        // The JSON text, including its createdOn timestamp, is compressed and encoded so it
        // travels as a single value after status 0.
        PNAProcessor.number(19).addValues(0, Base64YF.encode(GzipUtils.compress(json.toString().getBytes()))).handle();
    }
}
