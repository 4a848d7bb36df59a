/*
 * Applies module rights pushed by the portal. onEventProcessing reads the new rights from field 5,
 * refreshes the car properties, stores the rights in ModuleManager, echoes them back as PNA 46
 * with status 0 and then raises the module-rights notification. onPnaError reports failures as PNA
 * 46 with status 1 and the error message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.notification.KnownNotifications;

public class PNA_46_SetModuleRights extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
	private static final String TAG = "PNA_46_SetModuleRights";


	////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Werfen des Events
	 *
	 * @param eventName Art des Events
	 * @param eventData payload
	 */
	@Override
	public Void onEventProcessing(final Graph.Completer<?> completer, final String eventName, final Object eventData) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		String[] values = Helper.getValues(eventData);
		Helper.testValueCount("PNA_46_SetModuleRights", 46, values, 7);
		// A non-numeric field throws here, before any rights change or reply is sent.
		long newRights = Long.parseLong(values[5]);

		try
		{
			// Forces a fresh read of the DISPLAY_MAIN_UI property and blocks on get() until it
			// arrives; a failure is only logged, so the rights update below still runs.
			CarProperties.acquire(ApiUtils.CacheDefines.FORCED, CarProperties.Property.DISPLAY_MAIN_UI).get();
			Logger.get().i(TAG, "Main UI state: " + MainUIConfigurator.instance().uiType());
		}
		catch (Throwable t)
		{
			Logger.get().a(TAG, "Failed on car properties", t);
		}

		// The rights are stored before the confirmation and the notification, so both of them see
		// the new value.
		ModuleManager.get().setRights(newRights);
		PNAProcessor.number(46).addValues(0, newRights).handle();

		KnownNotifications.moduleRights();

		return null;
	}


	/**
	 * Fehlerhandler fuer gesendete PNAs
	 * Das TRUE zeigt an, dass die Behandlung abgeschlossen ist
	 *
	 * @param pnaNumber Nummer des fehlgeschlagenen PNAs
	 * @param it   Zusatzinfos ueber den Fehler
	 * @return immer true
	 */
	@Override
	public boolean onPnaError(final int pnaNumber, final Throwable it)
	{
		Logger.get().a(TAG, "onEventProcessing()", it);
		PNAProcessor.number(46).addValues(1, it.getMessage()).handle();
		return true;
	}
}
