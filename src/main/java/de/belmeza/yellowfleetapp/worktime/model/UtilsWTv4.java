/*
 * Offers the shared helpers for the v4 working-time models. It works out two booking options from
 * server settings, falling back to a stored preference. It builds the GET and POST requests for
 * cost centers and activities, and turns the cost-center JSON into CostCenter objects whose
 * activities hold only their id and sort order. fulfillActivities later fills in the names and
 * colors from the activities response and drops entries that are still incomplete.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.api.StatisticManager;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UtilsWTv4
    {
    /**
     * Blocks the calling thread on two server lookups, and WTv4CommonImpl.settings wraps it in
     * produceAsync.
     */
    static Pair<Utils.WithoutCCState, Boolean> determineWTOptions()
        {
        Utils.WithoutCCState without;
        try
            {
            without = Utils.bookWithoutCostCenter(ApiUtils.CacheDefines.NORMAL).get();
            }
        catch( Throwable e )
            {
            // Walks the cause chain down to the innermost exception so that wrapped async failures
            // can be recognised.
            while( e.getCause() != null )
                e = e.getCause();

            // Only a NotAvailableError gives CUSTOM. Any other failure turns booking without a
            // cost center off.
            without = (e instanceof CarProperties.NotAvailableError) ? Utils.WithoutCCState.CUSTOM : Utils.WithoutCCState.ALWAYS_OFF;
            }

        boolean cc;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        try
            {
            cc = (boolean) Utils.createCustomCc(ApiUtils.CacheDefines.NORMAL).get();
            // The server value wins, and the locally stored fallback is removed. A later failed
            // lookup therefore reads false unless the preference is written again.
            prefs.edit().remove("cfg_add_project")
                 .apply();
            }
        catch( Throwable e )
            {
            // fall back to the locally stored setting
            cc = prefs.getBoolean("cfg_add_project", false);
            }

        return Pair.create(without, cc);
        }

    static boolean showWithoutCc(Utils.WithoutCCState state)
        {
        // A null state throws NullPointerException here, because Java throws on a switch over a
        // null enum value.
        switch( state )
            {
            case CUSTOM:
                return ConfigurationManager.Worktime.getShowBookWithoutCostcenter();
            case ALWAYS_ON:
                return true;
            case ALWAYS_OFF:
                return false;
            }

        // Reached only for enum constants that are not listed above.
        return false;
        }

    public static ChainableFuture<ApiRequest> makeCostCentersRequest(String email)
        {
        // The statistic is reported on every call, including calls that only need the request as a
        // cache key, as in createCostCenter.
        StatisticManager.instance().reportCommand(FleetCommands.Cmd.GET_COSTCENTERS_V2, email);
        return ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.GET_COSTCENTERS_V2, email)
                                          .setMethod(ApiRequest.Method.GET))
                       .hostAsync();
        }

    static ChainableFuture<ApiRequest> makeActivitiesRequest()
        {
        return ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.GET_ACTIVITIES_V2)
                                          .setMethod(ApiRequest.Method.GET))
                       .hostAsync();
        }

    static ChainableFuture<ApiRequest> makeCreateCCRequest(String name)
        {
        return ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.CREATE_COSTCENTER)
                                          .setMethod(ApiRequest.Method.POST)
                                          .setContent(new JSONObject().put("name", name)))
                       .hostAsync();
        }

    /**
     * Cost centers come first, in server order. The entry for booking without a cost center is
     * appended at the end, and only when there are no real cost centers or showWithoutCc allows
     * it.
     */
    static List<CostCenter> jsonToCostCenterList(JSONObject costCenterWithActivities, Utils.WithoutCCState tmpWithoutCc) throws JSONException
        {
        final String nameReplacement = "[" + YellowFleetApp.getAppContext().getString(R.string.unknown) + "]";
        final ArrayList<CostCenter> costCenterList = new ArrayList<>();

        // add cost centers
        final JSONArray costCenters = costCenterWithActivities.getJSONArray("costcenters");
        for( int i = 0; i < costCenters.length(); i++ )
            {
            final JSONObject costCenter = costCenters.getJSONObject(i);

            // add activities
            final JSONArray activities = costCenter.getJSONArray("activities");
            final Map<String, Activity> jobActivities = new HashMap<>();

            // Only the id and sort order are stored here, and the names and colors come later from
            // fulfillActivities.
            fillActivitiesRefs(activities, jobActivities);

            costCenterList.add(new CostCenter(costCenter.getString("id")
                                             , costCenter.optString("name", nameReplacement)
                                             , jobActivities));
            }

        // direct activities
        final JSONArray withoutCostCenter = costCenterWithActivities.optJSONArray("without");
        // With no "without" array and, say, zero cost centers, the result is a single CostCenter
        // built from null.
        if( withoutCostCenter == null )
            {
            if( costCenterList.isEmpty() || showWithoutCc(tmpWithoutCc) )
                costCenterList.add(new CostCenter(null));

            return costCenterList;
            }

        // An empty "without" array adds nothing, even when the list of cost centers is empty.
        if( withoutCostCenter.length() > 0 && (costCenterList.isEmpty() || showWithoutCc(tmpWithoutCc)) )
            {
            final Map<String, Activity> jobActivities = new HashMap<>();
            fillActivitiesRefs(withoutCostCenter, jobActivities);

            costCenterList.add(new CostCenter(jobActivities));
            }

        return costCenterList;
        }

    /**
     * Fills the names and colors into referenceMap in place and then removes entries that are
     * still invalid, so the caller's map changes.
     */
    static void fulfillActivities(JSONObject jObj, Map<String, Activity> referenceMap) throws JSONException
        {
        final String nameReplacement = "[" + YellowFleetApp.getAppContext().getString(R.string.unknown) + "]";
        final JSONArray activities = jObj.getJSONArray("activities");

        // An empty map means every activity from the response is taken. Otherwise only ids that
        // are already in the map are completed.
        final boolean fillAll = referenceMap.isEmpty();

        for( int i = 0; i < activities.length(); i++ )
            {
            final JSONObject activity = activities.getJSONObject(i);

            String id = activity.getString("id");
            String name = activity.optString("name", nameReplacement);
            // The color is read as hex and made fully opaque, so "00ff00" becomes 0xff00ff00 and a
            // null or missing color becomes 0xff000000. Integer.parseInt throws for eight-digit
            // values above 7fffffff.
            String hex = activity.isNull("color") ? "0" : activity.optString("color", "0");
            // hex RGB value, always fully opaque
            int color = Integer.parseInt(hex, 16) | 0xff000000;

            Activity act = referenceMap.get(id);
            if( act == null && !fillAll )
                continue;

            // Activities added this way get sort order 0.
            if( act == null )
                referenceMap.put(id, (act = new Activity(id, 0)));

            act.complete(name, color);
            }

        // For example, an id referenced by a cost center but missing from the activities response
        // stays incomplete, and it is logged and removed here.
        for( final Iterator<Map.Entry<String, Activity>> iter = referenceMap.entrySet().iterator(); iter.hasNext(); )
            {
            final Map.Entry<String, Activity> entry = iter.next();
            if( !entry.getValue().isValid() )
                {
                Logger.get().e("WorkingTime", "fulfillActivities: incomplete activity found - " + entry.getValue());
                iter.remove();
                }
            }
        }

    private static void fillActivitiesRefs(JSONArray activities, Map<String, Activity> referenceMap) throws JSONException
        {
        for( int i = 0; i < activities.length(); i++ )
            {
            final JSONObject activity = activities.getJSONObject(i);
            String id = activity.getString("id");

            // optInt gives 0 when "sort" is missing, and a duplicate id replaces the earlier
            // entry.
            referenceMap.put(id, new Activity(id, activity.optInt("sort")));
            }
        }
    }
