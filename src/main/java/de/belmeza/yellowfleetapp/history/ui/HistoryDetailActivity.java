/*
 * Shows one stored history entry in detail. The activity hosts a single fragment that reads the
 * entry's row through a content provider off the UI thread and builds title/value views for it
 * according to its history module. A content observer, registered while the fragment is resumed,
 * refreshes the shared header fields (driver, status, time, GPS, resend and map buttons) whenever
 * the provider reports a change. A menu toggle switches between translated and original texts by
 * removing the dynamic views and building them again. For form entries the menu also starts a PDF
 * export, limited to one at a time by a static future shared by all fragment instances, and a
 * resend button resets the form's failed uploads.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.ui.SlideshowHistoryFragment;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.PrintFormToPdf;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.ui.FormImageOverlay;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Activity that shows the details of a selected history entry.
 *
 * The content is built dynamically depending on the history module of the entry.
 *
 */
public class HistoryDetailActivity extends BaseActivity
{
    // region ----- statics -----

    private static final String TAG = "HistoryDetailA";

    // endregion -----------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The container layout only provides the slot that the detail fragment is placed into.
        setContentView(R.layout.activity_container);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing instance, and replacing it again would discard its saved
        // translation state.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new HistoryDetailFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.get().d(TAG, "onOptionsItemSelected()");

        // The up arrow is sent through the back dispatcher, so it behaves exactly like the back
        // button and simply closes this screen.
        if(item.getItemId() == android.R.id.home)
        {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does all the work of the screen. The module and queue id come from the activity's intent
     * extras, the content is inflated in onViewCreated and rebuilt on translation changes, and the
     * header is refreshed by the content observer between onResume and onPause.
     */
    public static class HistoryDetailFragment extends Fragment implements View.OnClickListener
    {
        // region --- local constants ---

        private static final String
            TAG = "HistoryDetailF",
            KEY_PARAM_TRANS_SHOWING = "history.detail.translation.showing";

        /**
         * Four fixed decimals with at least one integer digit, used for the GPS text. The symbols
         * follow the default locale, so a comma is replaced afterwards; for example 50.1109 in a
         * German locale gives "50,1109", which becomes "50.1109".
         */
        private static final DecimalFormat DF = new DecimalFormat("#0.0000");

        // endregion

        // region --- local static variables ---

        private static ChainableFuture<Void> gPdfExportProcess = null;

        // endregion ---

        private TextView mDriverTitle, mDriverName, mStatusTextView, mDateTimeTextView, mGpsTextView;
        /**
         * Visible only for form entries whose status is an error; see updateInformation.
         */
        private Button mResendButton;
        /**
         * The action row opens the stored position in the navigator; it and its divider stay
         * hidden without a GPS fix.
         */
        private View mActionButton, mActionDivider;

        /**
         * Holds the header views and a start_divider; every dynamic view is inserted at index 0,
         * so the views added by the inflate methods sit before that divider.
         */
        private ViewGroup mContentView;
        private View mTranslationProgress;
        /**
         * Quoted, CRLF-separated text built by each inflate method and handed to the navigator as
         * the label of the position.
         */
        private String mGpsLabel;

        /**
         * Chooses both the inflate method and which provider (PNF for forms, PNA otherwise) is
         * queried.
         */
        private HISTORY_MODULE mHistoryModule;
        /**
         * Stay 0.0 until the entry's GPS string parses; updateInformation overwrites them on each
         * refresh.
         */
        private double mLatitude = 0.0d, mLongitude = 0.0d;
        /**
         * The _id of the entry's row in the PNA or PNF provider, taken from the intent extras.
         */
        private int mQueueId = 0;

        // --- stored pnf values ---

        private long mPnfId = 0;
        /**
         * Set once the form content is loaded and used as the default file name in the PDF setup;
         * null before that.
         */
        private String mFormTitle = null;

        // --- resource colors ---

        private int
            mColorText,
            mColorTextSecondary,
            mColorIcon,
            mColorHint;

        // --- settings ---

        private boolean mEnableActionButton = true;
        /**
         * Set from the localization setting's allowed flag; together with mTranslationActive it
         * decides whether the translate menu item is shown.
         */
        private boolean mTranslationEnabled = false;
        /**
         * Set from the localization setting's active flag; the translate icon needs both flags.
         */
        private boolean mTranslationActive = false;
        /**
         * The user's toggle between translated and original text, saved across recreation and
         * passed to the inflate methods that support translation.
         */
        private boolean mTranslationShowing = true;

        // --- utility ---

        private final Contracts.Registration<
            Pair<PrintFormToPdf.PdfSetting, Supplier<PrintFormToPdf.PdfSetting, PrintFormToPdf.PdfSetting>>,
            Pair<PrintFormToPdf.PdfSetting, Uri>
        > mSelectPdfFolder =
            new Contracts.Registration<>(Contracts.SelectDirectorySubtree::new, this::printToPdf);

        /**
         * Reloads the entry's row in the background, resolves the driver, then updates the header
         * on the UI thread; any failure, including a missing row, only ends in the log.
         */
        private final ContentObserver mContentObserver = new ContentObserver(null)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                Logger.get().d(TAG, "onChange()");
                ChainableFuture.produceAsync(() -> {
                    // Same provider choice as in onResume: forms live in the PNF provider, all
                    // other modules in PNA.
                    Uri base_uri = mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS ? PnfProvider.URI : PnaProvider.URI;
                    try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                                                       .query(base_uri, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                    {
                        // With no matching row the stage fails with IllegalStateException, and the
                        // final completion handler only logs it.
                        if (cursor != null && cursor.moveToFirst())
                            return mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS ? PnfTable.getItem(cursor) : PnaTable.getItem(cursor);
                    }
                    // Reached when the cursor is null or empty.
                    throw new IllegalStateException("no DB entries found");
                }).thenApplyAsync(item -> {
                    // A stored driver name is preferred; only when it is empty is the name looked
                    // up by key. An empty key produces an empty Storage, which makes
                    // updateInformation hide the driver rows.
                    if (!item.DriverKey.isEmpty())
                        return Pair.create(item, new Driver.Storage(item.DriverKey, item.DriverName.isEmpty() ? Driver.getNameFromDB(item.DriverKey) : item.DriverName));
                    return Pair.<PBaseTable, Driver.Storage>create(item, new Driver.Storage());
                }).thenAcceptUI(pair -> {
                    // ensure that the fragment is still bound to an activity
                    GraphicHelper.ensureActivityBy(HistoryDetailFragment.this);

                    // store the PnfId of the item -> the cast is necessary because the input
                    // is a PBaseTable
                    if(pair.first instanceof PnfTable)
                        mPnfId = ((PnfTable)pair.first).PnfId;
                    // Runs after the activity check, so the header views are only touched while
                    // the fragment is attached.
                    updateInformation(pair.first, pair.second);
                }).whenCompleteAsync(Logger.onFailedResult(TAG, "onChange() failed"));
            }
        };

        // endregion ---

        public HistoryDetailFragment()
        {
            // The layout is handed to the Fragment constructor, so the framework inflates it and
            // onViewCreated receives the result.
            super(R.layout.fragment_history_detail);
        }

        @Override
        public void onAttach(@NonNull Context context)
        {
            super.onAttach(context);

            // The folder picker registration follows the fragment lifecycle; its result is
            // delivered to printToPdf.
            getLifecycle().addObserver(mSelectPdfFolder);
            // Installs the document menu, clearing existing items, and routes item selection and
            // menu preparation to the two yf* methods below.
            getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_document, this::yfOptionsItemSelected, this::yfPrepareOptionsMenu));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            // The four attributes are read by index in the order of the array; the fallback colors
            // apply when the theme does not define an attribute.
            super.onCreate(savedInstanceState);

