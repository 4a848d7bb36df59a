/*
 * Gathers the helpers behind the auto-translation feature. Firm properties decide whether
 * translation is allowed and which personal language the user prefers, and fragment-hosted dialogs
 * let the user pick, clear or reset the target language through Localization. Setting pairs a
 * target language with a standard language and derives allowed and active from which of them is
 * null. Language holds a lowercase language code and an uppercase country code parsed from an id
 * such as "pt-br". AutoUpdater subscribes to the configuration-changed event when it is built and
 * unsubscribes in onDestroy. ProgressManager spins an indicator only while translation is active,
 * a host view is attached and at least one reference is held.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;


import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class LocalizationUtils {

    /**
     * Blocks on isAllowedAsync and turns any failure of the future, including interruption, into
     * false, so callers get a plain yes or no. pUserLanguage is filled only as a side effect, and
     * only when firm properties arrive.
     */
    static boolean sureGetAllowed(boolean pForced, boolean pEmulate, AtomicReference<Language> pUserLanguage){
        try {
            //noinspection DataFlowIssue
            return isAllowedAsync(pForced, pEmulate, pUserLanguage).get();
        }
        catch (Throwable e) {
            return false;
        }
    }

    private static ChainableFuture<Boolean> isAllowedAsync(boolean pForced, boolean pEmulate, AtomicReference<Language> pUserLanguage)
    {
        // With emulation, firm properties are skipped, the result is always true and pUserLanguage
        // is left unchanged.
        if(!pEmulate) {
            return FirmProperties.acquire(pForced ? ApiUtils.CacheDefines.FORCED : ApiUtils.CacheDefines.NORMAL)
                    .handleAsync((pProperties,throwable) -> {
                        if ((pUserLanguage != null) && (pProperties != null)) {
                            pUserLanguage.set(determineUserPreferred(pProperties));
                        }
                        return determineAllowing(Objects.requireNonNullElse(pProperties, new HashMap<>(0)));
                    });
        }
        return ChainableFuture.produceAsync(() -> true);
    }

    /**
     * AUTO_TRANSLATE alone enables the feature for everyone. Otherwise AUTO_TRANSLATE_LIGHT needs
     * a current driver and PERSONAL_TRANSLATE as well. Example: AUTO_TRANSLATE false, LIGHT true,
     * driver present, PERSONAL_TRANSLATE missing gives false. A missing container counts as false.
     */
    private static boolean determineAllowing(Map<FirmProperties.Property, FirmProperties.Container> pContainer)
    {
        FirmProperties.Container tContainer = pContainer.get(FirmProperties.Property.AUTO_TRANSLATE);
        if ((tContainer != null) && tContainer.asBool()) {
            // Standard for all
            return true;
        }
        tContainer = pContainer.get(FirmProperties.Property.AUTO_TRANSLATE_LIGHT);
        if ((tContainer != null) && tContainer.asBool() && Driver.get().hasDriver()) {
            // Standard for driver only
            tContainer = pContainer.get(FirmProperties.Property.PERSONAL_TRANSLATE);
            return (tContainer != null) && tContainer.asBool();
        }
        // Inactiv
        return false;
    }

    /**
     * Reads the PERSONAL_LANGUAGE meta value as a Locale. It returns null when the property is
     * missing, when its conversion throws, or when a three-letter code matches no available
     * locale. Because fromLocale keeps only the language code, any region in the firm setting is
     * dropped.
     */
    static Language determineUserPreferred(Map<FirmProperties.Property, FirmProperties.Container> pContainer)
    {
        // Try to get prefered user language
        FirmProperties.Container tContainer = pContainer.get(FirmProperties.Property.PERSONAL_LANGUAGE);
        if (tContainer != null) {
            try {
                Locale tLocale = tContainer.metaAs();
                if (tLocale.getLanguage().length() == 3) {
                    // Firm setting uses 3 letter language identifier (which is doesn't map to Locale directly)
                    // -> try to map iso 3 string to firmly supported language
                    for (Locale tLocaleIns : Locale.getAvailableLocales()) {
                        // The first available locale whose ISO3 language matches wins. Since only
                        // its language code is kept, it makes no difference which regional variant
                        // comes first.
                        if (tLocaleIns.getISO3Language().equalsIgnoreCase(tLocale.getLanguage())) {
                            return Language.fromLocale(tLocaleIns);
                        }
                    }
                }
                else {
                    return Language.fromLocale(tLocale);
                }
            }
            catch (Throwable e) {
                // If no language could be parsed -> use standard language
                // do nothing
            }
        }
        return null;
    }

    /**
     * Same as the three-argument form, with no dialog owner supplier.
     */
    public static <F extends Fragment> void resetAllTranslations(F pParent, Consumer<F> pConsumer)
    {
        resetAllTranslations(pParent, null, pConsumer);
    }

    /**
     * Shows a non-cancelable yes/cancel confirmation. Only the positive action removes the current
     * translation. pConsumer runs on the UI thread after the removal completes, and a failed
     * removal is only logged. Request code 1 is passed to both advance and showForResult.
     */
    public static <F extends Fragment> void resetAllTranslations(F pParent, Supplier<Dialog, F> pOwner, Consumer<F> pConsumer)
    {
        BaseDialogInline.advance(pParent, 1, new BaseDialog.Builder(pParent)
                .setTitle(R.string.app_name)
                .setMessage(R.string.reset_all_translations_dlg2)
                .setCancelable(false)
                .setPositiveButton(R.string.yes)
                .setNegativeButton(android.R.string.cancel), pOwner, (f,data) -> {},
                (f,res) -> {
                    // 6: positive button
                    if (res.action() == BaseDialog.ACTION_POSITIVE) {
                        Localization.instance().removeCurrentTranslation()
                                .thenAcceptUI(pNotUsed -> pConsumer.consume(f))
                                .whenCompleteAsync(Logger.onFailedResult("Localization", "resetAllTranslations() failed"));
                    }
                }).showForResult(pParent, 1);
    }

    public static <F extends Fragment> void selectTargetLanguageWithUI(F pParent, BiConsumer<F, Setting> pConsumer)
    {
        selectTargetLanguageWithUI(pParent, null, pConsumer);
    }

    /**
     * Loads all languages, the permission check (normal cache, no user-language capture) and the
     * current setting, and combines them before any UI is shown. The dialog is built on the UI
     * thread only when all three succeed.
     */
    public static <F extends Fragment> void selectTargetLanguageWithUI(F pParent, Supplier<Dialog, F> pOwner, BiConsumer<F, Setting> pConsumer)
    {
        Localization.instance().allLanguages()
                .thenCombineAsync(isAllowedAsync(false, false, null), (pLanguages,pAllowed) -> {
                    // Throwing here skips the dialog and sends the chain to the failure handler
                    // below, which shows the exception in an error dialog.
                    if (!pAllowed) {
                        throw new IllegalStateException("Feature disabled");
                    }
                    return pLanguages;
                })
                .thenCombineAsync(Localization.instance().setting(), (pLanguages, pSetting) -> Pair.create(pLanguages, pSetting))
                .thenAcceptUI(pPair -> {

                    List<Language> tAll = pPair.first;
                    Setting tSetting = pPair.second;

                    BaseDialogInline.advance(pParent, 1,
                            new BaseDialog.Builder(pParent, R.layout.translate_target_selector)
                                    .setTitle(R.string.translation_title)
                                    .setPositiveButton(android.R.string.ok)
                                    .setNeutralButton(R.string.reset),
                            pOwner, ((f,data) -> {
                                if(data.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                                    // Preselects the chosen target, or the standard language when
                                    // no target is set. If neither matches an entry, index 0 stays
                                    // selected.
                                    Language tCurrent = (tSetting.target() == null) ? tSetting.standard() : tSetting.target();
                                    Spinner tLanguages = data.dialog().findViewById(R.id.list_languages);

                                    List<String> tEntries = new ArrayList<>();
                                    int tInit = 0;
                                    for (int i = 0; i < tAll.size(); i++) {
                                        tEntries.add(tAll.get(i).name());
                                        // equals compares language and country only. If several
                                        // entries match, the last one wins.
                                        if ((tCurrent != null) && tAll.get(i).equals(tCurrent)) {
                                            tInit = i;
                                        }
                                    }

                                    // Entries are added in the order of tAll, so spinner positions
                                    // equal tAll indices; the lookup on the selected position
                                    // relies on this.
                                    tLanguages.setAdapter(new ArrayAdapter<>(data.dialog().getContext(), R.layout.extended_spinner_item, tEntries));
                                    tLanguages.setSelection(tInit);
                                }
                            }),
                            (f,result) -> {
                                // 6: positive button, 4: neutral (reset) button
                                if ((result.action() == BaseDialog.ACTION_POSITIVE) ||
                                        (result.action() == BaseDialog.ACTION_NEUTRAL)) {

                                    Spinner tLanguages = result.dialog().findViewById(R.id.list_languages);
                                    // The neutral (reset) button passes null to clear the
                                    // translation language. OK passes the Language at the selected
                                    // spinner position.
                                    Language tLanguage = (result.action() == BaseDialog.ACTION_NEUTRAL) ? null : tAll.get(tLanguages.getSelectedItemPosition());
                                    Localization.instance().setTranslationLanguage(tLanguage)
                                            .thenAcceptUI(p -> pConsumer.consume(f, p));
                                }
                            }).showForResult(pParent, 1);
                })
                .whenCompleteUI(Logger.onFailedResultFiltered("Localization", "selectTargetLanguageWithUI() failed",pEx -> {
                    // Unwraps the exception that started the chain before showing it, so the
                    // dialog names the root cause rather than a wrapper.
                    showError(pParent, ChainableFuture.extractOriginException(pEx));
                    return false;
                }));
    }

    /**
     * Builds an OK-only dialog whose message is the localized error text followed by the
     * exception's toString in brackets.
     */
    private static <F extends Fragment> void showError(F pParent, Throwable pEx)
    {
        BaseDialogInline.advance(pParent, 1,
                new BaseDialog.Builder(pParent)
                        .setTitle(R.string.translation_title)
                        .setMessage(pParent.getString(R.string.error) + " [" + pEx + "]")
                        .setPositiveButton(android.R.string.ok)
                , (f,result) -> {})
                .showForResult(pParent, 1);
    }

    /**
     * Theme colors are cached across calls, with 0 meaning not yet resolved. A theme color that
     * really is 0 is therefore read again on every call.
     */
    private static int gColorSelected = 0;
    private static int gColorInactive = 0;

    /**
     * Fills the translation_menu_entry_state text with the current language name, or the inactive
     * text when pCurrent is null. The status is colored with the theme's solid color or its
     * secondary text color. The literals passed to getColor are used only when an attribute is
     * missing from the theme.
     */
    public static CharSequence prepareMenuEntry(Context pContext, Language pCurrent)
    {
        if ((gColorSelected == 0) || (gColorInactive == 0)) {
            try (TypedArray ta = pContext.obtainStyledAttributes(new int[]{R.attr.yfSolidColor, android.R.attr.textColorSecondary})) {
                gColorSelected = ta.getColor(0, 0xFFFFFF00);
                gColorInactive = ta.getColor(1, 0xFF888888);
            }
        }

        String tStatus;
        int tStatusColor;

        if(pCurrent != null) {
            tStatus = pCurrent.name();
            tStatusColor = gColorSelected;
        }
        else {
            tStatus = pContext.getString(R.string.inactive);
            tStatusColor = gColorInactive;
        }

        // The span factory colors only the span at (0,0) and returns null for every other
        // position.
        return TextManipulation.formatText(pContext, R.string.translation_menu_entry_state, i -> tStatus,
                (i,j) -> ((i == 0) && (j == 0)) ? new ForegroundColorSpan(tStatusColor) : null);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // - Setting
    // -----------------------------------------------------------------------------------------------------------------

    public static final class Setting
    {
        /**
         * Chosen translation language; null means no translation target.
         */
        private final Language target;
        /**
         * Standard language; null means the feature is not allowed.
         */
        private final Language standard;

        public Setting(Language pTarget, Language pStandard) {
            target = pTarget;
            standard = pStandard;
        }

        /**
         * Hashes the same two fields that equals compares, so equal settings hash alike.
         */
        @Override
        public final int hashCode() {
            return Objects.hash(target, standard);
        }

        public Language standard() {
            return standard;
        }

        public Language target() {
            return target;
        }

        /**
         * A setting with both fields null, which is neither allowed nor active.
         */
        Setting()
        {
            this(null, null);
        }

        public boolean allowed()
        {
            return standard != null;
        }

        /**
         * Active needs both a target and a standard language. A target without a standard counts
         * as inactive.
         */
        public boolean active()
        {
            return (target != null) && (standard != null);
        }

        public Language getTargetIfActive()
        {
            return active() ? target : null;
        }

        @Override
        public boolean equals(Object pObj)
        {
            if (this == pObj) {
                return true;
            }
            if (pObj instanceof Setting pSet) {
                return Objects.equals(target, pSet.target) &&
                        Objects.equals(standard, pSet.standard);
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "Setting [std: " + standard + ", trg: " + target + "]";
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // - Language
    // -----------------------------------------------------------------------------------------------------------------

    public static class Language
    {
        private final String mLanguage;
        private final String mCountry;
        private final String mName;

        /**
         * Splits the id on "-" and ignores anything after the second part. Example: "pt-br" gives
         * language "pt", country "BR", and a name that is the locale's display name in its own
         * language.
         */
        Language(String pId)
        {
            String[] tIdSplit = pId.split("-");

            mLanguage = tIdSplit[0].toLowerCase(Locale.US);
            mCountry = (tIdSplit.length > 1) ? tIdSplit[1].toUpperCase(Locale.US) : "";

            Locale tLocale = CoreUIUtils.easyCreateLocale(mLanguage, mCountry);
            mName = tLocale.getDisplayName(tLocale);
        }

        /**
         * Falls back to the default locale for null and keeps only the language code. Example:
         * Locale de_AT becomes Language "de" with an empty country.
         */
        public static Language fromLocale(Locale pLocale)
        {
            Locale tLocale = (pLocale != null) ? pLocale : Locale.getDefault();
            return new Language(tLocale.getLanguage());
        }

        /**
         * Adds the region only when a country is set. Locale.Builder throws
         * IllformedLocaleException for malformed language or region values.
         */
        public Locale system()
        {
            Locale.Builder tBuilder = new Locale.Builder().setLanguage(mLanguage);
            if (!mCountry.isBlank()) {
                tBuilder.setRegion(mCountry);
            }
            return tBuilder.build();
        }

        /**
         * Example: "pt-BR" with a country, "pt" without one.
         */
        public String combined()
        {
            return mCountry.isEmpty() ? mLanguage : (mLanguage + "-" + mCountry);
        }

        public String name()
        {
            return mName;
        }

        public String language() {
            return mLanguage;
        }

        @NonNull
        @Override
        public String toString() {
            return "Language [" + mName + "; ID: " + combined() + "]";
        }

        @Override
        public boolean equals(Object pObj) {
            // The display name takes no part in equality; only the language and country codes do.
            return (pObj instanceof Language tObj) &&
                    mLanguage.equals(tObj.mLanguage) &&
                    mCountry.equals(tObj.mCountry);
        }

        /**
         * Normalizes the case the same way as the constructor, so "PT-br" matches a Language built
         * from "pt-BR".
         */
        public boolean compare(String pIso639) {
            String[] tIdSplit = pIso639.split("-");

            String tFirmLanguage = tIdSplit[0].toLowerCase(Locale.US);
            String tFirmCountry = (tIdSplit.length > 1) ? tIdSplit[1].toUpperCase(Locale.US) : "";

            return mLanguage.equals(tFirmLanguage) && mCountry.equals(tFirmCountry);
        }

        /**
         * Both language codes are normalized through easyCreateLocale before comparing. With
         * pIncludeRegion, both countries must be empty, or both present and equal. Example:
         * Language "de" against Locale de_AT gives false with region and true without.
         */
        boolean compare(Locale pLocale, boolean pIncludeRegion)
        {
            boolean tSame = pLocale.getLanguage().equals(CoreUIUtils.easyCreateLocale(mLanguage, null).getLanguage());
            if (tSame && pIncludeRegion) {
                String tCountry = pLocale.getCountry();
                if (tCountry.isEmpty() != mCountry.isEmpty()) {
                    return false;
                }
                if (tCountry.isEmpty()) {
                    return true;
                }
                return CoreUIUtils.easyCreateLocale(null, mCountry).getCountry().equals(tCountry);
            }
            return tSame;
        }

        boolean compare(Language pOther, boolean pIncludeRegion)
        {
            // Compares the raw codes directly, without normalizing them through easyCreateLocale.
            return mLanguage.equals(pOther.mLanguage) && (!pIncludeRegion || mCountry.equals(pOther.mCountry));
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // - Auto Updater
    // -----------------------------------------------------------------------------------------------------------------

    public static class AutoUpdater implements DefaultLifecycleObserver
    {
        /**
         * Subscription handle returned by Flow; onDestroy needs it to unsubscribe.
         */
        private final long mFlow;

        /**
         * Creates an auto updater for the current {@link LifecycleOwner}.
         * The executable is stopped (actually unsubscribed) when the lifecycle owner is destroyed.
         * @param pUpdateOnUi Is the child run on UI?
         * @param pUpdatable The updating executable
         */
        public AutoUpdater(boolean pUpdateOnUi, Executable pUpdatable)
        {
            // On each configuration change, pUpdatable is either posted to the UI thread or run
            // directly in the Flow callback.
            mFlow = Flow.instance().subscribe(Localization.Event.CONFIGURATION_CHANGED, pState -> {
                if(pUpdateOnUi) {
                    ChainableFuture.runAsyncUI(pUpdatable);
                }
                else {
                    pUpdatable.run();
                }
            });
        }

        /**
         * Creates an auto updater for the current {@link LifecycleOwner}.
         * The executable is stopped (actually unsubscribed) when the lifecycle owner is destroyed.
         * @param pUpdatable The consumer which receives the newly activated settings (MUST RUN ON UI!!!)
         */
        public AutoUpdater(Consumer<Setting> pUpdatable)
        {
            // Reads the setting again for each event and hands it to the consumer on the UI
            // thread.
            mFlow = Flow.instance().subscribe(Localization.Event.CONFIGURATION_CHANGED, pState ->
                Localization.instance().setting().thenAcceptUI(pUpdatable));
        }

        /**
         * Only called if the caller registered this object as a lifecycle observer. It then ends
         * the subscription and detaches itself from the lifecycle.
         */
        @Override
        public void onDestroy(@NonNull LifecycleOwner pOwner)
        {
            Flow.instance().unsubscribe(mFlow);
            pOwner.getLifecycle().removeObserver(this);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // - Progress Manager
    // -----------------------------------------------------------------------------------------------------------------

    public static class ProgressManager
    {
        /**
         * The view that is rotated around its Y axis while translations run.
         */
        private final View mProgressTranslating;

        /**
         * View used only to post the delayed start. It is null while detached, which keeps the
         * indicator off.
         */
        private View mPostOffice;
        /**
         * Number of running translations from onAddRef and onRelease.
         */
        private int mRefTranslating;
        private boolean mCanTranslate;
        /**
         * Non-null only while the rotation animation runs.
         */
        private ValueAnimator mRotator;

        public ProgressManager(View pProgressTranslating)
        {
            mProgressTranslating = pProgressTranslating;

            mPostOffice = null;
            mRefTranslating = 0;
            mCanTranslate = false;
            mRotator = null;
        }

        public void onAttachToTreeView(View pPostOffice)
        {
            mPostOffice = pPostOffice;
            determineTranslation();
        }

        public void onDetachFromTreeView()
        {
            // Detaching also clears mCanTranslate, so reattaching must wait for
            // determineTranslation to confirm the setting again.
            mPostOffice = null;
            mCanTranslate = false;
            refreshTranslating();
        }

        public void onLanguageChanged()
        {
            determineTranslation();
        }

        public void onAddRef()
        {
            ++mRefTranslating;
            refreshTranslating();
        }

        public void onRelease()
        {
            // Clamped at 0, so extra releases cannot make the count negative and block a later
            // start.
            mRefTranslating = Math.max(0, mRefTranslating - 1);
            refreshTranslating();
        }

        private void determineTranslation()
        {
            // Turns the indicator off right away; it can only come back after the asynchronous
            // setting reports active.
            mCanTranslate = false;
            refreshTranslating();

            Localization.instance().setting().thenAcceptUI(p -> {
                mCanTranslate = p.active();
                refreshTranslating();
            });
        }

        private void refreshTranslating()
        {
            reentrantRefreshTranslating(false);
        }

        /**
         * The first pass only schedules a new check 500 ms later. The animation starts only if all
         * conditions still hold then, so translations that finish within 500 ms never show the
         * indicator. Several calls during the delay each post a check, but once one check has
         * created the animator the others find mRotator set and do nothing.
         */
        private void reentrantRefreshTranslating(boolean pReentrant)
        {
            if(mCanTranslate && (mPostOffice != null) && (mRefTranslating > 0)) {
                if(mRotator == null) {
                    if(pReentrant) {
                        mProgressTranslating.setVisibility(View.VISIBLE);
                        // Linear 0 to 360 degrees over 3 seconds, restarting forever.
                        mRotator = ValueAnimator.ofFloat(0.0f, 360.0f);
                        mRotator.setInterpolator(new LinearInterpolator());
                        mRotator.setDuration(3000L);
                        mRotator.setRepeatMode(ValueAnimator.RESTART);
                        mRotator.setRepeatCount(ValueAnimator.INFINITE);
                        mRotator.addUpdateListener(pAnimation -> {
                            float value = (float) pAnimation.getAnimatedValue();
                            mProgressTranslating.setRotationY(value);
                        });
                        mRotator.start();
                    }
                    else {
                        mPostOffice.postDelayed(() -> reentrantRefreshTranslating(true), 500);
                    }
                }
            }
            else if (mRotator != null) {
                // Whenever a condition fails, the animation is cancelled and the view hidden. If
                // nothing is running, the view's visibility is left unchanged.
                mRotator.cancel();
                mRotator = null;
                mProgressTranslating.setVisibility(View.GONE);
            }
        }
    }
}
