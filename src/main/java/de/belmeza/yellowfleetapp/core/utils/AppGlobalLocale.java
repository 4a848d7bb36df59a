/*
 * Keeps the app's own UI language (the per-app locale on Android 13 and later) in line with the
 * language preferred for the logged-in driver, and lets the user pick a language by hand. A lazily
 * created singleton computes the current app language asynchronously by matching the per-app
 * locale against a fixed set of two-letter codes that also map to flag drawables. Each driver
 * login change runs checkLanguageSetting. It compares the preferred language from the firm
 * properties with the current one and then shows a confirmation dialog. If the ignition is on, it
 * posts a notification instead, and a tap on that notification re-enters through
 * DoFromNotification and startFromNotification. Lifecycle callbacks supply the UI owner that hosts
 * dialogs, and the flags mPendingCheck, mDialogOpen and mParentSourceFromLC are shared by all of
 * these paths. A receiver for system locale changes re-reads the current language.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils.Language;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Observes an activity or fragment lifecycle so that the resumed owner becomes the parent for
 * language dialogs; onDestroy unregisters it from that owner again.
 */
public class AppGlobalLocale implements DefaultLifecycleObserver {

    private static final    String TAG      = "Localization-Global";
    /**
     * Maps two-letter language codes to flag drawable ids; its key set is also the list of
     * supported languages, filled lazily by getOrInitMyLangs.
     */
    private static final    Map<String, Integer> FLAGS = new HashMap<>();

    // Time to wait for ignition state notification before one dialog is performed to ask for the
    // locale change.
    private static final long                   WAIT_FOR_IGNITION_DURATION   = 5;
    /**
     * With the duration above this bounds amIRunning to 5 seconds of waiting for a GPS point; a
     * failed or timed-out wait reaches handleAsync with a null point and counts as not running.
     */
    private static final TimeUnit               WAIT_FOR_IGNITION_METRIC     = TimeUnit.SECONDS;

    /**
     * Action of the broadcast sent when the language notification is tapped; DoFromNotification
     * only reacts to exactly this action.
     */
    public  static final    String ACTION_DO_CHANGE_FROM_NOTIFICATION = "de.belmeza.yellowfleetapp.locale.global.DO_CHANGE_FROM_NOTIFICATION";


    /**
     * Synchronized so that concurrent first callers cannot fill the HashMap at the same time; the
     * map is filled only while empty, and every later call returns the same map.
     */
    private static synchronized Map<String, Integer> getOrInitMyLangs() {
        if(FLAGS.isEmpty()) {
            FLAGS.put("de", R.drawable.lang_de_flag);
            FLAGS.put("bg", R.drawable.lang_bg_flag);
            FLAGS.put("cs", R.drawable.lang_cs_flag);
            FLAGS.put("da", R.drawable.lang_da_flag);
            FLAGS.put("en", R.drawable.lang_en_flag);
            FLAGS.put("es", R.drawable.lang_es_flag);
            FLAGS.put("fr", R.drawable.lang_fr_flag);
            FLAGS.put("hr", R.drawable.lang_hr_flag);
            FLAGS.put("hu", R.drawable.lang_hu_flag);
            FLAGS.put("it", R.drawable.lang_it_flag);
            FLAGS.put("nl", R.drawable.lang_nl_flag);
            FLAGS.put("pl", R.drawable.lang_pl_flag);
            FLAGS.put("pt", R.drawable.lang_pt_flag);
            FLAGS.put("ro", R.drawable.lang_ro_flag);
            FLAGS.put("ru", R.drawable.lang_ru_flag);
            FLAGS.put("sk", R.drawable.lang_sk_flag);
            FLAGS.put("sl", R.drawable.lang_sl_flag);
            FLAGS.put("sq", R.drawable.lang_sq_flag);
            FLAGS.put("sr", R.drawable.lang_sr_flag);
            FLAGS.put("tr", R.drawable.lang_tr_flag);
            FLAGS.put("uk", R.drawable.lang_uk_flag);
        }
        return FLAGS;
    }