            // resolve all colors used to colorize the content
            try (TypedArray a = requireContext().obtainStyledAttributes(new int[]{
                android.R.attr.textColor,
                android.R.attr.textColorSecondary,
                android.R.attr.colorControlNormal,
                R.attr.yfSolidColor
            }))
            {
                // mColorText and mColorTextSecondary color the dynamic titles and values;
                // mColorIcon and mColorHint tint the translate icon off and on.
                mColorText = a.getColor(0, Color.BLACK);
                mColorTextSecondary = a.getColor(1, Color.BLACK);
                mColorIcon = a.getColor(2, Color.WHITE);
                mColorHint = a.getColor(3, Color.YELLOW);
            }
            
            // get the saved value of the translation status
            mTranslationShowing = savedInstanceState == null || savedInstanceState.getBoolean(KEY_PARAM_TRANS_SHOWING, true);
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState)
        {
            // The translation toggle is the only state saved; everything else is reloaded from the
            // provider.
            super.onSaveInstanceState(outState);
            // onCreate reads this key back, with true as the default when no state exists.
            outState.putBoolean(KEY_PARAM_TRANS_SHOWING, mTranslationShowing);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
        {
            Logger.get().d(TAG, "onViewCreated()");
            super.onViewCreated(view, savedInstanceState);

            // requireNonNull throws when the activity was started without extras, so both
            // parameters below must be supplied by the caller.
            var bundle = Objects.requireNonNull(requireActivity().getIntent().getExtras());

            // A missing queue id reads as 0, which finds no row and ends in the InflateException
            // handling of buildUI.
            mHistoryModule = HISTORY_MODULE.get(bundle.getInt("param_history_module"));
            mQueueId = bundle.getInt("param_queue_id");

            // All header views are looked up before buildUI, because the inflate callbacks and the
            // content observer use them.
            mContentView = view.findViewById(R.id.content);
            mDriverTitle = view.findViewById(R.id.tvDriverTitle);
            mDriverName = view.findViewById(R.id.tvDriverName);
            mStatusTextView = view.findViewById(R.id.tvStatus);
            mDateTimeTextView = view.findViewById(R.id.tvDateTime);
            mGpsTextView = view.findViewById(R.id.tvGps);
            mTranslationProgress = view.findViewById(R.id.progress_circular);

            mResendButton = view.findViewById(R.id.btnResend);
            // Hidden until updateInformation finds a failed form entry.
            mResendButton.setVisibility(View.GONE);
            // The fragment itself handles both buttons; onClick tells them apart by view id.
            mResendButton.setOnClickListener(this);

            mActionButton = view.findViewById(R.id.llAction);
            mActionDivider = view.findViewById(R.id.actionDivider);

            // Both stay hidden until a refresh with a GPS fix makes them visible, and only if
            // mEnableActionButton is still true.
            mActionButton.setVisibility(View.GONE);
            mActionDivider.setVisibility(View.GONE);

            mActionButton.setOnClickListener(this);

            // disable the action button if the launcher is active, except for Garmin or TomTom
            // devices and for the PTV navigation
            if(!(Device.get().isGarmin() || Device.get().isTomTom()))
                if(DeviceUtils.isLauncherActive(getContext()) && Navigator.get().type() != Navigator.Type.PTV)
                    mEnableActionButton = false;

            // Starts the module-specific content; the header is filled separately when onResume
            // triggers the content observer.
            buildUI();

            // setup a listener that updates all UI components if the language for the translation
            // service may have changed
            getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(true, () -> recreateOnTranslationState(false)));
        }

        /**
         * Pairs the running inflate future with its progress manager so the completion handler can
         * release the progress display.
         */
        private record InitializationData(ChainableFuture<Void> process, LocalizationUtils.ProgressManager progress) { }

        /**
         * Starts the content inflation and attaches the error handling; it is called from
         * onViewCreated and again on each translation rebuild.
         */
        private void buildUI()
        {
            // start the detail initialization and store the pending process for later use
            InitializationData iData = initializeDetailView();

            // and setup a listener for the completion
            iData.process().whenCompleteAsync((v, e) -> {
                // release the progress-manager objects
                if(iData.progress() != null)
                    iData.progress().onDetachFromTreeView();

                // A missing row (InflateException) shows a dialog that closes the screen, an
                // unknown module (InvalidParameterException) closes it with a toast,
                // IllegalStateException is only logged, and any other failure, such as the
                // NotFoundException from the form query, toasts and closes.
                if(e != null)
                {
                    Logger.get().e(TAG, "Inflating of the specified page failed", e);
                    // provide an appropriate handling depending on the exception
                    if(e instanceof InvalidParameterException)
                    {
                        AppUtils.toast(R.string.invalid_parameters, true);
                        requireActivity().finish();
                    }
                    else if(e instanceof InflateException)
                    {
                        new AlertDialog.Builder(requireActivity()).setTitle(requireActivity().getTitle()).setMessage(R.string.error_inflate)
                                                                  .setPositiveButton(android.R.string.ok, null).setCancelable(false)
                                                                  .setOnDismissListener(dialog -> requireActivity().finish()).show();
                    }
                    else if(!(e instanceof IllegalStateException))
                    {
                        // the fall-back state -> just shut the activity down
                        AppUtils.toast(R.string.error_inflate, true);
                        requireActivity().finish();
                    }
                }
            }, ChainableFuture.de());
        }

        /**
         * Creates the progress display, asks for the localization setting in parallel and returns
         * the module's inflate future, which for an unknown module is already failed.
         */
        private InitializationData initializeDetailView()
        {
            // the progress-manager shows the progress-bar while the content is being built
            LocalizationUtils.ProgressManager manager = new LocalizationUtils.ProgressManager(mTranslationProgress);

            // The progress manager watches the content view while it is being filled; the extra
            // reference taken next is held for the inflate future and released in buildUI's
            // completion handler.
            manager.onAttachToTreeView(mContentView);
            manager.onAddRef();                       // count for the future

            // translation should only be possible if the setting is available
            Localization.instance().setting().thenAcceptUI(setting -> {
                // The setting arrives asynchronously; invalidating the menu makes
                // yfPrepareOptionsMenu re-evaluate the translate item with the new flags.
                mTranslationEnabled = setting.allowed();
                mTranslationActive = setting.active();

                requireActivity().invalidateMenu();
            });

            // now process the specific inflate to provide the content of the passed history element
            ChainableFuture<Void> process = switch(mHistoryModule)
            {
                // Worktime, fuel and order status have no translatable text and ignore the toggle;
                // the other modules receive the current showing state.
                case WORKTIME -> inflateWorktime();
                case LOGBOOK -> inflateLogbook(mTranslationShowing);
                case FUEL -> inflateFuel();
                case CUSTOM_DIALOGS -> inflateCustomDialogs(mTranslationShowing);
                case WORKFLOW -> inflateOrderStatus();
                case INVENTORY -> inflateInventory(mTranslationShowing);
                case EVENT -> inflateEvent(mTranslationShowing);
                // An unknown module becomes a failed future, which buildUI answers with a toast
                // and by closing the activity.
                default -> ChainableFuture.failedFuture(new InvalidParameterException());
            };

            // The caller gets both parts so it can release the progress manager once the future
            // completes.
            return new InitializationData(process, manager);
        }

        @Override
        public void onPause()
        {
            Logger.get().d(TAG, "onPause()");
            try
            {
                // No header refreshes are wanted while paused; a failing unregister is only logged
                // so onPause still reaches the superclass.
                requireActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            }
            catch(Exception e)
            {
                Logger.get().a(TAG, "onPause()", e);
            }

            super.onPause();
        }

        @Override
        public void onResume()
        {
            Logger.get().d(TAG, "onResume()");
            super.onResume();

            try
            {
                // Same provider choice as in the observer itself.
                Uri base_uri = mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS ? PnfProvider.URI : PnaProvider.URI;

                // Descendant URIs are included, so a change to any row under the provider URI
                // triggers a refresh of this entry.
                requireActivity().getContentResolver().registerContentObserver(base_uri, true, mContentObserver);
                // Registration alone delivers nothing, so onChange is called once by hand to fill
                // the header immediately on each resume.
                mContentObserver.onChange(false);
            }
            catch(Exception e)
            {
                Logger.get().a(TAG, "onResume()", e);
            }
        }

        // region --- Menu events ---

        private void yfPrepareOptionsMenu(@NonNull Menu menu)
        {
            // Both PDF items come from the document menu; only one of them is shown at a time.
            MenuItem menuPdf = menu.findItem(R.id.action_print_to_pdf);
            MenuItem menuPdfDisabled = menu.findItem(R.id.action_print_to_pdf_disabled);

            // The PDF export exists only for forms; all other modules hide both items.
            if(mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS)
            {
                // The export counts as ready when no export has started or the last one is done;
                // while one runs, the disabled item replaces the active one.
                boolean pdfReady = gPdfExportProcess == null || gPdfExportProcess.isDone();
                menuPdf.setVisible(pdfReady);
                menuPdfDisabled.setVisible(!pdfReady);
            }
            else
            {
                menuPdf.setVisible(false);
                menuPdfDisabled.setVisible(false);
            }
            
            // initialize the translation symbol only if supported at all
            MenuItem menuTranslate = menu.findItem(R.id.action_translation);
            // The translate item needs both the allowed and the active flag from the localization
            // setting.
            menuTranslate.setVisible(mTranslationEnabled && mTranslationActive);

            // Icon tinting needs API 26; the hint color marks that translated text is showing, and
            // the icon color marks the original text.
            if(mTranslationEnabled && mTranslationActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                menuTranslate.setIconTintList(ColorStateList.valueOf(mTranslationShowing ? mColorHint : mColorIcon));
        }

        private boolean yfOptionsItemSelected(@NonNull MenuItem item)
        {
            // Each handled item returns true, so the event is consumed even when no action
            // follows.
            if(item.getItemId() == R.id.action_print_to_pdf)
            {
                // The export needs an idle export job, a form entry and a known PnfId, which is 0
                // until the content observer has loaded the row.
                if(!checkForPdfBusy() && mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS && mPnfId != 0)
                {
                    // the identity supplier keeps the chosen setting unchanged
                    PrintFormToPdf.showSetup(this, (f, s) -> {
                        // The setup callback receives the fragment and the chosen setting, and
                        // launches the folder picker with that setting and an identity supplier;
                        // the picked folder then reaches printToPdf.
                        var self = f;
                        self.mSelectPdfFolder.launch(Pair.create(s, v -> v));
                    }, mFormTitle);
                }
                return true;
            }
            else if(item.getItemId() == R.id.action_print_to_pdf_disabled)
            {
                // process the busy message
                checkForPdfBusy();
                // The disabled item can only be shown while an export runs, so this normally just
                // toasts the busy message.
                return true;
            }
            else if(item.getItemId() == R.id.action_translation)
            {
                // toggle the translation active state and load the content again
                recreateOnTranslationState(true);
                // Flips the showing state and rebuilds the content.
                return true;
            }
            return false;
        }

        /**
         * update is true from the menu toggle; the language auto-updater passes false, which
         * rebuilds the content in the same state after a language change.
         */
        private void recreateOnTranslationState(boolean update)
        {
            if(update)
                mTranslationShowing = !mTranslationShowing;

            // inflate again based on the current state
            requireActivity().invalidateMenu();
            
            // remove all existing views which were added dynamically
            int startIndex = 0;
            // The dynamic views sit before start_divider, so counting up to it gives their number;
            // for example six dynamic views and the divider at index 6 remove children 0 to 5.
            // Without a divider every child is removed.
            while(startIndex < mContentView.getChildCount() && mContentView.getChildAt(startIndex).getId() != R.id.start_divider)
                startIndex++;
            
            // clear all previous added elements
            mContentView.removeViews(0, startIndex);
            
            // now really re-inflate it!
            buildUI();
        }

        /**
         * Returns true and toasts while an export is still running; a finished job is cleared
         * here. Because the job is static, an export started before a recreation still blocks a
         * new one.
         */
        private boolean checkForPdfBusy()
        {
            if(gPdfExportProcess != null)
            {
                // only one export job is allowed at a time -> inform the user if a PDF
                // conversion is still active
                if(!gPdfExportProcess.isDone())
                {
                    AppUtils.toast(R.string.document_print_to_pdf_busy, true);
                    return true;
                }
                // the async job finishes -> reset the job to the null state for the next run
                gPdfExportProcess = null;
            }
            return false;
        }

        /**
         * When no destination was delivered, nothing is exported and the busy state is unchanged.
         */
        private void printToPdf(Pair<PrintFormToPdf.PdfSetting, Uri> dest)
        {
            if(dest == null)
                return;

            // The new job is stored before anything else, so checkForPdfBusy and the menu see it
            // at once; on success the PDF is shared. Note that the inverse of the overwrite
            // setting is passed to the constructor.
            gPdfExportProcess =
                new PrintFormToPdf(dest.second, mPnfId, dest.first.filename(), !dest.first.overwrite(), dest.first.bmpDraft(), dest.first.printEmpty(), dest.first.childrenTogether())
                .print().thenAcceptAsync(PrintFormToPdf::shareOnSuccess);

            // When the job completes, the UI thread shows a toast with the error message on
            // failure and refreshes the menu so the active PDF item returns.
            gPdfExportProcess.whenCompleteUI((v, throwable) -> {
                if(throwable != null)
                {
                    Logger.get().e(TAG, "printToPdf() failed", throwable);

                    // ensure that the fragment is currently bound to an activity
                    GraphicHelper.ensureActivityBy(this);

                    AppUtils.toast(YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_failed, throwable.getMessage()), true);
                }
                else
                {
                    // ensure that the fragment is currently bound to an activity
                    GraphicHelper.ensureActivityBy(this);
                }
                requireActivity().invalidateOptionsMenu();
            });
            // Refreshes the menu immediately so the disabled PDF item is shown while the export
            // runs.
            requireActivity().invalidateOptionsMenu();
        }

        // endregion

        @Override
        public void onClick(View v)
        {
            Logger.get().d(TAG, "onClick()");
            // resend the failed form or otherwise open the location in the navigation
            if(v.getId() == R.id.btnResend)
            {
                // Uploads are stopped, all failed uploads of this form's PnfId are fully reset,
                // and uploads are then unlocked whether or not the reset succeeded.
                UploadManager.instance().stop()
                             .thenApplyAsync(d -> UploadManager.resetFailedUploadsBy(mPnfId, null, UploadManager.ResetType.COMPLETE))
                             .whenCompleteAsync( (v2, e) -> {
                                 UploadManager.instance().unlockUploads();
                                 // The result is the number of reset uploads; only a positive
                                 // count publishes the message event and shows the success toast.
                                 if(v2 != null && v2 > 0)
                                 {
                                     Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
                                     Logger.get().d(TAG, "resendCustomDialogQueueItem() Updates: " + v2);
                                     AppUtils.successToast(YellowFleetApp.getAppContext().getString(R.string.message_reset), false);
                                 }
                                 else
                                     Logger.get().e(TAG, "resendCustomDialogQueueItem()", e);
                             });
            }
            else
            {
                // Any other click comes from the action row and opens the stored position with the
                // module's label in the navigator.
                try
                {
                    //noinspection ConstantConditions
                    Navigator.get().location((AppCompatActivity)getActivity(), mLatitude, mLongitude, mGpsLabel);
                }
                catch(Exception e)
                {
                    Logger.get().e(TAG, "onClick()", e);
                    // A navigator failure is shown as a non-cancelable dialog that keeps the
                    // screen open.
                    new AlertDialog.Builder(requireActivity()).setTitle(requireActivity().getTitle()).setMessage(R.string.error_open_map)
                                                              .setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
                }
            }
        }

        private void updateInformation(PBaseTable item, Driver.Storage driver)
        {
            // The GPS string holds longitude first; for example "8.6821|50.1109" gives longitude
            // 8.6821 and latitude 50.1109. A number that fails to parse keeps the previous
            // coordinates.
            if(item.Gps != null && item.Gps.contains("|"))
            {
                String[] gps = item.Gps.split("[|]");
                try
                {
                    mLongitude = Double.parseDouble(gps[0]);
                    mLatitude = Double.parseDouble(gps[1]);
                }
                catch(NumberFormatException ignore) { }
            }

            // An empty driver key hides both driver rows.
            if(driver.Key.isEmpty())
            {
                mDriverTitle.setVisibility(View.GONE);
                mDriverName.setVisibility(View.GONE);
            }
            else
            {
                // Compares the entry's driver with the driver currently signed in.
                boolean isYou = Driver.get().getDriver().Key.equals(driver.Key);
                // Without a name, the title switches to the driver key label; the key itself is
                // shown only for the current driver and "unknown" for anyone else.
                if(driver.Name.isEmpty())
                {
                    mDriverTitle.setText(R.string.driver_key);
                    if(isYou)
                        mDriverName.setText(driver.Key);
                    else
                        mDriverName.setText(R.string.unknown);
                }
                else
                    mDriverName.setText(driver.getDisplay(isYou));

                mDriverTitle.setVisibility(View.VISIBLE);
                mDriverName.setVisibility(View.VISIBLE);
            }

            // The status text comes from the message state of the row.
            mStatusTextView.setText(MSG_STATE.getStatusText(item.Status).trim());
            // With a fix this shows latitude first, for example "50.1109, 8.6821"; without a fix
            // it shows the invalid text.
            mGpsTextView.setText(item.GpsFix ? DF.format(mLatitude).replace(",", ".") + ", " + DF.format(mLongitude).replace(",", ".") : getString(R.string.invalid));
            // Shows the date and the short time of the insert time, separated by a dash.
            mDateTimeTextView.setText(DateTimeUtils.toDateString(item.InsertTime) + " - " + DateTimeUtils.toShortTimeString(item.InsertTime));

            // The resend button is shown only for forms whose status is an error.
            int vResend = mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS ?
                          (item.Status == MSG_STATE.STATUS_ERROR ? View.VISIBLE : View.GONE) : View.GONE;
            mResendButton.setVisibility(vResend);

            // When the action row is allowed at all, a GPS fix decides its visibility on every
            // refresh.
            if(mEnableActionButton)
            {
                int visibility = item.GpsFix ? View.VISIBLE : View.GONE;
                mActionButton.setVisibility(visibility);
                mActionDivider.setVisibility(visibility);
            }
        }

        /**
         * Sets the subtitle, reads the row in the background and adds the worktime fields on the
         * UI thread; a missing row fails the future with InflateException.
         */
        private ChainableFuture<Void> inflateWorktime() throws InflateException
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.worktime);

            // Each view is inserted at the top, so the last one added is shown first: booking
            // type, then cost centre when present, then person key.
            return ChainableFuture.produceAsync(() -> {
                try(Cursor cursor = requireActivity().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                        return HistoryWorktimeItem.getItem(cursor);
                }
                throw new InflateException("inflateWorktime()"); // NON-NLS
            }).thenAcceptUI(item -> {
                Objects.requireNonNull(item);

                // ensure that the fragment is currently bound to an activity
                GraphicHelper.ensureActivityBy(this);

                addInformation(getString(R.string.person_key), item.PersonKey);
                if(!item.Information.isEmpty())
                    addInformation(getString(R.string.cost_centre), item.Information);
                addInformation(getString(R.string.booking_type), item.getTitle());

                // The label puts the booking type first and the cost centre only when it is not
                // empty, each on its own CRLF line inside quotes.
                mGpsLabel = "\"" + getString(R.string.booking_type) +
                            ": " + item.getTitle() +
                    (item.Information.isEmpty() ? "" : ("\r\n" + getString(R.string.cost_centre) + ": " + item.Information)) +
                            (("\r\n" + getString(R.string.person_key) + ": " + item.PersonKey) + "\"");
            });
        }

        /**
         * Like the worktime case, but the entry's title can be translated in the background before
         * the views are built.
         */
        private ChainableFuture<Void> inflateLogbook(boolean translation)
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.logbook);

            return ChainableFuture.produceAsync(() -> {
                try(Cursor cursor = requireActivity().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                    {
                        var item = HistoryLogbookItem.getItem(cursor);
                        // The translation blocks on its futures, so it runs here in the background
                        // stage and overwrites the item's title in place.
                        if(translation)
                            translateIfPossible(
                                Collections.singleton(item),
                                v -> true,
                                HistoryItem::getTitle,
                                HistoryItem::setTitle
                            );
                        return item;
                    }
                }
                throw new InflateException("inflateLogbook()"); // NON-NLS
            }).thenAcceptUI(item -> {
                // ensure that the fragment is currently bound to an activity
                GraphicHelper.ensureActivityBy(this);

                // Added before the booking type, so the reason appears below it.
                if(!item.Reason.isEmpty())
                    addInformation(getString(R.string.logbook_reason), item.Reason);
                addInformation(getString(R.string.booking_type), item.getTitle());

                // The driver line is added only when the row has a stored driver name; it shows
                // the name followed by the key in brackets.
                mGpsLabel = "\"" + getString(R.string.booking_type) +
                            ": " + item.getTitle() +
                    (item.Reason.isEmpty() ? "" : ("\r\n" + getString(R.string.logbook_reason) + ": " + item.Reason)) +
                    (item.dbTable().DriverName.isEmpty() ? "" : ("\r\n" + getString(R.string.driver_name) + ": " + item.dbTable().DriverName + " (" + item.dbTable().DriverKey + ")")) +
                            "\"";
            });
        }

        /**
         * Reads the fuel row in the background and lists card, mileage and the AdBlue and fuel
         * amounts on the UI thread.
         */
        private ChainableFuture<Void> inflateFuel() throws InflateException
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.fuel_data);

            return ChainableFuture.produceAsync(() -> {
                try(Cursor cursor = requireContext().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                        return HistoryFuelItem.getItem(cursor);
                }
                throw new InflateException("inflateFuel()"); // NON-NLS
            }).thenAcceptUI(item -> {
                // ensure that the fragment is currently bound to an activity
                GraphicHelper.ensureActivityBy(this);

                // The default locale decides the grouping and decimal marks of the amounts and
                // mileage.
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());

                if(!item.Card.isEmpty())
                    addInformation(getString(R.string.fuel_card), item.Card);
                if(item.Mileage != 0)
                    addInformation(getString(R.string.mileage), formatter.format(item.Mileage));

                // CHF is chosen when the device's country is CH, the euro sign otherwise.
                String currency = getString(R.string.summary_in, Locale.getDefault().getCountry().equalsIgnoreCase("ch") ? "CHF" : "\u20AC");
                // The AdBlue block appears only when both its sum and amount are non-zero; its
                // header is added last, so it is shown above its amount and sum.
                if(item.SummaryAdBlue != 0 && item.AmountAdBlue != 0)
                {
                    addInformation(getString(R.string.amount_in_liter), formatter.format(item.AmountAdBlue));
                    // Two decimals in the default locale, for example 12.5 gives "12.50" or
                    // "12,50".
                    addInformation(currency, String.format("%.02f", item.SummaryAdBlue));
                    addInformation(getString(R.string.adblue), "");
                }

                // The fuel block is added after AdBlue, so it is shown above the AdBlue block.
                if(item.Amount != 0 && item.Summary != 0)
                {
                    addInformation(getString(R.string.amount_in_liter), formatter.format(item.Amount));
                    addInformation(currency, String.format("%.02f", item.Summary));
                    addInformation(getString(R.string.fuel), "");
                }

                // Unlike the views, the label contains the fuel sum and amount even when they are
                // zero; mileage, card and driver are added only when present.
                mGpsLabel = "\"" + currency +
                                   ": " + String.format("%.02f", item.Summary) +
                                   "\r\n" + getString(R.string.amount_in_liter) +
                                   ": " + formatter.format(item.Amount) +
                    (item.Mileage == 0 ? "" : ("\r\n" + getString(R.string.mileage) + ": " + formatter.format(item.Mileage))) +
                    (item.Card.isEmpty() ? "" : ("\r\n" + getString(R.string.fuel_card) + ": " + item.Card)) +
                    (item.dbTable().DriverName.isEmpty() ? "" : ("\r\n" + getString(R.string.driver_name) + ": " + item.dbTable().DriverName + " (" + item.dbTable().DriverKey + ")")) +
                    "\"";
            });
        }

        // endregion

        // region --- custom dialog ---

        private record ImageMetaData(File targetFile, File previewImage, boolean isDirectory, int pageCount, boolean exists) { }

        /**
         * Builds the metadata for an image entry. A missing file gives exists false; a directory
         * is treated as a set of pages; a single file is its own preview with one page.
         */
        private static ImageMetaData resolveImageMetadata(File targetFile)
        {
            if(targetFile == null || !targetFile.exists())
                return new ImageMetaData(targetFile, null, false, 0, false);
            
            // A directory holds the pages of a multi-page capture; only .jpg and .png files count,
            // matched without regard to case.
            if(targetFile.isDirectory())
            {
                // get the list of images located in the folder
                File[] images = 
                    targetFile.listFiles((dir, name) -> {
                    name = name.toLowerCase(Locale.ROOT);
                    return name.endsWith(".jpg") || name.endsWith(".png");
                });
                
                // A directory that cannot be listed yields 0 pages.
                int imagePages = images != null ? images.length : 0;
                
                // sort the images by the numbers in their names; fall back to a name compare
                File firstImage = null;
                if(images != null && images.length > 0)
                {
                    // Names are compared by the digits they contain, so "page2.jpg" (2) sorts
                    // before "page10.jpg" (10); a name without digits makes parseInt fail, and
                    // that pair falls back to a case-insensitive name compare.
                    Arrays.sort(images, (o1, o2) -> {
                        try
                        {
                            String t1 = o1.getName().replaceAll("\\D", "");
                            String t2 = o2.getName().replaceAll("\\D", "");
                            
                            // compare the two numbers to get smallest number at the start of
                            // the array
                            return Integer.compare(Integer.parseInt(t1), Integer.parseInt(t2));
                        }
                        catch(Exception ignore) { }
                        
                        // if the name cannot be compared, just use the normal string compare
                        // to get a fixed sequence
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    });
                    
                    // the first image is used for the preview
                    firstImage = images[0];
                }
                
                // add the resolved values to the meta data
                return new ImageMetaData(targetFile, firstImage, true, imagePages, firstImage != null && firstImage.exists());
            }
            else
                return new ImageMetaData(targetFile, targetFile, false, 1, true);
        }

        /**
         * Carries the form data built in the background stage (entries with their image metadata,
         * the PnfId and the possibly translated title) to the UI stage.
         */
        private static class CustomDlgTransport
        {
            private final List<Pair<CustomDialogTable.CustomDialogEntry, ImageMetaData>> mDialogEntries = new ArrayList<>();
            private long mPnfId = 0;
            private String mTitle = null;

            /**
             * Image-type entries get metadata resolved from their stored value; all other entries
             * are stored with null metadata.
             */
            private void append(Collection<CustomDialogTable.CustomDialogEntry> dialogEntries, PnfTable item)
            {
                for(CustomDialogTable.CustomDialogEntry iEntry : dialogEntries)
                {
                    if(iEntry.Type.isImagination())
                    {
                        File targetFile = null;

                        try
                        {
                            // A path that cannot be resolved leaves the file null, which produces
                            // metadata with exists false and later a text fallback.
                            targetFile = StorageUtils.resolveFilePath(iEntry.getValue());
                        }
                        catch(Throwable e)
                        {
                            // ignore file parsing errors, the entry is added without a file
                        }

                        ImageMetaData meta = resolveImageMetadata(targetFile);

                        // add the entry with the resolved image data
                        mDialogEntries.add(
                            Pair.create(iEntry, meta)
                        );
                    }
                    else
                    {
                        // add it without using the meta data -> not really necessary
                        mDialogEntries.add(Pair.create(iEntry, null));
                    }
                }
            }
        }

        /**
         * Loads a form, which may be split over several rows, translates it if requested, and adds
         * one view group per entry.
         */
        private ChainableFuture<Void> inflateCustomDialogs(boolean translate)
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.forms);

            return ChainableFuture.produceAsync(() -> {
                String queryId = String.valueOf(mQueueId), predicate = "_id = ? "; // NON-NLS
                CustomDlgTransport source = new CustomDlgTransport();
                // i is 0 for the query by _id, 1 after switching to the query by PnfId, and 2 or
                // more once entries were read, which ends the loop. An empty result at any stage
                // throws NotFoundException.
                for(int i = 0; i < 2; )
                {
                    try(Cursor cursor = requireContext().getContentResolver().query(PnfProvider.URI, null, predicate, new String[]{queryId}, null))
                    {
                        if(cursor != null && cursor.moveToFirst())
                        {
                            do
                            {
                                PnfTable item = PnfTable.getItem(cursor);

                                // PnfId and title are taken from the first row only.
                                if(i == 0)
                                {
                                    source.mPnfId = item.PnfId;
                                    source.mTitle = item.Title;
                                    // The title is translated through a setter that writes the
                                    // transport's title, not the row.
                                    if(translate)
                                        translateIfPossible(Collections.singleton(item.Title), v -> true, v -> v, (p, s) -> source.mTitle = s);
                                }

                                // if the fragment counter is more than one, the form is split into
                                // several entries -> query again by the PnfId
                                if(i == 0 && item.FragmentCounter > 1)
                                {
                                    // For example, row _id 17 with FragmentCounter 3 and PnfId 900
                                    // is queried again by pnfid 900, and all rows returned are
                                    // appended in cursor order.
                                    queryId = String.valueOf(item.PnfId);
                                    predicate = "pnfid = ? ";
                                    i = 1;
                                    break;
                                }
                                // Reading at least one entry row moves i past 2, so the outer loop
                                // ends after the current cursor is fully read.
                                i += 2;
                                source.append(Arrays.asList(item.Data), item);

                                // Both passes run over all entries collected so far: one for every
                                // title and one for spinner values only.
                                if(translate)
                                {
                                    // process two translation passes, one for the titles and one
                                    // for the values of spinners
                                    translateIfPossible(
                                        source.mDialogEntries,
                                        v -> true,
                                        p -> p.first.Title,
                                        (p, s) -> p.first.Title = s
                                    );
                                    translateIfPossible(
                                        source.mDialogEntries,
                                        p -> p.first.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SPINNER,
                                        p -> p.first.getValue(),
                                        (p, s) -> p.first.setValue(s)
                                    );
                                }
                            }
                            while(cursor.moveToNext());

                            // Goes back to the loop condition; after the switch to PnfId this
                            // starts the second query.
                            continue;
                        }
                    }
                    // Reached only when a query returns no rows.
                    throw new Resources.NotFoundException("inflateCustomDialogs()"); // NON-NLS
                }

                // !: every view is added at the top of the content view, so reverse the entries
                //    to get them visible in the correct sequence
                Collections.reverse(source.mDialogEntries);
                return source;
            }).thenAcceptUI(source -> {
                // ensure that the fragment is currently bound to an activity
                GraphicHelper.ensureActivityBy(this);

                for(Pair<CustomDialogTable.CustomDialogEntry, ImageMetaData> iEntry : source.mDialogEntries)
                    addCustomDialogEntry(iEntry.first, source.mPnfId, iEntry.second);

                // Added last, so the form name appears above all entries.
                addInformation(getString(R.string.form_name), source.mTitle);

                // the form title is used as default name for the PDF export
                mFormTitle = source.mTitle;
                // The navigator label for a form is only its name.
                mGpsLabel = "\"" + getString(R.string.form_name) + ": " + source.mTitle + "\"";
            });
        }

        /**
         * Inserts the views for one form entry at the top of the content: the value view first,
         * then the title above it.
         */
        private void addCustomDialogEntry(CustomDialogTable.CustomDialogEntry entry, long pnfId, ImageMetaData meta)
        {
            int pos = entry.Position;
            String title = entry.Title;
            String value = entry.getValue();
            CustomDialogTable.CustomDialogEntry.FORM_ELEMENT type = entry.Type;
            // raster2 is the base margin, raster18 the maximum height of a signature, and the left
            // padding indents entries by raster4 beyond the base margin.
            int marginFromStart = getResources().getDimensionPixelSize(R.dimen.raster2),
                marginFromStartTitle = getResources().getDimensionPixelSize(R.dimen.raster18),
                leftPadding = getResources().getDimensionPixelSize(R.dimen.raster4) + marginFromStart;

            // ensure that the fragment is bound to an activity before creating the UI content
            final FragmentActivity targetActivity = requireActivity();

            TextView titleTextView = new TextView(targetActivity);
            titleTextView.setGravity(Gravity.CENTER_VERTICAL);
            titleTextView.setPadding(leftPadding, marginFromStart, marginFromStart, 0);
            titleTextView.setTextColor(mColorText);
            titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleTextView.setSingleLine();
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setText(title);

            // Image-type entries show an image or page overlay instead of a text value.
            if(type.isImagination())
            {
                // Without a value or a usable preview the entry is shown as text through a
                // recursive call with null metadata; the title view created here is then never
                // added, because the recursive call adds its own.
                if(value.isEmpty() || meta == null || !meta.exists() || meta.previewImage() == null)
                {
                    // show a text entry instead of the image; a copy is used so the original
                    // entry stays unchanged
                    CustomDialogTable.CustomDialogEntry textEntry = new CustomDialogTable.CustomDialogEntry(entry);
                    // The text is the preview error when a value exists but its image is missing,
                    // and empty otherwise, which is then shown as "no value".
                    textEntry.setValue((meta == null || !meta.exists() || meta.previewImage() == null) && !value.isEmpty() ? getString(R.string.error_create_preview) : ""); // NON-NLS
                    textEntry.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_TEXT10;
                    addCustomDialogEntry(textEntry, pnfId, null);
                    return;
                }
                else if(type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SIGNATURE)
                {
                    // signatures are shown as a plain image
                    ImageView signatureView = new ImageView(targetActivity);
                    // A signature is shown as a plain image, capped at the raster18 height and
                    // aligned to the start.
                    signatureView.setPadding(leftPadding, marginFromStart, marginFromStart, marginFromStart);
                    signatureView.setScaleType(ImageView.ScaleType.FIT_START);
                    signatureView.setAdjustViewBounds(true);
                    signatureView.setMaxHeight(marginFromStartTitle);
                    // A tap opens the slideshow for this form, starting at the entry's position;
                    // nothing happens when no target file was resolved.
                    signatureView.setOnClickListener(v -> {
                        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                        if(meta.targetFile() != null)
                        {
                            var historyFragment = SlideshowHistoryFragment.getFormInstance(pnfId, meta.targetFile(), pos);
                            historyFragment.show(ft, "form slideshow"); // NON-NLS
                        }
                    });
                    signatureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContentView.addView(signatureView, 0);

                    // build the image view and load the content
                    CameraUtils.ImageLoaderBuilder.instance(meta.previewImage(), signatureView)
                               .lifecycle(this)
                               .maxHeight(marginFromStartTitle)
                               .fadeIn().load();
                }
                else
                {
                    // the default behaviour shows the icon with the overlay if a document is involved
                    FormImageOverlay imageOverlay = new FormImageOverlay(targetActivity);
                    imageOverlay.setSize(FormImageOverlay.OverlaySize.TINY);
                    imageOverlay.setPadding(leftPadding, marginFromStart, marginFromStart, marginFromStart);

                    // show the taken pages for all documents
                    if(type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_DOCUMENT || meta.isDirectory())
                    {
                        imageOverlay.setChipText("");
                        imageOverlay.setOverlayVisible(true);
                        imageOverlay.setPageCount(meta.pageCount());
                        imageOverlay.setStatusText("");
                    }
                    else
                        imageOverlay.setOverlayVisible(false);

                    // Same slideshow behavior as for signatures, with the entry's position as the
                    // start page.
                    imageOverlay.setOnClickListener(v -> {
                        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                        if(meta.targetFile() != null)
                        {
                            Logger.get().d(TAG, "OnClick Position for " + meta.targetFile().getName());
                            var historyFragment = SlideshowHistoryFragment.getFormInstance(pnfId, meta.targetFile(), pos);
                            historyFragment.show(ft, "form slideshow"); // NON-NLS
                        }
                    });
                    imageOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContentView.addView(imageOverlay, 0);

                    CameraUtils.ImageLoaderBuilder.instance(meta.previewImage(), imageOverlay.getImageView())
                               .lifecycle(this)
                               .scaling(ImageView.ScaleType.CENTER_INSIDE)
                               .fadeIn().load();
                }
            }
            else
            {
                // A checkbox value that is empty or "0" becomes "no", any other value "yes".
                if(type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_CHECKBOX)
                    value = getString(value.isEmpty() || value.equals("0") ? R.string.no : R.string.yes); // NON-NLS

                TextView valueTextView = new TextView(getActivity());
                valueTextView.setGravity(Gravity.CENTER_VERTICAL);
                valueTextView.setTextColor(mColorTextSecondary);
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                valueTextView.setText(value);

                // An empty value is shown as an italic "no value".
                if(value.isEmpty())
                {
                    valueTextView.setText(R.string.no_value);
                    valueTextView.setTypeface(null, Typeface.ITALIC);
                }
                valueTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                valueTextView.setPadding(leftPadding, 0, marginFromStart, marginFromStart);
                mContentView.addView(valueTextView, 0);
            }
            // Added last so the title sits directly above the view added before it.
            mContentView.addView(titleTextView, 0);
        }

        // endregion

        private ChainableFuture<Void> inflateOrderStatus() throws InflateException
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.order_status);

            // Reads the raw row in the background; the message text is parsed only in the UI
            // stage.
            return ChainableFuture.produceAsync(() -> {
                // get the table entry of the queue item
                try(Cursor cursor = requireActivity().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                        return PnaTable.getItem(cursor);
                }
                throw new InflateException("inflateOrderStatus()"); // NON-NLS
            }).thenAcceptUI(item -> {
                // ensure that the fragment is currently bound to an activity
                // ! Note: has to be done before using the dynamically created items like TextView
                GraphicHelper.ensureActivityBy(this);

                // The PNA text of the row is parsed into JSON; a missing key makes the getters
                // throw and fails the future.
                JSONObject pna = ParsePNA.execute(item.Pna, null);

                Level.Where type;
                String stateMessage;
                // A 605 message with result 0 is shown as "tour received" at tour level; all other
                // messages take their level and text from the type and stateMsg fields.
                if(item.PnaNumber == 605 && pna.getInt("result") == 0) // NON-NLS
                {
                    type = Level.Where.LEVEL_TOUR;
                    stateMessage = getResources().getString(R.string.tour_received);
                }
                else
                {
                    // An unknown type code gives null here, which fails the future and takes the
                    // fallback handling in buildUI.
                    type = Objects.requireNonNull(Level.Where.fromPNA(pna.getInt("type"))); // NON-NLS
                    stateMessage = pna.getString("stateMsg"); // NON-NLS
                }

                addInformation(WorkFlowUtils.getStatusTypeText(type, (short) 10), stateMessage);
                // The label starts with the same status type text used for the view title.
                mGpsLabel = "\"" + WorkFlowUtils.getStatusTypeText(type, (short) 10) +
                            ": " + stateMessage +
                    (item.DriverName.isEmpty() ? "" : ("\r\n" + getString(R.string.driver_name) + ": " + item.DriverName + " (" + item.DriverKey + ")")) +
                                    "\"";
            });
        }

        /**
         * Reads an inventory row with its profiles and details, optionally translating them, and
         * adds one block per profile.
         */
        private ChainableFuture<Void> inflateInventory(boolean translate)
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.inventory_management);

            return ChainableFuture.produceAsync(() -> {
                // get the table entry of the queue item
                try(Cursor cursor = requireActivity().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                    {
                        // The translation passes run over profile titles, then for each profile
                        // over all detail titles and over the values of details marked
                        // translatable.
                        var item = Objects.requireNonNull(HistoryInventoryItem.getItem(cursor));

                        if(translate)
                        {
                            translateIfPossible(
                                item.profiles(),
                                p -> true,
                                HistoryInventoryItem.HProfile::title,
                                HistoryInventoryItem.HProfile::title
                            );

                            // now translate the details of every profile
                            for(HistoryInventoryItem.HProfile iProfile : item.profiles())
                            {
                                translateIfPossible(
                                    iProfile.details(),
                                    p -> true,
                                    HistoryInventoryItem.ProfileDetail::title,
                                    HistoryInventoryItem.ProfileDetail::title
                                );
                                translateIfPossible(
                                    iProfile.details(),
                                    HistoryInventoryItem.ProfileDetail::translatable,
                                    HistoryInventoryItem.ProfileDetail::value,
                                    HistoryInventoryItem.ProfileDetail::value
                                );
                            }
                        }

                        return item;
                    }
                }
                throw new InflateException("inflateInventory()"); // NON-NLS
            }).thenAcceptUI(item -> {
                // ensure that the fragment is currently bound to an activity
                // ! Note: has to be done before using the dynamically created items like TextView
                GraphicHelper.ensureActivityBy(this);

                // add all resolved profiles into the view
                for(HistoryInventoryItem.HProfile iProfile : item.profiles())
                {
                    // display each profile details
                    for(HistoryInventoryItem.ProfileDetail iDetail : iProfile.details())
                        addInformation(iDetail.title(), iDetail.value());
                    // Added after its details, so each profile title sits above them; later
                    // profiles also appear above earlier ones.
                    addInformation(iProfile.title(), ""); // NON-NLS
                }

                // The label only names the module and, when present, the driver.
                mGpsLabel = "\"" + getString(R.string.inventory_management) +
                    (item.dbTable().DriverName.isEmpty() ? "" : "\r\n" + getString(R.string.driver_name) + ": " + item.dbTable().DriverName + " (" + item.dbTable().DriverKey + ")") +
                    "\""; // NON-NLS
            });
        }

        /**
         * Reads the event row, optionally translates its title, and shows it as a single entry.
         */
        private ChainableFuture<Void> inflateEvent(boolean translate)
        {
            //noinspection ConstantConditions
            ((BaseActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.event);

            return ChainableFuture.produceAsync(() -> {
                // get the table entry of the queue item
                try(Cursor cursor = requireActivity().getContentResolver().query(PnaProvider.URI, null, "_id = ? ", new String[]{String.valueOf(mQueueId)}, null))
                {
                    if(cursor != null && cursor.moveToFirst())
                    {
                        var item = HistoryEventItem.getItem(cursor);
                        if(translate)
                            translateIfPossible(
                                Collections.singleton(item),
                                e -> true,
                                HistoryEventItem::getTitle,
                                HistoryEventItem::setTitle
                            );
                        return item;
                    }
                }
                throw new InflateException("inflateEvent()"); // NON-NLS
            }).thenAcceptUI(item -> {
                // The event title is the only content row; the label adds the driver when present.
                addInformation(getString(R.string.event), item.getTitle());
                mGpsLabel = "\"" + getString(R.string.event) +
                            ": " + item.getTitle() +
                    (item.dbTable().DriverName.isEmpty() ? "" : ("\r\n" + getString(R.string.driver_name) + ": " + item.dbTable().DriverName + " (" + item.dbTable().DriverKey + ")")) +
                    "\""; // NON-NLS
            });
        }

        /**
         * Blocks on the localization futures, so it is only called from the background stages. For
         * each entry passing the filter, a non-blank text is translated and written back only when
         * the result differs; any failure ends the pass and keeps the texts already written.
         */
        private static <T, L extends Collection<T>> void translateIfPossible(L source, Supplier<T, Boolean> filter, Supplier<T, String> resolve, BiConsumer<T, String> setter)
        {
            // ! Note: use a broad catch so the original text is kept if the translation fails
            try
            {
                // perform the translation only if the service is allowed
                LocalizationUtils.Setting setting = Localization.instance().setting().get();
                // When translation is not allowed, nothing is changed.
                if(setting.allowed())
                {
                    // translate every entry in the list that matches the filter
                    for(T iEntry : source)
                    {
                        // Entries rejected by the filter give null and are skipped, as are blank
                        // texts.
                        String value = filter.supply(iEntry) ? resolve.supply(iEntry) : null;
                        if(value != null && !value.isBlank())
                        {
                            String translated = Localization.instance().translate(value).get();
                            // An unchanged result is not written, so the setter runs only for real
                            // translations.
                            if(!TextUtils.equals(translated, value))
                                setter.consume(iEntry, translated);
                        }
                    }
                }
            }
            catch(Throwable ignore) { }
        }

        // region --- misc ---

        private void addInformation(String title, String value)
        {
            // Builds a title/value pair of text views with the base margin as padding and the
            // theme colors resolved in onCreate.
            int marginFromStart = getResources().getDimensionPixelSize(R.dimen.raster2);

            TextView txtTitle = new TextView(getActivity());
            txtTitle.setGravity(Gravity.CENTER_VERTICAL);
            txtTitle.setPadding(marginFromStart, marginFromStart, marginFromStart, 0);
            txtTitle.setTextColor(mColorText);
            txtTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtTitle.setSingleLine();
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);

            TextView txtValue = new TextView(getActivity());
            txtValue.setGravity(Gravity.CENTER_VERTICAL);
            txtValue.setPadding(marginFromStart, 0, marginFromStart, marginFromStart);
            txtValue.setTextColor(mColorTextSecondary);
            txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txtValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            txtTitle.setText(title);
            txtValue.setText(value);

            // The value is inserted first and the title after it at index 0, so the title sits
            // directly above its value and the pair above everything added earlier.
            mContentView.addView(txtValue, 0);
            mContentView.addView(txtTitle, 0);
        }

        // endregion
    }
}
