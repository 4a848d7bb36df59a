package de.belmeza.yellowfleetapp.core.states.items;

import androidx.fragment.app.Fragment;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringSurface;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The league of a driver is displayed in this state item. This states shows the current
 * league place of the driver compared to other drivers according to their driving
 * behaviour.
 */
public class StateDriverLeague extends StateItem {

    public static final String ID = "driver_league";

    private String  mTitle = null;

    public StateDriverLeague() {
        // Progress drawing is hidden, so the rank is shown without a ring or stars.
        super
            (
                ID,
                "title_rating",
				StateItem.Type.DRIVER,
				FleetCommands.Cmd.GET_DRIVER_BEH_RANKING,
                R.drawable.ic_bar_chart,
                100,
                StateView.ProgressType.HIDE,
                StateView.ProgressStyle.NORMAL,
                StateView.Tendency.HIDE,
                R.attr.yfStateBtnInactive,
                R.attr.yfStateBtnProgressNormal,
                0, 0, 0, 0, 0
            );
        // Makes clicks reach performClickHandling, which may open the ranking view.
        setClickable(true);
    }

    /**
     * Parse the rank of the driver from a response that belongs to this object.
     *
     * @param rspData   The envelope for the raw data to parse.
     * @param update    The status of the data. If this is set to {@code false} the data is
     *                  outdated.
     * @param drv       The driver storages with key store.
     * @return The parsed data for this object.
     */
    @Override
    protected Data parseData(StateRequestData rspData, boolean update, List<Driver.Storage> drv) {

        boolean 	driverSet	    = Driver.get().hasDriver();
        Data		data			= defaultData();
        JSONObject 	list            = rspData.getResult();

        // Parsing needs a logged-in driver, a non-empty result and a response for this driver.
        // Otherwise the defaults are kept.
        if (driverSet && (list != null) && (list.length() > 0) && isMe(drv, rspData.getDriverKey())) {
            try {
                data.timestamp = parseTimeStamp(list);
                data.valid = update;
                // getInt throws if "currentRank" is missing or not numeric. That ends in the catch
                // below.
                data.setProgress(list.getInt("currentRank"), 0, StateItem.CurrentAs.RANK, "StateDriverLeague");

            } catch (Exception e) {
                // Falls back to defaults so no half-filled rank reaches the view.
                Logger.get().e("StateDriverLeague", "parseData() " + e.getMessage());
                data = defaultData();
            }
        }
        return data;
    }

    /**
     * Retrieve the measurement infos as a list.
     *
     * @return A list holding the ranking title.
     */
    @Override
    protected ArrayList<String> getMeasurementInfos() {
        ArrayList<String> measurements = new ArrayList<>();
        // mTitle is filled lazily by defaultData. Before its first call this list holds null.
        measurements.add( mTitle);
        return measurements;
    }

    /**
     * Get the object for default values.
     *
     * @return Filling the object with denominated values.
     */
    @Override
    protected Data defaultData() {

        // The title is loaded once from the app context and reused for later defaults.
        if (mTitle == null)
            mTitle = YellowFleetApp.getAppContext().getString(R.string.driver_ranking_title);

        return new Data(emptyGrade(), mTitle);
    }

    @Override
    public long getValidRange() {
        // Ranking data counts as valid for 10 minutes (600000 ms).
        return TimeUnit.MINUTES.toMillis(10);
    }

    @Override
	public boolean performClickHandling(Fragment fragment, boolean allowed) {

        // When allowed is true the click is left unhandled and false is returned.
        if (allowed) return false;

        // Opens the scoring surface only if DRIVER_BEHAVIOR is true, always as RANKING for the
        // current week. Returns true regardless.
        FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).thenAcceptUI(firmProps -> {
            if (Objects.requireNonNull(firmProps.get(FirmProperties.Property.DRIVER_BEHAVIOR)).asBool()) {
                DriverScoringSurface.launch(fragment.requireActivity(), DriverScoringSurface.Source.RANKING, DriverScoringMediatorUi.Range.CURRENT_WEEK);
            }
        });
        return true;
    }
}
