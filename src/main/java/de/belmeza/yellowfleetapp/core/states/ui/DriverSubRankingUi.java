package de.belmeza.yellowfleetapp.core.states.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi.DSFlow;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi.Range;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils.Language;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils.Setting;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.StickyListManager;
import de.belmeza.yellowfleetapp.core.view.StickyListManager.Holder;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static de.belmeza.lib.common.yfui.ImageManipulation.getColoredDrawableDirect;

public class DriverSubRankingUi extends Fragment implements Comparable<Range> {

    static final String TAG = "DriverRankingBase-MediatorUI-RankingUI";

    private static final String PARAM_DETERMINE_COLLAPSE_A = DriverSubRankingUi.class.getName() + ".determine.collapse.above";
    private static final String PARAM_DETERMINE_COLLAPSE_U = DriverSubRankingUi.class.getName() + ".determine.collapse.under";

    private Range mRange = Range.CURRENT_WEEK;
    private boolean mLoad = true;
    private long mLanguageChanged = 0L;

    private View mLoadProgress;
    private ValueAnimator mLoadingAnimator = null;

    private View mTrendingUp;
    private View mTrendingDown;
    private TextView mRankingCurrent;
    private TextView mGradeCurrent;
    private RecyclerView mCollection;

    private boolean mDetermineCollapseAbove = true;
    private boolean mDetermineCollapseUnder = true;

    // Menu-Stuff
    private boolean mTranslationEnabled = false;
    private Language mCurrentLanguage = null;

    /**
     * Creates a new fragment
     */
    public DriverSubRankingUi() {
        super(R.layout.fragment_driver_ranking);
    }

