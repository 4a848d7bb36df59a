/*
 * Hosts the form editor by reading the launch extras, settling a pnf ID, optionally asking whether
 * sub forms should be sent, and then placing a FormFragment in the container. On a first creation
 * the ID comes from "param_pnf_id"; a zero value lets FormUtils.determineSurePnfID supply one
 * through the onStart callback, and any other value runs onStart at once.
 * probablyAskForSubFormSaving chooses between showAskDialog and openDirect, and each path ends
 * either in openDirect or in finishing with RESULT_CANCELED. Every step reads the intent extras
 * again, so they must stay on the intent for the whole flow.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.os.Bundle;

import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.Objects;

public class FormActivity extends BaseActivity
{
    private static final String TAG = "YFForm-FormActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        setModule(ModuleManager.EModule.FORMS.mask());

        // Runs only on first creation; after a recreation the fragment manager restores the
        // fragment that was added earlier, so the flow is not repeated.
        if(savedInstanceState == null)
        {
            final Bundle extras = getIntent().getExtras();
            // Without extras no form can be configured, so the activity ends cancelled; returning
            // here also skips the action bar setup at the end of onCreate.
            if(extras == null)
            {
                Logger.get().e(TAG, "No parameters provided.");
                setResult(RESULT_CANCELED, null);
                finish();
                return;
            }

            // getLong yields 0 for a missing key, so a missing ID and an explicit 0 both go
            // through FormUtils.determineSurePnfID.
            final long pnfID = extras.getLong("param_pnf_id");
            // The second argument records whether the ID was looked up rather than given. For
            // example, pnfID 0 lets determineSurePnfID supply an ID such as 42 and the callback
            // runs with (42, true), so the sub form question may be asked; a given 42 runs with
            // (42, false) and goes straight to openDirect.
            final BiConsumer<FormActivity, Long> onStart = (activity, id) -> activity.probablyAskForSubFormSaving(id, pnfID == 0);

            if(pnfID == 0)
                FormUtils.determineSurePnfID(this, onStart);
            else
            {
                try
                {
                    //noinspection ConstantConditions
                    onStart.consume(this, pnfID);
                }
                catch(Throwable e)
                {
                    // ignored
                }
            }
        }

		// requireNonNull throws if the activity has no support action bar.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
	}

    /**
     * The question is considered only when the ID was looked up and the setting is ASK. In that
     * case the custom dialog named by "param_dialog" (an empty string when absent) is scanned, and
     * the question appears only if at least one entry is a sub form element; otherwise the form
     * opens directly. Any throwable while reading the definition ends the activity with
     * RESULT_CANCELED.
     */
    private void probablyAskForSubFormSaving(long pnfID, boolean additionalFormPnfIdRequired)
    {
        if(additionalFormPnfIdRequired && ConfigurationManager.Forms.sendSubForms() == ConfigurationManager.Forms.SendSubForms.ASK)
        {
            final String customDialogDefinition = Objects.requireNonNull(getIntent().getExtras()).getString("param_dialog", "");
            try
            {
                final CustomDialogTable.CustomDialogEntry[] entries = CustomDialogTable.getItem(customDialogDefinition).Entries;
                for(CustomDialogTable.CustomDialogEntry entry : entries)
                {
                    if(entry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM)
                    {
                        showAskDialog(pnfID);
                        return;
                    }
                }
                openDirect(pnfID);
            }
            catch(Throwable e)
            {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        }
        else
            openDirect(pnfID);
    }

    /**
     * The dialog cannot be cancelled, so the user must press yes, no or cancel. Yes and no store
     * the answer under a key derived from the parent pnf ID and then open the form, while cancel
     * ends the activity. The callback works on the activity it receives, not on this.
     */
    private void showAskDialog(long parentPnfID)
    {
        final BaseDialog.Builder builder = new BaseDialog.Builder(this)
                .setTitle(R.string.form_sub_form_setting)
                .setMessage(R.string.form_sub_form_setting_asking)
                .setCancelable(false)
                .setPositiveButton(R.string.yes)
                .setNegativeButton(R.string.no)
                .setNeutralButton(android.R.string.cancel);

        BaseDialogInline.advance(this, 1, builder, (activity, input) -> {}, (activity, data) ->
        {
            if(data.action() == BaseDialog.ACTION_NEGATIVE || data.action() == BaseDialog.ACTION_POSITIVE)
            {
                // The stored value is true for ACTION_NEGATIVE and false for ACTION_POSITIVE.
                // apply() writes asynchronously.
                YellowFleetApp.getAppContext().getSharedPreferences("send_sub_forms", MODE_PRIVATE)
                        .edit()
                        .putBoolean(ConfigurationManager.Forms.specialKeyFromParentPnf(parentPnfID), data.action() == BaseDialog.ACTION_NEGATIVE)
                        .apply();

                activity.openDirect(parentPnfID);
            }
            else
            {
                activity.setResult(RESULT_CANCELED, null);
                activity.finish();
            }
        }).showForResult(1);
    }

    /**
     * The value passed in is the pnf ID from probablyAskForSubFormSaving or the dialog callback,
     * and it goes to FormFragment right after the fixed 0L argument. The new fragment replaces
     * whatever fills R.id.fragmentXml and is tagged FormUtils.F_TAG.
     */
    private void openDirect(long additionalFormPnfIdRequired)
    {
        final Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        final String customDialogDefinition = bundle.getString("param_dialog");
        // Missing boolean extras read as false and missing long extras as 0.
        final boolean formRequired = bundle.getBoolean("param_form_required");
        final long formPortalID = bundle.getLong("param_portal_id");
        final FormSrcType source = FormSrcType.get(bundle.getInt("param_source_type"));
        // The data token is restored only when its key is present and is null otherwise.
        final Cupboard.Token dataToken = bundle.containsKey("param_data_token") ? Cupboard.from("param_data_token", bundle) : null;
        final String changedTitle = bundle.getString("param_changed_title");
        final String customDialogTitle = bundle.getString("param_dialog_title");
        final boolean isTour = bundle.getBoolean("param_is_tour");
        // When no save option is passed, the behavior falls back to AUTO.
        final FormUtils.SaveBehavior saveBehavior = bundle.containsKey("param_use_save_option") ? CoreUIUtils.getSerializableFrom("param_use_save_option", bundle, FormUtils.SaveBehavior.class) : FormUtils.SaveBehavior.AUTO;
        final boolean startWithCheck = bundle.getBoolean("param_run_check_at_start");
        final boolean isEventForm = bundle.getBoolean("param_event_form");

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new FormFragment(customDialogDefinition, formRequired, formPortalID, source, 0L, additionalFormPnfIdRequired, dataToken, changedTitle, customDialogTitle, isTour, saveBehavior, startWithCheck, isEventForm), FormUtils.F_TAG).commit();
	}

}
