/*
 * Hosts one dynamic form on screen. A Backend view model supplies the field entries, and the
 * fragment builds one field view per entry. Each field's request for a barcode, NFC tag,
 * signature, photo, gallery picture, document scan or sub-form goes through an activity-result
 * registration, and the returned value is written back into the model by view position. The
 * position waiting for each result type is kept in mFieldsViewReferences, which survives
 * recreation, and the launch parameters sit in a Cupboard under a token that onCreate must restore
 * before anything reads mParameters. Saving, auto-saving on stop, sending and the back-press
 * dialogs run their slow work behind the shared mProgress dialog. Before touching the UI they look
 * up the live fragment again by FormUtils.F_TAG.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.event.EventDrivenActions;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.configuration.ContrastUI;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.ui.utils.SelectionWithTranslationDlg;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.core.utils.DocumentScannerUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.exceptions.StorageException;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.forms.model.BackendData;
import de.belmeza.yellowfleetapp.forms.model.BackendFactory;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogBaseView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogCheckboxView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogDateTimeView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogDigitView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogDocumentView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogPictureView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogSignatureView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogSpinnerView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogSubFormView;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogTextView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.FormContractData;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every async completion below finds the fragment through FormUtils.F_TAG after dismissing the
 * progress dialog, so the hosting activity must add this fragment under that tag for saved values,
 * send results and deliveries to reach it.
 */
@SuppressWarnings("java:S110")
public class FormFragment extends Fragment {

    private static final String TAG = "YFForm-FormFragment";

    /**
     * Only the camera permission is listed; onPermissionResult re-requests permissions[0], so the
     * first entry is the one asked for again.
     */
    private static final String[] MY_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    /**
     * The bundle under this key holds a Cupboard token pointing at the Parameters, not the
     * Parameters themselves. The class-name prefix keeps it apart from the keys the field views
     * write into the same bundle.
     */
    private static final String KEY_PARAMETERS = FormFragment.class.getName() + ".parameters";
    /**
     * Bundle key for the map of field positions that are still waiting for an activity result; it
     * is written only when that map is non-empty.
     */
    private static final String KEY_FIELD_VIEW_REF = FormFragment.class.getName() + ".field.view.ref";

    /**
     * Intent extra keys. This class reads PARAMETER_AUTO_CLOSE from the activity intent. When a
     * send succeeds it writes PARAMETER_DIALOG_ID, PARAMETER_PNF_ID and, for tour data,
     * PARAMETER_DATA_TOKEN, PARAMETER_DIALOG_TITLE, PARAMETER_SOURCE_TYPE and PARAMETER_RESULT_KEY
     * into the result intent.
     */
    public static final String PARAMETER_CUSTOM_TITLE = "param_changed_title";

    @SuppressWarnings("WeakerAccess")
    public static final String PARAMETER_DIALOG_TYPE = "param_dialog_type";

    @SuppressWarnings("WeakerAccess")
    public static final String PARAMETER_DIALOG_ID = "param_dialog_id";
    public static final String PARAMETER_DIALOG_TITLE = "param_dialog_title";

    public static final String PARAMETER_PNF_ID = "param_pnf_id";

    public static final String PARAMETER_PARENT_PNF_ID = "param_parent_pnf_id";

    public static final String PARAMETER_DATA_TOKEN = "param_data_token";

    public static final String PARAMETER_RESULT_KEY = "param_result_key";

    public static final String PARAMETER_IS_TOUR = "param_is_tour";

    public static final String PARAMETER_RUN_CHECK_AT_START = "param_run_check_at_start";

    public static final String PARAMETER_USE_SAVE_OPTION = "param_use_save_option";

    public static final String PARAMETER_DIALOG = "param_dialog";

    public static final String PARAMETER_PORTAL_ID = "param_portal_id";

    public static final String PARAMETER_EVENT_FORM = "param_event_form";

    public static final String PARAMETER_SOURCE_TYPE = "param_source_type";

    @SuppressWarnings("WeakerAccess")
    public static final String PARAMETER_FORM_REQUIRED = "param_form_required";

    public static final String PARAMETER_FORM_DRIVER_AUTHENTICATION = "param_form_driver_id_required";

    public static final String PARAMETER_AUTO_CLOSE = "param_auto_close";

    public static final String PARAMETER_ACTION = "param_action";

    /**
     * Result code used when the activity finishes because parameters are missing or an auto-close
     * event arrived; its value 0 equals Activity.RESULT_CANCELED.
     */
    public static final int ACTION_NONE = 0;

    public static final int ACTION_AUTO = 1;


    /**
     * Launch arguments for one form, kept in the Cupboard so they outlive a fragment instance
     * across recreation. Every field except mPlausibilityCheckAtStart is fixed at construction.
     */
    private static final class Parameters {
        /**
         * Passed to ViewModelProvider by model(), so the Backend is built from the parsed form,
         * source type, portal id and pnf id.
         */
        private final BackendFactory mFactory;

        private final boolean mFormRequired;
        private final boolean mDriverIdRequired;
        /**
         * Zero marks a top-level form. Any other value is the pnf of the parent form, which makes
         * this a sub-form and changes the menu, the save behaviour and the send path.
         */
        private final long mParentPnfId;
        private final long mPnfId;
        /**
         * Handed back in the result intent on a successful send when not null, together with the
         * title, source type and dialog results.
         */
        private final Cupboard.Token<FormContractData.ProcessData> mTourDataToken;
        /**
         * True when no changed title was given. It decides whether saving asks for a title, and it
         * is passed to dataChanged.
         */
        private final boolean mFirstCreate;
        private final String mCustomName;
        private final String mTemplateName;
        /**
         * Controls whether the save menu item is shown for top-level forms; see
         * yfPrepareOptionsMenu.
         */
        private final FormUtils.SaveBehavior mSaveOption;
        private final boolean mIsTour;
        private final FormSrcType mSourceType;
        private final boolean mEventForm;

        /**
         * load() sets this back to false after the first run, so later reloads (for example after
         * a language change) and recreations that share these Parameters do not repeat the start
         * check.
         */
        private boolean mPlausibilityCheckAtStart; // Must be not final


        /**
         * Parses the form definition with CustomDialogTable.getItem. Any exception is thrown to
         * the FormFragment constructor, which logs it and leaves the token null, so onCreate then
         * finishes the activity.
         */
        private Parameters(@NonNull String formAsString,
                           boolean formRequired,
                           long portalId,
                           FormSrcType sourceType,
                           long parentPnfId,
                           long pnfId,
                           Cupboard.Token<FormContractData.ProcessData> tourDataToken,
                           String changedTitle,
                           @NonNull String dialogTitle,
                           boolean isTour,
                           FormUtils.SaveBehavior saveOption,
                           boolean plausibilityCheckAtStart,
                           boolean isEvent) throws Exception {

            CustomDialogTable form = CustomDialogTable.getItem(formAsString);

            Logger.get().d(TAG, "formAsString: " + formAsString);

            mFactory = new BackendFactory(form, sourceType, portalId, pnfId);

            mFormRequired = formRequired;
            // The driver requirement comes from the form definition itself, not from a caller
            // argument.
            mDriverIdRequired = form.DriverAuthentication;
            mParentPnfId = parentPnfId;
            mPnfId = pnfId;
            mTourDataToken = tourDataToken;

            // With changedTitle null or "", mFirstCreate is true and mCustomName becomes
            // dialogTitle. With changedTitle "Morning", mFirstCreate is false, mCustomName is
            // "Morning" and mTemplateName stays dialogTitle.
            mFirstCreate = changedTitle == null || changedTitle.isEmpty();
            mCustomName = mFirstCreate ? dialogTitle : changedTitle;
            mTemplateName = dialogTitle;

            mSaveOption = saveOption;
            mIsTour = isTour;
            mPlausibilityCheckAtStart = plausibilityCheckAtStart;
            mSourceType = sourceType;

            mEventForm = isEvent;
        }

        /**
         * An urgent form is an event form that is required and top-level (parent pnf 0); a
         * sub-form never qualifies.
         */
        private boolean isUrgentEventForm() {
            return mEventForm && mFormRequired && mParentPnfId == 0;
        }
    }

    /**
     * Thrown through futures when the user picks "discard title" in the title prompt. Callers
     * check the exception and its cause for it, because completion stages may wrap it, and then
     * leave without saving.
     */
    public static class NoSaveFormException extends Exception {
        // There was no reason to save the form.
    }

    /**
     * Main root layout for a mDialog with some {@link CustomDialogBaseView}
     */
    @SuppressWarnings("java:S1948")
    private LinearLayout mItems;

    /**
     * All parameters needed to display the correct form.
     */
    private Parameters mParameters = null;

    /**
     * Present only for urgent event forms. onCreate registers it as a lifecycle observer, and
     * send() erases it once the form has been handed over.
     */
    private Optional<EventDrivenActions.ReOpenUrgentForm> mUrgentForm = Optional.empty();


