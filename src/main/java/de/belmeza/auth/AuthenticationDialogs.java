/*
 * Builds and shows the app's start-up and authentication dialogs: permission summaries and guides,
 * overlay and background-location disclaimers, the fleet or subcontractor mode choice, PIN and
 * subcontractor logon, and wait, error and failure notices. Each dialog method fills a
 * BaseDialog.Builder and hands it to BaseDialogInline.advance, which passes dialog steps and the
 * final BaseDialogInline.Result to callbacks supplied by the caller; most dialogs are shown under
 * D_TAG. The two logon dialogs keep their input in an AtomicReference captured by their callbacks,
 * restoring the fields when the dialog is created and saving them on other steps. Permission retry
 * counts persist in the default shared preferences, and disclaimer texts are loaded and filtered
 * by language in ChainableFuture.produceAsync before the dialog is shown.
 */
package de.belmeza.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.beacons.BeaconScanner;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.exceptions.InitializationError;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.subcontractor.SCLogonData;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All members are static; state for one dialog flow lives in locals that the callbacks capture.
 */
public class AuthenticationDialogs
{
    /**
     * Tag passed to showForResult by most dialogs here, built from the class name plus
     * ".dlg.open".
     */
    public static final String D_TAG = AuthenticationDialogs.class.getName() + ".dlg.open";

    /**
     * Shows one summary of missing mandatory permissions and still-missing optional (offered)
     * ones, then passes the dialog result to onResult. The negative button label depends on
     * whether any mandatory permission is missing.
     */
    public static <T extends AppCompatActivity> void showEasyPermission(
            @NonNull T activity, @NonNull Collection<String> missing,
            @NonNull BiConsumer<T, BaseDialogInline.Result> onResult
    )
    {
        // Template for TextManipulation.formatText: {0} stands for the mandatory header and
        // {1}..{n} for the n missing permissions. With two missing it reads "{0}\n\n\t• {1}\n\t•
        // {2}".
        var sbp = new StringBuilder();
        if( !missing.isEmpty() )
        {
            sbp.append("{0}\n");

            for( int i=0; i<missing.size(); i++ )
                sbp.append("\n\t\u2022 {").append(i + 1).append("}");
        }

        // Optional permissions
        var offered = Permissions.get().missingPermissions(activity, Permissions.Kind.combine(Permissions.Kind.OFFERED));
        // Optional permissions are appended as literal titles rather than placeholders, so they
        // are never styled; a blank line separates them from the mandatory block.
        if( !offered.isEmpty() )
        {
            if( sbp.length() > 0 ) sbp.append("\n\n");
            sbp.append(activity.getString(R.string.permission_offered_list)).append('\n');

            for( var p : offered )
                sbp.append("\n\t\u2022 ").append(Permissions.get().getPermissionTitle(activity, p));
        }

        // With no missing mandatory permission, the builder itself plus a trailing newline becomes
        // the message, with no placeholder resolution; if both lists are empty the message is just
        // a newline.
        CharSequence message = sbp.append('\n');
        if( !missing.isEmpty() )
        {
            // Only placeholder 0, the header, gets a span: white when the callback's second
            // argument is 0 and this highlight colour otherwise; permission titles stay unstyled.
            var highlightColor = ImageManipulation.getColor(activity, R.color.green_light_f);

            // Placeholder k above 0 walks a fresh iterator k times, so {2} yields the title of the
            // second element of missing. The numbering built above uses the same size, so every
            // placeholder has an element.
            message = TextManipulation.formatText(
                    sbp.toString(),
                    (idx) -> {
                        if( idx == 0 )
                            return activity.getString(R.string.permission_mandatory_list);
                        else
                        {
                            String title = "";
                            Iterator<String> it = missing.iterator();
                            for( int i=1; i<=idx; i++ )
                                title = Permissions.get().getPermissionTitle(activity, it.next());

                            return title;
                        }
                    },
                    (idx, value) -> (idx == 0) ? new ForegroundColorSpan( (value == 0) ? Color.WHITE : highlightColor) : null
            );
        }

        // Not cancelable by tap or by back navigation, which leaves the buttons as the way to
        // close it.
        var dlg = new BaseDialog.Builder(activity)
                .setTitle(R.string.permission_dlg_title)
                .setMessage(message)
                .setPositiveButton(R.string.permission_dlg_apply)
                .setNegativeButton(missing.isEmpty() ? R.string.permission_dlg_accept : R.string.permission_dlg_close)
                .setCancelable(false)
                .setCancelableByNav(false);

        // No step callback is given here, so onResult only sees the final result.
        BaseDialogInline.advance(activity, 1, dlg, null, onResult).showForResult(null, 1, D_TAG);
    }

