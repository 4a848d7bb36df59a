/*
 * Base for driver items that show a time value. It forwards every constructor argument unchanged
 * to StateItem and supplies time-based defaults and measurements. Subclasses provide
 * getDataInfo(), whose text serves as both the default data's info and the single measurement
 * info. Subclasses such as the block-remaining-time item add their own response parsing on top.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.core.view.StateView;

import java.util.ArrayList;

public abstract class StateDriverItem extends StateItem {

	protected StateDriverItem(	String id,
	                          String info,
	                          StateItem.Type type,
	                          FleetCommands.Cmd cmd,
	                          int minValue,
	                          int maxValue,
	                          StateView.ProgressType progressType,
	                          StateView.ProgressStyle progressStyle,
	                          StateView.Tendency tendency,
	                          int iconColor,
	                          int progressColorFail,
	                          int progressColorWarn,
	                          int progressColorOk,
	                          int labelIconResId,
	                          int labelTextResId,
	                          int labelTextColor
	)
	{
		super
        (
         id,
         info,
         type,
         cmd,
		 minValue,
		 maxValue,
         progressType,
         progressStyle,
         tendency,
         iconColor,
         progressColorFail,
         progressColorWarn,
         progressColorOk,
         labelIconResId,
         labelTextResId,
         labelTextColor
        );
	}

	/**
	* Get the object for default values.
	*
	 * @return Filling the object with denominated values.
	 */
	@Override
	protected Data defaultData() {
		// Pairs an empty time value with the subclass info text, so an item without a usable
		// response still shows its label.
		return new Data(emptyTime(), getDataInfo());
	}

	@Override
	protected ArrayList<String> getMeasurementValues() {

		ArrayList<String> 	vals		= new ArrayList<>();
		// Exactly one value, the formatted time, matching the single info entry built in
		// getMeasurementInfos().
		vals.add(measureTime());
		return vals;
	}

	@Override
	protected ArrayList<String> getMeasurementInfos() {

		ArrayList<String> measurements 	= new ArrayList<>();
		measurements.add(getDataInfo());
		return measurements;
	}

	/**
	 * Must return the text used both for the defaults and for the measurement info. It is called
	 * whenever defaultData() runs, including from the constructors of subclasses.
	 */
	protected abstract String getDataInfo();
}
