/*
 * Holds the app's Android permissions in mandatory, offered and on-demand sets, filled once when
 * the single instance is built, each with a string-resource title. Device features, the overlay
 * setting and the API level decide which permission lands in which set. Callers combine Kind flags
 * into a bitmask, and gather() turns that mask into a permission set. getPermissions(),
 * missingPermissions() and checkPermissionsGranted() then use that set or filter it against live
 * grant checks, while checkCachedPermission() keeps single results until resetPermissionCache().
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Permissions
{
    /**
     * Created lazily by get().
     */
    private static Permissions sInstance = null;

    //----------------------------------------------------------------------

    public enum Kind
    {
        /**
         * Bit flags, so several kinds can be ORed into one mask.
         */
        MANDATORY (0x01),
        OFFERED   (0x02),
        ON_DEMAND (0x04);
       
        private final int mKind;

        Kind(int value) {
            mKind = value;
        }

        //----------------------------------------------------------------------

        public static int combine(Kind... kinds) {
            // Example: combine(MANDATORY, ON_DEMAND) gives 0x01 | 0x04 = 5; a kind given twice
            // changes nothing, and no arguments give 0.
            int val = 0;

            for (Kind kind : kinds) {
                val |= kind.mKind;
            }
            return val;
        }
        
        /**
         * Exact match on a single bit value; a mask with several bits set yields null.
         */
        private static Kind search(int value)
        {
            for (Kind kind : values())
            {
                if (kind.mKind == value)
                    return kind;
            }
            return null;
        }
    }

    //----------------------------------------------------------------------

    private final Set<String> mMandatory;
    private final Set<String> mOnDemandPermissions;
    private final Set<String> mOfferedPermissions;
    private final Map<String, Integer> mDescriptions;
    /**
     * Last result of checkPermissionGranted() per permission, filled on the first
     * checkCachedPermission() call for it.
     */
    private final Map<String, Boolean> mCachedPermission = new HashMap<>();

    //----------------------------------------------------------------------

    private Permissions()
    {
        // Each map goes from permission name to the string resource of its title.
        Map<String,Integer> onDemandPermission = new HashMap<>();
        Map<String,Integer> offeredPermission  = new HashMap<>();
        Map<String,Integer> mandatoryPermission = new HashMap<>();

        mandatoryPermission.put(Manifest.permission.ACCESS_NETWORK_STATE, R.string.permission_title_network_state);
        mandatoryPermission.put(Manifest.permission.ACCESS_WIFI_STATE, R.string.permission_title_wifi_state);
        mandatoryPermission.put(Manifest.permission.INTERNET, R.string.permission_title_internet);
        mandatoryPermission.put(Manifest.permission.NFC, R.string.permission_title_nfc);
        mandatoryPermission.put(Manifest.permission.RECEIVE_BOOT_COMPLETED, R.string.permission_title_boot);
        mandatoryPermission.put(Manifest.permission.WAKE_LOCK, R.string.permission_title_wake_lock);

        // The overlay permission is mandatory unless the app runs in non-overlay mode.
        if (!YellowFleetApp.isNonOverlay()) {
            mandatoryPermission.put(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_title_overlay);
        }

        if (Device.get().hasCamera()) {
            onDemandPermission.put(Manifest.permission.CAMERA, R.string.permission_title_camera);
        }

        if (Device.get().hasBluetoothLE())
        {
            onDemandPermission.put(Manifest.permission.BLUETOOTH_ADMIN, R.string.permission_ble_admin);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                onDemandPermission.put(Manifest.permission.BLUETOOTH_SCAN, R.string.permission_ble_search);
                onDemandPermission.put(Manifest.permission.BLUETOOTH_CONNECT, R.string.permission_ble_connect);
            }
            else
                onDemandPermission.put(Manifest.permission.BLUETOOTH, R.string.permission_ble_legacy);
        }

        // From API 33 posting notifications needs a runtime permission; lower levels require
        // storage read instead, and up to API 28 storage write as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mandatoryPermission.put(Manifest.permission.POST_NOTIFICATIONS, R.string.permission_title_post_notification);
        }
        else
        {
            mandatoryPermission.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_title_storage);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                mandatoryPermission.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_title_storage);
            }
        }

        offeredPermission.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_title_fine_location);

        // Listed on demand from API 29 for its title, but gather() strips it from every result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onDemandPermission.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_title_background_location);
        }

        // Phone state, and from API 26 phone numbers, are mandatory below API 29 and on demand
        // from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onDemandPermission.put(Manifest.permission.READ_PHONE_STATE, R.string.permission_title_phone_state);
        }
        else {
            mandatoryPermission.put(Manifest.permission.READ_PHONE_STATE, R.string.permission_title_phone_state);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                onDemandPermission.put(Manifest.permission.READ_PHONE_NUMBERS, R.string.permission_title_phone_number);
            } else {
                mandatoryPermission.put(Manifest.permission.READ_PHONE_NUMBERS, R.string.permission_title_phone_number);
            }
        }
        // Hands the device and the mandatory map to SpecialPermissions before the sets are frozen.
        SpecialPermissions.add(Device.get(), mandatoryPermission);

        // Read-only views of the maps' key sets.
        mMandatory = Collections.unmodifiableSet(mandatoryPermission.keySet());
        mOnDemandPermissions = Collections.unmodifiableSet(onDemandPermission.keySet());
        mOfferedPermissions = Collections.unmodifiableSet(offeredPermission.keySet());

        // A permission found in several maps keeps the last title put: offered beats on-demand,
        // which beats mandatory.
        mDescriptions = new HashMap<>();
        mDescriptions.putAll(mandatoryPermission);
        mDescriptions.putAll(onDemandPermission);
        mDescriptions.putAll(offeredPermission);
    }

    //----------------------------------------------------------------------

    public synchronized static Permissions get()
    {
        // Synchronized, so first calls made at the same time still build only one instance.
        if (sInstance == null) {
            sInstance = new Permissions();
        }
        return sInstance;
    }

    //----------------------------------------------------------------------

    private Collection<String> gather(int kind)
    {
        Set<String> kindSet = new HashSet<>();

        // Tests bits 1, 2 and 4, one per Kind, and ignores higher bits. Example: mask 5 collects
        // the mandatory set plus the on-demand and offered sets, since ON_DEMAND also pulls in the
        // offered set.
        for (int i = 0; i < Kind.values().length; i++)
        {
            int kindId = (1 << i);

            if ((kind & kindId) != 0)
            {
                Kind type = Kind.search(kindId);

                if (type != null)
                {
                    Set<String> permissions = null;

                    switch (type)
                    {
                        case MANDATORY :
                            permissions = mMandatory;
                            break;

                        case ON_DEMAND : {
                            permissions = new HashSet<>(mOfferedPermissions);
                            permissions.addAll(mOnDemandPermissions);
                        } break;

                        case OFFERED   :
                            permissions = mOfferedPermissions;
                            break;
                    }

                    // Set union, so a permission shared by several kinds appears once.
                    kindSet.addAll(permissions);
                }
                else
                    Logger.get().e("GpsTracker-Permissions", "Kind " + kindId + " could not be found!");
            }
        }

        // ACCESS_BACKGROUND_LOCATION is always dropped; the loop stops there because a set holds
        // each value once.
        Iterator<String> iterator = kindSet.iterator(); 
        
        while (iterator.hasNext())
        {
            String perm = iterator.next();
            if (perm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            {
                iterator.remove();
                break;
            }
        }
        // A fresh set on each call, so callers may change it.
        return kindSet;
    }

    public String getPermissionTitle(Context context, String permission)
    {
        // Unknown permissions fall back to the raw permission name.
        Integer resId = mDescriptions.get(permission);

        if (resId != null)
            return context.getString(resId);

        return permission;
    }

    //----------------------------------------------------------------------

    public void resetPermissionCache() {
        mCachedPermission.clear();
    }

    //----------------------------------------------------------------------

    public boolean checkCachedPermission(Context context, String permission)
    {
        // A cached false stays false until resetPermissionCache(), even after the user grants the
        // permission.
        Boolean granted = mCachedPermission.get(permission);
        if (granted == null)
        {
            granted = checkPermissionGranted(context, permission);
            mCachedPermission.put(permission, granted);
        }
        return granted;
    }

    //----------------------------------------------------------------------

    public boolean checkPermissionGranted(Context context, String permission)
    {
        // Overlay and write-settings access are checked through Settings rather than
        // checkSelfPermission.
        if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            return Settings.canDrawOverlays(context);
        }
        if (permission.equals(Manifest.permission.WRITE_SETTINGS)) {
            return Settings.System.canWrite(context);
        }
        
        boolean granted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        return granted;
    }

    //----------------------------------------------------------------------

    public boolean checkPermissionsGranted(Context context, String[] permissions)
    {
        // After the first failure, the rest are skipped through short-circuit; an empty array
        // gives true.
        boolean granted = true;

        for (String perm : permissions)
        {
            if (!granted || (checkPermissionGranted(context, perm) == false))
                granted = false;
        }
        return granted;
    }

    //----------------------------------------------------------------------

    public Collection<String> getPermissions(int kind) {
        return gather(kind);
    }

    //----------------------------------------------------------------------

    public Collection<String> missingPermissions(Context context, int kind)
    {
        // Removes granted permissions from the fresh set, leaving the missing ones; mask 0 gives
        // an empty result.
        Collection<String> permissions = gather(kind);
        Iterator<String> iterator = permissions.iterator();
        
        while (iterator.hasNext())
        {
            String perm = iterator.next();
            if (checkPermissionGranted(context, perm))
                iterator.remove();
        }
        return permissions;
    }

    //----------------------------------------------------------------------

    public boolean checkPermissionsGranted(Context context, int kind)
    {
        // Same check as the array version, but on the gathered set, so background location is
        // never tested.
        Collection<String> permissions = gather(kind);
        
        boolean granted = true;

        for (String perm : permissions)
        {
            if (!granted || (checkPermissionGranted(context, perm) == false))
                granted = false;
        }
        return granted;
    }
}
