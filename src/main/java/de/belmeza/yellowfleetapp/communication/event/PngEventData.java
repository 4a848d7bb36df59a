/*
 * Carries one parsed box message to the handlers: the split field values plus the service binding
 * it arrived on.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.communication.BaseCommunication;

public class PngEventData {
	/**
	 * The array is stored as given; handlers read fields from index 2 onward.
	 */
	private final String[] mValues;
	private final BaseCommunication.ServiceBinding mCommunication;

	public PngEventData(String[] values, BaseCommunication.ServiceBinding communication) {
		mValues = values;
		mCommunication = communication;
	}

	public String[] values() {
		return mValues;
	}
	public BaseCommunication.ServiceBinding communication() {
		return mCommunication;
	}
}
