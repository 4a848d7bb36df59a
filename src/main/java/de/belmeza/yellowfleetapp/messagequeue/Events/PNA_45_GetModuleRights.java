/*
 * Answers a portal request for the current module rights. onEventProcessing ignores the payload
 * and sends PNA 45 with status 0 and the value from ModuleManager.get().getRights(). If a sent PNA
 * fails, onPnaError logs the throwable and sends PNA 45 again with status 1 and the error message,
 * returning true to mark the error as handled.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_45_GetModuleRights extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
	private static final String TAG = "PNA_45_GetModuleRights";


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

		PNAProcessor.number(45).addValues(0, ModuleManager.get().getRights()).handle();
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
		// Status 1 with the message lets the portal tell a failure apart from a rights value,
		// which is always sent with status 0.
		PNAProcessor.number(45).addValues(1, it.getMessage()).handle();
		return true;
	}
}