    /**
     * Creates a new fragment with a specific range
     * @param range The range for the ranking
     */
    DriverSubRankingUi(Range range) {
        this();
        mRange = range;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR,
                R.menu.menu_driver_scoring, this::onMenu, this::prepareMenu));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LANGUAGE_CHANGED carries the range of the fragment that changed the language. That
        // fragment reloads itself in onMenu and so keeps mLoad false. Every other range sets mLoad
        // and reloads on its next resume.
        mLanguageChanged = Flow.instance().subscribe(DSFlow.LANGUAGE_CHANGED, (Range sender) -> mLoad = sender != mRange);

        if (savedInstanceState != null) {
            // Range is restored here because the system recreates the fragment through the
            // no-argument constructor.
            mRange = Range.from(savedInstanceState);

            mDetermineCollapseAbove = savedInstanceState.getBoolean(PARAM_DETERMINE_COLLAPSE_A, true);
            mDetermineCollapseUnder = savedInstanceState.getBoolean(PARAM_DETERMINE_COLLAPSE_U, true);
        }

        // Loads the translation setting so that the menu can show or hide the translation entries.
        Localization.instance()
                .setting()
                .thenAcceptUI(this::updateLanguageView);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The flag is cleared before loading, so later resumes keep the shown data until a
        // language change sets it again.
        if (mLoad) {
            mLoad = false;
            loadData(mRange.apiCaching(), mDetermineCollapseAbove, mDetermineCollapseUnder);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init progress
        mLoadProgress = view.findViewById(R.id.content_loading_indicator);
        mLoadProgress.setVisibility(View.GONE);

        mTrendingUp = view.findViewById(R.id.trending_up);
        mTrendingDown = view.findViewById(R.id.trending_down);
        mRankingCurrent = view.findViewById(R.id.ranking_current);
        mGradeCurrent = view.findViewById(R.id.behaviour_current);
        mCollection = view.findViewById(R.id.list);
        mCollection.setLayoutManager(new LinearLayoutManager(requireContext()));

        // show non anything init-data
        mTrendingUp.setVisibility(View.GONE);
        mTrendingDown.setVisibility(View.GONE);
        mRankingCurrent.setText("--");
        mGradeCurrent.setText(DriverScoringMediatorUi.formatScore(0.0));

        // Reloads with both sides collapsed again, so any earlier expansion is discarded.
        view.findViewById(R.id.action_refresh).setOnClickListener((v) -> {
            CacheTTL.InPlaceCacheUsage cache = new CacheTTL.InPlaceCacheUsage(0L, mRange.apiCaching().ttl().timeStamp(), TimeUnit.MILLISECONDS, mRange.apiCaching().ttl().timeUnit());
            mDetermineCollapseAbove = true;
            mDetermineCollapseUnder = true;
            loadData(cache, mDetermineCollapseAbove, mDetermineCollapseUnder);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mRange.to(outState);

        outState.putBoolean(PARAM_DETERMINE_COLLAPSE_A, mDetermineCollapseAbove);
        outState.putBoolean(PARAM_DETERMINE_COLLAPSE_U, mDetermineCollapseUnder);
    }

    @Override
    public void onDestroy() {
        // Uses the token stored in onCreate.
        Flow.instance().unsubscribe(mLanguageChanged);
        mLanguageChanged = 0;

        super.onDestroy();
    }

    /**
     * Starts the API-call to the server
     * @param caching The current cache usage
     * @param collapseA Define if the list for the entries above the conducted driver should be collapsed
     * @param collapseU Define if the list for the entries under the conducted driver should be collapsed
     */
    private void loadData(@NonNull CacheTTL.CacheUsage caching, boolean collapseA, boolean collapseU) {
        Driver.Storage driver = Driver.get().getDriver();

        // Driver selected?
        if (driver.Key.isEmpty()) {
            // NO -> we need a currently selected driver

            Range r = mRange;
            // The dialog callbacks receive the fragment found again by class and range, not this
            // instance, so the range is copied first.
            BaseDialogInline.advance(this, 1,
                    new BaseDialog.Builder(this)
                            .setTitle(R.string.driver_ranking_title)
                            .setMessage(R.string.driver_required_message)
                            .setPositiveButton(android.R.string.ok),
                    dialog -> DriverScoringMediatorUi.findMe(getClass(), dialog, r),
                    (f, o) -> {
                        // nothing -> dismiss the dialog
                    },
                    (f, b) -> {
                        // nothing -> dismiss the dialog
                    }
            ).showForResult(this, 1);
            return;
        }

        // Stop currently running animation
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }

        // Start loading animation
        mLoadProgress.setVisibility(View.VISIBLE);
        mLoadProgress.setAlpha(1);

        // Build the API request
        String key = driver.Key;
        Context ctx = requireContext();
        Range range = mRange;

        AtomicReference<List<Driver.Storage>> drivers = new AtomicReference<>(null);
        // determineDriver yields the drivers for the key. The list is stored so that both request
        // builders and parseResponses can read it.
        ChainableFuture<?> trigger = DriverLogin.determineDriver(key, true, false);
        ChainableFuture<?> driversStored = trigger.thenAcceptAsync(list -> drivers.set((List<Driver.Storage>) list));

        // Build the API request for the ranking details
        ChainableFuture<JSONObject> detail = ApiProcessor.request(
                        ApiUtils.makeRequest(url2 -> {
                            // Blocks until the driver list is stored, because the URL uses the
                            // first driver's key. An empty list throws here.
                            driversStored.get();
                            url2.setMethod(ApiRequest.Method.GET)
                                    .setUrlPath(FleetCommands.Cmd.GET_DRIVER_BEH_RANKING_DETAILS, drivers.get().get(0).Key, mRange.apiRange());
                        })
                        .alternateImei(null)
                        .hostAsync())
                .setConnectionTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(1, TimeUnit.MINUTES)
                .enqueueWithCache(requireContext(), caching);

        // Build the API request for the ranking
        ChainableFuture<JSONObject> ranking = ApiProcessor.request(
                        ApiUtils.makeRequest(url2 -> {
                            driversStored.get();
                            url2.setMethod(ApiRequest.Method.GET)
                                    .setUrlPath(FleetCommands.Cmd.GET_DRIVER_BEH_RANKING, drivers.get().get(0).Key, mRange.apiRange());
                        })
                        .alternateImei(null)
                        .hostAsync())
                .setConnectionTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(1, TimeUnit.MINUTES)
                .enqueueWithCache(requireContext(), caching);

        // Parse the responses after both are there
        ranking.thenCombineAsync(detail,
                        (l, r) -> parseResponses(r, l, ctx, drivers.get(), collapseA, collapseU))
                .thenAcceptUI(this::fill)
                .whenCompleteUI(Logger.onFailedResult(TAG, "loadData() failed", t -> {

                    BaseDialogInline.advance(this, 1,
                            new BaseDialog.Builder(this)
                                    .setTitle(R.string.driver_ranking_title)
                                    .setMessage(R.string.driver_ranking_beh_error)
                                    .setPositiveButton(android.R.string.ok),
                            dialog -> DriverScoringMediatorUi.findMe(getClass(), dialog, range),
                            (f, o) -> {
                                // nothing -> dismiss the dialog
                            },
                            (f, b) -> {
                                f.stopLoadingProgress();
                            }
                    ).showForResult(this, 1);
                }));
    }

    @Override
    public int compareTo(Range range) {
        // Only the own range gives 0; null gives -1 and any other range gives 1.
        return range == null ? -1 : mRange == range ? 0 : 1;
    }

    /**
     * Format a score + rank to text.
     * A behaviour score of '-1' will be replaced by asterisks
     * @param score The score with rank to format
     * @return The formatted txt
     */
    static String formatScoreRank(double score) {

        // A missing grade prints as asterisks in the locale's number format. 55.5 formats as
        // "55.5" or "55,5" and becomes "**.*" or "**,*".
        return score == WRONG_GRADE
                ? String.format(Locale.getDefault(), "%.1f", 55.5).replace('5', '*')
                : String.format(Locale.getDefault(), "%.1f", score);
    }

    /**
     * Translate the given text if the translation is active
     * @param text The text to translate
     * @return The translated text
     */
    private static String safeTranslate(@NonNull String text) {

        try {
            // Translates only non-empty text, and only while translation is active, treating the
            // source as German. Any failure keeps the original text. This blocks until the
            // translation is done.
            if (!text.isEmpty() && Localization.instance().setting().get().active()) {
                text = Localization.instance().translate(text, Language.fromLocale(Locale.GERMAN)).get();
            }
        }
        catch (Throwable ignored) {}

        return text;
    }

    /**
     * Extract the valid range-detail-position from the server response
     * @param response The server response with details
     * @param key The key for the ranking position
     * @return The original value or '-1'
     * @throws JSONException
     */
    private static int extractValidRank(JSONObject response, String key) throws JSONException {
        if (response.isNull(key)) {
            return WRONG_RANK;
        }

        int rank = response.getInt(key);

        // A rank of 0 or below counts as missing, the same as null.
        return rank > 0 ? rank : -1;
    }

    /**
     * Extract the valid range-detail-position rating from the server response
     * @param response The server response with details
     * @param key The key for the ranking position rating
     * @return The original value or '-1'
     * @throws JSONException
     */
    private static double extractValidGrade(JSONObject response, String key) throws JSONException {
        if (response.isNull(key)) {
            return WRONG_GRADE;
        }

        double g = response.getDouble(key);

        // Negative grades count as missing, the same as null.
        return g < 0 ? -1 : g;
    }

    /**
     * Extract the valid range-detail-position name from the server response
     * @param response The server response with details
     * @return The original name or an empty string
     * @throws JSONException
     */
    private static String extractValidName(JSONObject response) throws JSONException {
        return response.isNull("driverName") ? "" : response.getString("driverName");
    }

    /**
     * Helper method to parse the server response and generate all items for the list
     * @param rawDetail The response with the own ranking-position
     * @param rawList The response with the ranking list
     * @param ctx The context
     * @param driver The currently selected driver
     * @param collapseA Define if the list for the entries above the own position should be collapsed
     * @param collapseU Define if the list for the entries under the own position should be collapsed
     * @return The helper class with all data for the fill for the view
     * @throws JSONException
     */
    private AllData parseResponses(@NonNull JSONObject rawDetail, @NonNull JSONObject rawList, Context ctx, List<Driver.Storage> driver, boolean collapseA, boolean collapseU) throws JSONException {

        Header state = new Header(
                rawDetail.optInt("trend", 0),
                extractValidRank(rawDetail, "currentRank"),
                extractValidGrade(rawDetail, "currentGrade"),
                extractValidRank(rawDetail, "previousRank"),
                extractValidGrade(rawDetail, "previousGrade")
        );

        List<RawEntry> entries = new ArrayList<>();
        List<RawEntry> pending = new ArrayList<>();
        JSONArray rawEntries = rawList.getJSONArray("rankings");
        for (int i = 0; i < rawEntries.length(); ++i) {
            RawEntry entry = new RawEntry(rawEntries.getJSONObject(i));
            // Entries without a positive current rank go to a separate pending section after the
            // ranking, sorted by name.
            if (entry.valid()) {
                entries.add(entry);
            }
            else {
                pending.add(entry);
            }
        }

        // Sort by rank
        entries.sort((l, r) -> l.state().currentRank() - r.state().currentRank());
        pending.sort((l, r) -> l.name().compareTo(r.name()));

        List<Element> elements = new ArrayList<>();
        // The group heading appears only when there are ranked entries. The TOP checks below rely
        // on it being element 0.
        if (!entries.isEmpty()) {
            String name = rawList.optString("rankingGroupName");
            elements.add(new Element(safeTranslate(name)));
        }

        // When collapsing, at most 3 entries stay visible at the top and 3 at the bottom. Without
        // collapsing, the limit equals the list size, so nothing is hidden on that side.
        int collapsedA = collapseA ? 3 : entries.size();
        int collapsedU = collapseU ? 3 : entries.size();
        int pos = -1;

        // search me
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.get(i).isMyEntry(driver)) {
                pos = i;
                break;
            }
        }

        // If I'm not found, we have no ranking-position -> start immediately
        final int rMe = pos < 0 ? collapsedA : pos - 1;

        int e = 0;
        for (; e < rMe && e < collapsedA; ++e) {
            if (entries.size() > e) {
                // The first entry after the heading is TOP and the last ranked entry is BOTTOM. A
                // single entry gets TOP.
                elements.add(new Element((elements.size() == 1) ? ListType.TOP : (e == (entries.size() - 1)) ? ListType.BOTTOM : ListType.MIDDLE, entries.get(e), true, false, e));
            }
        }

        // Found?
        boolean hasAbove = true;
        // From here pos is the index of the entry above the own row. A marker goes in only if at
        // least one entry lies between the top block and that entry. With the own driver at index
        // 4 the loop ends with e = 3 = pos, so the two blocks join without a marker.
        if (pos >= 0) {
            pos -= 1;
            // Collapsed entries?
            if (e < pos) {
                elements.add(new Element(true));
                hasAbove = false;
            }

            // add entry up + down
            int i = pos;
            // Shows the entry above, the own row and the entry below. Index -1 is skipped when the
            // own driver ranks first, and the end of the list cuts the block short.
            for (; (i < (pos + 3)) && (i < entries.size()); ++i) {
                if (i < 0) {
                    continue;
                }

                RawEntry re = entries.get(i);
                elements.add(new Element(elements.size() == 1 ? ListType.TOP : (i == (entries.size() - 1)) ? ListType.BOTTOM : ListType.MIDDLE, re, hasAbove, re.isMyEntry(driver), i));
                hasAbove = true;
            }

            // Continue after the middle block so that no entry is added twice.
            e = i;
        }

        // collapse the under
        if (e < (entries.size() - collapsedU)) {
            elements.add(new Element(false));
            e = entries.size() - collapsedU;
            hasAbove = false;
        }

        while (e < entries.size()) {

            RawEntry entry = entries.get(e);
            elements.add(new Element(elements.size() == 1 ? ListType.TOP : (e == (entries.size() - 1)) ? ListType.BOTTOM : ListType.MIDDLE, entry, hasAbove, false, e));
            hasAbove = true;
            e++;
        }

        if (!pending.isEmpty()) {
            elements.add(new Element(ctx.getString(R.string.driver_ranking_pending_list)));
        }

        for (int i = 0; i < pending.size(); ++i) {

            RawEntry entry = pending.get(i);
            // Pending rows carry raw index -1, so expansion never uses them. A single pending row
            // gets TOP.
            elements.add(new Element(i == 0
                    ? ListType.TOP
                    : (i == (pending.size()-1))
                        ? ListType.BOTTOM
                        : ListType.MIDDLE, entry, true, entry.isMyEntry(driver), -1));
        }

        try (TypedArray ta = ctx.obtainStyledAttributes(new int[] {
                // Borders
                R.attr.yfSolidColor,
                android.R.attr.colorBackground,
                R.attr.backgroundBottomLine1,

                // Text
                android.R.attr.textColor,
        })) {

            // Colours are read by array position: 0 is yfSolidColor, 1 colorBackground, 2
            // backgroundBottomLine1 and 3 textColor. Each has a fallback if the theme does not
            // define it.
            int textHColor = ta.getColor(0, Color.YELLOW);
            int textColor = ta.getColor(1, Color.BLACK);
            int topBorder = ta.getColor(2, Color.BLACK);
            int trendColor = ta.getColor(3, Color.WHITE);

            // arrows
            final ItemVisualData visuals = new ItemVisualData(
                    trendColor,
                    textColor,
                    getColoredDrawableDirect(ctx, R.drawable.ic_trending_north, trendColor, true),
                    getColoredDrawableDirect(ctx, R.drawable.ic_trending_south, trendColor, true),
                    getColoredDrawableDirect(ctx, R.drawable.ic_trending_north, textColor, true),
                    getColoredDrawableDirect(ctx, R.drawable.ic_trending_south, textColor, true),

                    getColoredDrawableDirect(ctx, R.drawable.list_head_top_bkg, topBorder, true),
                    getColoredDrawableDirect(ctx, R.drawable.list_head_middle_bkg, topBorder, true),
                    getColoredDrawableDirect(ctx, R.drawable.list_head_bottom_bkg, topBorder, true),

                    getColoredDrawableDirect(ctx, R.drawable.list_head_top_bkg, textHColor, true),
                    getColoredDrawableDirect(ctx, R.drawable.list_head_middle_bkg, textHColor, true),
                    getColoredDrawableDirect(ctx, R.drawable.list_head_bottom_bkg, textHColor, true)
            );

            return new AllData(state, elements, entries, visuals);
        }
    }

    /**
     * Fill up the data into the view-elements and sets the adapter for the shown list below the ranking.
     * @param data The helper class with all data for the fill for the view
     */
    private void fill(@NonNull AllData data) {

        GraphicHelper.ensureActivityBy(this);

        // Init the header

        final Header state = data.header();

        if (state.trending() == 0) {
            mTrendingUp.setVisibility(View.GONE);
            mTrendingDown.setVisibility(View.GONE);
        }
        else{
            mTrendingUp.setVisibility(state.trending() < 0 ? View.GONE : View.VISIBLE);
            mTrendingDown.setVisibility(state.trending() < 0 ? View.VISIBLE : View.GONE);
        }

        String ranking = state.currentRank() == -1
                ? "--"
                : String.valueOf(state.currentRank());

        // Example: current rank 4 and previous rank 7 show "4 (7)". A previous rank that is
        // missing or equal shows only "4", and a missing current rank shows "--".
        if ((state.prevRank() != -1) && (state.prevRank() != state.currentRank())) {
            ranking += " (" + state.prevRank() + ")";
        }

        mRankingCurrent.setText(ranking);

        StringBuilder sd = new StringBuilder();
        if (state.currentGrade() != -1) {
            sd.append(String.format(Locale.getDefault(), "%.1f", state.currentGrade()));
        }

        // Example: "7.5 (6.0) / 10". If the current grade is missing, only the previous part
        // remains, e.g. " (6.0) / 10".
        if ((state.prevGrade() != -1.d) && (state.prevGrade() != state.currentGrade())) {
            sd.append(" (")
                    .append(String.format(Locale.getDefault(), "%.1f", state.prevGrade()))
                    .append(')');
        }

        sd.append(" / 10");

        mGradeCurrent.setText(sd);

        // Attach the list
        new Adapter(mCollection, data.collection(), data.rawListValid(), data.visuals(), offset -> {
            if (offset >= 0) {
                mDetermineCollapseAbove = false;
                mCollection.scrollToPosition(offset);
            }
            else {
                mDetermineCollapseUnder = false;
            }
        });

        mCollection.startLayoutAnimation();

        stopLoadingProgress();
    }

    /**
     * Animate and stop the loading-progress
     */
    private void stopLoadingProgress() {
        // Stop animator
        mLoadingAnimator = ValueAnimator.ofFloat(1, 0);
        mLoadingAnimator.setInterpolator(new AccelerateInterpolator());
        mLoadingAnimator.setDuration(1000);
        mLoadingAnimator.addUpdateListener(animation -> {
            float val = (float) animation.getAnimatedValue();
            mLoadProgress.setAlpha(val);
        });

        // .. with callback
        mLoadingAnimator.addListener(new Animator.AnimatorListener() {

            private boolean mCompleted = false;

            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // nothing to
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (!mCompleted) {
                    mCompleted = true;

                    // hide
                    mLoadProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                if (!mCompleted) {
                    mCompleted = true;
                }
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
                // nothing to
            }
        });

        // Let it shine
        mLoadingAnimator.start();
    }

    /**
     * Enable/Disable the translation target selection depending on the current configuration
     * @param menu The menu which should be filled
     */
    private void prepareMenu(@NonNull Menu menu) {
        MenuItem target = menu.findItem(R.id.action_select_target);
        target.setVisible(mTranslationEnabled);

        MenuItem reset = menu.findItem(R.id.action_reset);
        reset.setVisible(mTranslationEnabled);

        if (mTranslationEnabled) {
            target.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }
    }


    /**
     * Finds the fragment for a range among the child fragments of the activity's first fragment.
     * It throws if the dialog has no owner activity or no fragment matches.
     */
    private static final BiSupplier<Dialog, Range, DriverSubRankingUi> determineMe = (dialog, range) -> {
        List<Fragment> fragments = ((AppCompatActivity) Objects.requireNonNull(dialog.getOwnerActivity())).getSupportFragmentManager().getFragments();

        for (Fragment fragment: fragments.get(0).getChildFragmentManager().getFragments()) {
            if (fragment instanceof DriverSubRankingUi) {
                DriverSubRankingUi ui = (DriverSubRankingUi) fragment;
                if (ui.mRange == range) {
                    return ui;
                }
            }
        }

        throw new IllegalStateException("Own Fragment not found");
    };

    /**
     * Process the clicked menu item
     * @param item The clicked item-id
     * @return {@code true} if the event was handled, otherwise {@code false}
     */
    private boolean onMenu(@NonNull MenuItem item) {

        Range range = mRange;

        if (item.getItemId() == R.id.retry) {

            // Same as the refresh button: both sides are collapsed again before reloading.
            CacheTTL.InPlaceCacheUsage cache = new CacheTTL.InPlaceCacheUsage(0L, mRange.apiCaching().ttl().timeStamp(), TimeUnit.MILLISECONDS, mRange.apiCaching().ttl().timeUnit());
            mDetermineCollapseAbove = true;
            mDetermineCollapseUnder = true;
            loadData(cache, mDetermineCollapseAbove, mDetermineCollapseUnder);
        }
        else if (item.getItemId() == R.id.action_select_target) {

            // Publishes with this range so the other fragments reload on resume. The fragment
            // found here reloads right away and keeps its current collapse flags.
            LocalizationUtils.selectTargetLanguageWithUI(this, dialog -> determineMe.supply(dialog, range), (ui, t) -> {
                Flow.instance().surePublish(DSFlow.LANGUAGE_CHANGED, mRange);
                ui.updateLanguageView(t);
                ui.loadData(ui.mRange.apiCaching(), ui.mDetermineCollapseAbove, ui.mDetermineCollapseUnder);
            });
        }
        else if (item.getItemId() == R.id.action_reset) {

            // Reads the setting again before reloading; the collapse flags are kept.
            LocalizationUtils.resetAllTranslations(this, dialog -> determineMe.supply(dialog, range), (ui) -> {
                Localization.instance()
                        .setting()
                        .thenAcceptUI(t -> {
                            ui.updateLanguageView(t);
                            ui.loadData(ui.mRange.apiCaching(), ui.mDetermineCollapseAbove, ui.mDetermineCollapseUnder);
                        });
            });
        }

        else return false;

        return true;
    }

    /**
     * Prepare some local properties in reaction to changes of the global setting
     * @param setting The new global translation setting
     */
    private void updateLanguageView(@Nullable Setting setting) {

        mTranslationEnabled = setting.allowed();
        mCurrentLanguage = setting.getTargetIfActive();

        // Makes prepareMenu run again with the new flags.
        requireActivity().invalidateMenu();
    }


    /**
     * Marker-type for the adapter
     */
    private enum ListType implements StickyListManager.Type {
        TOP,
        MIDDLE,
        BOTTOM,
        COLLAPSED,
        PARAGRAPH;

        @Override
        public int getItemType() {
            // Item types start after StickyListManager's own EType values so they never collide.
            // With n base types, TOP is n and PARAGRAPH is n + 4.
            return ordinal() + StickyListManager.EType.values().length;
        }
    }


    /**
     * Other checks compare against the literal -1, so both values must stay -1.
     */
    private static final int WRONG_RANK = -1;
    private static final double WRONG_GRADE = -1;


    /**
     * Helper class which contains parsed data for later use to fill the entire view
     * @param header The data for the header of this view
     * @param collection The items for the list below the ranking
     * @param rawListValid The valid elements from the list which were above as ranked elements
     * @param visuals The generated visual elements
     */
    private record AllData(@NonNull Header header, @NonNull List<Element> collection, @NonNull Collection<RawEntry> rawListValid, @NonNull ItemVisualData visuals) {}

    /**
     * Helper class for the header of this view
     * @param trending The trending of the latest position vs the current, '0' = not trending
     * @param currentRank The rank of the current selected driver of the ranking
     * @param currentGrade The rating for the current position
     * @param prevRank The previous rank of the current selected driver of the ranking
     * @param prevGrade The rating for the previous position
     */
    private record Header(int trending, int currentRank, double currentGrade,
                          int prevRank, double prevGrade) {}

    /**
     * Internal helper class to parse some needed data from the API-response
     * @param state The rank- and rating-data for the right-side of the ranking
     * @param name The name of the entry
     * @param driverKey The unique driver-key
     * @param valid Define if this entry should get a rank assigned or not
     */
    private record RawEntry(@NonNull Header state, @NonNull String name, @NonNull String driverKey, boolean valid)  {

        /**
         * Create from API-response
         * @param json the array-entry from the ranking
         * @throws JSONException
         */
        private RawEntry(JSONObject json) throws JSONException {
            // valid depends on the current rank alone; a missing trend defaults to 0.
            this(
                    new Header(
                            json.optInt("trend", 0),
                            extractValidRank(json, "currentRank"),
                            extractValidGrade(json, "currentGrade"),
                            extractValidRank(json, "previousRank"),
                            extractValidGrade(json, "previousGrade")
                    ),
                    extractValidName(json),
                    json.optString("driverKey"),
                    extractValidRank(json, "currentRank") != -1
            );
        }

        /**
         * Verify if this entry belongs to the currently selected drivers
         * @param driver All selected drivers to check
         * @return {true} if one of the selected drivers got this entry
         */
        private boolean isMyEntry(List<Driver.Storage> driver) {
            // A row belongs to the own driver if its key matches any driver returned for the
            // selected key.
            for (Driver.Storage d: driver) {
                if (d.Key.equals(driverKey)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Describes the item for the adapter
     * @see RawEntry
     */
    private static class Element extends StickyListManager.Item {
        private final String mName;
        private final int mTrend;
        private final int mRank;
        private final double mGrade;
        private boolean mHasAbove;
        private final boolean mCollapseItemAbove; // Collapse the elements behind this item
        private final boolean mMe;                // Is this the line for the selected driver
        private final int mRawIndex;              // The index inside the raw rankings

        private final boolean mRankValid;         // Has the element a valid ranking

        /**
         * Create a separator-line if ranking-entries are collapsed
         * @param collapseItemAbove With item of both above the hole the collapsed area should get shown
         */
        private Element(boolean collapseItemAbove) {
            super(ListType.COLLAPSED);

            mName = null;
            mRankValid = false;
            mRank = 0;
            mTrend = 0;
            mGrade = 0;

            mHasAbove = false;
            // True marks the upper marker, false the lower one. The adapter passes this flag to
            // the expansion.
            mCollapseItemAbove = collapseItemAbove;

            mMe = false;
            mRawIndex = -1;
        }

        /**
         * Create a paragraph item to show different groups
         * @param name The paragraph to show
         */
        private Element(String name) {
            super(ListType.PARAGRAPH);

            mName = name;
            mRankValid = false;
            mRank = 0;
            mTrend = 0;
            mGrade = 0;

            mHasAbove = false;
            mCollapseItemAbove = false;

            mMe = false;
            mRawIndex = -1;
        }

        /**
         * Create for position inside the ranking from the API-response
         * @param type The type of the item
         * @param entry The ranking-item (also invalid - will get the '-' as ranking)
         * @param hasAbove Shows a separator over this item if we have more items above
         * @param me Select this line, its the line for my driver
         * @param index The index from the raw-list
         */
        private Element(StickyListManager.Type type, RawEntry entry, boolean hasAbove, boolean me, int index) {
            super(type);

            mRawIndex = index;
            mCollapseItemAbove = false;
            mHasAbove = hasAbove;
            mMe = me;

            mRankValid = entry.valid();
            mName = entry.name();
            if (mRankValid) {
                mRank = entry.state().currentRank();
                mTrend = entry.state().trending();
                mGrade = entry.state().currentGrade();
            }
            else {
                // Unranked rows have no rank, trend or grade; onBind hides those views.
                mRank = -1;
                mTrend = 0;
                mGrade = -1;
            }

        }

        /**
         * Adjust specific elements to have a separator above them
         */
        private void setHasAbove() {
            mHasAbove = true;
        }
    }

    /**
     * Holds specific view/drawable data
     */
    private record ItemVisualData(

            int textColor,
            int textHighlightColor,

            Drawable trendUp,
            Drawable trendDown,
            Drawable trendHUp,
            Drawable trendHDown,

            Drawable bkTop,
            Drawable bkMiddle,
            Drawable bkBottom,
            Drawable bkHTop,
            Drawable bkHMiddle,
            Drawable bkHBottom) {

        private Drawable byType(StickyListManager.Type type, boolean highlighted) {
            if (type instanceof ListType) {
                switch ((ListType) type) {
                    case TOP:       return highlighted ? bkHTop     : bkTop;
                    case MIDDLE:    return highlighted ? bkHMiddle  : bkMiddle;
                    case BOTTOM:    return highlighted ? bkHBottom  : bkBottom;

                    // Markers and paragraphs get no background drawable.
                    default:        return null;
                }
            }

            return null;
        }

        private Drawable byType(int arrow, boolean highlighted) {
            // Any non-negative value gives the up arrow; onBind only calls this for non-zero
            // trends.
            if (arrow < 0) {
                return highlighted ? trendHDown : trendDown;
            }
            else {
                return highlighted ? trendHUp : trendUp;
            }
        }
    }


    private static class Adapter extends StickyListManager.Adapter<Element, ElementView> {

        private final List<RawEntry> mRawEntriesValid;
        private final ItemVisualData mVisuals;
        private final Consumer<Integer> mOnCollapse;

        /**
         * Create a new list-adapter for ranking-elements
         * @param collection The element collection for the view
         * @param rawEntriesValid All ranking-entries and their associated elements from the API-response
         * @param visuals The generated visual elements
         * @param onCollapse The callback to collapse/uncollapse the elements inside the adapter. Triggers with {@code >= 0} during uncollapse, otherwise {@code -1}
         */
        public Adapter(RecyclerView list, List<Element> collection, Collection<RawEntry> rawEntriesValid, ItemVisualData visuals, Consumer<Integer> onCollapse) {
            super(list, collection, null);

            mOnCollapse = onCollapse;
            // Indexed by Element.mRawIndex, so it must keep the sorted order of the ranked list.
            mRawEntriesValid = new ArrayList<>(rawEntriesValid);
            mVisuals = visuals;
        }

        @Override
        protected ElementView createHolder(LayoutInflater inflater, ViewGroup parent, StickyListManager.Type type) {
            int layout;

            if (type.getItemType() == ListType.TOP.getItemType()) {
                layout = R.layout.list_item_drv_rank_top;
            }
            else if (type.getItemType() == ListType.MIDDLE.getItemType()) {
                layout = R.layout.list_item_drv_rank_middle;
            }
            else if (type.getItemType() == ListType.BOTTOM.getItemType()) {
                layout = R.layout.list_item_drv_rank_bottom;
            }
            else if (type.getItemType() == ListType.COLLAPSED.getItemType()) {
                layout = R.layout.list_item_collapsed;
            }
            else if (type.getItemType() == ListType.PARAGRAPH.getItemType()) {
                layout = R.layout.list_item_drv_rank_paragraph;
            }
            else {
                throw new IllegalArgumentException("Missing list type");
            }

            // Expands one collapse marker in place. The upper marker (aboveCollapse true) sits
            // between the top entries and the block around the own driver, so the search starts at
            // the top. For the lower marker it starts at the bottom, which finds the lower marker
            // first.
            return new ElementView(layout, inflater, parent, mVisuals, aboveCollapse -> {

                // change local representation
                int walk = aboveCollapse ? 1 : -1;
                int start = aboveCollapse ? 0 : mItems.size()-1;
                int pos = -1;
                int rawPos = 0;
                int rawCount = 0;
                int rawLast = -1;
                // Only the first marker found in the search direction is considered. If its
                // neighbours do not qualify, nothing changes.
                for (int p = start; aboveCollapse ? p < mItems.size() : p >= 0; p += walk) {
                    if (mItems.get(p).type().getItemType() == ListType.COLLAPSED.getItemType()) {
                        // point-position
                        if ((p == 0) || (p == (mItems.size()-1))) {
                            return;
                        }

                        Element collapsedLast = mItems.get(p - 1);
                        int idx = p + 1;
                        Element before = mItems.get(idx);
                        // Both neighbours must be ranked rows in ascending order. Paragraphs,
                        // markers and pending rows carry index -1. Example: raw indices 2 and 9
                        // around the marker give rawPos 3 and rawCount 6, which are the hidden
                        // entries 3 to 8.
                        if ((collapsedLast.mRawIndex >= 0) && (before.mRawIndex >= 0) && (before.mRawIndex > collapsedLast.mRawIndex)) {
                            // The row below a marker was added without a separator. It needs one
                            // now, because the hidden entries will sit above it.
                            before.setHasAbove();

                            // found
                            pos = p;
                            rawPos = collapsedLast.mRawIndex + 1;
                            rawCount = before.mRawIndex - rawPos;
                            // This is the adapter position one past the row that followed the
                            // marker, once the hidden entries are in. In the example, a marker at
                            // 4 gives 5 + 6 = 11. For the upper marker the following row is the
                            // entry above the own driver, so this lands on the own row.
                            rawLast = idx + rawCount;
                            break;
                        }

                        // NOT found
                        return;
                    }
                }

                if ((pos < 0) || (rawCount == 0)) {
                    return;
                }

                // remove collapse-entry
                mItems.remove(pos);

                // readd
                int indexReal = rawPos;
                // The marker's position is reused. The hidden entries are inserted from pos
                // onward, taken from the sorted ranked list by raw index, all as MIDDLE rows with
                // a separator.
                for (int i = pos; indexReal < (rawPos + rawCount); indexReal++, ++i) {
                    RawEntry before = mRawEntriesValid.get(indexReal);
                    mItems.add(i, new Element(ListType.MIDDLE, before, true, false, indexReal));
                }

                // One marker was removed and rawCount rows were added. Position pos changes
                // content, rawCount - 1 rows are new, and the former follower at pos + rawCount is
                // rebound so it shows its separator.
                notifyItemChanged(pos);
                notifyItemRangeInserted(pos + 1, rawCount - 1);
                notifyItemChanged(pos + rawCount);

                // Reports the scroll target for the upper marker and -1 for the lower one.
                mOnCollapse.consume(aboveCollapse ? rawLast : -1);
            });
        }
    }

    /**
     * Internal item-holder for the adapter of a ranking-element
     */
    private static class ElementView extends Holder<Element> {

        private final View mMainBk;

        private final ImageView mTrending;
        private final TextView mRankingCurrent;
        private final TextView mGradeCurrent;
        private final TextView mName;
        private final View mSeparator;
        private final View mAreaRank;
        private final ItemVisualData mVisuals;
        private final Consumer<Boolean> mOnCollapseClick;

        protected ElementView(int layout, LayoutInflater inflater, ViewGroup parent, ItemVisualData visuals, Consumer<Boolean> onCollapseClick) {
            super(layout, inflater, parent);

            mVisuals = visuals;
            mOnCollapseClick = onCollapseClick;

            if (layout == R.layout.list_item_drv_rank_paragraph) {
                mName = itemView.findViewById(R.id.title);
                mMainBk = null;
                mTrending = null;
                mRankingCurrent = null;
                mGradeCurrent = null;
                mAreaRank = null;
                mSeparator = null;
            }
            else if (layout == R.layout.list_item_collapsed) {

                mMainBk = null;
                mTrending = null;
                mRankingCurrent = null;
                mGradeCurrent = null;
                mName = null;
                mAreaRank = null;
                mSeparator = null;
            }
            else {
                mMainBk = itemView.findViewById(R.id.main_entry);
                mTrending = itemView.findViewById(R.id.trending);
                mRankingCurrent = itemView.findViewById(R.id.ranking_current);
                mGradeCurrent = itemView.findViewById(R.id.grade);
                mName = itemView.findViewById(R.id.name);
                mAreaRank = itemView.findViewById(R.id.areaRank);
                mSeparator = itemView.findViewById(R.id.mdtp_separator);
            }
        }

        @Override
        protected void onBind(@NonNull Context ctx, @NonNull Element item) {

            // Only the collapsed layout leaves mName unset.
            if (mName == null) {
                // collapsed
                if (mOnCollapseClick != null) {
                    itemView.setOnClickListener(v -> {
                        // Exceptions from the expansion are dropped so that a click cannot crash
                        // the list.
                        try { mOnCollapseClick.consume(item.mCollapseItemAbove); } catch (Throwable ignored) {}
                    });
                    GraphicHelper.setRippleEffect(itemView);
                }
                else {
                    // Removes a listener left over from an earlier binding of a recycled holder.
                    itemView.setOnClickListener(null);
                }
                return;
            }

            if (item.type().getItemType() == ListType.PARAGRAPH.getItemType()) {
                // paragraph
                mName.setText(item.mName);
                return;
            }

            // A row without a name shows the anonymous label.
            mName.setText(item.mName.isEmpty() ? ctx.getString(R.string.driver_behavior_anonym) : item.mName);

            if (item.mRankValid) {

                mAreaRank.setVisibility(View.VISIBLE);
                mGradeCurrent.setVisibility(View.VISIBLE);

                if (item.mTrend == 0) {
                    mTrending.setVisibility(View.GONE);
                }
                else {
                    mTrending.setVisibility(View.VISIBLE);
                    mTrending.setImageDrawable(mVisuals.byType(item.mTrend, item.mMe));
                }

                mRankingCurrent.setText(String.valueOf(item.mRank));
                mGradeCurrent.setText(formatScoreRank(item.mGrade));

                mName.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                mAreaRank.setVisibility(View.GONE);
                mGradeCurrent.setVisibility(View.GONE);
                mName.setGravity(Gravity.LEFT);
            }

            // Layouts without a separator view skip this step.
            if (mSeparator != null) {
                mSeparator.setVisibility(item.mHasAbove ? View.VISIBLE : View.GONE);
            }

            mMainBk.setBackground(mVisuals.byType(item.type(), item.mMe));

            if (item.mMe) {
                mName.setTextColor(mVisuals.textHighlightColor());
                mGradeCurrent.setTextColor(mVisuals.textHighlightColor());
                mRankingCurrent.setTextColor(mVisuals.textHighlightColor());
            }
            else {
                mName.setTextColor(mVisuals.textColor());
                mGradeCurrent.setTextColor(mVisuals.textColor());
                mRankingCurrent.setTextColor(mVisuals.textColor());
            }
        }
    }
}
