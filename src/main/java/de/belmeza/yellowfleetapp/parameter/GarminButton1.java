/*
 * Garmin button activity that always opens the ORDER module.
 */
package de.belmeza.yellowfleetapp.parameter;

import androidx.annotation.Keep;

import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;

/**
 * Process the first additional button
 */
@Keep
public class GarminButton1 extends GarminButton {

	/**
	 * Constructor
	 */
	public GarminButton1() {
		// Android needs this public no-argument constructor to create the activity.
		super(EModule.ORDER);
	}
}
