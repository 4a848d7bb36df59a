/*
 * Shows one time range of a driver's behaviour evaluation as a list of score rows. The fragment
 * subscribes to language changes in onCreate and loads in onResume while mLoad is set. It requests
 * the details for the selected driver and range, builds Element rows from the "groups"/"grades"
 * JSON in the async stage, then binds the header views and installs a sticky ListAdapter on the UI
 * thread. ElementView holders bind each row and apply translations when they arrive. The menu and
 * the refresh button reload with a different cache policy, and language actions reload the
 * fragment that is resolved again by its range from the dialog.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.RoundedProgressBar;
import de.belmeza.yellowfleetapp.core.view.StickyListManager;
import de.belmeza.yellowfleetapp.core.view.StickyListManager.EType;
import de.belmeza.yellowfleetapp.core.view.StraightProgressBar;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Each fragment instance shows the driver evaluation data of one time range.
 */
public class DriverSubEvaluationUi extends Fragment implements Comparable<DriverScoringMediatorUi.Range>
{
    /**
     * Log tag passed to Logger.onFailedResult when a load fails.
     */
    static final String TAG = "DriverRankingBase-MediatorUI-EvaluationUI";

    /**
     * Row kinds added on top of the head types of StickyListManager.EType; Element, createHolder
     * and onBind all dispatch on getItemType().
     */
    private enum ListType implements StickyListManager.Type
    {
        SECTION,
        CONTENT_MIDDLE,
        CONTENT_BOTTOM,
        WARNING;

        @Override
        public int getItemType()
        {
            // Offsets these types by the number of EType constants, so SECTION is that count plus
            // 0 and WARNING that count plus 3, which places them after a block as large as EType.
            return EType.values().length + ordinal();
        }
    }

    /**
     * Resolves the live fragment for a range from a dialog. It takes the owner activity's first
     * top-level fragment, scans its child fragments and returns the DriverSubEvaluationUi whose
     * mRange matches. The language callbacks in onMenu act on the result instead of the instance
     * that opened the dialog.
     */
    private final static BiSupplier<Dialog, DriverScoringMediatorUi.Range, DriverSubEvaluationUi> determineMe =
        (dialog, range) -> {
            // requireNonNull throws when the dialog has no owner activity, and get(0) fails when
            // the activity holds no fragments.
            List<Fragment> fs = ((AppCompatActivity) Objects.requireNonNull(dialog.getOwnerActivity())).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();

            for(Fragment f : fs) {
                if(f instanceof DriverSubEvaluationUi) {
                    var fm = (DriverSubEvaluationUi) f;
                    if(fm.mRange == range) return fm;
                }
            }

            // Reached when no child fragment shows the requested range.
            throw new IllegalStateException("Own Fragment not found");
        };

    /**
     * The view containing the loading progress.
     */
    private View mLoadProgress;
    /**
     * A ValueAnimator set to fade out the loading progress view on completion of the
     * data retrieval.
     */
    private ValueAnimator mLoadingAnimator = null;
    /**
     * The "scrollable" part displaying the retrieved data.
     */
    private RecyclerView mCollection;
    /**
     * The sticky header view of the list.
     */
    private View mHeader;
    /**
     * The non sticky main header view or {@code null} if the layout does not contain it.
     */
    private View mHeaderMain;
    /**
     * A synthetic element mirroring the top head view used by the sticky list view.
     */
    private Element mDataHeadMain = null;
    /**
     * A synthetic element mirroring the bottom head view used by the sticky list view.
     */
    private Element mDataHeadBottom = null;

    /**
     * On each {@link DriverScoringMediatorUi.DSFlow#LANGUAGE_CHANGED} this is set to
     * {@code true} if the change was published for another range. When the fragment is resumed
     * {@link #loadData(CacheTTL.CacheUsage)} will be called and {@code mLoad} reset to {@code false}.
     */
    private boolean mLoad = true;
    /**
     * Holds the returned flow value when subscribing to {@link DriverScoringMediatorUi.DSFlow#LANGUAGE_CHANGED}.
     */
    private long mLanguageChanged = 0;

