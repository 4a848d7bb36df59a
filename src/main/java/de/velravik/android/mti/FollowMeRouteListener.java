/*
 * Receives follow-me notifications of two kinds. Unsolicited ones cover recording start and stop,
 * state changes and single route events. The rest are Result callbacks, one per FollowMeRoute
 * request, each with its requestId and ApiError.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.FmrState;

public interface FollowMeRouteListener
{
	public void routeRecordingStarted();
	public void routeRecordingStopped(String filename);

	public void addFollowMeEventToRecordResult(int requestId, ApiError errorCode);
	/**
	 * routes and events arrive as int counts, while the per-item requests take an int index.
	 */
	public void getFollowMeRoutesResult(int requestId, int routes, ApiError errorCode);
	public void getFollowMeEventsResult(int requestId, int events, ApiError errorCode);
	public void onFollowMeStateChanged(FmrState state);
	public void onFollowMeEvent(int eventIndex, String eventXML);
	public void isFollowMeRoutePausedResult(int requestId, boolean paused, ApiError errorCode);
	public void setStopModeResult(int requestId, ApiError errorCode);
	public void startFollowGpsPathResult(int requestId, ApiError errorCode);
	public void startFollowMeSimulationResult(int requestId, ApiError errorCode);
	public void stopFollowGpsPathResult(int requestId, ApiError errorCode);
	public void pauseFollowGpsPathResult(int requestId, ApiError errorCode);
	public void continueFollowGpsPathResult(int requestId, ApiError errorCode);
	public void getFollowMeRouteFileResult(int requestId, String result, ApiError errorCode);	
	/**
	 * Duration and distance arrive as strings, not numbers, so any arithmetic on them needs
	 * parsing first.
	 */
	public void getFollowMeRouteAtResult(int requestId, int index, String duration, String distance, ApiError errorCode);
	/**
	 * Each event carries its position and azimuth as doubles together with its XML text.
	 */
	public void getFollowMeEventAtResult(int requestId, int index, double latitude, double longitude, double angleAzimuth, String eventXML, ApiError errorCode);
	public void followMeStartAtResult(int requestId, ApiError errorCode);
}
