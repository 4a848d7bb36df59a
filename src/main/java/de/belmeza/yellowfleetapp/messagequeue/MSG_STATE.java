/*
 * Maps message states to the integers stored in the database and back, and to localized status
 * texts. The texts are read from string resources when the enum class loads, so the application
 * context must be available before the enum is first used.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

/* Status einer Nachricht. Die Zahlenwerte werden in der DB gespeichert
 * (siehe toDB/fromDB) und steigen mit dem Verarbeitungsfortschritt an.
 */
public enum MSG_STATE
{
	STATUS_DO_NOT_SEND(-2),
	STATUS_READY_TO_PROCESS(0),
	STATUS_WAIT_OF_GPS(20),
	@Deprecated
	STATUS_WAIT_OF_CONNECTION(40),
	STATUS_READY_TO_SEND(80),
	STATUS_SENT(100),
	STATUS_WAIT_OF_PORTAL_RESPONSE(120),
	STATUS_WAIT_OF_UPLOAD(140),
	STATUS_UPLOAD(160),
	/** der Datensatz ist komplett übertragen */
	STATUS_COMPLETE(180),
	/**
	 * Fehlerstatus; auch für unbekannte Werte aus der DB
	 **/
	STATUS_ERROR(-1);

    /**
     * Each text is resolved only once, so it keeps the language that was active when the class
     * loaded for as long as the process runs.
     */
    private static final String TEXT_WAIT_OF_GPS = YellowFleetApp.getAppContext().getString(R.string.sync_wait_of_gps);
    private static final String TEXT_READY_TO_SEND = YellowFleetApp.getAppContext().getString(R.string.sync_ready_to_send);
    private static final String TEXT_SENT = YellowFleetApp.getAppContext().getString(R.string.sync_sent);
    private static final String TEXT_WAIT_OF_PORTAL_RESPONSE = YellowFleetApp.getAppContext().getString(R.string.sync_wait_of_portal_response);
    private static final String TEXT_WAIT_OF_UPLOAD = YellowFleetApp.getAppContext().getString(R.string.sync_wait_of_upload);
    private static final String TEXT_UPLOAD = YellowFleetApp.getAppContext().getString(R.string.sync_upload);
    private static final String TEXT_COMPLETE = YellowFleetApp.getAppContext().getString(R.string.sync_complete);
    private static final String TEXT_ERROR = YellowFleetApp.getAppContext().getString(R.string.sync_error);

	/**
	 * The value stored in the database; fromDB has a case for each state and must be kept in step
	 * when a state is added or renumbered.
	 */
	private final int mItem;
	
	MSG_STATE(int item)
	{
		mItem = item;
	}
	
	public int toDB()
	{
		return mItem;
	}
	
	/**
	 * Every state survives a round trip through toDB and fromDB; any other number, such as 60,
	 * falls through to STATUS_ERROR.
	 */
	public static MSG_STATE fromDB(int item)
	{
		switch (item)
		{
			case 0:
				return STATUS_READY_TO_PROCESS;
			case 20:
				return STATUS_WAIT_OF_GPS;
			case 40:
				return STATUS_WAIT_OF_CONNECTION;
			case 80:
				return STATUS_READY_TO_SEND;
			case 100:
				return STATUS_SENT;
			case 120:
				return STATUS_WAIT_OF_PORTAL_RESPONSE;
			case 140:
				return STATUS_WAIT_OF_UPLOAD;
			case 160:
				return STATUS_UPLOAD;
			case 180:
				return STATUS_COMPLETE;
			case -2:
				return STATUS_DO_NOT_SEND;
			case -1:
			default:
				return STATUS_ERROR;
		}
	}

    public static String getStatusText(MSG_STATE status)
    {
        // STATUS_DO_NOT_SEND, STATUS_READY_TO_PROCESS and STATUS_WAIT_OF_CONNECTION have no case
        // and yield the empty string.
        switch (status)
        {
            case STATUS_COMPLETE:
                return TEXT_COMPLETE;
            case STATUS_ERROR:
                return TEXT_ERROR;
            case STATUS_READY_TO_SEND:
                return TEXT_READY_TO_SEND;
            case STATUS_SENT:
                return TEXT_SENT;
            case STATUS_UPLOAD:
                return TEXT_UPLOAD;
            case STATUS_WAIT_OF_GPS:
                return TEXT_WAIT_OF_GPS;
            case STATUS_WAIT_OF_PORTAL_RESPONSE:
                return TEXT_WAIT_OF_PORTAL_RESPONSE;
            case STATUS_WAIT_OF_UPLOAD:
                return TEXT_WAIT_OF_UPLOAD;
        }

        return "";
    }
}
