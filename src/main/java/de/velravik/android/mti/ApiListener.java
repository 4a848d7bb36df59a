/*
 * Declares the callbacks for Api requests. Most methods match one native Api method by name and
 * receive its requestId together with an ApiError code. onError and infoMsg report errors and
 * informational messages outside that naming pattern.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

public interface ApiListener
{
	public void onError(int requestId, String errorMsg, ApiError errorCode);
	/**
	 * This is the only method without a requestId or an ApiError, so it cannot be matched to a
	 * single request.
	 */
	public void infoMsg(Info infoMessageId, int wParam);
	public void initResult(int requestId, ApiError errorCode);
    public void findServerResult(int requestId, ApiError errorCode);
    public void showServerResult(int requestId, ApiError errorCode);
    public void hideServerResult(int requestId, ApiError errorCode);
    public void stopServerResult(int requestId, ApiError errorCode);
    public void showAppResult(int requestId, ApiError errorCode);
	/**
	 * It keeps the request's name instead of a Result suffix and echoes section and key along with
	 * the value read, so replies for different keys can be told apart.
	 */
	public void getSettingsParameter(int requestId, String section, String key, String value, ApiError errorCode);
	public void setSettingsParameter(int requestId, ApiError errorCode);
	public void customFunctionResult(int requestId, String functionName, String result, ApiError errorCode);
	public void getMapVersionResult(int requestId, String version, ApiError errorCode);
	public void getMaptripVersionResult(int requestId, String version, ApiError errorCode);
    public void getApiVersionResult(int requestId, String version, ApiError errorCode);
	public void setDataUsageMonthlyLimitResult(int requestId, ApiError errorCode);
    public void resetDataUsageMonthlyLimitResult(int requestId, ApiError errorCode);
	/**
	 * Sizes are in kilobytes, the same unit that Api.setDataUsageMonthlyLimit takes.
	 */
	public void getDataUsageMonthlyLimitResult(int requestId, int kilobytes, ApiError errorCode);
	public void getDataUsageRemainingQuotaResult(int requestId, int kilobytes, ApiError errorCode);
    public void enableNetworkConnectionsResult(int requestId, ApiError errorCode);
    /**
     * The flag arrives here as a boolean, whereas the Api call itself returns only an int.
     */
    public void isNetworkConnectionEnabledResult(int requestId, boolean isEnabled, ApiError errorCode);
    public void sendTextResult(int requestId, ApiError errorCode);
}
