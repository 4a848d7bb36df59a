package de.belmeza.yellowfleetapp.core.states.items;

import androidx.fragment.app.Fragment;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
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
 * Base class for all states associated with driver ratings.
 *
 * @see StateDriverBehaviorLast7Item
 * @see StateDriverBehaviorPreLast7Item
 * @see StateDriverBehaviorLastWeekItem
 * @see StateDriverBehaviorPreLastWeekItem
 * @see StateDriverBehaviorCurrentWeek
 * @see StateDriverBehaviorLastMonthItem
 * @see StateDriverBehaviorCurrentMonthItem
 * @see StateDriverBehaviorCurrentDayItem
 */
public abstract class StateDriverBehaviourItem extends StateItem {

	private static final	String 		TAG	= "StateDriverBehaviourItem";

	/**
	 * Base constructor of state item instances.
	 *
	 * @param id A unique identifier for the instances.
	 */
	protected StateDriverBehaviourItem(String id) {
		super
	    (
				id,
				"title_rating",
				StateItem.Type.DRIVER,
				FleetCommands.Cmd.STATE_DRB,
				0,
				100,
				StateView.ProgressType.STAR,
				StateView.ProgressStyle.GRADIENT,
				StateView.Tendency.HIDE,
				R.attr.yfStateBtnInactive,
				R.attr.yfStateBtnProgressFail,
				R.attr.yfStateBtnProgressWarn,
				R.attr.yfStateBtnProgressOk,
				0, 0, 0
		);
		// Makes clicks reach performClickHandling, which may open the scoring surface.
		setClickable(true);
	}

	/**
	 * Parse a data section of a response that belongs to this object. The section
	 * to parse is identified by the method <code>getDataTag()</code>.
	 *
	 * @param respData The envelope for the raw data to parse.
	 * @param valid    The status of the data. If this is set to {@code false} the data is
	 *                 outdated.
	 * @param driver   The driver storages with key store.
	 *
	 * @return The parsed data for this object.
	 */
	@Override
	protected StateItem.Data parseData(StateRequestData respData, boolean valid, List<Driver.Storage> driver)
	{
		boolean driverSet = Driver.get().hasDriver();
		StateItem.Data data = defaultData();
		JSONObject list = respData.getResult();

		// Without a logged-in driver or with an empty result, the defaults are returned as they
		// are.
		if (driverSet && (list != null) && (list.length() > 0)) {
			JSONObject entry = list.optJSONObject(getDataTag());
			// A response for another driver, a missing section or a section without "grade"
			// returns the defaults, with timestamp and validity untouched.
			if (!isMe(driver, respData.getDriverKey()) || (entry == null) || !entry.has
					("grade")) {return data;}

			try {
				data.timestamp = parseTimeStamp(list);
				data.valid = valid;
				// "grade" is known to exist, so the fallback 0 applies only when it is not
				// numeric.
				float val = (float) entry.optDouble("grade", 0);

				// Grades are treated as values out of 10.
				data.setProgress(val, 10, StateItem.CurrentAs.GRADE, TAG);
				// Compares data.val, as stored by setProgress, with the previous section's raw
				// grade.
				data.tendency = getTendency(list, data.val, getDataPrevTag());

			} catch (Exception e) {
				// Any failure discards the partly filled data and returns the defaults.
				Logger.get().e(TAG, "parseData()", e);
				data = defaultData();
			}
		}
		return data;
	}

	/**
	 * Determine the tendency from the current value and the previous value. Depending on
	 * the parameters a tendency of {@code down, up, none or hide} is returned.
	 *
	 * @param list The response data with all measurements.
	 * @param val  The current value in progress.
	 * @param prev The field identifier (tag) for the previous value.
	 *
	 * @return The determined tendency. If no previous value is submitted (parameter
	 * {@code prev} is set to {@code null}) or there was a problem reading the data
	 * {@code hide} is returned.
	 */
	protected StateView.Tendency getTendency(JSONObject list, float val, String prev) {

		StateView.Tendency tendency 	= StateView.Tendency.HIDE;

		// With no previous tag, or no graded previous section, the result stays HIDE.
		if (prev != null) {
			JSONObject entry = list.optJSONObject(prev);

			if ((entry != null) && entry.has("grade")) {
				float old 	= (float) entry.optDouble("grade", 0);
				// Uses exact float equality. With old 7.5, a new 7.5 gives NONE, 7.6 gives UP and
				// 7.4 gives DOWN.
				tendency 	= (val == old) ? StateView.Tendency.NONE : ((val > old) ? StateView.Tendency.UP : StateView.Tendency.DOWN);
			}
		}
		return tendency;
	}

	/**
	 * Get the object for default values.
	 *
	 * @return Filling the object with denominated values.
	 */
	@Override
	protected Data defaultData() {
		// Default shows an empty grade with the item's info text.
		return new Data(emptyGrade(), getDataInfo());
	}

	@Override
	protected ArrayList<String> getMeasurementValues() {

		ArrayList<String> vals = new ArrayList<>();
		vals.add(measureGrade());
		return vals;
	}

	@Override
	protected ArrayList<String> getMeasurementInfos() {

		ArrayList<String> measurements = new ArrayList<>();
		measurements.add(getDataInfo());
		return measurements;
	}

	@Override
	public long getValidRange() {

		// Parsed ratings count as valid for 10 minutes (600000 ms).
		return TimeUnit.MINUTES.toMillis(10);
	}

	/**
	 * React on click events for this state handler.
	 *
	 * @param fragment The main page as host for the calling state.
	 * @param allowed  Flag indicating whether the clicking should be ignored.
	 */
	@Override
	public boolean performClickHandling(Fragment fragment, boolean allowed)
	{
		// When allowed is true the click is left unhandled and false is returned.
		if (allowed) return false;

		// The range is read here so the asynchronous callback captures a fixed value.
		DriverScoringMediatorUi.Range range = getRange();

		// The surface opens on the UI thread only if DRIVER_BEHAVIOR is true. requireNonNull
		// throws if the property is absent.
		FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).thenAcceptUI(firmProps -> {
			if (Objects.requireNonNull(firmProps.get(FirmProperties.Property.DRIVER_BEHAVIOR)).asBool()) {
					DriverScoringSurface.launch(fragment.requireActivity(), DriverScoringSurface.Source.EVALUATION, range);
			}
		});
		// Returns true at once, even if the surface never opens.
		return true;
	}

	protected abstract String getDataInfo();

	protected abstract String getDataTag();

	protected abstract String getDataPrevTag();

	public abstract DriverScoringMediatorUi.Range getRange();
}
