/*
 * Garmin button activity that always opens the MESSAGES module.
 */
package de.belmeza.yellowfleetapp.parameter;

import androidx.annotation.Keep;

import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;

/**
 * Process the second additional button
 */
@Keep
public class GarminButton2 extends GarminButton {

	/**
	 * Constructor
	 */
	public GarminButton2() {
		// Android needs this public no-argument constructor to create the activity.
		super(EModule.MESSAGES);
	}
}