    /**
     * Returns the flag drawable for a two-letter code, or 0 when the code has no entry, e.g. "ja"
     * gives 0.
     */
    public static int determineIcon(String lang) {
        Integer val = getOrInitMyLangs().get(lang);
        return val == null ? 0 : val;
    }


    private static AppGlobalLocale              gInstance = null;       // Singleton

    /**
     * Get / create the application singleton
     *
     * @return manager instance
     */
    public static synchronized AppGlobalLocale instance() {
        // Lazy singleton guarded by the class lock; the constructor runs at most once per process.
        AppGlobalLocale me = gInstance;
        if(me == null)
            gInstance = me = new AppGlobalLocale();
        return me;
    }

    /**
     * Turns each supported code into a Language built from a Locale carrying only that language,
     * off the calling thread. The order follows HashMap iteration, so element 0 is whichever key
     * the map yields first.
     */
    private static ChainableFuture<List<Language>> getPossibleLanguages() {
        final Supplier<String, Language> toLang = (tag) -> Language.fromLocale(new Locale.Builder().setLanguage(tag).build());
        return ChainableFuture.produceAsync(() -> {
            List<Language> ret = new ArrayList<>();
            for(String test:getOrInitMyLangs().keySet()) {
                Language lang = toLang.supply(test);
                ret.add(lang);
            }
            return ret;
        });
    }

    /**
     * Blocks on the supported list, then takes the first per-app locale, or the JVM default when
     * no per-app locale is set. On a match it returns that locale's Language and not the list
     * entry; otherwise it returns element 0 of the list. Exceptions escape into the caller's
     * future, where getAppLanguage turns them into German.
     */
    private static Language fetchMyLocale(final Context ctx) throws Exception {
        // must be one element of resources
        List<Language> possible = getPossibleLanguages().get();

        final LocaleListCompat list = LocaleManagerCompat.getApplicationLocales(ctx);
        Locale  sysAppLoc = Objects.requireNonNull(list.isEmpty() ? Locale.getDefault() : list.get(0));
        Language sysLang = Language.fromLocale(sysAppLoc);
        for(Language test:possible)
            if(test.compare(sysLang, false)) {
                Logger.get().d(TAG, "Current locale: " + sysLang.name());
                return sysLang;
            }

        // at this point we know it is an unsupported language
        Logger.get().e(TAG, "System locale: " + sysLang.name() + ", but not supported, default: " + possible.get(0).name());
        return possible.get(0); // very default, hardcoded ...
    }

    /**
     * True only until the first DRIVER_LOGIN_CHANGED event; getAndSet(false) makes only that first
     * check fetch the firm properties with CacheDefines.FORCED.
     */
    private final AtomicBoolean                                 mDoForceOnFirstStart = new AtomicBoolean(true);
    /**
     * Future of the current app language; reFetch replaces it after a system locale change. It
     * stays null below API 33.
     */
    private final AtomicReference<ChainableFuture<Language>>    mMyLocale            = new AtomicReference<>(null);
    /**
     * UI owner used to host the ask dialog. onResume sets it from the lifecycle, and
     * startFromNotification sets it from the notification's activity.
     */
    private LifecycleOwner                                      mMyParent            = null;
    /**
     * True while mMyParent came from onResume; then checkLanguageSetting's final stage leaves
     * mMyParent alone and only onPause clears it.
     */
    private boolean                                             mParentSourceFromLC  = false;
    /**
     * Remembers a check that could not show anything, so the next onResume runs
     * checkLanguageSetting again.
     */
    private boolean                                             mPendingCheck        = false;
    /**
     * Prevents a second ask dialog while one is shown; set before showing and cleared by the
     * changeLanguageNow callback.
     */
    private boolean                                             mDialogOpen          = false;

    /**
     * Does all its work only on API 33 or later. Below that, mMyLocale stays null, so
     * getAppLanguage's inner get fails and falls back to German.
     */
    private AppGlobalLocale() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.get().d(TAG, "AppGlobalLocale created.");
            mMyLocale.set(ChainableFuture.produceAsync(() -> fetchMyLocale(YellowFleetApp.getAppContext())));

