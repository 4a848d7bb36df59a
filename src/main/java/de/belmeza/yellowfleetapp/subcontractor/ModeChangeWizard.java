/*
 * Walks the user through a chain of dialogs that ends in SCSession.stopCurrentOperationMode, with
 * the Goal choosing which dialogs appear and which flags are passed. Except for SC_RE_FETCH,
 * launch checks for unsent outgoing messages behind a progress dialog and does not start the
 * wizard if any exist. startModeChangeWizard, continueModeChange and completeModeChange run in
 * that order; each either shows a dialog through BaseDialogInline.advance and moves on only for
 * the expected action, or skips ahead. processStop maps the Goal to two flags and runs the stop
 * asynchronously.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;

public class ModeChangeWizard {
    /**
     * Selects the dialog path and the two flags that processStop() passes to
     * stopCurrentOperationMode.
     */
    public enum Goal {
        MODE_CHANGE,
        SC_FULL_UNREGISTER,
        SC_RE_FETCH
    }


    // =============================================================================================
    // Public methods
    // =============================================================================================

    public static <F extends Fragment> void launch(F pInvoker, Goal pGoal) {
        // After the background check, this tag is used to look the fragment up again through the
        // fragment manager rather than reusing pInvoker.
        String INLINE_DIALOG_TAG = pInvoker.getClass().getName();

        var inlineDialog = new BaseDialogInline.CurrentDialog();

        // SC_RE_FETCH skips the outgoing-message check and goes straight into the wizard.
        if (pGoal != Goal.SC_RE_FETCH) {
            BaseDialogInline.openProgressDialog(pInvoker, inlineDialog, R.string.wait_collect_data)
                    .thenApplyAsync(ignored -> {
                        // Runs asynchronously after the progress dialog opens; its result, or null
                        // if it fails, reaches the UI callback below.
                        return SCSession.hasOutgoingMessages(pInvoker.requireContext());
                    })
                    .whenCompleteUI((hasMessages, exception) -> {
                        var caller = inlineDialog.dismiss().getSupportFragmentManager().findFragmentByTag(INLINE_DIALOG_TAG);

                        // A missing fragment or a failed check ends in an error toast. Pending
                        // messages end in a 10-second auto-closing notice whose result callback is
                        // empty, so the wizard does not continue.
                        if (caller != null && hasMessages != null) {
                            if (!hasMessages)
                                startModeChangeWizard((F) caller, pGoal);
                            else {
                                BaseDialogInline.advance((F) caller, 1,
                                        new BaseDialog.Builder((F) caller)
                                                .setTitle(R.string.subcontractor_logout)
                                                .setMessage(R.string.subcontractor_messages_to_send)
                                                .setAutoClose(TimeUnit.SECONDS.toMillis(10))
                                                .setPositiveButton(android.R.string.ok),
                                        (t, d) -> {}
                                ).showForResult(caller, 1);
                            }
                        } else {
                            AppUtils.toast(R.string.error, true);
                        }
                    });
        } else {
            startModeChangeWizard(pInvoker, pGoal);
        }
    }


    // =============================================================================================
    // Privates
    // =============================================================================================

    private static <F extends Fragment> void startModeChangeWizard(F pInvoker, Goal pGoal) {
        boolean scMode = SCSession.isActive(pInvoker.requireContext());

        // The extra confirmation is shown only for a full unregister while the mode is active;
        // cancelling it ends the wizard.
        if (scMode && pGoal == Goal.SC_FULL_UNREGISTER) {
            BaseDialogInline.advance(pInvoker, 1, new BaseDialog.Builder(pInvoker)
                    .setTitle(R.string.subcontractor_mode_change)
                    .setMessage(R.string.subcontractor_mode_change_advise)
                    .setPositiveButton(R.string.subcontractor_mode_change_yes)
                    .setNegativeButton(android.R.string.cancel), (caller, d) -> {
                if (d.action() == BaseDialog.ACTION_POSITIVE) {
                    continueModeChange(caller, pGoal);
                }}
            ).showForResult(null, 1);
        } else {
            continueModeChange(pInvoker, pGoal);
        }
    }


    private static <F extends Fragment> void continueModeChange(F pInvoker, Goal pGoal) {
        boolean scMode = SCSession.isActive(pInvoker.requireContext());

        // Trace: with the mode active, SC_RE_FETCH goes straight to completeModeChange() and then
        // processStop() with no dialog at all; with the mode inactive, the mode-change
        // confirmation is still shown first.
        if (scMode && pGoal == Goal.SC_RE_FETCH) {
            completeModeChange(pInvoker, pGoal);
        } else {
            BaseDialogInline.advance(pInvoker, 1, new BaseDialog.Builder(pInvoker)
                    .setTitle((scMode) ? R.string.subcontractor_logout : R.string.fleet_sc_mode_change)
                    .setMessage((scMode) ? R.string.subcontractor_logout_ask : R.string.fleet_sc_mode_change_body)
                    .setPositiveButton((scMode) ? R.string.action_logout : R.string.subcontractor_mode_change_yes)
                    .setNegativeButton(android.R.string.cancel)
                    .setAutoClose(true), (caller, d) -> {
                if (d.action() == BaseDialog.ACTION_POSITIVE) {
                    completeModeChange(caller, pGoal);
                }}
            ).showForResult(null, 1);
        }
    }


    private static <F extends Fragment> void completeModeChange(F pInvoker, Goal pGoal) {
        if (pGoal == Goal.SC_RE_FETCH) {
            processStop(pInvoker.requireContext(), pGoal);
        } else {
            // Reads the theme's yfSolidColor, falling back to yellow, and recycles the TypedArray
            // right after.
            TypedArray attrs = pInvoker.requireContext().obtainStyledAttributes(new int[]{R.attr.yfSolidColor});
            int solidColor = attrs.getColor(0, Color.YELLOW);
            attrs.recycle();

            // Shows a 5-second, non-cancelable countdown with the count text fixed to "5" and the
            // colour span applied only for arguments (0, 0). The stop runs only when the dialog
            // closes by auto-close, so pressing cancel within those seconds aborts it.
            BaseDialogInline.advance(pInvoker, 1, new BaseDialog.Builder(pInvoker)
                            .setAutoClose(TimeUnit.SECONDS.toMillis(5))
                            .setCancelable(false)
                            .setTitle(R.string.subcontractor_logout)
                            .setMessage(TextManipulation.formatText(pInvoker.requireContext(),
                                    R.string.fleet_sc_mode_change_countdown,
                                    (l) -> "5",
                                    (l, t) -> ((l == 0 && t == 0) ? new ForegroundColorSpan(solidColor) : null)))
                            .setNegativeButton(android.R.string.cancel), (caller, d) -> {
                        if (d.action() == BaseDialog.ACTION_AUTO_CLOSE)
                            processStop(caller.requireContext(), pGoal);

                    }
                ).showForResult(null, 1);
        }
    }


    private static void processStop(android.content.Context pContext, Goal pGoal) {
        // For example, SC_FULL_UNREGISTER passes false as first and true as second. The switch
        // covers every Goal, so adding a constant requires a case here to compile.
        Pair<Boolean, Boolean> params = switch (pGoal) {
            case MODE_CHANGE -> Pair.create(true, true);
            case SC_FULL_UNREGISTER -> Pair.create(false, true);
            case SC_RE_FETCH -> Pair.create(false, false);
        };

        // The stop runs asynchronously and its failure is only logged under the
        // SubContractor-Logon tag; no caller learns the outcome.
        ChainableFuture
                .runAsync(() -> SCSession.stopCurrentOperationMode(pContext, params.first, params.second))
                .whenCompleteAsync(Logger.onFailedResult("SubContractor-Logon", "completeModeChange() failed"));
    }
}
