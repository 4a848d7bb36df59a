/*
 * Registers the what's-new summary as a module item whose action opens the Assistant dialog,
 * either tied to the calling activity or handed over to the main UI.
 */
package de.belmeza.yellowfleetapp.core.ui.whatsnew;

import android.content.Context;

import androidx.activity.ComponentActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

/**
 * Entry point of whats-new feature
 */
public class Launcher {
    public static ModuleItem registerModule() {
        return new Descriptor();
    }

    private static class Descriptor extends ModuleItem {
        private Descriptor() {
            super(ModuleManager.EModule.WHATS_NEW.mask(),
                    1200, 6,
                    R.drawable.ic_recommend,
                    R.string.whatsnew_info,
                    Launcher.class,
                    null,
                    null,
                    null
            );
        }

        @Override
        public ResponseOnAction doAction(Context context) {
            // With an activity owner the dialog is shown right away and dismissed when that
            // activity stops, so the current UI stays open.
            if (ModuleManager.get().showAsList() && context instanceof ComponentActivity) {
                Assistant.show((ComponentActivity) context);
                return ResponseOnAction.NOTHING;
            } else {
                // Without an owner, the dialog is queued in the pending pool for the main UI
                // start, and the UI is asked to close.
                Assistant.show(null);
                return ResponseOnAction.CLOSE_UI;
            }
        }
    }
}
