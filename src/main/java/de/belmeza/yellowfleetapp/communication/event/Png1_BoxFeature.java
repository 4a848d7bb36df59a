/*
 * Handles the box feature message by reading one flag from a numeric field and storing it as CDT
 * upload support in the app.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.utils.BitUtils;

public class Png1_BoxFeature extends IEventHandler<Void> {
	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) {
		PngEventData event = (PngEventData) argument;
		// Field 2 is parsed as a long and only bit 0 is read, so "5" enables upload support and
		// "4" disables it; a non-numeric field throws NumberFormatException.
		YellowFleetApp.setSupportCdtUpload(BitUtils.bitIsSet(Long.parseLong(event.values()[2]), 0));
		return null;
	}
}
