/*
 * Keeps collapse flags for destinations and shipments of one tour, keyed by element level and
 * portal id. loadTour fetches the stored flags from TourStorage once per tour id, and collapse
 * updates the cache at once while saving to storage asynchronously. save and restore carry the map
 * through Cupboard and the id and loaded flag through the Bundle. isCollapsed prefers a recorded
 * flag and otherwise derives one from the element's GUI state and progress.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.os.Bundle;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class CollapseManager {
    private static final String KEY_COLLAPSED_ITEMS = CollapseManager.class.getName() + ".collapsed.items";
    private static final String KEY_CURRENT_TOUR_ID = CollapseManager.class.getName() + ".tour.id";
    private static final String KEY_CURRENT_TOUR_LOADED = CollapseManager.class.getName() + ".tour.loaded";

    private long mTourID = 0l;
    private boolean mTourLoaded = false;
    private final Map<IGui.ElementLevel, Map<Long, Boolean>> mCollapsableItems = new HashMap<>();

    CollapseManager() {}

    /**
     * Changing tours drops every cached flag and marks the new tour unloaded; passing the current
     * id changes nothing.
     */
    void setCurrentTour(long id) {
        if (mTourID != id) {
            mTourID = id;
            mTourLoaded = false;
            mCollapsableItems.clear();
        }
    }

    void loadTour(long id) {
        if (mTourID != id) {
            mTourID = id;
            mTourLoaded = false;
            mCollapsableItems.clear();
        }

        // Id 0 is never fetched. Fetched level maps replace any map of the same level already
        // present.
        if (mTourID != 0 && ! mTourLoaded) {
            mTourLoaded = true;
            mCollapsableItems.putAll(TourStorage.instance().fetchCollapseStates(mTourID));
        }
    }

    /**
     * The map is not cleared here; the next loadTour with a nonzero id sees a different id, clears
     * the map and fetches again.
     */
    void forceReLoad() {
        mTourID = 0l;
        mTourLoaded = false;
    }

    @SuppressWarnings("unchecked")
    void restore(Bundle bundle) {
        // Restored flags are merged into the current map, not swapped for it; a null bundle leaves
        // the map as is and resets id and loaded flag.
        Cupboard.Token token = Cupboard.fromSafe(KEY_COLLAPSED_ITEMS, bundle);
        if (token != null) {
            Map<IGui.ElementLevel, Map<Long, Boolean>> stored =
                    (Map<IGui.ElementLevel, Map<Long, Boolean>>) token.getSafe();
            if (stored != null) mCollapsableItems.putAll(stored);
        }

        if (bundle != null) {
            mTourID = bundle.getLong(KEY_CURRENT_TOUR_ID, 0l);
            mTourLoaded = bundle.getBoolean(KEY_CURRENT_TOUR_LOADED, false);

        } else {
            mTourID = 0;
            mTourLoaded = false;
        }
    }

    void save(Bundle bundle) {
        Cupboard.to(KEY_COLLAPSED_ITEMS, bundle, Cupboard.instance().put(mCollapsableItems));
        bundle.putLong(KEY_CURRENT_TOUR_ID, mTourID);
        bundle.putBoolean(KEY_CURRENT_TOUR_LOADED, mTourLoaded);
    }

    private static <T extends YFBase> boolean getDefault(T data,
                                                         boolean showOnlyCurrentState,
                                                         boolean forceShowCompletely) {

        // Checked before the type test, so any element that is not enabled defaults to collapsed.
        if (data.getGuiState() != IGui.ElementState.enabled)    // Disabled elements are collapsed
            return true;

        final boolean isDestination = data instanceof YFDestination;
        final boolean isShipment = data instanceof YFShipment;

        if (! (isDestination || isShipment)) return false;      // Only destinations and shipments collapse
        if (forceShowCompletely) return true;

        final UIConfig.SimpleState.Staging state = UIConfig.SimpleState.Staging.determine(data.getProgressData().getProgress());

        // Example: an enabled ACTIVE destination stays open in both modes; a COMPLETED one
        // collapses in both; any other stage collapses only when showOnlyCurrentState is set.
        if (isDestination) {
            return showOnlyCurrentState
                    ? state != UIConfig.SimpleState.Staging.ACTIVE
                    : state == UIConfig.SimpleState.Staging.COMPLETED;
        }
        return state == UIConfig.SimpleState.Staging.COMPLETED;
    }

    <T extends YFBase> boolean isCollapsed(T data,
                                           boolean showOnlyCurrentState,
                                           boolean forceShowCompletely)
    {
        final IGui.ElementLevel level =
                data instanceof YFDestination
                        ? IGui.ElementLevel.destination
                        : data instanceof YFShipment
                            ? IGui.ElementLevel.shipment
                            : null;
        // Other element types return false here before getDefault is reached, so its disabled rule
        // never applies to them.
        if (level == null) return false;

        Map<Long, Boolean> levelMap = mCollapsableItems.get(level);
        if (levelMap != null) {
            Boolean stateMap = levelMap.get(data.getPortalId());
            if (stateMap != null)
                return stateMap;
        }
        return getDefault(data, showOnlyCurrentState, forceShowCompletely);
    }

    Boolean collapse(ElementTourPart part, boolean collapse) {
        final IGui.ElementLevel level = part.level();

        if (level == IGui.ElementLevel.destination || level == IGui.ElementLevel.shipment) {
            // The cache below is updated right away, whatever the outcome of this background save.
            ChainableFuture.runAsync(() -> TourStorage.instance().saveCollapseState(part, collapse));

            Map<Long, Boolean> stat = mCollapsableItems.get(level);
            if (stat == null) {
                stat = new HashMap<>();
                mCollapsableItems.put(level, stat);
            }
            // Returns the flag previously recorded for this portal id, or null if there was none;
            // other levels return false and store nothing.
            return stat.put(part.portalId(), collapse);
        }
        return false;
    }
}
