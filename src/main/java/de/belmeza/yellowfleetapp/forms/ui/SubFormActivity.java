/*
 * Hosts one form fragment in a container layout, built from the values the caller put into the
 * intent extras. On first creation it reads the form name, ids, source type, titles and save
 * options. It then either shows the form at once with the given PNF ID, or lets
 * FormUtils.determineSurePnfID find one and call back. Missing extras cancel the activity with no
 * result data.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.os.Bundle;

import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.Objects;

public class SubFormActivity extends BaseActivity {

    private static final String TAG = "YFForm-SubFormActivity";

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Content XML resource
        setContentView(R.layout.activity_container);
        setModule(ModuleManager.EModule.FORMS.mask());

        // Runs only on first creation, because a recreated activity gets its committed fragment
        // back from the fragment manager and replacing it here would add a second FormFragment.
        if (inState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                Logger.get().e(TAG, "No extras provided.");
                setResult(RESULT_CANCELED, null);
                finish();
                return;
            }

            String xmlName = extras.getString("param_dialog");
            long parentId = extras.getLong("param_parent_pnf_id");
            long portalId = extras.getLong("param_portal_id");
            FormSrcType type = FormSrcType.get(extras.getInt("param_source_type"));
            String formTitle = extras.getString("param_dialog_title");
            String dialogTitle = extras.getString("param_changed_title");
            long surePnfId = extras.getLong("param_pnf_id");
            // An absent save option falls back to HIDE, just as getLong falls back to 0 for absent
            // ids.
            FormUtils.SaveBehavior saveBehavior = (extras.containsKey("param_use_save_option")) ? CoreUIUtils.getSerializableFrom("param_use_save_option", extras, FormUtils.SaveBehavior.class) : FormUtils.SaveBehavior.HIDE;
            boolean runSaveCheckAtStart = extras.getBoolean("param_run_check_at_start", false);

            // The callback takes the owner and the final PNF ID so that FormUtils can run it
            // later. Because it uses replace, R.id.fragmentXml holds at most one fragment, tagged
            // F_TAG.
            BiConsumer<SubFormActivity, Long> cbShowForm = (owner, opPnfId)
                    -> owner.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentXml,
                            new FormFragment(xmlName, false, portalId, type, parentId, opPnfId, null, dialogTitle, formTitle, false, saveBehavior, runSaveCheckAtStart, false),
                            FormUtils.F_TAG)
                    .commit();

            // 0 stands for "not given", since getLong returns 0 for a missing key.
            if (surePnfId == 0) {
                // No PNF ID given, determine one first.
                FormUtils.determineSurePnfID(this, cbShowForm);

            } else try {
                // PNF ID given, show the form directly.
                cbShowForm.consume(this, surePnfId);

            } catch (Throwable e) {
            }
        }

        // requireNonNull throws if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }
}