            // get updates on driver changes, to redo the locale
            Flow.instance().subscribe(FlowEvent.DRIVER_LOGIN_CHANGED, (uObj) -> checkLanguageSetting(mDoForceOnFirstStart.getAndSet(false), null));
        }
    }

    /**
     * Unwraps the current-language future in a new async step, so any failure or null result
     * becomes German ("de").
     */
    public ChainableFuture<Language> getAppLanguage() {
        return ChainableFuture.produceAsync(() -> mMyLocale.get().get()).handleAsync((out,thrown) -> out != null ? out : Language.fromLocale(Locale.forLanguageTag("de")));
    }

    /**
     * Carries the supported languages with display names, the current language and the driver's
     * preferred language from the async combine step to the UI step.
     */
    private record MyLocaleConfig(List<LangWithName> resLangs,
                                  Language myLocale,
                                  Language userLocale /* may be null if not language was preset */) {
    }

    // allows to use references
    private static BaseDialog findMyDlgParent(final Dialog dlg) {
        // find the dlg
        Activity ctx = dlg.getOwnerActivity();
        // Searches the fragments of the dialog's owner activity for the BaseDialog whose Dialog is
        // this exact instance. It throws when the owner is not a FragmentActivity or when no
        // fragment matches.
        if(ctx instanceof FragmentActivity) {
            final FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
            for(Fragment f:fm.getFragments())
                if(f instanceof BaseDialog dialog && dialog.getDialog() == dlg)
                    return dialog;
        }
        throw new IllegalStateException("Wrong UI context for dialog");
    }

    /**
     * Fragment-hosted entry point; the private overload receives exactly one non-null host.
     */
    public <F extends Fragment> void selectAppLanguage(final F origin, final boolean allowSys) {
        selectAppLanguage(origin, null, allowSys);
    }

    /**
     * Activity-hosted entry point; the private overload receives exactly one non-null host.
     */
    public <A extends BaseActivity> void selectAppLanguage(final A origin, final boolean allowSys) {
        selectAppLanguage(null, origin, allowSys);
    }

    private <F extends Fragment, A extends BaseActivity> void selectAppLanguage(final F origin, final A target, final boolean allowSys) {
        // Driver-preferred language from the firm properties, or null when they cannot be
        // acquired; it only marks the preferred row and does not limit the choice.
        final ChainableFuture<Language> user = FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).handleAsync((out,thrown) -> {
            if(out != null)
                return LocalizationUtils.determineUserPreferred(out);
            return null;
        }, ChainableFuture.de());
        final ChainableFuture<Language> now = getAppLanguage();

        // Joins the supported list with the current language, then builds the dialog on the UI
        // thread.
        getPossibleLanguages()
                .thenCombineAsync(now, (list, cLang) -> {
                    // Display names are written in the current app language; e.g. with German
                    // current, the French entry reads "Französisch".
                    Locale curLoc = cLang.system();
                    List<LangWithName> withName = new ArrayList<>();
                    for(Language l:list)
                        withName.add(new LangWithName(l, l.system().getDisplayName(curLoc)));
                    // Blocks inside this async step until the preferred-language future is done.
                    return new MyLocaleConfig(withName, cLang, user.get());
                })
                .thenAcceptUI((config) -> {
                    // The click listeners write these two holders and the response callback reads
                    // them when the dialog closes, so a plain cancel leaves action false.
                    final AtomicBoolean        action     = new AtomicBoolean(false);
                    final AtomicReference<Language> setLanguage= new AtomicReference<>(null);
                    final BaseDialog.Builder   dlg = origin != null ? new BaseDialog.Builder(origin, R.layout.app_locale_target_select) : new BaseDialog.Builder(target, R.layout.app_locale_target_select);
                    dlg.setTitle(R.string.app_preferred_language_title)
                            .setNegativeButton(android.R.string.cancel)
                            .setFullscreen(true)
                            .setFullscreenPadding(16, 16, 16, -65);

                    // A fragment host passes itself to showForResult, while an activity host uses
                    // the one-argument form.
                    if(origin != null)
                        BaseDialogInline
                                .advance(origin, 1, dlg,
                                        (uiType, adjustData) -> adjustSelectionDialog(config, adjustData, setLanguage, action, allowSys),
                                        (uiType, result) -> responseSelectionDialog(uiType, result.dialog(), setLanguage.get(), action.get()))
                                .showForResult(origin, 1);
                    else
                        //noinspection DataFlowIssue
                        BaseDialogInline
                                .advance(target, 1, dlg,
                                        (uiType, adjustData) -> adjustSelectionDialog(config, adjustData, setLanguage, action, allowSys),
                                        (uiType, result) -> responseSelectionDialog(uiType, result.dialog(), setLanguage.get(), action.get()))
                                .showForResult(1);
                });
    }

    private static void adjustSelectionDialog(final MyLocaleConfig config, final BaseDialogInline.AdjustData adjustData, final AtomicReference<Language> setLanguage, final AtomicBoolean action, final boolean allowSystemLang) {
        // Only builds rows at the CREATE_DIALOG step; other steps leave the dialog unchanged.
        if(adjustData.step() == BaseDialogInline.Step.CREATE_DIALOG) {
            final BaseDialog dlg = findMyDlgParent(adjustData.dialog());
            final View item_sys = adjustData.dialog().findViewById(R.id.locale_item_system);
            // The system row passes a null language, which changeLanguageNow turns into an empty
            // LocaleList, so the app follows the device language again.
            if(allowSystemLang) {
                // system default entry
                onLocaleClick(item_sys, null, dlg, config.myLocale, setLanguage, action);
            } else
                item_sys.setVisibility(View.GONE);

            final LayoutInflater inflater = LayoutInflater.from(adjustData.dialog().getContext());
            // Appends one row per supported language to root_layout and wires each row to its own
            // Language.
            for(LangWithName lang:config.resLangs)
                onLocaleClick(
                        appendLanguageUIEntry((LinearLayout) adjustData.dialog().findViewById(R.id.root_layout), lang, config.myLocale, config.userLocale, inflater),
                        lang.resLang, dlg, config.myLocale, setLanguage, action);
        }
    }

    private static View appendLanguageUIEntry(final LinearLayout ui, final LangWithName lang, final Language cLang, final Language uLang, final LayoutInflater inflater) {
        // A row is "current" when it matches the app language and "preferred" when it matches the
        // driver's language; one row can be both.
        boolean isCurrent = lang.resLang.compare(cLang, false);
        boolean isPref = uLang != null && uLang.compare(lang.resLang, false);

        View entry = inflater.inflate(R.layout.app_locale_target_select_entry, ui, false);
        // The current row is marked as selected and shows the current-language icon. The logon
        // icon marks the driver's preferred language. The title is the display name followed by
        // Language.name() in parentheses.
        entry.setSelected(isCurrent);
        ((ImageView)entry.findViewById(R.id.image_locale_flag)).setImageResource(determineIcon(lang.resLang.language()));
        ((TextView)entry.findViewById(R.id.title)).setText(lang.sysName + " (" + lang.resLang.name() + ")");
        ((ImageView)entry.findViewById(R.id.image_user_logon)).setVisibility(isPref ? View.VISIBLE : View.GONE);
        ((ImageView)entry.findViewById(R.id.image_current_lang)).setVisibility(isCurrent  ? View.VISIBLE : View.GONE);
        ui.addView(entry);
        return entry;
    }

    private static void onLocaleClick(final View entry, final Language sel, final BaseDialog dlg, final Language cLang, final AtomicReference<Language> retSel, final AtomicBoolean retAction) {
        // Clicking the row of the already active language sets action false, so nothing is
        // applied. Any other row, or the system row with sel null, records the choice and sets
        // action true. E.g. with German current, tapping German gives false and tapping French
        // stores French with true.
        entry.setOnClickListener((ui) -> {
            if(cLang == null || sel == null || !cLang.compare(sel, false)) {
                retSel.set(sel);
                retAction.set(true);
            } else
                retAction.set(false);
            // ACTION_POSITIVE is the code changeLanguageNow checks.
            dlg.closeWith(BaseDialog.ACTION_POSITIVE);
        });
    }

    /**
     * Runs when the selection dialog closes. Only a recorded choice is applied, by feeding
     * changeLanguageNow a synthetic positive result; the cancel button leaves doOk false.
     */
    private <UI> void responseSelectionDialog(final UI uiTarget, final Dialog dlg, Language selected, boolean doOk) throws Throwable {
        if (doOk) {
            // Feeds a result with ACTION_POSITIVE, so the chosen language is applied; there is no pending
            // future to complete here.
            changeLanguageNow(selected, null)
                    .consume(uiTarget, BaseDialogInline.Result.forAction(BaseDialog.ACTION_POSITIVE, dlg));
        }
    }

    /**
     * Pairs a supported language with its display name in the current language.
     */
    private record LangWithName(Language resLang, String sysName) {
    }

    /**
     * Replaces the current-language future so that later getAppLanguage calls see the new system
     * setting; does nothing below API 33.
     */
    private void reFetch(Context ctx) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.get().d(TAG, "AppGlobalLocale refetch.");
            mMyLocale.set(ChainableFuture.produceAsync(() -> fetchMyLocale(ctx)));
        }
    }

    /**
     * Called with a PendingPool target that must be completed. When a dialog is already open it is
     * completed at once; otherwise the check passes it on, and a non-null pending also makes
     * amIRunning skip the ignition test.
     */
    private void startFromNotification(BaseActivity ctx, ChainableFuture<Void> pending) {
        if(!mDialogOpen) {
            mPendingCheck = false;
            // this was a timed release, prefer LC if existing, elsewhere use timed parent
            if(!mParentSourceFromLC)
                mMyParent = ctx;
            // A lifecycle parent, if one exists, wins over the activity delivered with the
            // notification.
            checkLanguageSetting(false, pending);
        } else
            pending.complete(null);
    }

    private void checkLanguageSetting(boolean force, final ChainableFuture<Void> pending) {
        Logger.get().d(TAG, "checkLanguageSetting() started");
        // Holds the pending future so that exactly one party completes it.
        // askUserForLanguageChange takes it with getAndSet(null), and otherwise the final stage
        // completes it.
        final AtomicReference<ChainableFuture<Void>> pAr = new AtomicReference<>(pending);
        final ChainableFuture<Language> now = getAppLanguage();

        // The first call after startup forces a fresh firm-properties fetch; later calls accept
        // cached data.
        FirmProperties
                .acquire(force ? ApiUtils.CacheDefines.FORCED : ApiUtils.CacheDefines.NORMAL)
                .handleAsync((props, ignore) -> {
                    if(props != null)
                        return LocalizationUtils.determineUserPreferred(props);
                    return null;
                }, ChainableFuture.de())
                .thenCombineAsync(
                        getPossibleLanguages(),
                        (pref, list) -> {
                            // Keeps the preferred language only if it is among the supported ones;
                            // an unsupported or missing preference becomes null, which ends the
                            // check early.
                            if(pref != null) {
                                for(Language lang:list)
                                    if(lang.compare(pref, false)) {
                                        return pref;
                                    }
                                Logger.get().e(TAG, "checkLanguageSetting() language " + pref.name() +" is not supported");
                            }
                            return null;
                        })
                .thenCombineAsync(
                        amIRunning(pAr.get() != null),
                        (prefLang, isRunning) -> Pair.create(prefLang, isRunning))
                .thenAcceptBothUI(now, (prefAndRun, curLang) -> {
                    // we need to be READY to do the new stuff
                    Driver.Storage drv = Driver.get().getDriver();
                    // A driver counts as ready when its key is not blank; without a driver nothing
                    // is asked.
                    boolean isReady = !drv.Key.isBlank();
                    if(isReady) {
                        Logger.get().d(TAG, "checkLanguageSetting(" + drv.getDisplay(false) + ") user has language: " + (prefAndRun.first != null));
                    }
                    // Missing parent, preference or current language ends the check; mPendingCheck
                    // becomes isReady, so the next onResume retries only while a driver is logged
                    // in.
                    if(mMyParent == null || prefAndRun == null || prefAndRun.first == null || curLang == null || !isReady) {
                        mPendingCheck = isReady;
                        return;
                    }
                    mPendingCheck = false;

                    // try to find language preferred in system and in resources

                    final Language lang = prefAndRun.first;

                    Logger.get().d(TAG, "checkLanguageSetting() for languages: user " + lang.name() +", now " + curLang.name());
                    // Nothing is asked when the preferred language already equals the current one.
                    if(!lang.equals(curLang)) {
                        BaseActivity myParentActivity = null;
                        Fragment     myParentFragment = null;
                        Context      asCtx = null;

                        // The parent may be an activity or a fragment; at most one of these two
                        // casts applies.
                        if(mMyParent instanceof BaseActivity) {
                            asCtx = myParentActivity = (BaseActivity) mMyParent;
                        }

                        if(mMyParent instanceof Fragment) {
                            myParentFragment = (Fragment) mMyParent;
                        }

                        // no pending future, but the vehicle is running -> do not ask now,
                        // show a notification to do the change later
                        if(pAr.get() == null && prefAndRun.second) {
                            // Deferred: the next onResume runs the check again, and tapping the
                            // notification runs it with a pending future, which skips the ignition
                            // test.
                            mPendingCheck = true;
                            // A fragment parent supplies the context for the notification.
                            if(asCtx == null)
                                asCtx = myParentFragment.requireContext();
                            // show a notification
                            showNotification(asCtx.getApplicationContext());
                        } else {
                            // Hands the pending future over; getAndSet(null) stops the final stage
                            // from completing it a second time.
                            askUserForLanguageChange(myParentActivity, myParentFragment, lang, curLang, pAr.getAndSet(null));
                        }
                    }
                })
                .whenCompleteAsync((uiDummy, thrownDummy) -> {
                    // Runs whether the chain succeeded or failed. It drops a parent set by
                    // startFromNotification and completes a pending future that was not handed
                    // over.
                    if(!mParentSourceFromLC)
                        mMyParent = null;
                    if(pAr.get() != null)
                        pAr.getAndSet(null).complete(null);
                }, ChainableFuture.de());

    }

    private void showNotification(final Context ctx) {
        String title= ctx.getString(R.string.app_preferred_language_title);
        String txt  = ctx.getString(R.string.app_preferred_language_notify);

        // Uses the title string resource as the notification key; askUserForLanguageChange removes
        // the notification by the same key once the question is asked directly.
        MultiTargetNotify.instance()
                .show(ctx,
                        MultiTargetNotify.NotifyTheme.ACTIONED,
                        R.string.app_preferred_language_title,
                        title,
                        txt,
                        null, DoFromNotification.getOnClick(ctx), null,
                        R.drawable.ic_launcher_notification, 0,
                        true, Color.RED, false);
    }
    private static ChainableFuture<Boolean> amIRunning(boolean preCheck) {
        // Skips the ignition test, answering false, when a pending future exists or the
        // configuration does not make locale changes ignition-aware.
        if(preCheck || !ConfigurationManager.App.localeChangeIgnitionAware())
            return ChainableFuture.completedFuture(false);
        else {
            // Takes a GPS token, waits up to 5 seconds for a current point and always closes the
            // token. The result is true only for a valid point with ignition ON.
            GpsTracker.Token myToken = GpsTracker.instance().acquire();
            return ChainableFuture.produceAsync(() -> myToken.now(true).get(WAIT_FOR_IGNITION_DURATION, WAIT_FOR_IGNITION_METRIC))
                    .handleAsync((gps, ignore) -> {
                        try {
                            myToken.close();
                        } catch (Throwable ignored) {}
                        if(gps != null && gps.isValid() && gps.getState() == GpsPoint.IgnitionState.ON)
                            return true;
                        return false;
                    }, ChainableFuture.de());
        }
    }

    private void askUserForLanguageChange(BaseActivity act, Fragment f, final Language toUse, Language cLang, ChainableFuture<Void> target) {
        // Shows the question only when no ask dialog is open and a host exists; otherwise it
        // completes the target so its waiter can continue.
        if (!mDialogOpen && (act != null || f != null)) {
            // ok, unclear state anymore
            Context ctx = act != null ? act : f.requireContext();
            final boolean isDarkTheme = ConfigurationManager.GlobalUITheme.get();
            // The question is now asked directly, so the deferred notification is removed.
            MultiTargetNotify.instance().remove(ctx, R.string.app_preferred_language_title);

            // message part in the preferred language of the user
            final String p1 = de.belmeza.yellowfleetapp.core.utils.Language.getLocaleStringResource(toUse.system(), R.string.app_preferred_language_ask_title, ctx);
            // The leading "{3}" places the title first. Placeholders 0 and 1 become the new and
            // current language names, and 2 becomes the restart warning on a new line; this block
            // uses resources looked up for the target locale.
            final String p2 = "{3}\n\n" + de.belmeza.yellowfleetapp.core.utils.Language.getLocaleStringResource(toUse.system(), R.string.app_preferred_language_ask_message, ctx);
            final String p3 = de.belmeza.yellowfleetapp.core.utils.Language.getLocaleStringResource(toUse.system(), R.string.app_preferred_language_warn_app_restart, ctx);
            CharSequence aMsg = TextManipulation.formatText(
                    p2,
                    (idx) -> switch (idx) {
                        case 0 -> toUse.name();
                        case 1 -> cLang.name();
                        case 2 -> "\n" + p3;
                        case 3 -> p1;
                        default -> null;
                    },
                    (idx, cnt) -> (
                            (idx == 0  && cnt < 2) ? new StyleSpan(Typeface.BOLD, 700) : (
                                    (idx == 0  && cnt == 2) ? new RelativeSizeSpan(0.8f) : (
                                            ((idx < 2 && cnt == 3) ? (idx == 0 ? new RelativeSizeSpan(1.2f) : new ForegroundColorSpan(isDarkTheme ? Color.BLACK : Color.WHITE)) : null)
                                    ))));

            // message part in the current language of the app
            final String l1 = ctx.getString(R.string.app_preferred_language_ask_title);
            // The same message again, in the current app language, so the driver can read it
            // whatever the active language is.
            final String l2 = "{3}\n" + ctx.getString(R.string.app_preferred_language_ask_message);
            final String l3 = ctx.getString(R.string.app_preferred_language_warn_app_restart);
            CharSequence dlgMsg = TextManipulation.formatText(
                    l2,
                    (idx) -> switch (idx) {
                        case 0 -> toUse.name();
                        case 1 -> cLang.name();
                        case 2 -> "\n" + l3;
                        case 3 -> l1;
                        default -> null;
                    },
                    (idx, cnt) -> (
                            (idx == 0  && cnt < 2) ? new StyleSpan(Typeface.BOLD, 700) : (
                                    (idx == 0  && cnt == 2) ? new RelativeSizeSpan(0.8f) : (
                                        ((idx == 0 && cnt == 3) ? new StyleSpan(Typeface.BOLD, 700) : null)
                                    ))));
            // Joins both parts with a two-em dash line between them.
            SpannableStringBuilder sb = new SpannableStringBuilder(aMsg).append("\n\u2e3a\n").append(dlgMsg);

            // The buttons are labelled with the two language names; the dialog cannot be dismissed
            // by back navigation or by touching outside, so one of them must be chosen.
            BaseDialog.Builder builder = act != null ? new BaseDialog.Builder(act) : new BaseDialog.Builder(f);
            builder.setMessage(sb)
                    .setCancelableByNav(false)
                    .setCancelable(false)
                    .setPositiveButton(toUse.name())
                    .setNegativeButton(cLang.name());

            // Set before showing; the changeLanguageNow callback clears it when the dialog closes.
            mDialogOpen = true;
            if(act != null)
                BaseDialogInline.advance(act, 1, builder,
                        (ui, adjustData) -> {/*NOOP*/},
                        changeLanguageNow(toUse, target))
                    .showForResult(1);
            else
                //noinspection DataFlowIssue
                BaseDialogInline.advance(f, 1, builder,
                        changeLanguageNow(toUse, target))
                    .showForResult(1);
        } else if(target != null)
            target.complete(null);
    }

    /**
     * Builds the close callback. It clears mDialogOpen and completes the target first on every
     * close, then applies the language only on ACTION_POSITIVE. A null language sets an empty
     * LocaleList, which returns the app to the system language.
     */
    private <UI> BiConsumer<UI, BaseDialogInline.Result> changeLanguageNow(final Language toUse, ChainableFuture<Void> target) {
        return (context, result) -> {
            mDialogOpen = false;
            if (target != null)
                target.complete(null);
            if (result.action() == BaseDialog.ACTION_POSITIVE) {
                // Uses the application context of the activity or fragment host, otherwise the
                // global app context.
                Context tmp = context instanceof Activity ? ((Activity) context).getApplicationContext() : (context instanceof Fragment ? ((Fragment) context).requireContext().getApplicationContext() : YellowFleetApp.getAppContext());
                LocaleManager lmgr = tmp.getSystemService(LocaleManager.class);
                lmgr.setApplicationLocales(toUse != null ? new LocaleList(toUse.system()) : LocaleList.getEmptyLocaleList());
            }
        };
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Makes the resumed owner the dialog parent and replays a check that was deferred earlier.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mMyParent = owner;
            mParentSourceFromLC = true;
            if (mPendingCheck) {
                Logger.get().d(TAG, "onResume pending detected -> launch");
                mPendingCheck = false;
                checkLanguageSetting(false, null);
            }
        }
    }
    @Override
    public void onPause(@NonNull LifecycleOwner ignored) {
        // Clears the parent only when it came from the lifecycle, leaving a parent set by
        // startFromNotification in place.
        if(mParentSourceFromLC) {
            mMyParent = null;
            mParentSourceFromLC = false;
        }
    }
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Unregisters from the destroyed owner so the singleton does not keep it as an observed
        // lifecycle.
        owner.getLifecycle().removeObserver(this);
    }

    /**
     * Reacts to system locale changes by re-reading the current app language; other actions are
     * ignored.
     */
    public static class LocaleChanged extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                Logger.get().d(TAG, "Locale changed!");
                AppGlobalLocale.instance().reFetch(context);
            }
        }
    }

    /**
     * Receives the tap on the language notification and defers the work until the main UI has
     * started.
     */
    public static class DoFromNotification extends BroadcastReceiver {
        private static PendingIntent getOnClick(Context ctx) {
            // Explicit broadcast to this receiver with request code 0, so every notification
            // reuses the same PendingIntent slot.
            return PendingIntent.getBroadcast(ctx, 0,
                    new Intent(ACTION_DO_CHANGE_FROM_NOTIFICATION).setClass(ctx, DoFromNotification.class),
                    AppUtils.pendingIntentAdjustFlag(0));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // PendingPool supplies an activity and a target future. The target is completed here
            // when the activity is not a BaseActivity, and otherwise by startFromNotification or
            // the check it starts.
            if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DO_CHANGE_FROM_NOTIFICATION)) {
                // Here we have used the application context only, so we want to defer and
                // get the BaseActivity, then hand back further activity, resp. region launchable
                PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (act, target) -> {
                    if(act instanceof BaseActivity)
                        AppGlobalLocale.instance().startFromNotification((BaseActivity) act, target);
                    else
                        target.complete(null);
                });
            }
        }
    }
}