    /**
     * Runs when the user comes back from the permission settings screen. If the camera is still
     * not granted, the permission dialog flow opens again. If it was granted nothing happens here,
     * and the user taps the field again to shoot.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private final ActivityResultLauncher<Intent> mOpenPermissions = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (!Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS))
                    onPermissionResult(false);
            });

    /**
     * A null result counts as denied.
     */
    private final ActivityResultLauncher<String> mCameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            result -> onPermissionResult(null != result && result));

    /**
     * Each registration pairs a contract with its delivery callback. onAttach adds all of them as
     * lifecycle observers. Barcode, NFC and sub-form results are handed straight to their
     * handlers.
     */
    private final Contracts.Registration<Pair<String, String>, String> mGetBarCode = new Contracts.Registration<>(
            Contracts.PickBarCode::new,
            this::onBarCodeDeliver
    );

    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc = new Contracts.Registration<>(
            Contracts.PickNfc::new,
            this::onNfcDeliver
    );

    /**
     * Signature, photo and gallery results are held by ObservationWrapper.observeOnce until the
     * next ON_RESUME. Their handlers open a progress dialog and write files, and they start only
     * once the fragment is resumed.
     */
    private final Contracts.Registration<Void, Bitmap> mGetSignature = new Contracts.Registration<>(
            Contracts.PickSignature::new,
            bitmap -> ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME,
                    bitmap, this::onSignatureDeliver)
    );

    private final Contracts.Registration<Void, Boolean> mShootPhoto = new Contracts.Registration<>(
            Contracts.ShootPhotoStd::new,
            photo -> ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME,
                    photo, this::onPhotoDeliver)
    );

    private final Contracts.Registration<String, Uri> mGetPhoto = new Contracts.Registration<>(
            ActivityResultContracts.GetContent::new,
            picture -> ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME,
                    picture, this::onPictureDeliver)
    );

    private final Contracts.Registration<Contracts.SubFormInput, Contracts.SubFormOutput> mOpenSubForm = new Contracts.Registration<>(
            Contracts.OpenSubForm::new,
            this::onSubFormEditClosed
    );

    /**
     * Maps a result type's class name to the field position (for sub-forms, the form id) that
     * launched it. There is one entry per type, so a second launch of the same type before
     * delivery overwrites the first. restoreFieldViewReference removes the entry when it is read.
     */
    private final HashMap<String, Integer> mFieldsViewReferences = new HashMap<>();


    /**
     * Shared progress dialog. isInProgress() lets a new async action return early while another is
     * running, and dismiss() returns the current activity, which the completions use to look up
     * the fragment again.
     */
    private final BaseDialogInline.CurrentDialog mProgress = new BaseDialogInline.CurrentDialog();

    /**
     * Zero means no Flow subscription. onDestroy unsubscribes with whatever is stored and resets
     * it to zero.
     */
    private long mAutoCloseToken = 0;

    /**
     * Token for the {@link Parameters}.
     */
    private Cupboard.Token<Parameters> mDataStorageToken = null;

    /**
     * Flag in order to indicate whether the translation is enabled.
     */
    private boolean mTranslationEnabled = false;

    /**
     * The target language while translation is active; yfPrepareOptionsMenu uses it for the title
     * of the select-target entry.
     */
    private LocalizationUtils.Language mCurrentLanguage = null;

    /**
     * Every field view receives this same counter through setBasicConfig. It is raised in onPause
     * and at the start of each load(), which invalidates the scope the existing views hold.
     */
    private final AtomicInteger mScopeCounter = new AtomicInteger(0);

    /**
     * Taken from the context in onAttach and passed to every field view that load() creates.
     */
    private Vibrator mVibrator = null;

    /**
     * Created in onViewCreated around the circular progress view. Field views call its onAddRef
     * and onRelease, wired in load().
     */
    private LocalizationUtils.ProgressManager mProgressTranslating = null;

    /**
     * Per-parent flags that decide whether the send item is shown for sub-forms when the
     * configuration says ASK.
     */
    private final SharedPreferences mSendSubFormSettings;


    //
    // Methods to handle intent for document scanning
    private final ActivityResultLauncher<IntentSenderRequest> mScannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    this::onDocumentDeliver);


    /**
     * The framework uses this constructor on recreation. It leaves mDataStorageToken null, so the
     * parameters can only come back from the saved bundle in onCreate. The preferences file is
     * opened in private mode from the application context.
     */
    public FormFragment() {
        super(R.layout.fragment_linear_scrollview);

        mSendSubFormSettings = YellowFleetApp.getAppContext().getSharedPreferences(
                "send_sub_forms",
                Context.MODE_PRIVATE);
    }


    /**
     * Used for a fresh launch. It parses the arguments into Parameters and keeps only the Cupboard
     * token. If parsing fails, the error is logged and the token stays null, and onCreate later
     * finishes the activity.
     */
    FormFragment(@NonNull String formAsString,
                 boolean formRequired,
                 long portalId,
                 FormSrcType sourceType,
                 long parentPnfId,
                 long pnfId,
                 Cupboard.Token<FormContractData.ProcessData> tourDataToken,
                 String changedTitle,
                 String dialogTitle,
                 boolean isTour,
                 FormUtils.SaveBehavior saveOption,
                 boolean plausibilityCheckAtStart,
                 boolean isEvent) {
        // Runs the no-argument constructor first so the layout id and the sub-form preferences are
        // set up the same way as on recreation.
        this();

        try {
            mDataStorageToken = Cupboard.instance().put(
                    new Parameters(
                            formAsString, formRequired, portalId, sourceType,
                            parentPnfId, pnfId, tourDataToken, changedTitle,
                            dialogTitle, isTour, saveOption, plausibilityCheckAtStart,
                            isEvent));
        } catch (Exception e) {
            Logger.get().e(TAG, "newInstance()", e);
        }
    }


    //
    // Basic helper
    @NonNull
    private Backend model() {
        // ViewModelProvider scoped to this fragment returns the same Backend for every call while
        // the fragment's ViewModelStore lives, and uses the factory only when it first creates
        // one. mParameters must already be set, or this throws a NullPointerException.
        return new ViewModelProvider(this, mParameters.mFactory).get(Backend.class);
    }


    //
    // Life cycle management
    @SuppressWarnings("javadoc")
    @Override
    public void onAttach(@NonNull Context context) {
        // Lifecycle observers are added here, before onCreate. YfMenu with CLEAR inflates
        // menu_one_form and sends clicks and prepare calls to yfOptionsItemSelected and
        // yfPrepareOptionsMenu.
        super.onAttach(context);

        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_one_form,
                this::yfOptionsItemSelected, this::yfPrepareOptionsMenu));

        lifecycle.addObserver(mGetBarCode);
        lifecycle.addObserver(mGetNfc);
        lifecycle.addObserver(mGetSignature);
        lifecycle.addObserver(mShootPhoto);
        lifecycle.addObserver(mGetPhoto);
        lifecycle.addObserver(mOpenSubForm);

        mVibrator = CoreUIUtils.extractVibrator(context);
    }


    @SuppressWarnings("javadoc")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.get().d(TAG, "onCreate()");

        // Only the saved bundle can supply a token to an instance the framework recreated. A fresh
        // instance keeps the token set by its constructor.
        if (null != savedInstanceState) {
            mDataStorageToken = Cupboard.from(KEY_PARAMETERS, savedInstanceState);

            // Restoring the pending positions lets a result that arrives after recreation still
            // find the field that asked for it.
            if (savedInstanceState.containsKey(KEY_FIELD_VIEW_REF))
                mFieldsViewReferences.putAll(Objects.requireNonNull(CoreUIUtils.getSerializableFrom(KEY_FIELD_VIEW_REF,
                        savedInstanceState, mFieldsViewReferences.getClass())));
        }

        // getSafe may return null, for example when the Cupboard no longer holds the entry; the
        // next branch handles that.
        mParameters = null != mDataStorageToken ? mDataStorageToken.getSafe() : null;

        // Finishes with ACTION_NONE and returns before any listener is set up. mParameters stays
        // null, which onViewCreated checks.
        if (null == mParameters) {
            Logger.get().d(TAG, "Parameters could not be restored: null retrieved");
            requireActivity().setResult(ACTION_NONE);
            requireActivity().finish();
            return;

        } else if (!mParameters.mFormRequired && requireActivity().getIntent().getBooleanExtra(PARAMETER_AUTO_CLOSE, false)) {
            mAutoCloseToken = Flow.instance().subscribe(FlowEvent.FORM_CLOSE_REQUIRED, observer ->
                    ChainableFuture.runAsyncUI(() -> {
                        requireActivity().setResult(ACTION_NONE);
                        requireActivity().finish();
                    }));
        }

        if (mParameters.isUrgentEventForm()) {
            mUrgentForm = Optional.of(new EventDrivenActions.ReOpenUrgentForm(mParameters.mFactory.getDbForm().Title));
            getLifecycle().addObserver(mUrgentForm.get());
        }

        // Back presses reach backPressHandler only when the host is a BaseActivity. The home
        // button reaches it through yfOptionsItemSelected in any case.
        FragmentActivity activity = requireActivity();
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).addOnBackPressedCallback(this::backPressHandler);

        // Translation settings arrive asynchronously. ensureActivityBy runs before requireActivity
        // is used, and invalidateMenu runs yfPrepareOptionsMenu again so the translation items
        // match the setting.
        Localization.instance().setting().thenAcceptUI( setting -> {
            GraphicHelper.ensureActivityBy(this);
            mTranslationEnabled = setting.allowed();
            mCurrentLanguage = setting.getTargetIfActive();
            requireActivity().invalidateMenu();
        });

        // Sets a first bar title from the template and custom names. load() later replaces it with
        // the translated template name.
        FragmentActivity activityTitle = requireActivity();
        if (activityTitle instanceof AppCompatActivity)
            FormUtils.setBarTitle((AppCompatActivity)activityTitle, mParameters.mTemplateName, Optional.ofNullable(mParameters.mCustomName));
    }


    @SuppressWarnings("javadoc")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The translation progress is attached to the field container, so it covers the views that
        // load() adds.
        mProgressTranslating = new LocalizationUtils.ProgressManager(view.findViewById(R.id.progress_circular));
        mItems = view.findViewById(R.id.linearContainer);
        mProgressTranslating.onAttachToTreeView(mItems);

        // Without parameters onCreate has already finished the activity; there is nothing to show.
        if (null == mParameters) return;

        // The data observer may run load() after this method has returned, so the views are
        // restored from a copy. On API 26 and later it is a deep copy, and on older releases a
        // shallow Bundle copy.
        Bundle savedInstanceStateCopy = null != savedInstanceState
                ? ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? savedInstanceState.deepCopy() : new Bundle(savedInstanceState))
                : null;

        Backend model = model();

        // Each non-null emission rebuilds every field view through load(). The same saved-state
        // copy is passed each time, so a later reload, for example after a language change,
        // restores the view states saved before recreation again.
        model.data().observe(getViewLifecycleOwner(), items -> {
            if (null != items) load(items, model, savedInstanceStateCopy);
        });

        // Reads the child by index, using ViewPosition as the index, and sets the value on it.
        // resetValue is then posted to the UI thread, so the model's stored item is cleared after
        // this callback returns instead of inside it.
        model.getItemForValue().observe(getViewLifecycleOwner(), data -> {
            if (null != data) {
                Logger.get().d(TAG, "got item for value");
                ((CustomDialogBaseView)mItems.getChildAt(data.ViewPosition)).setValue(data.getValue());
                ChainableFuture.runAsyncUI(() -> model().resetValue());
            }
        });

        // Each pair is (child index, number of filled sub-forms). Children that are not sub-form
        // views are skipped.
        model.getOnSetCurrent().observe(getViewLifecycleOwner(), countSubForms -> {
            Logger.get().d(TAG, "got items for sub-form value");
            for (Pair<Integer, Integer> pair : countSubForms) {
                View view1 = mItems.getChildAt(pair.first);
                if (view1 instanceof CustomDialogSubFormView)
                    ((CustomDialogSubFormView) view1).setCountOfFillForms(pair.second);
            }
        });


        // Sets the summary type and description on the child at each item's position, again
        // indexing the children directly.
        model.getItemForState().observe(getViewLifecycleOwner(), withState -> {
            Logger.get().d(TAG, "got items for state");

            for (Backend.StateData item : withState)
                ((CustomDialogBaseView)mItems.getChildAt(item.pos())).setSummary(item.type(), item.desc());
        });

        // Listener for translation engine updates
        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(setting -> {
            // Updates the translation fields, refreshes the menu and reloads the model, so the
            // data observer rebuilds the views in the new language.
            mTranslationEnabled = setting.allowed();
            mCurrentLanguage = setting.getTargetIfActive();
            requireActivity().invalidateMenu();
            model().reLoad();
        }));
    }


    @SuppressWarnings("javadoc")
    @Override
    public void onDestroyView() {
        // Detaches the translation progress from the container that is being destroyed.
        mProgressTranslating.onDetachFromTreeView();

        super.onDestroyView();
    }


    @SuppressWarnings("javadoc")
    @Override
    public void onPause() {
        // Invalidates the scope handed to the views
        mScopeCounter.incrementAndGet();

        super.onPause();
    }


    /**
     * Auto-save runs only when the activity is stopped for good reasons other than rotation or
     * closing. It checks for changes first and then stores the form on the async thread.
     */
    @SuppressWarnings("javadoc")
    @Override
    public void onStop() {
        //
        // If the activity is stopped without changing its configuration and without
        // finishing, a modified form is stored automatically.
        if (!requireActivity().isChangingConfigurations() &&
            !requireActivity().isFinishing()) {

            Backend model = model();
            // thenAcceptAsync keeps the blocking storeForm(...).get() below off the UI thread.
            model.dataChanged(mParameters.mFirstCreate).thenAcceptAsync(changedState -> {
                if (changedState != FormUtils.ModificationState.UNMODIFIED) {
                    // The autosave name is "autosave_" followed by day, month and two-digit year,
                    // an underscore, then hours, minutes and seconds in the device's default time
                    // zone.
                    SimpleDateFormat format = new SimpleDateFormat("ddMMyy_HHmmss", Locale.ENGLISH);
                    format.setTimeZone(TimeZone.getDefault());

                    String templateName = "autosave_" + format.format(System.currentTimeMillis());
                    // The custom name is kept unless it is null, blank or equal to the template
                    // name, in which case the autosave name is used. With template "Check", custom
                    // "Check" gives "autosave_…" and custom "Morning" gives "Morning".
                    String titleCandidate = TextUtils.equals(mParameters.mTemplateName, mParameters.mCustomName) || (null == mParameters.mCustomName) || mParameters.mCustomName.isBlank() ? templateName : mParameters.mCustomName;
                    // Counts as success only when storeForm returns the same pnf id that was
                    // passed in. Any other id is logged as a failure.
                    if (model.storeForm(mParameters.mParentPnfId, mParameters.mPnfId, titleCandidate).get() != mParameters.mPnfId)
                        Logger.get().e(TAG, "onStop-AutoSave failed");
                    else
                        Logger.get().i(TAG, "onStop-AutoSave succeeded as " + titleCandidate);
                }
            });
        }

        super.onStop();
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onDestroy() {
        // Ends the auto-close subscription from onCreate. The stored token is used even when no
        // subscription was made, and reset afterwards.
        Flow.instance().unsubscribe(mAutoCloseToken);
        mAutoCloseToken = 0;

        super.onDestroy();
    }


    @SuppressWarnings("javadoc")
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each save stores the same Parameters under a new Cupboard token, which onCreate reads
        // back through KEY_PARAMETERS.
        outState.putSerializable(KEY_PARAMETERS, Cupboard.instance().put(mParameters));

        // Written only when results are pending; onCreate checks containsKey before reading it.
        if (!mFieldsViewReferences.isEmpty())
            outState.putSerializable(KEY_FIELD_VIEW_REF, mFieldsViewReferences);

        // Every field view writes its own state into the same bundle. load() hands the state back
        // through onFormRestoreInstance.
        for (int position = 0; position < mItems.getChildCount(); position++) {
            View view = mItems.getChildAt(position);
            if (view instanceof CustomDialogBaseView)
                ((CustomDialogBaseView)view).onFormSaveInstance(outState);
        }
    }


    //
    // UI stuff
    private boolean yfOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item handled here and false otherwise, so other menu handlers
        // still see unhandled items.
        int id = item.getItemId();
        // The toolbar home button behaves exactly like the back key.
        if (id == android.R.id.home) {
            backPressHandler();
            return true;

        } else if (id == R.id.action_send) {
            sendForm();
            return true;

        } else if (id == R.id.action_contrast_text_toggle) {
            uiContrast(true);
            return true;

        } else if (id == R.id.action_save_form) {
            // Saves without prompting for a title and then closes with RESULT_CANCELED. If the
            // save fails or is refused because another operation is running, the form stays open.
            storeForm(false).thenAcceptUI(FormFragment::closeUI);
            return true;

        } else if (id == R.id.action_check_failed) {
            checkPlausibility();
            return true;

        } else if ((item.getItemId() == R.id.action_select_target) || (item.getItemId() == R.id.action_reset)) {
            actionOnTranslation(item.getItemId() == R.id.action_select_target);
            return true;

        } else {
            return false;
        }
    }


    /**
     * Refreshes item states each time the menu is invalidated, for example after translation
     * settings change.
     */
    private void yfPrepareOptionsMenu(@NonNull Menu menu) {
        menu.findItem(R.id.action_contrast_text_toggle).setChecked(ContrastUI.get(requireContext()));

        // For sub-forms, the send item is shown only when the source is CUSTOM_DIALOG and the
        // configured policy allows it. NEVER hides it, ASK reads the per-parent flag (default
        // false), and any other policy keeps it visible. For top-level forms the send item is left
        // as inflated.
        if (0 != mParameters.mParentPnfId) {
            boolean ok = (mParameters.mSourceType == FormSrcType.CUSTOM_DIALOG);

            if (ok)
                switch (ConfigurationManager.Forms.sendSubForms()) {
                    case NEVER:
                        ok = false;
                        break;

                    case ASK:
                        String key = ConfigurationManager.Forms.specialKeyFromParentPnf(mParameters.mParentPnfId);
                        ok = mSendSubFormSettings.getBoolean(key, false);
                        break;

                    default:
                        break;
                }

            menu.findItem(R.id.action_send).setVisible(ok);
        }

        MenuItem itemSave = menu.findItem(R.id.action_save_form);
        // For top-level forms, AUTO shows save only for optional forms, SHOW always shows it, and
        // any other option hides it. Sub-forms always show save.
        if (0 == mParameters.mParentPnfId)
            itemSave.setVisible(mParameters.mSaveOption == FormUtils.SaveBehavior.AUTO ? !mParameters.mFormRequired
                                                                                      : (mParameters.mSaveOption == FormUtils.SaveBehavior.SHOW));
        else
            itemSave.setVisible(true);

        // Translation entries are offered only on top-level forms. When enabled, the select-target
        // title names the current target language.
        if (0 == mParameters.mParentPnfId) {
            MenuItem item = menu.findItem(R.id.action_select_target);
            item.setVisible(mTranslationEnabled);

            menu.findItem(R.id.action_reset).setVisible(mTranslationEnabled);

            if (mTranslationEnabled)
                item.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));

        } else {
            menu.findItem(R.id.action_select_target).setVisible(false);
            menu.findItem(R.id.action_reset).setVisible(false);
        }
    }


    @SuppressWarnings("javadoc")
    @NonNull
    public File getPhotoDirectory() {
        // Throws a NullPointerException if the backend data has not loaded yet. The delivery
        // handlers call it from worker threads.
        return Objects.requireNonNull(model().getBackendData().getValue()).getPhotoDirectory();
    }


    /**
     * Rebuilds the whole field list from the model's entries each time the data observer fires,
     * restoring per-view state from savedInstanceState when given.
     */
    private void load(@NonNull List<CustomDialogTable.CustomDialogEntry> dialogItems,
                      @NonNull Backend model,
                      @Nullable Bundle savedInstanceState) {

        Logger.get().d(TAG, "load()");

        // Uses the translated template name as the bar title and falls back to the untranslated
        // name when the translation is null or blank.
        Localization.instance().translate(mParameters.mTemplateName).whenCompleteUI((transTitle, ex) -> {
            String title = (null == transTitle) || transTitle.isBlank() ? mParameters.mTemplateName : transTitle;
            FormUtils.setBarTitle((AppCompatActivity) this.requireActivity(), title, null);
        });

        // Raised before the old views are removed, so async work those views started falls outside
        // the current scope.
        mScopeCounter.incrementAndGet();

        mItems.removeAllViews();

        // Digit and text fields get NFC and barcode launchers, spinners a selection launcher,
        // sub-form views the open, delete and rename actions. Signature, picture and document
        // fields share onDocumentScannerDelete, which clears the value.
        for (CustomDialogTable.CustomDialogEntry di : dialogItems) {
            CustomDialogBaseView dialogView;

            switch (di.Type) {
                case TYPE_INTEGER:
                    dialogView = new CustomDialogDigitView(this, mVibrator, model, di.ViewPosition,
                                                           CustomDialogDigitView.ViewType.INTEGER,
                                                           di.getValue(), this::onNfcLaunch, this::onBarCodeLaunch);
                    break;

                case TYPE_DOUBLE:
                    dialogView = new CustomDialogDigitView(this, mVibrator, model, di.ViewPosition,
                                                           CustomDialogDigitView.ViewType.DOUBLE,
                                                           di.getValue(), this::onNfcLaunch,
                                                           this::onBarCodeLaunch);
                    break;

                case TYPE_TEXT10:
                    dialogView = new CustomDialogTextView(this, mVibrator, model, di.ViewPosition,
                                                          CustomDialogTextView.ViewType.TEXT10,
                                                          di.getValue(), this::onNfcLaunch,
                                                          this::onBarCodeLaunch);
                    break;

                case TYPE_TEXT30:
                    dialogView = new CustomDialogTextView(this, mVibrator, model, di.ViewPosition,
                                                          CustomDialogTextView.ViewType.TEXT30,
                                                          di.getValue(), this::onNfcLaunch,
                                                          this::onBarCodeLaunch);
                    break;

                case TYPE_TEXT500:
                    dialogView = new CustomDialogTextView(this, mVibrator, model, di.ViewPosition,
                                                          CustomDialogTextView.ViewType.TEXT500,
                                                          di.getValue(), this::onNfcLaunch,
                                                          this::onBarCodeLaunch);
                    break;

                case TYPE_SPINNER:
                    dialogView = new CustomDialogSpinnerView(this, mVibrator, model, di.ViewPosition,
                                                             di.Entries, di.getValue(),
                                                             this::onSpinnerLaunch);
                    break;

                case TYPE_CHECKBOX:
                    dialogView = new CustomDialogCheckboxView(this, mVibrator, model, di.ViewPosition,
                                                              di.getValue());
                    break;

                case TYPE_DATE:
                    dialogView = new CustomDialogDateTimeView(this, mVibrator, model, di.ViewPosition,
                                                              DateTimePicker.Type.DATE, di.getValue());
                    break;

                case TYPE_TIME:
                    dialogView = new CustomDialogDateTimeView(this, mVibrator, model, di.ViewPosition,
                                                              DateTimePicker.Type.TIME, di.getValue());
                    break;

                case TYPE_SIGNATURE:
                    dialogView = new CustomDialogSignatureView(this, mVibrator, model, di.ViewPosition,
                                                               di.getValue(), this::onSignatureLaunch,
                                                               this::onDocumentScannerDelete);
                    break;

                case TYPE_PICTURE:
                    dialogView = new CustomDialogPictureView(this, mVibrator, model, di.ViewPosition,
                                                             di.getValue(), this::onPhotoLaunch,
                                                             this::onGalleryLaunch,
                                                             this::onDocumentScannerDelete);
                    break;

                case TYPE_SUBFORM:
                    dialogView = new CustomDialogSubFormView(this, mVibrator, model, di.ViewPosition,
                                                             di.Form, di.Min, di.Max,
                                                             this::openNewSubForm,
                                                             (form, pnf) -> openSavedSubForm(di.ViewPosition, form, pnf),
                                                             this::deleteSubForm,
                                                             this::editNameSubForm);
                    break;

                case TYPE_DOCUMENT:
                    dialogView = new CustomDialogDocumentView(this, mVibrator, model, di.ViewPosition, di.getValue(),
                                                            this::onDocumentScannerLaunch,
                                                            this::onDocumentScannerDelete);
                    break;

                default:
                    // An entry type with no case raises an Error rather than an Exception, so
                    // catch (Exception) blocks do not stop it.
                    throw new IncompatibleClassChangeError();
            }

            // Every view receives the shared scope counter and the translation progress reference
            // counting.
            dialogView.setBasicConfig(di.Title, di.Mandatory, mScopeCounter, null, null,
                                      mProgressTranslating::onAddRef,
                                      mProgressTranslating::onRelease);
            // The view's tag holds its own table entry.
            dialogView.setTag(di);

            if (null != savedInstanceState)
                dialogView.onFormRestoreInstance(savedInstanceState);

            mItems.addView(dialogView);
        }

        // Always update the UI for use contrast
        uiContrast(false);


        // The start check runs at most once per Parameters. The flag is cleared first and the
        // check runs off the UI thread with false as its argument.
        if (mParameters.mPlausibilityCheckAtStart) {
            mParameters.mPlausibilityCheckAtStart = false;
            ChainableFuture.runAsync(() -> model().allItemsAreSet(false));
        }
    }


    /**
     * Send flow: check all fields, then getDriver, then askForSubFormsIfAny, then send, then
     * sendResult. Each step may stop at a dialog.
     */
    private void sendForm() {
        Logger.get().d(TAG, "sendForm()");

        // Does nothing while another progress operation is running.
        if (mProgress.isInProgress())
            return;

        // allItemsAreSet(true) runs on a worker thread behind the progress dialog. Only when it
        // reports true does the fragment found by tag continue to getDriver. Failures are logged
        // by the last stage.
        BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                        .thenApplyAsync(dialog -> model().allItemsAreSet(true))
                        .whenCompleteUI((ok, exc) -> {
                            AppCompatActivity activity = mProgress.dismiss();
                            // Uses the instance currently registered under F_TAG rather than this,
                            // because the activity may have been recreated while the dialog was
                            // showing.
                            FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                            if ((null != f) && ok)
                                f.getDriver();
                        }).whenCompleteAsync(Logger.onFailedResult(TAG, "sendForm() failed"));
    }


    /**
     * Removes the form from the queue on a worker thread, then posts the result on the UI thread.
     * Nothing happens if the backend data is not loaded yet.
     */
    @AnyThread
    private void send(@NonNull Driver.Storage driver) {
        Logger.get().d(TAG, "send()");

        BackendData data = model().getBackendData().getValue();

        if (null == data) {
            Logger.get().e(TAG, "Backend is not initialized.");

        } else {
            ChainableFuture.runAsync(() -> FormUtils.deleteFormFromQueue(mParameters.mPnfId))
                           .thenAcceptUI(ok -> {
                               sendResult(data.getForm().Id, mParameters.mCustomName, driver);

                               // Check for urgent form uiState and take action
                               if (mParameters.isUrgentEventForm())
                                   mUrgentForm.ifPresent(EventDrivenActions.ReOpenUrgentForm::erase);
                           })
                           .whenCompleteUI(Logger.onFailedResult(TAG, "send()"));
        }
    }

    /**
     * Post form to the backend system.
     *
     * @param formId To identify the form
     * @param title The title of the form
     * @param driver The driver
     */
    @UiThread
    private void sendResult(int formId, String title, @NonNull Driver.Storage driver) {
        // Hands the form to the model with a fresh progress dialog, then finishes the activity on
        // success or shows an error dialog.
        Logger.get().d(TAG, "sendResult()");

        FormSrcType              formSrcType = mParameters.mSourceType;
        Cupboard.Token<FormContractData.ProcessData> dataToken = mParameters.mTourDataToken;
        Backend                  model       = model();

        model.sendForm(mProgress,
                         BaseDialogInline.openProgressDialog(this, mProgress, R.string.custom_dialog_saving),
                         driver,
                         mParameters.mParentPnfId,
                         mParameters.mPnfId,
                         title)
                .whenCompleteUI((pnfId, exception) -> {
                    // For tour, destination and shipment sources,
                    // ActionsChamber.instance().complete() is called whatever the outcome.
                    if ((formSrcType == FormSrcType.TOUR) || (formSrcType == FormSrcType.DESTINATION) || (formSrcType == FormSrcType.SHIPMENT))
                        ActionsChamber.instance().complete();

                    AppCompatActivity activity = mProgress.dismiss();
                    // Success needs no exception and a positive pnf id. With no exception and a
                    // pnf id of 0 or less, only the progress dialog closes and the form stays
                    // open.
                    if ((null == exception) && (pnfId > 0)) {
                        Context context = YellowFleetApp.getAppContext();
                        AppUtils.successToast(context.getString(R.string.custom_dialog_will_be_sent), true);

                        Intent intent = new Intent();
                        intent.putExtra(PARAMETER_DIALOG_ID, formId);
                        intent.putExtra(PARAMETER_PNF_ID, pnfId);
                        // A tour form also hands back its title, source type and results, which
                        // the workflow list saves with the tour state.
                        if (null != dataToken)
                            intent.putExtra(PARAMETER_DATA_TOKEN, dataToken)
                                  .putExtra(PARAMETER_DIALOG_TITLE, title)
                                  .putExtra(PARAMETER_SOURCE_TYPE, formSrcType.toDB())
                                  .putExtra(PARAMETER_RESULT_KEY, Cupboard.instance().put(model.getDialogResults()));

                        // Success is the only path that finishes with RESULT_OK; saving,
                        // discarding and every error path finish with RESULT_CANCELED.
                        activity.setResult(Activity.RESULT_OK, intent);

                        activity.finish();

                    } else if (null != exception) {
                        // Picks the message from the exception class. SQLException and any
                        // unlisted type share the generic saving error.
                        int resId;

                        if (exception instanceof StorageException)
                            resId = R.string.custom_dialog_saving_error_storage_exception;
                        else if (exception instanceof JSONException)
                            resId = R.string.custom_dialog_saving_error_json_exception;
                        else if (exception instanceof SQLException)
                            resId = R.string.custom_dialog_saving_error;
                        else if (exception instanceof IOException)
                            resId = R.string.custom_dialog_saving_error_io_exception;
                        else
                            resId = R.string.custom_dialog_saving_error;

                        // The error dialog is shown on the fragment found by tag. Confirming it
                        // finishes the activity with RESULT_CANCELED, so a failed send also closes
                        // the form.
                        FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                        if (null != f)
                            BaseDialogInline.advance(f, 1,
                                            new BaseDialog.Builder(f)
                                                    .setTitle(title)
                                                    .setPositiveButton(android.R.string.ok)
                                                    .setMessage(resId),
                                            (ui, cmd) -> {
                                                ui.requireActivity().setResult(Activity.RESULT_CANCELED);
                                                ui.requireActivity().finish();
                                            })
                                    .showForResult(f, 1);
                    }
                });
    }


    /**
     * Static, so it can be used as a method reference on whichever fragment instance a future
     * completes with. It always finishes with RESULT_CANCELED, even after a successful save.
     */
    private static void closeUI(@NonNull FormFragment fragment) {
        FragmentActivity activity = fragment.requireActivity();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }


    /**
     * See {@link #storeForm(boolean)}.
     */
    private void backPressHandler() {
        // A required form cannot be left with back or home. An information dialog with a no-op
        // handler appears and the form stays open.
        if (mParameters.mFormRequired) {
            BaseDialogInline.advance(this, 1,
                    new BaseDialog.Builder(this)
                            .setTitle(mParameters.mTemplateName)
                            .setMessage(R.string.form_required)
                            .setPositiveButton(android.R.string.ok),
                    (ui, cmd) -> {}
                ).showForResult(1);
            return;
        }

        Backend model = model();
        // A failed change check is logged, and a null state is then treated as unmodified, so the
        // activity simply finishes.
        model.dataChanged(mParameters.mFirstCreate).whenCompleteUI((changedState, exception) -> {
            if (null != exception)
                Logger.get().e(TAG, "backPressHandler() failed", exception);

            if ((null == changedState) || (changedState == FormUtils.ModificationState.UNMODIFIED)) {
                // Nothing changed: Simply exit
                Logger.get().d(TAG, "backPressHandler() - no changes");
                requireActivity().setResult(Activity.RESULT_CANCELED);
                requireActivity().finish();

            } else if (changedState == FormUtils.ModificationState.CUSTOM_TITLE_EMPTY) {
                storeForm(true).thenAcceptUI(FormFragment::closeUI)
                               .whenCompleteUI((form, exc) -> {
                                   // The cause is checked as well, because storeForm may hand on
                                   // the exception wrapped by a completion stage.
                                   if ((null != exc) && ((exc instanceof FormFragment.NoSaveFormException) || (exc.getCause() instanceof FormFragment.NoSaveFormException))) {
                                       Logger.get().d(TAG, "backPressHandler() - no changes, no custom title -> exit");
                                       requireActivity().setResult(Activity.RESULT_CANCELED);
                                       requireActivity().finish();
                                   }
                               });

            } else
                askForSaveModifications();
        });
    }


    /**
     * See {@link #backPressHandler()}.
     */
    private void askForSaveModifications() {
        // Button action codes: ACTION_NEUTRAL leaves without saving, ACTION_POSITIVE saves without
        // asking for a title, and anything else keeps the form open.
        BaseDialogInline.advance(this, 1,
                new BaseDialog.Builder(this)
                        .setTitle(R.string.form_edit)
                        .setMessage(R.string.save_changes)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes)
                        .setNeutralButton(R.string.no)
                        .setNegativeButton(android.R.string.cancel),
                (ui, cmd) -> {
                    // Neutral ("no") leaves without saving, positive saves under the title rules
                    // of showDialogForFormTitleChange and closes, and cancel does nothing.
                    if (cmd.action() == BaseDialog.ACTION_NEUTRAL)
                        closeUI(ui);

                    else if (cmd.action() == BaseDialog.ACTION_POSITIVE)
                        ui.storeForm(false).thenAcceptUI(FormFragment::closeUI)
                                                           .whenCompleteAsync((f, exc) -> {
                                                               // As in backPressHandler, a NoSaveFormException,
                                                               // direct or as a cause, finishes without saving.
                                                               if ((null != exc) && ((exc instanceof FormFragment.NoSaveFormException) || (exc.getCause() instanceof FormFragment.NoSaveFormException))) {
                                                                   Logger.get().d(TAG, "askForSaveModifications() - no changes, no custom title -> exit");
                                                                   requireActivity().setResult(Activity.RESULT_CANCELED);
                                                                   requireActivity().finish();
                                                               }
                                                           });
                }).showForResult(this, 1);
    }


    @UiThread
    @NonNull
    private ChainableFuture<Pair<FormFragment, String>> showDialogForFormTitleChange(boolean interactive) {
        // Completes at once when no prompt is needed, otherwise when the title dialog closes. The
        // future carries the fragment that answered the dialog, which may not be this instance
        // after recreation.
        ChainableFuture<Pair<FormFragment, String>> futureDialog = ChainableFuture.incompleteFuture();

        // Without a prompt, or for tours, the custom name is used unless it is null, blank or the
        // template name, in which case the template name is used. With custom "Morning" the result
        // is "Morning"; with custom equal to the template it is the template.
        if (!interactive || mParameters.mIsTour) {
            futureDialog.complete(Pair.create(this, TextUtils.equals(mParameters.mCustomName, mParameters.mTemplateName) || (null == mParameters.mCustomName) || mParameters.mCustomName.isBlank() ? mParameters.mTemplateName : mParameters.mCustomName));
            return futureDialog;

        } else if (!mParameters.mFirstCreate) {
            futureDialog.complete(Pair.create(this, mParameters.mCustomName));
            return futureDialog;
        }

        // On first creation the user must enter a non-empty title of up to 100 characters,
        // prefilled with the custom name, which at this point equals the template name. The dialog
        // cannot be dismissed by tapping outside or by navigation.
        BaseDialogInline.advance(this, 1,
                    new BaseInputDialog.Builder(this)
                            .setInputCanBeEmpty(false)
                            .setMessage(R.string.form_result_title)
                            .setScanButtons(0)
                            .setInputValue(mParameters.mCustomName)
                            .setInputCanBeEmpty(false)
                            .setInputMaxLength(100)
                            .setNegativeButton(android.R.string.cancel)
                            .setPositiveButton(android.R.string.ok)
                            .setNeutralButton(R.string.discard_title)
                            .setCancelable(false)
                            .setCancelableByNav(false)
                            .setTitle(R.string.form_name_enter),
                    (ui, cmd) -> {
                        // ACTION_POSITIVE accepts the title, ACTION_NEUTRAL discards via
                        // NoSaveFormException, and anything else fails as cancelled.
                        String title = cmd.content();

                        if (cmd.action() == BaseDialog.ACTION_POSITIVE)
                            futureDialog.complete(Pair.create(ui, title));

                        else if (cmd.action() == BaseDialog.ACTION_NEUTRAL)
                            futureDialog.completeExceptionally(new FormFragment.NoSaveFormException());

                        else
                            futureDialog.completeExceptionally(new IllegalStateException("cancelled by user"));
                    }).showForResult(this, 1);

        return futureDialog;
    }


    /**
     * Completes with the fragment that did the save, or fails. A running operation makes it fail
     * at once with IllegalStateException.
     */
    private ChainableFuture<FormFragment> storeForm(boolean interactive) {
        ChainableFuture<FormFragment> futureForm = ChainableFuture.incompleteFuture();

        if (mProgress.isInProgress()) {
            futureForm.completeExceptionally(new IllegalStateException("An operation is being in progress."));
            return futureForm;
        }

        ChainableFuture<Pair<FormFragment, String>> futureDialog;

        futureDialog = showDialogForFormTitleChange(interactive);

        // The save runs on the fragment returned with the title. A failure in the title step, such
        // as NoSaveFormException, reaches futureForm with one level of wrapping removed.
        futureDialog.thenAcceptUI(dialogTitle -> dialogTitle.first.saveWithCustomTitle(futureForm, dialogTitle.second))
                    .whenCompleteAsync((form, exc) -> {
                        if (null != exc)
                            futureForm.completeExceptionally(null != exc.getCause() ? exc.getCause() : exc);
        });

        return futureForm;
    }


    /**
     * Stores on a worker thread behind a progress dialog and blocks there until the model's store
     * completes. A toast reports success or failure, and the future completes with the fragment
     * found by tag or with the error.
     */
    private void saveWithCustomTitle(@NonNull ChainableFuture<FormFragment> future, @NonNull String title) {
        BaseDialogInline.openProgressDialog(this, mProgress, R.string.custom_dialog_saving)
                        .thenAcceptAsync(ignored -> {
                            model().storeForm(mParameters.mParentPnfId, mParameters.mPnfId, title).get();
                        }).whenCompleteUI((success, exc) -> {
                            AppCompatActivity activity = mProgress.dismiss();

                            if (null == exc)
                                AppUtils.successToast(YellowFleetApp.getAppContext().getString(R.string.form_save_success), false);
                            else
                                AppUtils.toast(R.string.form_save_without_success, false);

                            FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                            if ((null != f) && (null == exc))
                                future.complete(f);
                            else
                                future.completeExceptionally(null != exc ? exc : new IllegalStateException("FormFragment could not be retrieved"));
                        });
    }


    /**
     * The key is the result type's class name, so each type can have only one pending field.
     * "unique" is false when an earlier pending entry of that type was overwritten, which is only
     * logged.
     */
    private void saveFieldViewReference(int position, Class<?>clas) {
        boolean unique = (null == mFieldsViewReferences.put(clas.getName(), position));
        Logger.get().i(TAG,"saveFieldViewReference(" + position + ", " + clas.getSimpleName() + ") unique: " + unique);
    }


    /**
     * Removes the entry, so one delivery uses it up. After onBarCodeLaunch(3), the first
     * onBarCodeDeliver gets 3 and a second one gets -1.
     */
    private int restoreFieldViewReference(Class<?>clas) {
        Integer pos = mFieldsViewReferences.remove(clas.getName());

        if (null == pos)
            pos = -1;

        Logger.get().i(TAG,"restoreFieldViewReference(" + clas.getSimpleName() + ") found: " + pos);
        return pos;
    }


    /**
     * Finds a child by comparing its view id, not its index, with id. The first match whose class
     * is one of the given types is returned after an unchecked cast; otherwise the result is null.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    private <T extends CustomDialogBaseView> T retrieveView(int id, Class<? extends CustomDialogBaseView>... clazzes) {
        for (int position = 0; position < mItems.getChildCount(); position++) {
            View child = mItems.getChildAt(position);

            if (child.getId() == id)
                for (Class<? extends CustomDialogBaseView> clazz : clazzes)
                    if (clazz.isAssignableFrom(child.getClass()))
                        return (T) child;
        }

        return null;
    }

    //
    // Handling for spinner stuff
    private void onSpinnerLaunch(int viewPosition) {
        // Does nothing when no spinner view has that id. The selection is written through the
        // fragment the dialog hands back, and Locale.GERMAN is passed to the dialog.
        CustomDialogSpinnerView target = retrieveView(viewPosition, CustomDialogSpinnerView.class);

        if (null != target)
            SelectionWithTranslationDlg.show(this, target.getTitle(), target.getEntries(), target.currentSelection(),
                                             true, Locale.GERMAN, (context, selected) -> context.model().updateValue(selected, viewPosition));
    }


    //
    // Callback handling for mobile device hardware
    private void onNfcLaunch(int viewPosition) {
        // Records the position under the NFC result type before launching, so onNfcDeliver knows
        // which field to fill.
        saveFieldViewReference(viewPosition, NfcResultParser.class);
        mGetNfc.launch(null);
    }


    private void onBarCodeLaunch(int viewPosition) {
        saveFieldViewReference(viewPosition, String.class);
        mGetBarCode.launch(null);
    }


    //
    // Handling for callback from custom dialog controls which needs the camera permission
    private void onSignatureLaunch(int viewPosition) {
        // Signature results come back as a Bitmap, so the position is stored under that type.
        saveFieldViewReference(viewPosition, Bitmap.class);
        mGetSignature.launch(null);
    }


    /**
     * Without the camera permission, the permission dialog opens and nothing is recorded or
     * launched; the user taps the field again after granting.
     */
    private void onPhotoLaunch(int viewPosition) {
        if (!Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS)) {
            onPermissionResult(false);
            return;
        }

        saveFieldViewReference(viewPosition, Boolean.class);
        mShootPhoto.launch(null);
    }


    /**
     * With the document scanner available, its start intent is requested asynchronously. The
     * position is recorded only once the intent is ready, just before launching. An unavailable
     * scanner or a failed request falls back to the camera.
     */
    private void onDocumentScannerLaunch(int viewPosition) {
        if (DocumentScannerUtils.instance().isAvailable()){
            GmsDocumentScanning.getClient(DocumentScannerUtils.instance().getOptions()).getStartScanIntent(requireActivity())
                    .addOnSuccessListener(intentSender -> {
                        saveFieldViewReference(viewPosition, GmsDocumentScanningResult.class);
                        mScannerLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
                    })
                    .addOnFailureListener(e -> {
                        Logger.get().e(TAG, "onDocumentScannerLaunch() failed in ML Kit", e);
                        fallbackLaunchOnDSFailure(viewPosition);
                    });
        } else
            fallbackLaunchOnDSFailure(viewPosition);

    }


    /**
     * Clears a signature, picture or document field by storing an empty string at its position.
     */
    private void onDocumentScannerDelete(int viewPosition) {
        model().updateValue("", viewPosition);
    }


    /**
     * Marks the position as a scanner fallback, so onPhotoDeliver watermarks the shot. If the
     * camera permission is missing, onPhotoLaunch returns early and the mark stays set.
     */
    private void fallbackLaunchOnDSFailure(int viewPosition){
        DocumentScannerUtils.instance().setFallbackID(viewPosition);
        onPhotoLaunch(viewPosition);
    }


    /**
     * A grant needs no action. A denial opens the permission dialogs: one path requests the first
     * permission again, another opens the given intent in settings, and the last does nothing.
     */
    private void onPermissionResult(boolean grant) {
        if (!grant)
            AuthenticationDialogs.onPermissionsResult(this, MY_PERMISSIONS,
                    (context, permissions) -> context.mCameraPermission.launch(permissions[0]),
                    (context, intent) -> context.mOpenPermissions.launch(intent),
                    context -> {});
    }


    /**
     * Gallery results come back as a Uri, so the position is stored under that type.
     */
    private void onGalleryLaunch(int viewPosition) {
        saveFieldViewReference(viewPosition, Uri.class);
        mGetPhoto.launch("image/*");
    }


    //
    // Sub form processing
    private void openSavedSubForm(int viewPosition, @NonNull CustomDialogTable form, @NonNull PnfTable pnf) {
        // Stores the form id, not the view position, under the sub-form key, and reopens the saved
        // sub-form with its own pnf data, the SHOW save option and a start check when that field
        // currently shows an ERROR summary.
        CustomDialogSubFormView ui = retrieveView(viewPosition, CustomDialogSubFormView.class);
        saveFieldViewReference(form.Id, Contracts.OpenSubForm.class);
        FormUtils.launchSubForm(mOpenSubForm.getLauncher(), form, pnf.PnfId, pnf.ParentPnfId, pnf.ChangedTitle, pnf.SourceId, pnf.SourceType, FormUtils.SaveBehavior.SHOW, (null != ui) && (ui.summaryType() == CustomDialogBaseView.SummaryType.ERROR));
    }


    /**
     * Asks for confirmation; only the positive button deletes, through the fragment the dialog
     * hands back.
     */
    private void deleteSubForm(@NonNull PnfTable pnf) {
        BaseDialogInline.advance(this, 1,
                    new BaseDialog.Builder(this)
                            .setTitle(R.string.forms_delete_saved)
                            .setMessage(R.string.forms_delete_saved_ask)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(android.R.string.cancel),
                    (ui, cmd) -> {
                        if (cmd.action() == BaseDialog.ACTION_POSITIVE)
                            ui.deleteSubForm_Handler(pnf);
                    }).showForResult(this, 1);
    }


    /**
     * The AtomicReference holds the fragment that the title helper passes to its callback. The
     * refresh of the parent form then runs on that instance instead of this.
     */
    private void editNameSubForm(@NonNull PnfTable pnf) {
        AtomicReference<FormFragment> thisFragment = new AtomicReference<>(null);

        FormUtils.changeCustomTitleWithUI(this, pnf, f -> thisFragment.set(f))
                 .thenAcceptUI(title -> {
            FormFragment f = thisFragment.get();
            f.model().updateParentForm(pnf.DialogId, f.mParameters.mPnfId, f.mParameters.mCustomName);
        });
    }


    /**
     * Deletes on a worker thread behind a progress dialog, then refreshes the parent form's
     * sub-form data. A missing fragment is raised as an exception so that the last stage logs it.
     */
    private void deleteSubForm_Handler(@NonNull PnfTable pnf) {
        if (mProgress.isInProgress())
            return;

        BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                        .thenAcceptAsync(dialog -> FormUtils.deleteSavedForm(pnf))
                        .whenCompleteUI((success, exception) -> {
                            AppCompatActivity activity = mProgress.dismiss();
                            FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                            if ((null != f) && (null == exception))
                                f.model().updateParentForm(pnf.DialogId, f.mParameters.mPnfId, f.mParameters.mCustomName);

                            else if (null == exception)
                                throw new IllegalStateException("FormFragment is not determinable.");

                        }).whenCompleteAsync(Logger.onFailedResult(TAG, "deleteSubForm_Handler() failed"));
    }


    /**
     * A new sub-form starts with pnf 0, this form's pnf as parent, no custom title, the portal id
     * and source type of this form's backend, AUTO save and no start check. The id type is set to
     * DIALOG only if none is set.
     */
    private void openNewSubForm(@NonNull CustomDialogTable form) {
        BackendData data = model().getBackendData().getValue();

        if (null != data) {
            form.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
            saveFieldViewReference(form.Id, Contracts.OpenSubForm.class);

            FormUtils.launchSubForm(mOpenSubForm.getLauncher(), form, 0, mParameters.mPnfId, null, data.getPortalId(), data.getSourceType(), FormUtils.SaveBehavior.AUTO, false);

        } else
            Logger.get().e(TAG, "Backend is not initialized.");
    }


    /**
     * A non-null result supplies the dialog id itself and leaves the stored entry in the map until
     * the next sub-form launch overwrites it. Only a null result falls back to the stored id. -1
     * means nothing to refresh.
     */
    private void onSubFormEditClosed(Contracts.SubFormOutput result) {
        final int backDialogId = null == result ? restoreFieldViewReference(Contracts.OpenSubForm.class) : result.DialogId;

        if (-1 != backDialogId) {
            // Trigger update of this form.
            model().updateParentForm(backDialogId, mParameters.mPnfId, mParameters.mCustomName);
        }
    }


    //
    // Handling for data provider for custom dialog controls
    private void onNfcDeliver(NfcResultParser nfcData) {
        // The value is written only when a digit or text view exists at the stored position and
        // nfcData.test(...) accepts the data with the arguments shown; the cleaned result is
        // stored.
        int position = restoreFieldViewReference(NfcResultParser.class);

        CustomDialogBaseView target = retrieveView(position, CustomDialogDigitView.class, CustomDialogTextView.class);

        if ((null != nfcData) && (null != target) && (nfcData.test(null, null, true, false, 0, 0)))
            model().updateValue(nfcData.getCleanedResult(true, false, null), position);
    }


    /**
     * A null barcode, for example after the scan was cancelled, or a missing target view leaves
     * the field unchanged.
     */
    private void onBarCodeDeliver(String barcode) {
        int position = restoreFieldViewReference(String.class);

        CustomDialogBaseView target = retrieveView(position, CustomDialogDigitView.class, CustomDialogTextView.class);

        if ((null != barcode) && (null != target))
            model().updateValue(barcode, position);
    }


    /**
     * Writes the signature as a PNG file with a random UUID name into the photo directory on a
     * worker thread, then stores its canonical path at the recorded position.
     */
    private void onSignatureDeliver(Bitmap bitmap) {
        Integer position = restoreFieldViewReference(Bitmap.class);

        // If another operation is running, the delivered signature is dropped; its position entry
        // has already been removed.
        if ((null != bitmap) && (position >= 0) && !mProgress.isInProgress()) {
            BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                            .thenApplyAsync(dialog -> {
                                File f = new File(getPhotoDirectory(), UUID.randomUUID().toString() + ".png");
                                StorageUtils.writeFile(f, CameraUtils.asByteArray(bitmap, Bitmap.CompressFormat.PNG));
                                return Pair.create(f.getCanonicalPath(), position);

                            }).whenCompleteUI((path, exception) -> {
                                AppCompatActivity activity = mProgress.dismiss();
                                FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                                if ((null != f) && (null != path))
                                    f.model().updateValue(path.first, path.second);

                                else if (null == exception)
                                    throw new IllegalStateException("FormFragment is not determinable.");

                            }).whenCompleteAsync(Logger.onFailedResult(TAG, "onSignatureDeliver() failed"));
        }
    }


    /**
     * Copies every scanned page into the photo directory under a random name with the scanner's
     * file ending. The first path replaces the field value and the others are appended. With pages
     * p1, p2, p3 this gives updateValue(p1), then addValue(p2) and addValue(p3).
     */
    private void onDocumentDeliver(@NonNull ActivityResult result){
        int position = restoreFieldViewReference(GmsDocumentScanningResult.class);

        if (!mProgress.isInProgress()        &&
            (position >= 0)                  &&
            (result.getResultCode() == Activity.RESULT_OK)) {
            BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                    .thenApplyAsync(dialog -> {
                        List<String> imagesPath = new ArrayList<>();

                        GmsDocumentScanningResult scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());

                        if (scanningResult != null) {
                            List<GmsDocumentScanningResult.Page> pages = scanningResult.getPages();

                            // A result without pages makes the worker step return null instead of
                            // a list.
                            if (pages == null) return null;

                            for (GmsDocumentScanningResult.Page page : pages) {
                                File f = new File(getPhotoDirectory(), UUID.randomUUID().toString() +
                                                  DocumentScannerUtils.instance().getEnding());

                                StorageUtils.copy(new File(Objects.requireNonNull(page.getImageUri().getPath())), f);
                                imagesPath.add(f.getCanonicalPath());
                            }
                        }
                        return imagesPath;
                    })
                    .whenCompleteUI((paths, exception) -> {
                        AppCompatActivity activity = mProgress.dismiss();
                        FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                        if ((null != f) && (null != paths)) {
                            f.model().updateValue(paths.get(0), position);

                            paths.remove(0);
                            for (String path : paths)
                                f.model().addValue(path, position);
                        } else if (null == exception)
                            throw new IllegalStateException("FormFragment is not determinable.");

                    }).whenCompleteAsync(Logger.onFailedResult(TAG, "onDocumentDeliver() failed"));
        }
    }


    /**
     * Only a true result is handled. The fallback mark is read and cleared on the UI thread before
     * the worker starts, so a later normal photo on the same position is not watermarked.
     */
    private void onPhotoDeliver(Boolean photo) {
        int pos = restoreFieldViewReference(Boolean.class);

        if ((null != photo) && photo && (pos >= 0) && !mProgress.isInProgress()) {
            boolean fallbackForDs = DocumentScannerUtils.instance().isFallbackID(pos);

            if (fallbackForDs)
                DocumentScannerUtils.instance().resetFallbackID();

            BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                            .thenApplyAsync(dialog -> {
                                // The camera output is written as a JPEG under a random UUID name.
                                // For a scanner fallback, the file returned by addWaterMarkToFile
                                // is used instead of the raw shot.
                                File directF = new File(getPhotoDirectory(), UUID.randomUUID().toString() + ".jpg");
                                StorageUtils.writeFile(directF, CameraUtils.photoToBytes(getContext()));

                                if (fallbackForDs)
                                    return DocumentScannerUtils.instance().addWaterMarkToFile(new File(directF.getCanonicalPath()));
                                else
                                    return directF;

                            }).whenCompleteUI((file, exception) -> {
                                AppCompatActivity activity = mProgress.dismiss();
                                FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                                if ((null != f) && (null != file))
                                    f.model().updateValue(file.getCanonicalPath(), pos);

                                else if (null == exception)
                                    throw new IllegalStateException("FormFragment is not determinable.");

                            }).whenCompleteAsync(Logger.onFailedResult(TAG, "onPhotoDeliver() failed"));
        }
    }


    /**
     * Reads the EXIF orientation from the picked content and passes it as the rotation to
     * compressPicture, which writes a JPEG with a random name into the photo directory.
     */
    private void onPictureDeliver(Uri picture) {
        int position = restoreFieldViewReference(Uri.class);

        if ((null != picture) && (position >= 0) && !mProgress.isInProgress()) {
            BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                            .thenApplyAsync(dialog -> {
                                ExifInterface exifInterface = new ExifInterface(//NOSONAR - Sonar with false positive, ExifInterface must not be closed
                                        Objects.requireNonNull(YellowFleetApp.getAppContext()
                                                                    .getContentResolver().openInputStream(picture)));

                                int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                                return CameraUtils.compressPicture(picture, getPhotoDirectory(), UUID.randomUUID().toString(), Bitmap.CompressFormat.JPEG, rotation);

                            }).whenCompleteUI((file, exception) -> {
                                AppCompatActivity activity = mProgress.dismiss();
                                FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                                // A null file opens an error dialog titled with the form name, or
                                // R.string.form when the backend is not loaded. An
                                // OutOfMemoryError selects the "too big" message and any other
                                // failure the general one.
                                if (null == f)
                                    throw new IllegalStateException("FormFragment is not determinable.");
                                else if (null != file)
                                    f.model().updateValue(file.getCanonicalPath(), position);
                                else {
                                    BackendData data = f.model().getBackendData().getValue();
                                    String title = null == data ? f.getString(R.string.form) : data.getForm().Title;

                                    BaseDialogInline.advance(f, 1,
                                                    new BaseDialog.Builder(this)
                                                        .setTitle(title)
                                                        .setMessage(getString(R.string.load_picture_failed_prefix) +
                                                                " " + (exception instanceof OutOfMemoryError
                                                                        ? getString(R.string.load_picture_failed_too_big)
                                                                        : getString(R.string.load_picture_failed_general)))
                                                        .setPositiveButton(android.R.string.ok),
                                                    (ui, cmd) -> {}).showForResult(f, 1);
                                }
                            }).whenCompleteAsync(Logger.onFailedResult(TAG, "onPictureDeliver() failed"));
        }
    }


    //
    // Check data into the form
    private void uiContrast(boolean toggle) {
        // With toggle true, ContrastUI.toggle flips the stored contrast setting and returns the
        // new value; otherwise the stored value is read. The result is pushed to every field view;
        // load() calls this with false after each rebuild.
        Context context = requireContext();
        boolean contrast = toggle ? ContrastUI.toggle(context) : ContrastUI.get(context);

        for (int position = 0; position < mItems.getChildCount(); position++) {
            View child = mItems.getChildAt(position);

            if (child instanceof CustomDialogBaseView)
                ((CustomDialogBaseView)child).onContrastChanged(contrast);
        }
    }


    /**
     * Runs the same allItemsAreSet(true) check as sending, behind a progress dialog, and only
     * dismisses the dialog afterwards; the returned value is not used here.
     */
    private void checkPlausibility() {
        if (mProgress.isInProgress())
            return;

        BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                        .thenApplyAsync(dialog -> model().allItemsAreSet(true))
                        .whenCompleteUI((ok, exc) -> mProgress.dismiss());
    }


    /**
     * Choosing a target stores the new language, refreshes the menu and reloads the model.
     * Resetting re-reads the translation settings before doing the same. Both work on the fragment
     * passed to the callback.
     */
    private void actionOnTranslation(boolean selectTarget) {
        if (selectTarget)
            LocalizationUtils.selectTargetLanguageWithUI(this,  (ui, status) -> {
                ui.mCurrentLanguage = status.getTargetIfActive();
                ui.requireActivity().invalidateMenu();
                ui.model().reLoad();
            });

        else
            LocalizationUtils.resetAllTranslations(this,
                    ui -> Localization.instance().setting().thenAcceptUI(setting -> {
                        ui.mTranslationEnabled = setting.allowed();
                        ui.mCurrentLanguage = setting.getTargetIfActive();

                        ui.requireActivity().invalidateMenu();
                        ui.model().reLoad();
                    }));
    }


    //
    // Driver handling
    @AnyThread
    private void getDriver() {
        // With no driver on the device and a form that needs one, a required form demands a name
        // in driverMustBeSet and an optional form only shows a notice, ending the send. Otherwise
        // the current driver is passed on.
        Logger.get().d(TAG, "driverOk()");

        if (!Driver.get().hasDriver() && mParameters.mDriverIdRequired) {
            if (mParameters.mFormRequired)
                driverMustBeSet();

            else
                BaseDialogInline.advance(this, 1,
                                new BaseDialog.Builder(this)
                                        .setTitle(R.string.driver_key_not_exists)
                                        .setMessage(R.string.driver_required_message)
                                        .setPositiveButton(android.R.string.ok),
                                (ui, cmd) -> {})
                        .showForResult(this, 1);

        } else
            askForSubFormsIfAny(Driver.get().getDriver());
    }


    /**
     * If the form has sub forms waiting to be sent, asks whether to go on with sending.
     *
     * @param driver The driver to send the form with
     */
    @AnyThread
    private void askForSubFormsIfAny(@NonNull Driver.Storage driver) {
        // Only top-level forms look for sub-forms. With a non-empty list the user confirms, with a
        // plural message giving their number, and cancelling stops the send. An empty or null list
        // sends at once. Sub-forms go straight to send.
        if (0 == mParameters.mParentPnfId) {
            if (mProgress.isInProgress())
                return;

            BaseDialogInline.openProgressDialog(this, mProgress, R.string.is_loading)
                            .thenApplyAsync(dialog -> FormUtils.fetchAnySubForms(mParameters.mPnfId, -1, true))
                            .whenCompleteUI((subPnfs, exception) -> {
                                AppCompatActivity activity = mProgress.dismiss();
                                FormFragment f = (FormFragment) activity.getSupportFragmentManager().findFragmentByTag(FormUtils.F_TAG);

                                if (null == f)
                                    throw new IllegalStateException("askForSubFormsIfAny: FormFragment is not determinable.");

                                else if ((null != subPnfs) && !subPnfs.isEmpty())
                                    BaseDialogInline.advance(f, 1,
                                                    new BaseDialog.Builder(f)
                                                            .setTitle(R.string.subform)
                                                            .setMessage(f.getResources().getQuantityString(R.plurals.form_sub_forms_to_send, subPnfs.size(), subPnfs.size()))
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.yes)
                                                            .setNegativeButton(android.R.string.cancel),
                                                    (ui, cmd) -> {
                                                        if (cmd.action() == BaseDialog.ACTION_POSITIVE)
                                                            ui.send(driver);
                                                    }).showForResult(f, 1);

                                else
                                    f.send(driver);
                            });

        } else
            send(driver);
    }


    @AnyThread
    private void driverMustBeSet() {
        // The first handler keeps the typed name across dialog recreation: saved at SAVE_INSTANCE
        // and restored at CREATE_DIALOG. The second handles the buttons.
        Logger.get().d(TAG, "driverMustBeSet()");

        String saveKeyForName = FormFragment.class.getName() + ".driver.name";

        BaseDialogInline.advance(this, 1,
                new BaseDialog.Builder(this, R.layout.view_driver_required)
                        .setTitle(R.string.driver_key_not_exists)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(R.string.text_registered),
                (ui, cmd) -> {
                    EditText name = cmd.dialog().findViewById(R.id.driverName);

                    if (cmd.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                        Bundle state = cmd.state();
                        if (null != state)
                            name.setText(state.getString(saveKeyForName, ""));

                    } else if (cmd.step() == BaseDialogInline.Step.SAVE_INSTANCE)
                        Objects.requireNonNull(cmd.state()).putString(saveKeyForName, name.getText().toString());

                }, (ui, cmd) -> {
                    EditText name = cmd.dialog().findViewById(R.id.driverName);
                    String   n = name.getText().toString();

                    // OK with a non-empty name sends with a fallback driver record, the JSON
                    // {"type":"FALLBACK_DRIVERNAME","value":<name>} plus the plain name. OK with
                    // an empty name does not send. The other button reopens this dialog while the
                    // device still has no driver, so a required form cannot be sent without one.
                    if (cmd.action() == BaseDialog.ACTION_POSITIVE) {
                        if (!n.isEmpty())
                            ui.send(new Driver.Storage(
                                    new JSONObject()
                                            .put("type", "FALLBACK_DRIVERNAME")
                                            .put("value", n).toString(),
                                    n));

                    } else
                        // Do this to force call this method as often as needed
                        if (!Driver.get().hasDriver())
                            ui.driverMustBeSet();
                }).showForResult(this, 1);
    }
}