    /**
     * Shows the numbered permission guide; offered chooses whether the header text and negative
     * button refer to optional or mandatory permissions. The neutral button's result goes to
     * onResult like the others.
     */
    public static <T extends AppCompatActivity> void showPermissionGuide(
            @NonNull T activity, boolean offered, @NonNull BiConsumer<T, BaseDialogInline.Result> onResult
    )
    {
        // Placeholders 1 to 4 become the step numbers "1." to "4."; any other index becomes the
        // header string. The span callback returns nothing when its second argument is outside
        // 1..4, bold for index 0 and, for index 1, black or white following
        // ConfigurationManager.GlobalUITheme.
        var message = TextManipulation.formatText(
                activity, R.string.permission_dlg_msg_guide_base,
                (idx) -> (idx >= 1) && (idx <= 4) ? (idx + ".") : activity.getString(offered ? R.string.permission_offered_list : R.string.permission_dlg_msg_guide_mandatory),
                (idx, value) -> (value < 1 || value > 4) ? null
                        : (idx == 0) ? new StyleSpan(Typeface.BOLD)
                        : (idx == 1) ? new ForegroundColorSpan(ConfigurationManager.GlobalUITheme.get() ? Color.BLACK : Color.WHITE)
                        : null
        );

        var dlg = new BaseDialog.Builder(activity)
                .setTitle(R.string.permission_dlg_title)
                .setMessage(message)
                .setPositiveButton(R.string.resume)
                .setNegativeButton(offered ? R.string.permission_dlg_accept : R.string.permission_dlg_close)
                .setNeutralButton(R.string.permissions_detail)
                .setCancelable(false)
                .setCancelableByNav(false);

        BaseDialogInline.advance(activity, 1, dlg, null, onResult).showForResult(null, 1, D_TAG);
    }

