/*
 * Decides whether location tracking is allowed and attaches GPS positions to queued messages. A
 * position is obtained from given coordinates or from GpsTracker and delivered on a chosen
 * executor; init() writes it into every message row still waiting for GPS. The approval state is
 * read from car properties, falling back to a value cached in shared preferences, then combined
 * with the cached Android location permissions into a setting state or a yes/no answer.
 * toggleLocationApproval drives a chain of dialogs in which each step hands the fragment to the
 * next, and every path ends by calling onResult exactly once, with either null or the approval to
 * act on.
 */
package de.belmeza.yellowfleetapp.core.gps;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class Gps {
    public static final String TAG = "GpsTracker";

    /**
     * Preference key holding the last raw approval value read from the car property; the
     * no-argument ApprovalStates constructor reads it back when the property lookup fails for any
     * reason other than NotAvailableError.
     */
    private static final String PREF_FALLBACK_LOCATION_APPROVAL = Gps.class.getName() + ".fallback.location.approval";

    public static void getLocation(final double latitude, final double longitude, Consumer<GpsPoint> onReady) {
        // Both coordinates being exactly zero counts as "no position supplied"; the tracker is
        // then asked, waiting at most one second, with the result delivered on the GUI executor.
        if (latitude == 0 && longitude == 0) {
            getLocation(1, TimeUnit.SECONDS, onReady, ExecutionType.GUI);
        } else {
            // Coordinates that were supplied are wrapped as-is and handed to onReady on the UI
            // thread; a failure inside onReady is only logged.
            ChainableFuture.runAsyncUI(() -> onReady.consume(new GpsPoint(latitude, longitude))).whenCompleteAsync(Logger.onFailedResult(TAG, "getLocation()"));
        }
    }

    /**
     * Asks the tracker for a fresh point and waits up to timeout; if the wait fails or times out,
     * the tracker's current point is used instead, so onReady still receives a point. If acquiring
     * the token or scheduling throws, the error is swallowed and onReady is not called.
     */
    private static void getLocation(int timeout, TimeUnit timeUnit, Consumer<GpsPoint> onReady, Executor exec) {
        try (GpsTracker.Token tk = GpsTracker.instance().acquire()) {
            ChainableFuture<GpsPoint> fp = tk.now(false);
            // The blocking get() runs inside produceAsync so the caller's thread never waits; the
            // completion handler then runs on exec.
            ChainableFuture.produceAsync(() -> fp.get(timeout, timeUnit)).whenCompleteAsync((p, e) -> {
                GpsPoint gp = p;
                if (e != null) {
                    Logger.get().e(TAG,"getLocation(" + timeout + ", " + timeUnit + ") failed: " + e);
                    gp = GpsTracker.instance().now();
                }
                onReady.consume(gp);
            }, exec);
        } catch (Throwable ignored) {
        }
    }

    public static void init() {
        // Waits up to five minutes on a background thread for a point and stamps it on pending
        // messages in both queue tables.
        getLocation(5, TimeUnit.MINUTES, p -> {
            // The event is published only when at least one row was updated, so listeners are not
            // woken when nothing was waiting.
            if(bulkSetMessageGps(p, "customdialogqueue", "pnatoyfqueue")) {
                Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
            }
        }, ExecutionType.THREAD);
    }

    /**
     * Updates every row whose status is "waiting for GPS" in each given table, within one
     * non-exclusive transaction, and reports whether any row changed. For example, with two
     * waiting rows in the first table and none in the second, cout ends at 2 and the result is
     * true.
     */
    public static boolean bulkSetMessageGps(GpsPoint p, String... tables) {
        int cout = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
        // A non-exclusive transaction lets readers continue while all tables are updated together.
        db.beginTransactionNonExclusive();
        try {
            ContentValues content = prepareDBContent(p);
            for (String table : tables)
                cout += db.update(table, content, "status = ?", new String[]{String.valueOf(MSG_STATE.STATUS_WAIT_OF_GPS.toDB())});
            // Reached only if every update succeeded; if any update throws, endTransaction rolls
            // back all of the tables' changes, because the transaction was not marked successful.
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            Logger.get().e(TAG,"bulkSetMessageGps failed", t);
        } finally {
            db.endTransaction();
        }

        return cout > 0;
    }

    /**
     * Because status is moved to READY_TO_SEND, updated rows no longer match the WAIT_OF_GPS
     * filter, so a later call does not overwrite their position.
     */
    private static ContentValues prepareDBContent(GpsPoint p) {
        ContentValues groundvalues = new ContentValues();

        // The fix flag is stored as 1 or 0 because SQLite has no boolean type.
        groundvalues.put("gpsfix", p.isValid() ? 1 : 0);
        groundvalues.put("gps", p.toGpsString());
        groundvalues.put("updatetime", System.currentTimeMillis());
        groundvalues.put("status", MSG_STATE.STATUS_READY_TO_SEND.toDB());
        return groundvalues;
    }

    /**
     * Resolves to false when either the dispatcher or the user has disabled location; otherwise
     * fine location must be granted, and for ENABLED_BY_DISPATCHER_HIGH on Android 10 or later
     * background location as well. For example, ENABLED_BY_DISPATCHER_LOW with only fine location
     * granted yields true.
     */
    public static ChainableFuture<Boolean> determineLocationEnabled() {
        return getLocationApproval(ApiUtils.CacheDefines.NORMAL).thenApplyAsync((s) -> {
            switch (s.mApproval) {
                case DISABLED_BY_DISPATCHER:
                case DISABLED_BY_USER:
                    return false;
            }

            // Uses the cached permission result, so a grant made since the cache was filled may
            // not be seen until resetPermissionCache is called, as retrieveSettingApproval does.
            boolean en = Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (s.mApproval == LocationApproval.ENABLED_BY_DISPATCHER_HIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                en = en && Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            return en;
        });
    }

    /**
     * Builds the approval from the two car properties and caches the raw value for later fallback.
     * If the properties are not available, the defaults (raw 3) are built and cached; any other
     * failure reuses the value cached earlier.
     */
    private static ChainableFuture<ApprovalStates> getLocationApproval(ApiUtils.CacheDefines defines) {
        return ChainableFuture.produceAsync(() -> {
            ApprovalStates approval;
            try {
                approval = new ApprovalStates(CarProperties.acquire(defines, CarProperties.Property.LOCATION_AVAILABILITY, CarProperties.Property.DISPLAY_LOCATION_STATE).get());

                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                        .putInt(PREF_FALLBACK_LOCATION_APPROVAL, approval.mRawApprovalFourStates)
                        .apply();

                if (defines == ApiUtils.CacheDefines.FORCED)
                    Logger.get().d(TAG,"getLocationApproval() - Location availability from car-property: " + approval.mApproval);
            } catch (Throwable ts) {
                // Failures from get() usually arrive wrapped, so the cause is unwrapped first; the
                // NotAvailableError test would otherwise never match.
                Throwable t = ts.getCause() != null ? ts.getCause() : ts;

                if (t instanceof CarProperties.NotAvailableError) {
                    approval = new ApprovalStates(null);

                    PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                            .putInt(PREF_FALLBACK_LOCATION_APPROVAL, approval.mRawApprovalFourStates)
                            .apply();

                    if (defines == ApiUtils.CacheDefines.FORCED)
                        Logger.get().d(TAG,"getLocationApproval() - Location availability as default: " + approval.mApproval);
                } else {
                    // This path does not overwrite the stored preference, so the last good value
                    // survives transient errors.
                    approval = new ApprovalStates();
                    if (defines == ApiUtils.CacheDefines.FORCED)
                        Logger.get().d(TAG,"getLocationApproval() - Location availability as fallback: " + approval.mApproval);
                }
            }

            // A forced refresh that finds location not disabled by the dispatcher clears the
            // "already informed" flag, so placeboOnDisabling shows its guide again the next time
            // the dispatcher disables location.
            if((defines == ApiUtils.CacheDefines.FORCED) && (approval.mApproval != LocationApproval.DISABLED_BY_DISPATCHER))
                ConfigurationManager.Gps.approvalOnDisable(false);

            return approval;
        });
    }

    /**
     * Maps approval and current permissions to the state shown in settings. With FORCED, it also
     * reports the recalculated portal state whenever it differs from the value read from the car.
     */
    public static ChainableFuture<SettingLocationState> retrieveSettingApproval(ApiUtils.CacheDefines defines) {
        return getLocationApproval(defines).thenApplyAsync((s) -> {
            if (defines == ApiUtils.CacheDefines.FORCED)
                Logger.get().i(TAG,"retrieveSettingApproval() - approval: " + s.mApproval + ", portal: " + s.mPortalState);

            // The cache is cleared first so that the checks below reflect permissions the user may
            // just have changed in system settings.
            Permissions.get().resetPermissionCache();

            boolean fineLocation = Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            // Below Android 10 there is no separate background permission, so it counts as
            // granted.
            boolean backgroundLocation = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            // Portal state: 3 when the user disabled location, 2 with fine and background, 1 with
            // fine only, 0 with neither. For example, on Android 9 with fine granted, background
            // counts as true, giving 2.
            final int portalState = (s.mApproval == LocationApproval.DISABLED_BY_USER) ? 3 : (fineLocation && backgroundLocation) ? 2 : fineLocation ? 1 : 0;
            if (defines == ApiUtils.CacheDefines.FORCED)
                Logger.get().i(TAG,"Calculated portal state: " + portalState);

            // mPortalState is -1 whenever the car did not report it, so a forced refresh then
            // always sends the new state.
            if ((defines == ApiUtils.CacheDefines.FORCED) && (portalState != s.mPortalState))
                sendNewGpsState(portalState);

            switch (s.mApproval) {
                case DISABLED_BY_DISPATCHER:
                    return SettingLocationState.DISABLED_BY_DISPATCHER;
                case ENABLED_BY_DISPATCHER_LOW:
                    return fineLocation ? SettingLocationState.ALL_OK : SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM;
                case ENABLED_BY_DISPATCHER_HIGH:
                    return (fineLocation && backgroundLocation) ? SettingLocationState.ALL_OK : SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM;
                case ENABLED_BY_USER:
                    return fineLocation ? SettingLocationState.ALL_OK : SettingLocationState.ENABLED_BY_USER_PERMISSION_ALARM;
                // Of the five approvals only DISABLED_BY_USER is left for the default branch.
                default:
                    return SettingLocationState.DISABLED_BY_USER;
            }
        });
    }

    private static void sendNewGpsState(int portalState) {
        // The value travels as a numbered message: over the API as the current driver when the
        // connection is external, otherwise handled locally by the processor.
        PNAProcessor processor = PNAProcessor.number(123).addValues(portalState);
        if (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL) {
            PnaOverApi.safeSend(false, Driver.get().getDriver(), processor.create(), null);
        } else {
            processor.handle();
        }
    }

    /**
     * Entry point for the settings toggle: reads the approval without forcing and branches on it
     * on the UI thread. Dispatcher-disabled shows the one-time guide, user-disabled asks for
     * confirmation, and anything else goes through the permission check.
     */
    public static <F extends Fragment> void toggleLocationApproval(boolean isFeatureEnhancedSafety, F activityOrFrag, int msgBoxColor, BiConsumer<F, LocationApproval> onResult) {
        getLocationApproval(ApiUtils.CacheDefines.NORMAL).thenAcceptUI((as) -> {
            // Make sure the fragment is still attached to an activity before showing dialogs
            GraphicHelper.ensureActivityBy(activityOrFrag);

            if (as.mApproval == LocationApproval.DISABLED_BY_DISPATCHER) {
                placeboOnDisabling(activityOrFrag, as.mApproval, onResult);
            } else if (as.mApproval == LocationApproval.DISABLED_BY_USER) {
                confirmForEnableGpsByUser(activityOrFrag, msgBoxColor, onResult);
            } else {
                checkAndGrantPermissions(activityOrFrag, msgBoxColor, isFeatureEnhancedSafety, as.mApproval, onResult);
            }
        });
    }

    /**
     * Without a dialog, returns null at once if the guide was already shown or fine location is
     * not granted. Otherwise the flag is set before the dialog, so the guide appears at most once
     * until getLocationApproval with FORCED clears the flag.
     */
    private static <F extends Fragment> void placeboOnDisabling(F activityOrFrag, LocationApproval current, BiConsumer<F, LocationApproval> onResult) throws Throwable {
        if(ConfigurationManager.Gps.approvalOnDisable() || !Permissions.get().checkCachedPermission(activityOrFrag.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            ConfigurationManager.Gps.approvalOnDisable(true);
            onResult.consume(activityOrFrag, null);
        } else {
            ConfigurationManager.Gps.approvalOnDisable(true);

            CharSequence content = TextManipulation.formatText(activityOrFrag.requireContext(), R.string.gps_approval_action_on_disabling_steps,
                    (i) -> i + ".", (part, pos) -> {
                        // Only items 1 to 4 of the formatted text are styled: part 0 bold, part 1
                        // black or white depending on the global theme flag.
                        if ((pos < 1) || (pos > 4)) {
                            return null;
                        } else if (part == 0) {
                            return new StyleSpan(Typeface.BOLD);
                        } else if (part == 1) {
                            return new ForegroundColorSpan(ConfigurationManager.GlobalUITheme.get() ? Color.BLACK : Color.WHITE);
                        }

                        return null;
                    });

            BaseDialogInline.advance(activityOrFrag, 1,
                    new BaseDialog.Builder(activityOrFrag).setTitle(R.string.gps_approval_action_on_disabling)
                            .setMessage(content)
                            .setPositiveButton(R.string.resume)
                            .setNegativeButton(android.R.string.cancel),
                    (frag, r) -> {
                        // Confirming passes the current approval (DISABLED_BY_DISPATCHER) on; any
                        // other button yields null.
                        if (r.action() == BaseDialog.ACTION_POSITIVE)
                            onResult.consume(frag, current);
                        else
                            onResult.consume(activityOrFrag, null);
                    }).showForResult(activityOrFrag, 1);

        }
    }

    /**
     * On OK, marks location as enabled by the user and continues with the permission check.
     * Because current is DISABLED_BY_USER and the safety flag is false, neither warning dialog can
     * follow: it either ends with null or goes on to fetch permissions without the background
     * request.
     */
    private static <F extends Fragment> void confirmForEnableGpsByUser(F activityOrFrag, int msgBoxColor, BiConsumer<F, LocationApproval> onResult) {
        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_title_fine_location)
                        .setMessage(R.string.gps_approval_enabling_by_user)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel),
                (frag, r) -> {
                    if (r.action() == BaseDialog.ACTION_POSITIVE) {
                        ConfigurationManager.Gps.enabledByUser(true);
                        checkAndGrantPermissions(frag, msgBoxColor, false, LocationApproval.DISABLED_BY_USER, onResult);
                    } else
                        onResult.consume(frag, null);
                }).showForResult(activityOrFrag, 1);
    }

    /**
     * Permissions count as sufficient when fine location is granted and, for
     * ENABLED_BY_DISPATCHER_HIGH on Android 10 or later, background location is granted; in every
     * other case the background-location disclosure must have been accepted.
     */
    private static <F extends Fragment> void checkAndGrantPermissions(F activityOrFrag, int msgBoxColor, boolean isFeatureEnhancedSafety, LocationApproval current, BiConsumer<F, LocationApproval> onResult) throws Throwable {
        if (Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) &&
                ((current == LocationApproval.ENABLED_BY_DISPATCHER_HIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ? Permissions.get().checkCachedPermission(YellowFleetApp.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                : ConfigurationManager.App.getHasBackgroundLocDisclosureAccepted())) {
            // With enhanced safety and sufficient permissions, a user-enabled state leads to the
            // dialog for turning location off, and a dispatcher-enabled state only to a notice;
            // otherwise nothing is left to do.
            if (isFeatureEnhancedSafety && (current == LocationApproval.ENABLED_BY_USER)) {
                warnForDisableGps(activityOrFrag, onResult);
            } else if (isFeatureEnhancedSafety && ((current == LocationApproval.ENABLED_BY_DISPATCHER_LOW) || (current == LocationApproval.ENABLED_BY_DISPATCHER_HIGH))) {
                notifyEnabledGpsByDispatcher(activityOrFrag, onResult);
            } else {
                onResult.consume(activityOrFrag, null);
            }
        } else {
            if (isFeatureEnhancedSafety && (current == LocationApproval.ENABLED_BY_USER)) {
                decisionForService(activityOrFrag, msgBoxColor, current, onResult);
            } else {
                // The background request is made only for ENABLED_BY_DISPATCHER_HIGH.
                launchLocationPermissionFetching(activityOrFrag, msgBoxColor, (current == LocationApproval.ENABLED_BY_DISPATCHER_HIGH), current, onResult);
            }

        }
    }

    /**
     * The dialog cannot be dismissed by touch or navigation, so one of the two buttons must be
     * chosen. "No" leads to the disable warning, "Yes" to permission fetching including background
     * location.
     */
    private static <F extends Fragment> void decisionForService(F activityOrFrag, int msgBoxColor, LocationApproval current, BiConsumer<F, LocationApproval> onResult) {
        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_title_fine_location)
                        .setMessage(R.string.gps_approval_enabling_by_user_service_start)
                        .setCancelable(false)
                        .setCancelableByNav(false)
                        .setPositiveButton(R.string.yes)
                        .setNeutralButton(R.string.no),
                (frag, r) -> {
                    if (r.action() == BaseDialog.ACTION_NEUTRAL) {
                        warnForDisableGps(activityOrFrag, onResult);
                    } else {
                        launchLocationPermissionFetching(activityOrFrag, msgBoxColor, true, current, onResult);
                    }
                }).showForResult(activityOrFrag, 1);
    }

    /**
     * Informational only; it always ends with a null result.
     */
    private static <F extends Fragment> void notifyEnabledGpsByDispatcher(F activityOrFrag, BiConsumer<F, LocationApproval> onResult) {
        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_title_fine_location)
                        .setMessage(R.string.gps_approval_enabled_by_dispatcher_notify)
                        .setPositiveButton(android.R.string.ok),
                (frag, r) -> {
                    onResult.consume(frag, null);
                }).showForResult(activityOrFrag, 1);
    }

    /**
     * "Understood" clears the user-enabled flag, so a later raw approval of 0 becomes
     * DISABLED_BY_USER; "Stay unchanged" leaves it. Either way the result is null, and exceptions
     * thrown by onResult are discarded.
     */
    private static <F extends Fragment> void warnForDisableGps(F activityOrFrag, BiConsumer<F, LocationApproval> onResult) {
        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_title_fine_location)
                        .setMessage(R.string.gps_approval_disabling_by_user)
                        .setPositiveButton(R.string.text_undestood)
                        .setNeutralButton(R.string.stay_unchanged),
                (frag, r) -> {
                    if (r.action() == BaseDialog.ACTION_POSITIVE)
                        ConfigurationManager.Gps.enabledByUser(false);
                    try {
                        onResult.consume(activityOrFrag, null);
                    } catch (Throwable ignored) {
                    }
                }).showForResult(activityOrFrag, 1);

    }

    /**
     * Until the background-location disclosure is accepted, it is shown first. Accepting stores
     * that choice and moves on, declining ends with null, and the neutral button shows permission
     * details, which lead back here.
     */
    private static <F extends Fragment> void launchLocationPermissionFetching(F activityOrFrag, int msgBoxColor, boolean isFeatureEnhancedSafety, LocationApproval current, BiConsumer<F, LocationApproval> onResult) {
        if (!ConfigurationManager.App.getHasBackgroundLocDisclosureAccepted()) {
            AuthenticationDialogs.backgroundLocationDisclaimer(TAG, activityOrFrag, msgBoxColor, isFeatureEnhancedSafety, (frag, r) -> {
                if (r.action() == BaseDialog.ACTION_POSITIVE) {
                    ConfigurationManager.App.setHasBackgroundLocDisclosureAccepted(true);
                    askForBackgroundLocation(frag, msgBoxColor, isFeatureEnhancedSafety, current, onResult);
                } else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                    onResult.consume(frag, null);
                else if (r.action() == BaseDialog.ACTION_NEUTRAL)
                    showPermissionsDescriptions(frag, msgBoxColor, isFeatureEnhancedSafety, current, onResult);
            });
        } else {
            askForBackgroundLocation(activityOrFrag, msgBoxColor, isFeatureEnhancedSafety, current, onResult);
        }
    }

    /**
     * Builds the guide text and asks the user to continue. This method requests no permission
     * itself: the positive button passes current to onResult, the negative button passes null, and
     * the neutral button opens the permission details.
     */
    private static <F extends Fragment> void askForBackgroundLocation(F activityOrFrag, int msgBoxColor, boolean isFeatureEnhancedSafety, LocationApproval current, BiConsumer<F, LocationApproval> onResult) {
        Context context = activityOrFrag.requireContext();

        CharSequence guidePart1 = TextManipulation.formatText(activityOrFrag.requireContext(), R.string.permission_dlg_msg_guide_base,
                (i) -> ((i >= 1) && (i <= 4)) ? (i + ".") : context.getString(R.string.permission_dlg_msg_guide_mandatory),
                (part, pos) -> {
                    if ((pos < 1) || (pos > 4)) {
                        return null;
                    } else if (part == 0) {
                        return new StyleSpan(Typeface.BOLD);
                    } else if (part == 1) {
                        return new ForegroundColorSpan(ConfigurationManager.GlobalUITheme.get() ? Color.BLACK : Color.WHITE);
                    }

                    return null;
                });

        // The background-location section is added only when the flag passed in is set; callers
        // pass it for the high dispatcher level or after the user chose the service.
        CharSequence guidePartBK = isFeatureEnhancedSafety
                ? ("\n\n" + TextManipulation.formatText(activityOrFrag.requireContext(), R.string.permission_dlg_msg_guide_bk_location,
                (i) -> {
                    PackageManager manager = context.getPackageManager();
                    // Above Android 10 the system supplies the localized label of the "allow all
                    // the time" option; older versions use a fixed label in English and German.
                    String optLabel = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? ((String) manager.getBackgroundPermissionOptionLabel()) : "Allowed all the time";

                    return (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? optLabel : (optLabel + " / Immer zulassen");
                },
                (part, pos) -> {
                    // Only the first placeholder is colored, using the message-box color resource
                    // passed by the caller.
                    if ((part == 0) && (pos == 0)) {
                        return new ForegroundColorSpan(context.getColor(msgBoxColor));
                    }

                    return null;
                }))
                : "";

        CharSequence guide = new SpannableStringBuilder()
                .append(guidePart1)
                .append(guidePartBK);

        BaseDialog.Builder dialogBuilder =
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_dlg_title)
                        .setMessage(guide)
                        .setPositiveButton(R.string.resume)
                        .setNegativeButton(android.R.string.cancel)
                        .setCancelable(false)
                        .setCancelableByNav(false);

        // The details button is offered only on Android 10 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            dialogBuilder.setNeutralButton(R.string.details);

        BaseDialogInline.advance(activityOrFrag, 1,
                dialogBuilder,
                (frag, r) -> {
                    if (r.action() == BaseDialog.ACTION_NEUTRAL) {
                        showPermissionsDescriptions(frag, msgBoxColor, isFeatureEnhancedSafety, current, onResult);
                    } else {
                        onResult.consume(frag, r.action() != BaseDialog.ACTION_POSITIVE ? null : current);
                    }
                }).showForResult(activityOrFrag, 1);
    }

    /**
     * Lists the permissions still missing (fine location, plus background location on Android 10
     * or later when the flag is set) and shows their system descriptions. Once the user leaves the
     * list, or when nothing is missing, control returns to launchLocationPermissionFetching.
     */
    private static <F extends Fragment> void showPermissionsDescriptions(F activityOrFrag, int msgBoxColor, boolean isFeatureEnhancedSafety, LocationApproval current, BiConsumer<F, LocationApproval> onResult) {
        Context context = activityOrFrag.requireContext();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        List<String> checkPermissions = new ArrayList<>();
        checkPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (isFeatureEnhancedSafety && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            checkPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        for (String p : checkPermissions) {
            // Checks the live grant state, not the cached one, so only permissions that are truly
            // missing are listed.
            if (Permissions.get().checkPermissionGranted(context, p))
                continue;

            String d = null;
            try {
                // The description comes from the system permission metadata; lookup errors are
                // ignored and lead to the title being used below.
                PermissionInfo info = pm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                if (info != null) {
                    CharSequence desc = info.loadDescription(pm);
                    d = ((desc != null) && (desc.length() > 0)) ? desc.toString() : null;
                }
            } catch (Throwable ignored) {
            }

            String t = Permissions.get().getPermissionTitle(activityOrFrag.requireContext(), p);

            // The description falls back to the title, so both lists always have the same length
            // and matching indexes.
            if (d == null) d = t;

            titles.add(t);
            descriptions.add(d);
        }

        if (!titles.isEmpty()) {
            showPermissionList(activityOrFrag, titles, descriptions, (frag) -> launchLocationPermissionFetching(frag, msgBoxColor, isFeatureEnhancedSafety, current, onResult));
        } else {
            launchLocationPermissionFetching(activityOrFrag, msgBoxColor, isFeatureEnhancedSafety, current, onResult);
        }
    }

    /**
     * A single entry skips the list and opens its description directly.
     */
    private static <F extends Fragment> void showPermissionList(F activityOrFrag, List<String> titles, List<String> descriptions, Consumer<F> onCancel) {
        if (titles.size() == 1) {
            showPermissionDescription(activityOrFrag, titles, descriptions, 0, onCancel);
            return;
        }

        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(R.string.permission_dlg_title_missing)
                        .setSingleChoiceList(false, titles.toArray(new String[0]), -1)
                        .setPositiveButton(android.R.string.ok),
                null, (frag, r) -> {
                    // Only a valid selected index opens a description; OK without a selection, or
                    // an index out of range, ends with onCancel. For example, with fine and
                    // background location missing, choosing index 1 shows the background
                    // description.
                    if ((r.action() == BaseDialog.ACTION_INPUT)
                            && (r.result() >= 0) && (r.result() < descriptions.size())) {
                        showPermissionDescription(frag, titles, descriptions, r.result(), onCancel);
                    } else {
                        onCancel.consume(frag);
                    }
                }).showForResult(activityOrFrag, 1);
    }

    private static <F extends Fragment> void showPermissionDescription(F activityOrFrag, List<String> titles, List<String> descriptions, int at, Consumer<F> onCancel) {
        BaseDialogInline.advance(activityOrFrag, 1,
                new BaseDialog.Builder(activityOrFrag).setTitle(titles.get(at))
                        .setMessage(descriptions.get(at))
                        .setPositiveButton(android.R.string.ok),
                null, (frag, r) -> {
                    // Closing a description returns to the list when there are several entries, so
                    // the user can read the others; with one entry it ends with onCancel.
                    if (titles.size() > 1)
                        showPermissionList(frag, titles, descriptions, onCancel);
                    else
                        onCancel.consume(frag);
                }).showForResult(activityOrFrag, 1);
    }

    /**
     * Upgrades from builds up to the fixed threshold drop the stored fallback, so the next
     * fallback read defaults to raw 3 (ENABLED_BY_DISPATCHER_LOW).
     */
    public static void migrateApproval(YellowFleetApp.UpgradeStatus us, int previousVersion) {
        if((us == YellowFleetApp.UpgradeStatus.UPGRADE) && (previousVersion <= 4183))
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().remove(PREF_FALLBACK_LOCATION_APPROVAL).apply();
    }

    /**
     * Each state carries the string resource for its description and the preference layout used to
     * show it.
     */
    public enum SettingLocationState {
        DISABLED_BY_DISPATCHER(R.string.gps_approval_disabled_by_dispatcher, R.layout.preference),
        ENABLED_BY_DISPATCHER_PERMISSION_ALARM(R.string.gps_approval_enabled_by_dispatcher_permission_alarm, R.layout.preference_critical_fatal),
        DISABLED_BY_USER(R.string.gps_approval_disabled_by_user, R.layout.preference_critical),
        ENABLED_BY_USER_PERMISSION_ALARM(R.string.gps_approval_enabled_by_user_permission_alarm, R.layout.preference_critical_fatal),
        ALL_OK(R.string.gps_approval_working, R.layout.preference);

        private final int mDesc;
        private final int mLayout;

        SettingLocationState(int desc, int layout) {
            mDesc = desc;
            mLayout = layout;
        }

        public int description() {
            return mDesc;
        }

        public int layout() {
            return mLayout;
        }
    }

    public enum LocationApproval {
        DISABLED_BY_DISPATCHER,
        ENABLED_BY_DISPATCHER_LOW,
        ENABLED_BY_DISPATCHER_HIGH,
        DISABLED_BY_USER,
        ENABLED_BY_USER
    }

    /**
     * Approval data read from the car or the fallback. Raw value 0 means the user's own choice
     * decides, 1 maps to ENABLED_BY_DISPATCHER_HIGH, 3 to ENABLED_BY_DISPATCHER_LOW, and any other
     * value, such as 2, to DISABLED_BY_DISPATCHER.
     */
    private static class ApprovalStates {
        private final int mRawApprovalFourStates;
        private final LocationApproval mApproval;
        private final int mPortalState;

        private ApprovalStates(Map<CarProperties.Property, CarProperties.Container> states) {
            // A null map or a missing property gives raw 3, the same as an unavailable property.
            mRawApprovalFourStates = ((states != null) && (states.containsKey(CarProperties.Property.LOCATION_AVAILABILITY)))
                    ? states.get(CarProperties.Property.LOCATION_AVAILABILITY).asInt()
                    : 3;

            if (mRawApprovalFourStates == 0)
                mApproval = ConfigurationManager.Gps.enabledByUser() ? LocationApproval.ENABLED_BY_USER : LocationApproval.DISABLED_BY_USER;
            else {
                mApproval = (mRawApprovalFourStates == 1)
                        ? LocationApproval.ENABLED_BY_DISPATCHER_HIGH
                        : (mRawApprovalFourStates == 3) ? LocationApproval.ENABLED_BY_DISPATCHER_LOW : LocationApproval.DISABLED_BY_DISPATCHER;
            }

            // -1 marks a portal state the car did not report.
            if ((states != null) && (states.containsKey(CarProperties.Property.DISPLAY_LOCATION_STATE)))
                mPortalState = states.get(CarProperties.Property.DISPLAY_LOCATION_STATE).asInt();
            else
                mPortalState = -1;
        }

        /**
         * Rebuilds the approval from the value stored in preferences, defaulting to 3; the portal
         * state is unknown here, so it is always -1.
         */
        private ApprovalStates() {
            mRawApprovalFourStates = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                    .getInt(PREF_FALLBACK_LOCATION_APPROVAL, 3);

            if (mRawApprovalFourStates == 0)
                mApproval = ConfigurationManager.Gps.enabledByUser() ? LocationApproval.ENABLED_BY_USER : LocationApproval.DISABLED_BY_USER;
            else {
                mApproval = (mRawApprovalFourStates == 1)
                        ? LocationApproval.ENABLED_BY_DISPATCHER_HIGH
                        : (mRawApprovalFourStates == 3) ? LocationApproval.ENABLED_BY_DISPATCHER_LOW : LocationApproval.DISABLED_BY_DISPATCHER;
            }

            mPortalState = -1;
        }
    }


    /**
     * Lets callers pick where callbacks run: GUI goes through ChainableFuture's GUI executor,
     * THREAD through the shared default executor.
     */
    public enum ExecutionType implements Executor {
        GUI, THREAD;

        @Override
        public void execute(Runnable command) {
            switch (this) {
                case GUI:
                    new ChainableFuture.GuiExecutor().execute(command);
                    break;
                case THREAD:
                    DefaultExecutor.instance().execute(command);
                    break;
            }

        }
    }
}