    /**
     * Set from the localization setting; prepareMenu shows the language entries only while this is
     * true.
     */
    private boolean mTranslationEnabled = false;
    /**
     * Target language while translation is active, used as the title of the language menu entry.
     */
    private LocalizationUtils.Language mCurrentLanguage = null;

    /**
     * The time filter which this fragment is representing.
     */
    private DriverScoringMediatorUi.Range mRange = DriverScoringMediatorUi.Range.CURRENT_WEEK;

    /**
     * Used when the framework recreates the fragment; mRange then keeps CURRENT_WEEK unless
     * onCreate restores it from the saved state.
     */
    public DriverSubEvaluationUi()
    {
        super(R.layout.fragment_driver_evaluation);
    }

    /**
     * Creates the fragment for the range given by the caller.
     */
    DriverSubEvaluationUi(DriverScoringMediatorUi.Range forTimeRange)
    {
        this();
        mRange = forTimeRange;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Registers the menu handling through a lifecycle observer, with onMenu for clicks and
        // prepareMenu for visibility.
        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_driver_scoring,
            this::onMenu, this::prepareMenu));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLoad = true;
        // The subscriber sets mLoad to true for a change published by another range and to false
        // for this fragment's own range, because the publishing fragment reloads itself at once in
        // onMenu.
        mLanguageChanged = Flow.instance().subscribe(DriverScoringMediatorUi.DSFlow.LANGUAGE_CHANGED, range -> mLoad = (range != mRange));

        // A saved range overrides the one passed to the constructor, so a recreated fragment keeps
        // showing the same period.
        if(savedInstanceState != null) mRange = DriverScoringMediatorUi.Range.from(savedInstanceState);
        // Reads the translation setting asynchronously; updateLanguageView then refreshes the
        // menu.
        Localization.instance().setting().thenAcceptUI(this::updateLanguageView);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mLoadProgress = view.findViewById(R.id.content_loading_indicator);
        mLoadProgress.setVisibility(View.GONE);
        mHeaderMain = view.findViewById(R.id.header_main);
        mHeader = view.findViewById(R.id.header);
        mHeader.setVisibility(View.GONE);
        mCollection = view.findViewById(R.id.list);
        mCollection.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The refresh button uses the same in-place cache usage as the retry menu entry, built
        // from the range's TTL, while onResume uses the range's plain apiCaching().
        view.findViewById(R.id.action_refresh).setOnClickListener(v -> loadData(new CacheTTL.InPlaceCacheUsage(0, mRange.apiCaching().ttl().timeStamp(), TimeUnit.MILLISECONDS, mRange.apiCaching().ttl().timeUnit())));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the range so that onCreate can restore it.
        mRange.to(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads only on the first resume or after another range published a language change;
        // clearing the flag first keeps later resumes from reloading.
        if(mLoad) {
            mLoad = false;
            loadData(mRange.apiCaching());
        }

    }

    @Override
    public void onDestroy()
    {
        // Releases the subscription by its stored handle, so the subscriber stops writing mLoad
        // after destruction.
        Flow.instance().unsubscribe(mLanguageChanged);
        mLanguageChanged = 0;

        super.onDestroy();
    }

    /**
     * Start retrieval of the data. Additionally the loading progress indicator will be
     * activated.
     * @param ttl   Describes the cache policy to use for the data retrieval.
     */
    private void loadData(CacheTTL.CacheUsage ttl)
    {
        // a driver has to be selected to request the evaluation data
        final Driver.Storage storage = Driver.get().getDriver();
        // Without a driver key no request is sent: an info dialog is shown and the progress
        // indicator stays hidden.
        if( storage.Key.isEmpty() ) {
            // The lookup lambda captures only this range value and resolves the fragment through
            // DriverScoringMediatorUi.findMe.
            final DriverScoringMediatorUi.Range range = mRange;
            BaseDialogInline
                .advance(this, 1,
                    new BaseDialog.Builder(this)
                        .setTitle(R.string.driver_evaluation_title)
                        .setMessage(R.string.driver_required_message)
                        .setPositiveButton(android.R.string.ok),
                    dialog -> DriverScoringMediatorUi.findMe(getClass(), dialog, range), (act, cmd) -> {},
                    (act, result) -> {})
                .showForResult(this, 1);

            return;
        }

        // cancel a still running fade out of the loading progress
        if(mLoadingAnimator != null) {
            // Cancelling makes Android call onAnimationCancel and then onAnimationEnd. The
            // listener's completion flag stops that end callback from hiding the indicator that is
            // shown again below.
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }

        mLoadProgress.setVisibility(View.VISIBLE);
        // Restores full opacity in case an earlier fade had lowered it.
        mLoadProgress.setAlpha(1.0f);

        // Captured for the error dialog's lookup lambda, as in the no-driver case.
        final DriverScoringMediatorUi.Range range = mRange;
        // Requests the behaviour details for the driver key and the range's API value, with
        // one-minute connect and read timeouts. The given cache usage decides whether a cached
        // response is reused.
        ApiProcessor.request(ApiUtils.makeRequest(r -> r.setMethod(ApiRequest.Method.GET).setUrlPath(FleetCommands.Cmd.GET_DRIVER_BEH_DETAILS, storage.Key, mRange.apiRange()))
                .alternateImei(null).hostAsync())
            .setConnectionTimeout(1, TimeUnit.MINUTES).setReadTimeout(1, TimeUnit.MINUTES)
            .enqueueWithCache(requireContext(), ttl)
            .thenApplyAsync(content -> {
                // Built in the async stage and read only in the following UI stage.
                final List<Element> list = new ArrayList<>();

                // The head elements are stored in fields because the UI stage binds them to the
                // fixed header views, and the warning check reads mDataHeadMain.
                mDataHeadMain = new Element(EType.HEAD_TOP, content);
                mDataHeadBottom = new Element(EType.HEAD_BOTTOM, content);

                // Without a main header in the layout, both head rows scroll as the first two list
                // rows.
                if(mHeaderMain == null) {
                    list.add(mDataHeadMain);
                    list.add(mDataHeadBottom);
                }

                // Each group adds one SECTION row followed by its grades. A group with three
                // grades gives SECTION, MIDDLE, MIDDLE, BOTTOM, a single grade gives SECTION,
                // BOTTOM, and a group without "grades" gives only its SECTION row.
                final JSONArray sections = content.optJSONArray("groups");
                if(sections != null) {
                    for(int i = 0; i < sections.length(); i++) {
                        final var sectionObject = sections.getJSONObject(i);
                        list.add(new Element(ListType.SECTION, sectionObject));

                        final JSONArray grades = sectionObject.optJSONArray("grades");
                        if(grades == null) continue;

                        for(int j = 0; j < grades.length(); j++) {
                            final var gradeObject = grades.getJSONObject(j);
                            // Only the last grade of a group becomes CONTENT_BOTTOM, so the final
                            // row of each section can use its own layout.
                            list.add(new Element( (j == (grades.length() - 1)) ? ListType.CONTENT_BOTTOM : ListType.CONTENT_MIDDLE, gradeObject));
                        }
                    }
                }

                return list;
            })
            .thenAcceptUI(list -> {
                // The activity is passed as the binding context of the two header holders.
                final Activity act = GraphicHelper.ensureActivityBy(this);

                // first attach the header views and load their data
                if(mHeaderMain != null) new ElementView(mHeaderMain, EType.HEAD_TOP).onBind(act, mDataHeadMain);
                new ElementView(mHeader, EType.HEAD_BOTTOM).onBind(act, mDataHeadBottom);

                // With a main header the bottom head is shown as a fixed view; otherwise it stays
                // hidden and is handed to the adapter as the sticky head.
                if(mHeaderMain != null) mHeader.setVisibility(View.VISIBLE);

                // without a global grade a closable warning is shown on top of the content
                if(mDataHeadMain.mGlobalGrade <= 0.0d) {
                    // The warning goes right after the two head rows when they are in the list
                    // (index 2), otherwise at the top (index 0).
                    int index = (mHeaderMain == null) ? 2 : 0;
                    list.add(index, new Element(v -> {
                        // The close action removes the first WARNING row from the current adapter
                        // and notifies only when such a row was found (index >= 0).
                        if(mCollection.getAdapter() instanceof ListAdapter) {
                            var adt = ((ListAdapter) mCollection.getAdapter());
                            int removed = adt.removeFirstItemWithType(ListType.WARNING);
                            if(removed >= 0) adt.notifyItemRemoved(removed);
                        }
                    }));
                 }

                // finally attach the collection itself to fill the view with the remaining records
                new ListAdapter(mCollection, list, (mHeaderMain == null) ? mHeader : null);
                // Runs the list's layout animation for the newly bound rows.
                mCollection.startLayoutAnimation();

                // Fades out the indicator only after the list has been filled.
                stopLoadingProgress();
            })
            .whenCompleteUI(Logger.onFailedResult(TAG, "loadData() failed",
                t -> BaseDialogInline
                    .advance(this, 1,
                        new BaseDialog.Builder(this)
                            .setTitle(R.string.driver_evaluation_title)
                            .setMessage(R.string.driver_ranking_beh_error)
                            .setPositiveButton(android.R.string.ok),
                        dialog -> DriverScoringMediatorUi.findMe(getClass(), dialog, range), (act, cmd) -> {},
                        (act, result) -> act.stopLoadingProgress())
                    .showForResult(this, 1)
                )
            );
    }

    /**
     * Fades the loading indicator from full to zero opacity over one second and hides it at the
     * end. loadData keeps the animator so a new load can cancel it.
     */
    private void stopLoadingProgress()
    {
        mLoadingAnimator = ValueAnimator.ofFloat(1, 0);
        mLoadingAnimator.setInterpolator(new AccelerateInterpolator());
        mLoadingAnimator.setDuration(1000);

        mLoadingAnimator.addUpdateListener(anim -> {
            float alpha = (float) anim.getAnimatedValue();
            mLoadProgress.setAlpha(alpha);
        });

        mLoadingAnimator.addListener(new Animator.AnimatorListener()
        {
            // Guards against the end callback that Android sends after a cancel, so only a fade
            // that runs to its end sets the view to GONE.
            private boolean mCompleted = false;

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The indicator is removed from layout only after the fade has finished normally.
                if(!mCompleted) {
                    mCompleted = true;
                    mLoadProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // A cancelled fade is marked complete without hiding the view, because loadData
                // cancels only before it shows the indicator again.
                if(!mCompleted) {
                    mCompleted = true;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        mLoadingAnimator.start();
    }

    /**
     * Called on menu preparation; updateLanguageView invalidates the menu so this runs again with
     * the current setting.
     */
    private void prepareMenu(Menu menu)
    {
        var action = menu.findItem(R.id.action_select_target);
        action.setVisible(mTranslationEnabled);

        menu.findItem(R.id.action_reset).setVisible(mTranslationEnabled);
        if(mTranslationEnabled) {
            action.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }
    }

    /**
     * Returns true for the three handled entries and false for any other item.
     */
    private boolean onMenu(MenuItem item)
    {
        final var range = mRange;
        if(item.getItemId() == R.id.retry) {
            // Retry reloads with the in-place cache usage, the same as the refresh button.
            loadData(new CacheTTL.InPlaceCacheUsage(0, mRange.apiCaching().ttl().timeStamp(), TimeUnit.MILLISECONDS, mRange.apiCaching().ttl().timeUnit()));
            return true;
        } else if(item.getItemId() == R.id.action_select_target) {
            // The callback receives the fragment resolved by range. It updates that instance's
            // language and reloads it.
            LocalizationUtils.selectTargetLanguageWithUI(this, dialog -> determineMe.supply(dialog, range), (impl, result) -> {
                // Publishing marks the fragments of the other ranges to reload on their next
                // resume; onCreate's subscriber clears the flag for this range, which reloads
                // right away.
                Flow.instance().surePublish(DriverScoringMediatorUi.DSFlow.LANGUAGE_CHANGED, mRange);
                impl.updateLanguageView(result);
                impl.loadData(impl.mRange.apiCaching());
            });

            return true;
        } else if(item.getItemId() == R.id.action_reset) {
            // After the reset the current setting is read again before the resolved fragment
            // refreshes its menu and reloads.
            LocalizationUtils.resetAllTranslations(this, dialog -> determineMe.supply(dialog, range),
                impl -> Localization.instance().setting().thenAcceptUI(setting -> {
                    impl.updateLanguageView(setting);
                    impl.loadData(impl.mRange.apiCaching());
                })
            );

            return true;
        }

        return false;
    }

    /**
     * Stores the translation flags for prepareMenu and forces the menu to be rebuilt.
     */
    private void updateLanguageView(LocalizationUtils.Setting setting)
    {
        mTranslationEnabled = setting.allowed();
        mCurrentLanguage = setting.getTargetIfActive();

        requireActivity().invalidateMenu();
    }

    @Override
    public int compareTo(DriverScoringMediatorUi.Range filter)
    {
        // Returns 0 only for this fragment's own range, 1 for any other range and -1 for null, so
        // callers can use it as a match test on the range.
        if( filter != null ) return (mRange == filter) ? 0 : 1;
        return -1;
    }

    /**
     * Adapter for the evaluation rows; the head view passed to the constructor is the sticky
     * header, or null when a main header exists.
     */
    private static class ListAdapter extends StickyListManager.Adapter<Element, ElementView>
    {
        public ListAdapter(RecyclerView view, List<Element> data, View head)
        {
            super(view, data, head);
        }

        /**
         * Maps each row type to its layout and throws IllegalArgumentException for a type outside
         * EType heads and ListType.
         */
        @Override
        protected ElementView createHolder(LayoutInflater inflater, ViewGroup parent, StickyListManager.Type type)
        {
            int layoutId;

            if(type.getItemType() == EType.HEAD_TOP.getItemType()) {
                layoutId = R.layout.driver_evaluation_global_progress;
            } else if(type.getItemType() == EType.HEAD_BOTTOM.getItemType()) {
                layoutId = R.layout.driver_evaluation_summary_head;
            } else if(type.getItemType() == ListType.WARNING.getItemType()) {
                layoutId = R.layout.item_common_text_with_btn;
            } else if(type.getItemType() == ListType.SECTION.getItemType()) {
                layoutId = R.layout.easy_section_item;
            } else if(type.getItemType() == ListType.CONTENT_MIDDLE.getItemType()) {
                layoutId = R.layout.drv_bhv_content_middle;
            } else if(type.getItemType() == ListType.CONTENT_BOTTOM.getItemType()) {
                layoutId = R.layout.drv_bhv_content_bottom;
            } else throw new IllegalArgumentException("Missing list type");

            // The holder resolves the widgets that belong to the type.
            return new ElementView(layoutId, inflater, parent, type);
        }
    }

    /**
     * Holder for every row type, either inflated by the adapter or wrapping the fragment's fixed
     * header views. Widgets that a type does not use are null, and onBind touches only the widgets
     * of the bound type.
     */
    private static class ElementView extends StickyListManager.Holder<Element>
    {
        private RoundedProgressBar mGlobalProgress;
        private StraightProgressBar mSectionProgress;
        private TextView mReadableName;
        private TextView mTotalScore;
        private final List<Pair<TextView, TextView>> mScores = new ArrayList<>();
        private View mHintImageDown;
        private View mHintImageUp;
        private TextView mHintText;
        private View mCloseBtn;

        /**
         * Progress animation of the current HEAD_TOP binding; it is cancelled on each rebind.
         */
        private ValueAnimator mAnimator = null;
        /**
         * Lets the global grade animate only once per holder; later bindings set the value
         * directly.
         */
        private boolean mDoAnimation = true;
        /**
         * Incremented on each bind; pending translations compare against it and are dropped when
         * the holder has been bound again.
         */
        private long mTranslationStage = 0;

        /**
         * Inflates the given row layout and resolves the widgets used by the given type.
         * @param id    The layout id to be inflated.
         * @param inflater  The LayoutInflater to use on inflating.
         * @param parent    The parent to inflate the new view into.
         * @param type      The already resolved data type.
         */
        private ElementView(int id, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent, StickyListManager.Type type)
        {
            super(id, inflater, parent);

            if(type.getItemType() == EType.HEAD_TOP.getItemType()) {
                mGlobalProgress = itemView.findViewById(R.id.progress);
                // The label shows "--" at 0, otherwise the progress times ten with one decimal, so
                // 0.75 reads "7.5" with the default locale's decimal separator.
                mGlobalProgress.setUp(progress -> (progress == 0.0d) ? "--" : String.format(Locale.getDefault(), "%.1f", progress * 10.0d));
                mTotalScore = null;
                mCloseBtn = null;
                mSectionProgress = null;
                mReadableName = null;
                mHintImageDown = null;
                mHintImageUp = null;
                mHintText = null;
            } else if(type.getItemType() == EType.HEAD_BOTTOM.getItemType()) {
                mGlobalProgress = null;
                mTotalScore = null;
                mCloseBtn = null;
                mSectionProgress = null;
                mReadableName = null;
                mHintImageDown = null;
                mHintImageUp = null;
                mHintText = null;
                // A list-row HEAD_BOTTOM has no total score view, so onBind fills only the three
                // group slots.
                extendScores();
            } else if(type.getItemType() == ListType.SECTION.getItemType()) {
                mSectionProgress = itemView.findViewById(R.id.progress);
                mReadableName = itemView.findViewById(android.R.id.text1);
                mTotalScore = itemView.findViewById(R.id.score);

                mCloseBtn = null;
                mGlobalProgress = null;
                mHintImageDown = null;
                mHintImageUp = null;
                mHintText = null;
            } else if(type.getItemType() == ListType.WARNING.getItemType()) {
                mTotalScore = itemView.findViewById(android.R.id.text1);
                mCloseBtn = itemView.findViewById(R.id.btn_delete);

                mGlobalProgress = null;
                mSectionProgress = null;
                mReadableName = null;
                mHintImageDown = null;
                mHintImageUp = null;
                mHintText = null;
            } else {
                // Covers CONTENT_MIDDLE and CONTENT_BOTTOM, which share the score, name and hint
                // widgets.
                mReadableName = itemView.findViewById(R.id.score_name);
                mTotalScore = itemView.findViewById(R.id.score);
                mHintImageDown = itemView.findViewById(R.id.hint_down);
                mHintImageUp = itemView.findViewById(R.id.hint_up);
                mHintText = itemView.findViewById(R.id.hint_text);
                mGlobalProgress = null;
                mCloseBtn = null;
                mSectionProgress = null;
            }
        }

        /**
         * Wraps a header view from the fragment layout; only the two head types are used here.
         */
        private ElementView(View view, StickyListManager.EType type)
        {
            super(view);

            if(type == EType.HEAD_TOP) {
                mGlobalProgress = itemView.findViewById(R.id.progress);
                mGlobalProgress.setUp(progress -> (progress == 0.0d) ? "--" : String.format(Locale.getDefault(), "%.1f", progress * 10.0d));
                mTotalScore = null;
            } else {
                // Unlike the inflated HEAD_BOTTOM row, the fixed bottom header has a total score
                // view.
                mTotalScore = itemView.findViewById(R.id.total_score);
                extendScores();
                mGlobalProgress = null;
            }
            mCloseBtn = null;
            mSectionProgress = null;
            mReadableName = null;
            mHintImageDown = null;
            mHintImageUp = null;
            mHintText = null;
        }

        /**
         * Collects the three name/score pairs of the bottom header in slot order.
         */
        private void extendScores()
        {
            mScores.add(Pair.create(itemView.findViewById(R.id.score_name_1), itemView.findViewById(R.id.score_1)));
            mScores.add(Pair.create(itemView.findViewById(R.id.score_name_2), itemView.findViewById(R.id.score_2)));
            mScores.add(Pair.create(itemView.findViewById(R.id.score_name_3), itemView.findViewById(R.id.score_3)));
        }

        /**
         * Shows the input at once and replaces it with the translation unless the holder was
         * rebound meanwhile. Bound at stage 4 and rebound to stage 5 before the result arrives,
         * the late text is ignored.
         */
        private void applyTranslation(TextView view, String input, Element source, long translationStage)
        {
            // show the untranslated text until the translation arrives
            view.setText(input);
            source.getTranslated(input).thenAcceptUI(text -> {
                // only apply the translation if the holder was not bound again meanwhile
                if(translationStage == mTranslationStage) view.setText(text);
            });
        }

        /**
         * Rebinding first invalidates translations, cancels the progress animation and clears the
         * close listener left from the previous row, since holders are reused across types.
         */
        @Override
        protected void onBind(@NonNull Context ctx, Element data)
        {
            // incrementing the stage discards pending translations of a previous binding
            mTranslationStage++;

            if(mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }

            if(mCloseBtn != null) mCloseBtn.setOnClickListener(null);

            if(data.type().getItemType() == EType.HEAD_TOP.getItemType()) {
                // Animates only when the grade is positive; a grade of 0 is set directly and the
                // label then shows "--".
                if(mDoAnimation && data.mGlobalGrade > 0.0d) {
                    mDoAnimation = false;

                    // The grade is divided by ten for the bar, so a grade of 7.5 animates from 0
                    // to 0.75 after a 300 ms delay.
                    mAnimator = ValueAnimator.ofFloat(0, (float) (data.mGlobalGrade / 10.0d));
                    mAnimator.setDuration(1000);
                    mAnimator.setInterpolator(new BounceInterpolator());
                    mAnimator.setStartDelay(300);

                    mAnimator.addUpdateListener(trans -> {
                        float alpha = (float) trans.getAnimatedValue();
                        mGlobalProgress.setProgress(alpha);
                    });

                    mAnimator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Sets the exact final value; it also runs on cancel, so an
                            // interrupted animation still shows the complete grade.
                            mGlobalProgress.setProgress(data.mGlobalGrade / 10.0d);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });

                    mAnimator.start();
                } else mGlobalProgress.setProgress(data.mGlobalGrade / 10.0d);
                itemView.setOnClickListener(null);
            } else if(data.type().getItemType() == EType.HEAD_BOTTOM.getItemType()) {
                // Only the fixed bottom header has a total score view; the list row skips it.
                if(mTotalScore != null) mTotalScore.setText(DriverScoringMediatorUi.formatScore(data.mGlobalGrade));

                int i = 0;
                // Fills the slots with group names and grades in JSON order.
                for(var sub : data.mSectionGrades) {
                    applyTranslation(mScores.get(i).first, sub.name(), data, mTranslationStage);
                    mScores.get(i).second.setText(DriverScoringMediatorUi.formatScore(sub.grade()));
                    i++;
                }
                // Slots without a group show placeholders; with two groups the third slot shows
                // the unknown text and "-- / 10".
                while(i < 3) {
                    mScores.get(i).first.setText(R.string.unknown);
                    mScores.get(i).second.setText("-- / 10");
                    i++;
                }
                itemView.setOnClickListener(null);
            } else if(data.type().getItemType() == ListType.SECTION.getItemType()) {
                applyTranslation(mReadableName, data.mText, data, mTranslationStage);
                mSectionProgress.setProgress(data.mGlobalGrade / 10.0d);
                mTotalScore.setText(DriverScoringMediatorUi.formatScore(data.mGlobalGrade));
                itemView.setOnClickListener(null);
            } else if( (data.type().getItemType() == ListType.CONTENT_MIDDLE.getItemType()) ||
                       (data.type().getItemType() == ListType.CONTENT_BOTTOM.getItemType()) ) {
                applyTranslation(mReadableName, data.mText, data, mTranslationStage);
                mTotalScore.setText(DriverScoringMediatorUi.formatScore(data.mGlobalGrade));

                // A missing or empty recommendation counts as no hint.
                final boolean empty = (data.mHintText == null) || data.mHintText.isEmpty();
                final boolean hidden = empty || (!data.mHintOpen);

                // Without a hint the down arrow is INVISIBLE, so it keeps its space, and the other
                // parts are GONE. A closed hint shows the down arrow, an open hint shows the up
                // arrow and the text.
                mHintImageDown.setVisibility(empty ? View.INVISIBLE : hidden ? View.VISIBLE : View.GONE);
                mHintImageUp.setVisibility  (empty ? View.GONE : hidden ? View.GONE : View.VISIBLE);
                mHintText.setVisibility     (empty ? View.GONE :  hidden ? View.GONE : View.VISIBLE);

                if(empty) itemView.setOnClickListener(null);
                else {
                    itemView.setOnClickListener(view -> {
                        // The open state is stored on the Element, so a recycled holder bound to
                        // it again shows the same state.
                        data.mHintOpen = !data.mHintOpen;
                        mHintText.setVisibility(data.mHintOpen ? View.VISIBLE : View.GONE);
                        mHintImageDown.setVisibility(data.mHintOpen ? View.GONE : View.VISIBLE);
                        mHintImageUp.setVisibility(data.mHintOpen ? View.VISIBLE : View.GONE);
                    });

                    // The hint text is translated even while closed, so it is ready when the row
                    // is expanded.
                    applyTranslation(mHintText, data.mHintText, data, mTranslationStage);
                }
            } else {
                itemView.setOnClickListener(null);
                applyTranslation(mTotalScore, data.mText, data, mTranslationStage);

                // Only the warning row has a close button; its listener removes the row from the
                // adapter.
                if(mCloseBtn != null) mCloseBtn.setOnClickListener(data.mOnClose);
            }
        }
    }

    /**
     * Name and grade of one group, shown in the bottom header slots.
     */
    private record SectionGrade(String name, double grade) {}

    /**
     * Data of one row, parsed from a JSON object or created as the warning. The head elements are
     * also bound to the fixed header views outside the list.
     */
    private static class Element extends StickyListManager.Item
    {
        private final double mGlobalGrade;
        private final List<SectionGrade> mSectionGrades = new ArrayList<>();

        private final String mText;
        private final String mHintText;
        private boolean mHintOpen;

        private final View.OnClickListener mOnClose;

        /**
         * Asks the localization service for a translation, passing the language derived from
         * Locale.GERMAN.
         */
        private ChainableFuture<String> getTranslated(String input)
        {
            return Localization.instance().translate(input, LocalizationUtils.Language.fromLocale(Locale.GERMAN));
        }

        /**
         * The warning row has grade 0 and takes its text from resources.
         */
        private Element(View.OnClickListener onClose)
        {
            super(ListType.WARNING);
            mHintOpen = false;
            mOnClose = onClose;
            mGlobalGrade = 0.0;
            mHintText = null;
            mText = YellowFleetApp.getAppContext().getString(R.string.driver_evaluation_empty);
        }

        /**
         * Reads the fields of the given type; a missing "grade" becomes 0.0 and a missing "name"
         * becomes the unknown text.
         */
        private Element(StickyListManager.Type type, JSONObject content) throws JSONException
        {
            super(type);

            mHintOpen = false;
            mOnClose = null;
            // Fallback name for entries without a "name".
            String unknownName = YellowFleetApp.getAppContext().getString(R.string.unknown);

            if(type.getItemType() == EType.HEAD_TOP.getItemType()) {
                mGlobalGrade = content.optDouble("grade", 0.0d);

                mText = mHintText = null;
            } else if(type.getItemType() == EType.HEAD_BOTTOM.getItemType()) {
                mGlobalGrade = content.optDouble("grade", 0.0d);

                // The bottom head keeps one grade per group for the header slots, in the same
                // order as the SECTION rows.
                final JSONArray sections = content.optJSONArray("groups");
                if(sections != null) {
                    for(int i = 0; i < sections.length(); i++) {
                        final JSONObject sec = sections.getJSONObject(i);
                        final String name = sec.optString("name", unknownName);

                        mSectionGrades.add(new SectionGrade(name, sec.optDouble("grade", 0.0d)));
                    }
                }

                mText = mHintText = null;
            } else if(type.getItemType() == ListType.SECTION.getItemType()) {
                mText = content.optString("name", unknownName);
                mGlobalGrade = content.optDouble("grade", 0.0d);

                mHintText = null;
            } else if(type.getItemType() == ListType.CONTENT_MIDDLE.getItemType() ||
                type.getItemType() == ListType.CONTENT_BOTTOM.getItemType()) {
                mGlobalGrade = content.optDouble("grade", 0.0d);
                mText = content.optString("name", unknownName);
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // the row without a hint.
                mHintText = content.isNull("recommendation") ? null : content.optString("recommendation");
            } else {
                // Any other type carries no text and grade 0.
                mText = mHintText = null;
                mGlobalGrade = 0.0d;
            }
        }
    }
}
