/*
 * Dispatches the three serial download messages from the box to DownloadManager. The command
 * number is taken from the event name, and each branch parses its fields into typed values for the
 * matching DownloadManager action. Fields start at index 2; indices 0 and 1 are not read here.
 */
package de.belmeza.yellowfleetapp.communication.event;

import android.util.Base64;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.download.DownloadManager;

public class Png350_351_352_DownloadHandler extends IEventHandler<Void> {
	private void onPng350(PngEventData event) {
		// Fields 2 to 4 are id, size and width; a non-numeric field throws NumberFormatException.
		int    id = Integer.parseInt(event.values()[2]);
		long size = Long.parseLong(event.values()[3]);
		int width = Integer.parseInt(event.values()[4]);

		DownloadManager.actionSerialResponse(YellowFleetApp.getAppContext(), id, size, width);
	}
	private void onPng351(PngEventData event) {
		int   id = Integer.parseInt(event.values()[2]);
		int  seq = Integer.parseInt(event.values()[3]);
		// Field 4 carries Base64 with "-" in place of "/", so it is mapped back before decoding;
		// field 5 is passed on as a string.
		byte[] b = Base64.decode(event.values()[4].replace("-", "/").getBytes(), Base64.DEFAULT);
		String t = event.values()[5];

		DownloadManager.actionSerialData(YellowFleetApp.getAppContext(), id, seq, b, t);
	}
	private void onPng352(PngEventData event) {
		int id = Integer.parseInt(event.values()[2]);
		int ec = Integer.parseInt(event.values()[3]);

		DownloadManager.actionSerialError(YellowFleetApp.getAppContext(), id, ec);
	}

	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) {
		PngEventData event = (PngEventData) argument;
		// The number follows the last dot, so "yf.graph.event.net.process.png.351" yields 351; any
		// number other than 350 to 352 throws IllegalArgumentException.
		int number = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));

		switch (number) {
			case 350: onPng350(event); break;
			case 351: onPng351(event); break;
			case 352: onPng352(event); break;
			default:
				throw new IllegalArgumentException("Wrong PNG command: " + number);
		}

		return null;
	}
}
