/*
 * Registers the driver league as a module entry and opens the driver ranking when it is selected.
 * registerModule returns a descriptor carrying the module mask, icon, title and launcher class.
 * Its action starts the scoring surface on the ranking source for the current day, but only when
 * the context is an Activity. It reports NOTHING in every case.
 */
package de.belmeza.yellowfleetapp.core.states.module;

import android.app.Activity;
import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringSurface;

public class DriverLeagueLauncher {

    public static ModuleItem registerModule() {
        return new Descriptor();
    }

    private static class Descriptor extends ModuleItem {
        private Descriptor() {
            super(ModuleManager.EModule.DRIVER_LEAGUE.mask(), 200, 0, R.drawable.ic_bar_chart,
                    R.string.driver_ranking_title, DriverLeagueLauncher.class, null, null, null);
        }

        @Override
        public ResponseOnAction doAction(final Context context) {
            if (context instanceof Activity) {
                DriverScoringSurface.launch((Activity) context, DriverScoringSurface.Source.RANKING
                    , DriverScoringMediatorUi.Range.CURRENT_DAY);
            }
            return ResponseOnAction.NOTHING;
        }
    }
}