    /**
     * Lists the permissions for selection. Picking one shows its description, whose OK returns
     * here while more than one permission exists, so the user can browse until the list is left
     * without a valid pick, which calls onResult.
     */
    public static <T extends AppCompatActivity> void showPermissionList(
            @NonNull T activity, @NonNull List<String> permissions, @NonNull List<String> descriptions,
            @NonNull Consumer<T> onResult
    )
    {
        // A single permission skips the list; its description then ends the flow directly, because
        // showPermissionDescription only returns to the list when there is more than one entry.
        if( permissions.size() == 1 )
        {
            // Jump immediately to the short text
            showPermissionDescription(activity, permissions, descriptions, 0, onResult);
            return;
        }

        var dlg = new BaseDialog.Builder(activity)
                .setTitle(R.string.permission_dlg_title_missing)
                .setSingleChoiceList(false, permissions.toArray(new String[0]), -1)
                .setPositiveButton(android.R.string.ok);

        BaseDialogInline.advance(
                activity, 1, dlg, null,
                (a, r) -> {
                    // ACTION_INPUT with an index inside descriptions opens that description. Anything
                    // else ends the flow. permissions and descriptions must match by index.
                    if( (r.action() == BaseDialog.ACTION_INPUT) && (r.result() >= 0) && (r.result() < descriptions.size()) )
                        showPermissionDescription(a, permissions, descriptions, r.result(), onResult);
                    else
                        onResult.consume(a);
                }
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Shows descriptions[indx]; indx is either the list's bounds-checked choice or 0 in the
     * single-permission case. Its OK loops back to showPermissionList when several permissions
     * exist, and otherwise hands control to onResult.
     */
    private static <T extends AppCompatActivity> void showPermissionDescription(
            @NonNull T activity, @NonNull List<String> permissions, @NonNull List<String> descriptions, int indx,
            @NonNull Consumer<T> onResult
    )
    {
        var dlg = new BaseDialog.Builder(activity)
                .setTitle(R.string.permission_dlg_title_missing)
                .setMessage(descriptions.get(indx))
                .setPositiveButton(android.R.string.ok);

        BaseDialogInline.advance(activity, 1, dlg, null, (a, r) -> {
            if( permissions.size() > 1 )
                showPermissionList(a, permissions, descriptions, onResult);
            else
                onResult.consume(a);
        }).showForResult(null, 1, D_TAG);
    }

    /**
     * Overlay permission notice; both buttons and the result go straight to onResult and nothing
     * is decided here.
     */
    public static <T extends AppCompatActivity> void showOverlayGuide(
            @NonNull T activity, @NonNull BiConsumer<T, BaseDialogInline.Result> onResult
    )
    {
        BaseDialogInline.advance(
                activity, 1,
                new BaseDialog.Builder(activity)
                        .setTitle(R.string.permission_dlg_overlay_title)
                        .setMessage(R.string.permission_dlg_overlay_msg)
                        .setCancelable(false)
                        .setNegativeButton(R.string.permission_dlg_overlay_close)
                        .setPositiveButton(R.string.permission_dlg_overlay_apply),
                null,
                onResult
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Lets the user choose fleet or subcontractor mode from a custom layout. The choice reaches
     * onChosen from the layout's own buttons, not from the dialog result.
     */
    public static <T extends AppCompatActivity> void showPreinstalledModeSelection(
            @NonNull T activity, @NonNull BiConsumer<T, SCRegistration.Mode> onChosen
    )
    {
        BaseDialogInline.advance(
                activity,1,
                new BaseDialog.Builder(activity, R.layout.fleet_or_subcontractor_selector)
                    .setTitle(R.string.app_mode)
                    .setNegativeButton(R.string.permission_dlg_overlay_close)
                    .setCancelable(false)
                    .setCancelableByNav(false),
                (a, r) -> {
                    // Buttons are wired at CREATE_DIALOG, when r.dialog() holds the inflated
                    // layout, so findViewById can find the two mode actions.
                    if( r.step() == BaseDialogInline.Step.CREATE_DIALOG )
                    {
                        var dlg = r.dialog();
                        dlg.findViewById(R.id.action_fleet_mode).setOnClickListener(v -> {
                            // Dismisses before reporting, so the dialog is gone when the caller
                            // reacts; any exception thrown by onChosen is swallowed and does not
                            // leave the click listener.
                            dlg.dismiss();
                            try{ onChosen.consume(a, SCRegistration.Mode.FLEET); } catch( Throwable ignore ) {}
                        });
                        dlg.findViewById(R.id.action_subcontractor_mode).setOnClickListener(v -> {
                            dlg.dismiss();
                            try{ onChosen.consume(a, SCRegistration.Mode.SUBCONTRACTOR); } catch( Throwable ignore ) {}
                        });
                    }
                },
                (a, r) -> {
                    // Only ACTION_NEGATIVE reports UNKNOWN. The two mode buttons report their choice from
                    // their own listeners.
                    if( r.action() == BaseDialog.ACTION_NEGATIVE )
                        onChosen.consume(a, SCRegistration.Mode.UNKNOWN);
                }
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Error dialog in the critical warning style with a positive and a negative button; either
     * action is passed unchanged to onResult.
     */
    public static <T extends AppCompatActivity> void showError(
            @NonNull T activity, @NonNull String message, @NonNull BiConsumer<T, BaseDialogInline.Result> onResult
    )
    {
        BaseDialogInline.advance(
                activity, 1,
                new BaseDialog.Builder(activity)
                        .setTitle(R.string.request_imei_title)
                        .setMessage(message)
                        .setCancelableByNav(false)
                        .setCancelable(false)
                        .setTheme(R.style.CriticalWarningDialogStyle)
                        .setPositiveButton(R.string.request_imei_retry_title)
                        .setNegativeButton(R.string.request_imei_close),
                null,
                onResult
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Blocking wait message with no buttons, an empty result callback and no cancel by tap or back
     * navigation, so nothing in this dialog itself closes it.
     */
    public static <T extends AppCompatActivity> void showWait(
            @NonNull T activity
    )
    {
        BaseDialogInline.advance(
                activity, 1,
                new BaseDialog.Builder(activity)
                        .setTitle(R.string.request_imei_title)
                        .setMessage(R.string.wait_collect_data)
                        .setCancelableByNav(false)
                        .setCancelable(false),
                null,
                (a, r) -> {}
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * PIN logon with an optional license plate. On positive, onResult gets an extended result
     * whose extra value is "pin#plate", e.g. "4711#" with the plate box unchecked or "4711#AB123"
     * with it checked.
     */
    public static <T extends AppCompatActivity> void showLogon(
            @NonNull T activity, @NonNull BiConsumer<T, BaseDialogInline.Result> onResult
    )
    {
        // Lets input survive dialog recreation: storeState saves the fields here on every step
        // other than CREATE_DIALOG, and initDialog restores them when the dialog is built again.
        final var logonData = new AtomicReference<>( new LogonData("", false, "") );
        // True until the first initDialog run; compareAndSet flips it so that focus and keyboard
        // are requested only on the first creation, not after recreation.
        final var stateBound = new AtomicBoolean( true);

        // A switched-off plate is stored as empty text, so restoring never brings back a plate the
        // user disabled.
        final Consumer<Dialog> storeState = dlg -> {
            var pin = ((EditText) dlg.findViewById(R.id.pin)).getText().toString();
            var lp = (CheckBox) dlg.findViewById(R.id.enable_license_plate);
            var licensePlate = lp.isChecked() ? ((EditText) dlg.findViewById(R.id.license_plate)).getText().toString() : "";

            logonData.set( new LogonData(pin, lp.isChecked(), licensePlate) );
        };

        // Runs on each CREATE_DIALOG: hooks up barcode scanning, restores the saved LogonData,
        // then wires the positive button and the checkbox listeners.
        final Consumer<Dialog> initDialog = dlg -> {
            var pinWgt = (EditText) dlg.findViewById(R.id.pin);
            var lpNfo = dlg.findViewById(R.id.area_info);
            var lpWgt = (EditText) dlg.findViewById(R.id.license_plate);

            var compCtx = dlg.getOwnerActivity();
            // Scanning is set up only when the owner activity is a ComponentActivity, because the
            // Contracts.Registration objects are added to its lifecycle as observers; otherwise
            // the scan views get no click listener.
            if( compCtx instanceof ComponentActivity )
            {
                var act = (ComponentActivity) compCtx;

                var pickPin = new Contracts.Registration<>(Contracts.PickBarCode::new, (code) -> {
                    // Null or empty scan results leave the field unchanged.
                    if( (code != null) && !code.isEmpty() ) pinWgt.setText(code);
                });
                act.getLifecycle().addObserver(pickPin);

                dlg.findViewById(R.id.scannable_te_barcode).setOnClickListener((v) -> pickPin.launch(null));

                var pickLP = new Contracts.Registration<>(Contracts.PickBarCode::new, (code) -> {
                    if( (code != null) && !code.isEmpty() ) lpWgt.setText(code);
                });
                act.getLifecycle().addObserver(pickLP);

                dlg.findViewById(R.id.scan_from_qr).setOnClickListener((v) -> pickLP.launch(null));
            }

            var data = logonData.get();
            var cb = (CheckBox) dlg.findViewById(R.id.enable_license_plate);
            pinWgt.setText( data.pin() );

            cb.setChecked( data.lpCheck() );
            lpWgt.setText( data.licensePlate() );

            // Enable the positive button as soon as the pinWgt is not empty
            if( dlg instanceof AlertDialog )
            {
                // The initial state follows the restored PIN; the watcher below then tracks edits
                // after trimming, so a PIN of only spaces keeps the button disabled.
                var btn = ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setEnabled( !data.pin().isEmpty() );

                pinWgt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {}

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        btn.setEnabled( !s.toString().trim().isEmpty());
                    }
                });
            }

            var btnScanLP = dlg.findViewById(R.id.scan_from_qr);
            // Unchecking clears the plate text, then disables the field, its hint, the scan button
            // and the info area; checking turns them back on.
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if( !checked ) lpWgt.setText("");

                lpWgt.setEnabled(checked);
                if( checked )
                    lpWgt.setHint(R.string.license_plate);
                else
                    lpWgt.setHint("");

                btnScanLP.setEnabled(checked);
                lpNfo.setVisibility( checked ? View.VISIBLE : View.GONE );
            });


            // Applies the same enable, hint and visibility rules once for the restored state,
            // because the checkbox was set above before its listener existed.
            lpWgt.setEnabled( data.lpCheck() );
            if( data.lpCheck() )
                lpWgt.setHint(R.string.license_plate);
            else
                lpWgt.setHint("");

            btnScanLP.setEnabled( data.lpCheck() );
            lpNfo.setVisibility( data.lpCheck() ? View.VISIBLE : View.GONE );

            // Focuses the PIN field and asks the input method to show the keyboard, only for the
            // first creation.
            if( stateBound.compareAndSet(true, false) )
            {
                var imm = (InputMethodManager) pinWgt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                pinWgt.requestFocus();
                imm.showSoftInput(pinWgt, 0);
            }
        };

        // Builds the value attached to a positive result: the PIN, '#', then the plate, or nothing
        // when the box is unchecked.
        Supplier<Dialog, String> resultSupplier = (dlg) -> {
            var pin = ((EditText) dlg.findViewById(R.id.pin)).getText().toString();
            var cb = ((CheckBox) dlg.findViewById(R.id.enable_license_plate)).isChecked();
            var licensePlate = cb ? ((EditText) dlg.findViewById(R.id.license_plate)).getText().toString() : "";

            return pin + '#' + licensePlate;
        };

        // Three buttons and no cancel path; the neutral action also reaches onResult unchanged.
        var dlg = new BaseDialog.Builder(activity, R.layout.vimei_pin_dlg)
                .setTitle(R.string.request_imei_title)
                .setCancelable(false)
                .setCancelableByNav(false)
                .setPositiveButton(R.string.request_imei_request)
                .setNegativeButton(R.string.request_imei_close)
                .setNeutralButton(R.string.fleet_sc_mode_change);

        BaseDialogInline.advance(
                activity, 1, dlg,
                (a, r) -> {
                    // Every step other than CREATE_DIALOG takes a snapshot of the fields, so
                    // initDialog restores the latest input.
                    if( r.step() == BaseDialogInline.Step.CREATE_DIALOG )
                        initDialog.consume(r.dialog());
                    else
                        storeState.consume(r.dialog());
                },
                (a, r) -> {
                    // Only ACTION_POSITIVE gets the joined PIN string attached. Every other action is
                    // passed on unchanged.
                    var ex = (r.action() == BaseDialog.ACTION_POSITIVE) ? new BaseDialogInline.Result(r, resultSupplier.supply(r.dialog())) : r;
                    onResult.consume(a, ex);
                }
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Subcontractor logon that starts from the stored registration credentials. onResult gets a
     * Pair of the result and the entered SCLogonData, or of the result and null for any action
     * other than 6.
     */
    public static <A extends AppCompatActivity> void showSCLogon(
            @NonNull A activity, @NonNull SCRegistration registration,
            @NonNull BiConsumer<A, Pair<BaseDialogInline.Result, SCLogonData>> onResult
    )
    {
        // Working copy of the credentials, updated from the fields on non-create steps and read
        // back whenever the dialog is created again.
        var credentials = new AtomicReference<>( registration.credentials() );

        final Consumer<Dialog> storeCredentials = dlg -> {
            int company = 0;
            // Empty or non-numeric company input leaves company at 0; for example "12a" stores 0.
            try{ company = Integer.parseInt(((TextView) dlg.findViewById(R.id.et_login_company)).getText().toString()); } catch( Throwable ignore ) {}

            var user = ((TextView) dlg.findViewById(R.id.et_login_user)).getText().toString();
            var pass = ((TextView) dlg.findViewById(R.id.et_login_pass)).getText().toString();

            credentials.set( new SCLogonData(company, user, pass) );
        };

        var dlg = new BaseDialog.Builder(activity, R.layout.subcontractor_logon)
                .setTitle(R.string.subcontractor_login)
                .setCancelable(false)
                .setCancelableByNav(false)
                .setPositiveButton(R.string.action_login)
                .setNegativeButton(R.string.close)
                .setNeutralButton(R.string.fleet_sc_mode_change);

        BaseDialogInline.advance(
                activity, 1, dlg,
                (a, r) -> {
                    if( r.step() == BaseDialogInline.Step.CREATE_DIALOG )
                    {
                        var logonData = credentials.get();

                        var tvCompany = (TextView) r.dialog().findViewById(R.id.et_login_company);
                        // Company 0 is treated as unset, so the field stays empty rather than
                        // showing "0".
                        if( logonData.company() != 0 ) tvCompany.setText( String.valueOf(logonData.company()) );

                        ((TextView) r.dialog().findViewById(R.id.et_login_user)).setText( logonData.user() );
                        ((TextView) r.dialog().findViewById(R.id.et_login_pass)).setText( logonData.password() );
                    }
                    else
                        storeCredentials.consume(r.dialog());
                },
                (a, r) -> {
                    // Only action 6 re-reads the fields before passing the credentials on, so the
                    // last edits are included; every other action reports null credentials.
                    if( r.action() == 6 )
                    {
                        storeCredentials.consume(r.dialog());
                        onResult.consume(a, Pair.create(r, credentials.get()));
                    }
                    else
                        onResult.consume(a, Pair.create(r, null));
                }
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Explains a start-up failure from its Throwable and calls onResult with the activity when the
     * dialog returns, whichever button was pressed.
     */
    public static <T extends AppCompatActivity> void showFailure(@NonNull Throwable th, @NonNull T activity, @NonNull Consumer<T> onResult)
    {
        // InitializationError supplies a state code. Any other Throwable maps to -1 and takes the
        // default branch, as do InitializationError states other than 1, 2 and 5.
        int decision = (th instanceof InitializationError) ? ((InitializationError) th).state() : -1;
        int titleName = R.string.app_name;

        boolean allowRetry = false;
        String msg;

        switch( decision )
        {
            case 1:
                msg = activity.getString(R.string.app_init_failed_permissions);
                break;

            case 2:
                msg = activity.getString(R.string.app_init_failed_imei);
                break;

            case 5:
                msg = activity.getString(R.string.app_init_failed_migration);
                break;

            default:
                // Retry is offered only for CarProperties.NotAvailableError or YfApiException. A
                // non-empty exception message is appended with the class name, e.g. "
                // [YfApiException: timeout]".
                allowRetry = (th instanceof CarProperties.NotAvailableError) || (th instanceof YfApiException);
                msg = activity.getString((th instanceof YfApiException) ? R.string.activity_home_activate_mobile_data_text : (th instanceof CarProperties.NotAvailableError) ? R.string.subcontractor_error_read_config : R.string.app_init_failed);
                if( (th.getMessage() != null) && !th.getMessage().isEmpty() )
                    msg += " [" + th.getClass().getSimpleName() + ": " + th.getMessage() + "]";
                break;
        }

        // The title is always the app name; only the positive label changes, and both labels lead
        // to the same onResult call.
        BaseDialog.Builder dlg = new BaseDialog.Builder(activity)
                .setTitle(titleName)
                .setMessage(msg);

        // Offer a retry where it may help
        if( allowRetry )
            dlg.setPositiveButton(R.string.resume);
        else
            dlg.setPositiveButton(android.R.string.ok);

        BaseDialogInline.advance(
                activity, 1, dlg,
                null,
                (a, r) -> onResult.consume(a)
        ).showForResult(null, 1, D_TAG);
    }

    /**
     * Reads how often this exact permission set has been confirmed. The key is the class name plus
     * Arrays.toString, e.g. "...AuthenticationDialogs[a, b]", so both order and content matter,
     * and a set not seen before starts at 0.
     */
    private static int getPermissionTrying(@NonNull Context ctx, @NonNull String[] permission)
    {
        String TAG = AuthenticationDialogs.class.getName() + Arrays.toString(permission);
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(TAG, 0);
    }

    /**
     * Stores the counter under the same key; apply writes it to disk asynchronously.
     */
    private static void setPermissionTrying(@NonNull Context ctx, @NonNull String[] permission, int score)
    {
        String TAG = AuthenticationDialogs.class.getName() + Arrays.toString(permission);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(TAG, score).apply();
    }

    /**
     * Builds dialog text for a permission set from PackageManager's PermissionInfo, using labels
     * for the beacon scanner's set and descriptions otherwise, joined by blank lines.
     */
    private static String gatherPermissionsInfo(@NonNull Context ctx, @NonNull String[] permissions)
    {
        // Reference comparison: only the very array instance returned by
        // BeaconScanner.instance().getPermissions() selects labels; an equal copy gets
        // descriptions.
        var useLabel = BeaconScanner.instance().getPermissions() == permissions;

        var pm = ctx.getPackageManager();
        var sb = new StringBuilder();
        for( var p : permissions )
        {
            try
            {
                // Unknown permissions and lookup failures are skipped one entry at a time, and
                // empty labels are dropped.
                var pi = pm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                if( pi == null ) continue;

                CharSequence label;
                if( useLabel )
                    label = pi.loadLabel(pm);
                else
                    label = pi.loadDescription(pm);

                if( (label != null) && (label.length() > 0) )
                {
                    if( sb.length() > 0 ) sb.append("\n\n");
                    sb.append(label);
                }
            }
            catch( Throwable ignore ) {}
        }

        if( sb.length() == 0 )
        {
            // Something is wrong, just print the names which is always better than nothing.
            for( var p : permissions )
            {
                if( sb.length() > 0 ) sb.append("\n\n");
                sb.append(Permissions.get().getPermissionTitle(ctx, p));
            }
        }

        return sb.toString();
    }

    /**
     * Fragment variant: explains the denied permissions; on positive it either asks the caller to
     * retest them or hands over a settings intent, and any other action calls onFailed.
     */
    public static <T extends Fragment> void onPermissionsResult(
            @NonNull T fragment,
            @NonNull String[] permissions,
            @NonNull BiConsumer<T, String[]> onRetest,
            @NonNull BiConsumer<T, Intent> launchSettings,
            @NonNull Consumer<T> onFailed
    )
    {
        var ctx = fragment.requireContext();

        // score is read before the dialog opens and captured, so the decision below uses the count
        // from that moment.
        var score = getPermissionTrying(ctx, permissions);
        var info = gatherPermissionsInfo(ctx, permissions);

        BaseDialogInline.advance(
                fragment, 1,
                new BaseDialog.Builder(fragment)
                        .setTitle(R.string.permission_dlg_overlay_title)
                        .setMessage(info)
                        .setCancelable(false)
                        .setCancelableByNav(false)
                        .setBlockNfc(true)
                        .setPositiveButton(R.string.permission_dlg_apply)
                        .setNegativeButton(R.string.close),
                (f, r) -> {
                    if( r.action() == BaseDialog.ACTION_POSITIVE )
                    {
                        // The first confirmation (score 0) goes to onRetest; every later one opens
                        // the app-details settings screen, since each positive press raises the
                        // counter. E.g. 0 leads to a retest and stores 1, then 1 opens settings
                        // and stores 2.
                        var openSettings = (score != 0);
                        setPermissionTrying(f.requireContext(), permissions, score + 1);

                        if( openSettings )
                            launchSettings.consume(f, AppUtils.combineLauncher(f.requireContext(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                        else
                            onRetest.consume(f, permissions);
                    }
                    else
                        onFailed.consume(f);
                }
        ).showForResult(fragment,1);
    }

    /**
     * Activity variant of the same flow; the parameter named fragment holds the activity and
     * serves directly as the Context.
     */
    public static <T extends AppCompatActivity> void onPermissionsResult(
            @NonNull T fragment,
            @NonNull String[] permissions,
            @NonNull BiConsumer<T, String[]> onRetest,
            @NonNull BiConsumer<T, Intent> launchSettings,
            @NonNull Consumer<T> onFailed
    )
    {
        var score = getPermissionTrying(fragment, permissions);
        var info = gatherPermissionsInfo(fragment, permissions);

        BaseDialogInline.advance(
                fragment, 1,
                new BaseDialog.Builder(fragment)
                        .setTitle(R.string.permission_dlg_overlay_title)
                        .setMessage(info)
                        .setCancelable(false)
                        .setCancelableByNav(false)
                        .setBlockNfc(true)
                        .setPositiveButton(R.string.permission_dlg_apply)
                        .setNegativeButton(R.string.close),
                (a, r) -> {},
                (f, r) -> {
                    // Same counter rule as the fragment variant: retest on the first confirmation,
                    // settings on later ones.
                    if( r.action() == BaseDialog.ACTION_POSITIVE )
                    {
                        var openSettings = (score != 0);
                        setPermissionTrying(f, permissions, score + 1);

                        if( openSettings )
                            launchSettings.consume(f, AppUtils.combineLauncher(f, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                        else
                            onRetest.consume(f, permissions);
                    }
                    else
                        onFailed.consume(f);
                }
        ).showForResult(1);
    }

    /**
     * Loads the GPS disclaimer texts, keyed by language code, and cuts them down to at most two
     * languages. When withApi29 is set and the device runs Q or later, the background-location
     * hint and option texts for each language are added.
     */
    private static Pair<CharSequence, CharSequence> prepareDisclaimer(@NonNull Context ctx, boolean withApi29, int highlightColorId) throws Throwable
    {
        Set<String> preferred = new HashSet<>();
        preferred.add(Locale.getDefault().getLanguage());
        preferred.add("de");
        preferred.add("en");

        var texts = Pair.create(
                AppUtils.loadSpecialText(ctx, "gps_disclaimer_title"),
                AppUtils.loadSpecialText(ctx, "gps_disclaimer")
        );

        Pair<Pair<Map<String,String>, Map<String,String>>, Pair<Map<String,String>, Map<String,String>>> fullTexts;
        if( withApi29 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) )
            fullTexts = Pair.create(texts, Pair.create(AppUtils.loadSpecialText(ctx, "gps_disclaimer_api29"), AppUtils.loadSpecialText(ctx, "gps_disclaimer_api29_fallback")));
        else
            fullTexts = Pair.create(texts, null);

        // Example with device language fr and texts in fr, de and en: the first pass keeps all
        // three, 'de' is removed, and the second pass leaves fr and en. With device language de,
        // or with no text for it, one pass leaves at most de and en.
        do
        {
            texts.first.entrySet().removeIf((e) -> !preferred.contains(e.getKey()));
            texts.second.entrySet().removeIf((e) -> !preferred.contains(e.getKey()));

            if( withApi29 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) )
            {
                fullTexts.second.first.entrySet().removeIf((e) -> !preferred.contains(e.getKey()));
                fullTexts.second.second.entrySet().removeIf((e) -> !preferred.contains(e.getKey()));
            }

            // Make sure we get two languages - preferably
            preferred.remove("de");
        }
        while( texts.first.size() > 2 );

        // The title joins the kept titles with " / " in the map's iteration order.
        var title = new StringBuilder();
        for( var t : fullTexts.first.first.values() )
        {
            if( title.length() > 0 ) title.append(" / ");
            title.append(t);
        }

        var highlightColor = ImageManipulation.getColor(ctx, highlightColorId);

        var message = new SpannableStringBuilder();
        for( var text : fullTexts.first.second.entrySet() )
        {
            if( message.length() > 0 ) message.append("\n\n");

            // Each language heading is the language's own name for itself, e.g. "Deutsch" for
            // "de", set in italics at 22dp in the highlight colour.
            var locale = Locale.forLanguageTag(text.getKey());
            message.append(locale.getDisplayLanguage(locale), new TextAppearanceSpan(null, Typeface.ITALIC, GraphicHelper.dpToPx(ctx, 22), ColorStateList.valueOf(highlightColor), null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                   .append('\n')
                   .append(text.getValue());

            // In addition to the main texts, add now the 'Background - Option'
            if( fullTexts.second != null )
            {
                // The background hint and option are added only when both exist for this language.
                var bgMsg = fullTexts.second.first.get(text.getKey());
                var bgOption = fullTexts.second.second.get(text.getKey());

                // First the hint text, second the description of the chosen option
                if( (bgMsg != null) && (bgOption != null) )
                {
                    message.append("\n");

                    // Get 'Allow all the time' text from the Android resources.
                    var pm = ctx.getPackageManager();
                    // Above Q, the system's own label for the always-allow option replaces the
                    // loaded text so it matches the permission screen; on Q the loaded fallback
                    // text is kept.
                    if( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q )
                        bgOption = (String) pm.getBackgroundPermissionOptionLabel();

                    final var optionText = bgOption;
                    // The hint's placeholder is filled with the option text; the span callback
                    // colours only when both of its arguments are 0.
                    message.append(TextManipulation.formatText(bgMsg, (i) -> optionText, (i,j) -> {
                        if( (i == 0) && (j == 0) ) return new ForegroundColorSpan(highlightColor);
                        return null;
                    }));
                }
            }
        }

        return Pair.create(title, message);
    }

    /**
     * Activity variant: prepares texts without the background-option part, shows the dialog from
     * thenAcceptUI, and logs failures under callerName through whenCompleteUI.
     */
    public static <A extends AppCompatActivity> void backgroundLocationDisclaimer(
            String callerName, @NonNull A activity, int highlightColorId,
            @NonNull BiConsumer<A, BaseDialogInline.Result> onResult
    )
    {
        ChainableFuture.produceAsync(() -> prepareDisclaimer(activity, false, highlightColorId))
                       .thenAcceptUI((t) -> BaseDialogInline.advance(
                                 activity,
                                 1,
                                 new BaseDialog.Builder(activity)
                                               .setTitle(t.first.toString())
                                               .setMessage(t.second)
                                               .setCancelable(false)
                                               .setCancelableByNav(false)
                                               .setNegativeButton(R.string.permission_dlg_overlay_close)
                                               .setPositiveButton(android.R.string.ok),
                                 (a, r) -> {},
                                 onResult
                         ).showForResult(null, 1, D_TAG)
                       )
                       .whenCompleteUI(Logger.onFailedResult(callerName, "backgroundLocationDisclaimer() failed"));
    }

    /**
     * Fragment variant: askForPermission decides whether the background-option texts are added,
     * and on Q or later a neutral details button is offered.
     */
    public static <F extends Fragment> void backgroundLocationDisclaimer(
            String callerName, @NonNull F fragment, int highlightColorId, boolean askForPermission,
            @NonNull BiConsumer<F, BaseDialogInline.Result> onResult
    )
    {
        // The application context is what the preparation lambda captures, so loading the texts
        // holds no reference to the fragment's activity.
        var ctx = fragment.requireContext().getApplicationContext();

        ChainableFuture.produceAsync(() -> prepareDisclaimer(ctx, askForPermission, highlightColorId))
                       .thenAcceptUI((t) -> {
                           var dlg = new BaseDialog.Builder(fragment)
                                   .setTitle(t.first.toString())
                                   .setMessage(t.second)
                                   .setCancelable(false)
                                   .setCancelableByNav(false)
                                   .setNegativeButton(R.string.permission_dlg_overlay_close)
                                   .setPositiveButton(android.R.string.ok);

                           if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                               dlg.setNeutralButton(R.string.details);

                           // Shown for the fragment under D_TAG once the texts are ready.
                           BaseDialogInline.advance(fragment, 1, dlg, onResult).showForResult(fragment, 1, D_TAG);
                       })
                       .whenCompleteUI(Logger.onFailedResult(callerName, "backgroundLocationDisclaimer() failed"));
    }

    /**
     * Prepare the disclaimer for the accessibility service usage
     * @param ctx   The context to work
     * @return  A tuple with title and message text in the local language, or in a fallback language
     * @throws Exception on error
     */
    public static Pair<String, String> prepareAccessibilityDisclaimer(@NonNull Context ctx) throws Exception
    {
        // Both maps are keyed by language code; the title reuses the GPS disclaimer title.
        var title = AppUtils.loadSpecialText(ctx, "gps_disclaimer_title");
        var msg = AppUtils.loadSpecialText(ctx, "accessibility_disclaimer");

        String linguaTitle = null, linguaMsg = null;
        // Lookup order is device language, then English, then German. Each value comes from the
        // first key present, so title and message can come from different languages when their
        // maps differ.
        for( var k : List.of(Locale.getDefault().getLanguage(), "en", "de") )
        {
            if( (linguaTitle == null) && title.containsKey(k) )
                linguaTitle = title.get(k);

            if( (linguaMsg == null) && msg.containsKey(k) )
                linguaMsg = msg.get(k);
        }

        // If none of those keys exists, the map's first entry is used; an empty map makes
        // iterator().next() throw NoSuchElementException, which reaches the caller.
        return Pair.create((linguaTitle == null) ? title.values().iterator().next() : linguaTitle, (linguaMsg == null) ? msg.values().iterator().next() : linguaMsg);
    }

    /**
     * Snapshot of the logon fields kept across dialog recreation; as built here, licensePlate is
     * empty whenever lpCheck is false.
     */
    private record LogonData(
            String pin,
            boolean lpCheck,
            String licensePlate
    ) {}
}
