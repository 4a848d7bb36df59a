/*
 * Describes the orders module entry for ModuleItem, with its icon, label, ToursSurface screen and
 * OrderObserver class.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.content.Context;
import android.content.Intent;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.tours.ui.ToursSurface;

public class TourModuleItem extends ModuleItem {

    public TourModuleItem() {
        super(ModuleManager.EModule.ORDER.mask(), 10, 2, R.drawable.ic_route, R.string.orders, ToursSurface.class, null, OrderObserver.class, null);
    }

    @Override
    protected Intent getIntent(final Context pContext) {
        // setFlags replaces any flags from the base intent; these reuse the activity already on
        // top or move an existing one to the front instead of starting another.
        return super.getIntent(pContext).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
