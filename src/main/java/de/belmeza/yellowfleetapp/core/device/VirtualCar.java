/*
 * Manages this device's link to a virtual car on the fleet server. It reads the current link with
 * a cached GET, creates a link with a POST of an IMEI and hash, and removes it with a DELETE after
 * the user confirms in a yes/no dialog. Creating or removing a link drops the cached GET response,
 * so the next lookup of the current link asks the server again. Server JSON is turned into a
 * parcelable IVehicle; a response without a usable device becomes a null vehicle. Helpers build
 * highlighted text for a vehicle and turn future results into success or failure callbacks.
 */
package de.belmeza.yellowfleetapp.core.device;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
public class VirtualCar
{
    private static final String TAG     = "VirtualCarConnection";
    // Used as seconds for both the connection and read timeouts of every request here.
    private static final long TIMEOUT   = 30;

    // Pairs the vehicle from current(), which is null when the server reports no usable device,
    // with the caller's own value so both arrive in one result.
    public record VehicleWithParam<T>(IVehicle vehicle, T parameter)
    {
        public boolean hasVehicle()
        {
            return vehicle != null;
        }
    }

    public interface IVehicle extends Parcelable
    {
        /**
         * Every IVehicle read back from a Parcel is rebuilt as a Vehicle, so the read order in
         * Vehicle(Parcel) must stay in step with Vehicle.writeToParcel.
         */
        static final Creator<IVehicle> CREATOR = new Creator<IVehicle>()
        {
            @Override
            public IVehicle createFromParcel(Parcel parcel)
            {
                return new Vehicle(parcel);
            }

            @Override
            public IVehicle[] newArray(int size)
            {
                return new IVehicle[size];
            }
        };

        String name();

        String licensePlate();

        String boxType();

        boolean reconnected();
    }

    @Keep
    private static class Vehicle implements IVehicle
    {
        private final String mName;
        private final String mLicensePlate;
        private final String mBoxType;
        private final boolean mReconnected;

        /**
         * Reads in the same order writeToParcel writes: name, plate, box type, then the flag
         * stored as an int.
         */
        private Vehicle(Parcel parcel)
        {
            mName = parcel.readString();
            mLicensePlate = parcel.readString();
            mBoxType = parcel.readString();
            mReconnected = parcel.readInt() != 0;
        }

        /**
         * Accepts two response shapes. Without connected_devices_count, the count becomes -1, the
         * device comes from connected_device, and reconnected is true only when status is
         * "ALREADY_CONNECTED". With a count, only the first entry of connected_devices is used and
         * reconnected is always false. For example, a count of 0 leaves device null and all three
         * strings null.
         */
        private Vehicle(JSONObject json) throws JSONException
        {
            int devicecount = json.has("connected_devices_count") ? json.getInt("connected_devices_count") : -1;
            if (devicecount < 0)
                mReconnected = json.getString("status").equals("ALREADY_CONNECTED");
            else
                mReconnected = false;

            JSONObject device = null;
            if (devicecount < 0)
                device = json.getJSONObject("connected_device");
            else if (devicecount > 0)
            {
                // When the count is above zero, only element 0 is read, so any further devices in
                // the array are ignored.
                JSONArray jsonArray = json.getJSONArray("connected_devices");
                device = jsonArray.getJSONObject(0);
            }

            if (device != null)
            {
                mName = device.getString("name");
                mLicensePlate = device.getString("license_plate");
                // A missing box object throws a JSONException, but a box with no type falls back
                // to "N/A".
                JSONObject box = device.getJSONObject("box");
                mBoxType = box.optString("type", "N/A");
            }
            else
            {
                mName = null;
                mLicensePlate = null;
                mBoxType = null;
            }
        }

        /**
         * Callers turn a Vehicle that fails this check into null, so a vehicle that is passed on
         * always has all three strings set.
         */
        private boolean isValid()
        {
            return mName != null && mLicensePlate != null && mBoxType != null;
        }

        @Override
        public String name()
            {
                return mName;
            }

        @Override
        public String licensePlate()
            {
                return mLicensePlate;
            }

        @Override
        public String boxType()
            {
                return mBoxType;
            }

        @Override
        public boolean reconnected()
        {
            return mReconnected;
        }

        @Override
        public int describeContents()
            {
                return 0;
            }

        @Override
        public void writeToParcel(Parcel parcel, int i)
        {
            // The write order must match the read order in Vehicle(Parcel); the boolean is stored
            // as 1 or 0.
            parcel.writeString(mName);
            parcel.writeString(mLicensePlate);
            parcel.writeString(mBoxType);
            parcel.writeInt(mReconnected ? 1 : 0);
        }
    }

    // Builds the GET for the device's IMEI. The same built request is rebuilt in saveNewConnection
    // and disconnect to find and remove its cached response.
    public static ChainableFuture<ApiRequest> makeGetRequest()
    {
        return ApiUtils.<ApiRequest>makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.GET_CONNECT_CAR, DeviceIdentification.get().getImei())
                                                      .setMethod(ApiRequest.Method.GET))
                       .hostAsync();
    }

    // With purge set, the cache setting passed is 0 seconds instead of 1 hour; the second value is
    // 1 day either way. The vehicle, or null, is combined with the result of param, and failures
    // are logged.
    public static <T> ChainableFuture<VehicleWithParam<T>> current(boolean purge, ChainableFuture<T> param)
    {

        return ApiProcessor.request(makeGetRequest())
                           .setReadTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .setConnectionTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .enqueueWithCache(YellowFleetApp.getAppContext(), purge ? new CacheTTL.InPlaceCacheUsage(0, 1, TimeUnit.SECONDS, TimeUnit.DAYS) :
                                                                                     new CacheTTL.InPlaceCacheUsage(1, 1, TimeUnit.HOURS, TimeUnit.DAYS))
                           .thenApplyAsync(json -> {
                               // A malformed response throws a JSONException here, which fails the
                               // returned future.
                               Vehicle v = new Vehicle(json);
                               return v.isValid() ? v : null;
                           })
                           .thenCombineAsync(param, VehicleWithParam::new)
                           .whenCompleteAsync(Logger.onFailedResult(TAG, "Fetching of the current virtual connection failed."));
    }

    // Posts p.first as "imei" and p.second as "hash". After param completes and before the request
    // is sent, the device IMEI is checked, and a SecurityException fails the whole chain. The
    // response goes through saveNewConnection.
    public static ChainableFuture<IVehicle> establish(ChainableFuture<Pair<String, String>> param)
    {
        Context context  = YellowFleetApp.getAppContext();

        return ApiProcessor.request(ApiUtils.<Pair<String, String>>makeWeakRequest((b, p) -> b.setMethod(ApiRequest.Method.POST)
                                                                                              .setUrlPath(FleetCommands.Cmd.CONNECT_CAR, DeviceIdentification.get().getImei())
                                                                                              .setContent(new JSONObject().put("imei", p.first)
                                                                                                                          .put("hash", p.second)))
                                                              .noConsistencyCheck()
                                                              .hostAsync(param, p -> {
                                                                  // Runs as the mapping step of hostAsync, so the
                                                                  // check uses the device state at send time, not at
                                                                  // call time.
                                                                  if (!DeviceIdentification.get().isImeiValid())
                                                                      throw new SecurityException("This device is not authorized.");
                                                                  return p;
                                                              }))
                           .setConnectionTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .setReadTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .enqueue(context)
                           .thenApplyAsync(VirtualCar::saveNewConnection)
                           .whenCompleteAsync(Logger.onFailedResult(TAG, "Establishing of a virtual connection failed"));
    }

    // Runs on the async stage after the POST response. It waits on get() to rebuild the GET
    // request, so the stale cached entry for the current link is gone before the new vehicle is
    // returned.
    private static IVehicle saveNewConnection(JSONObject json) throws Throwable
    {
        ApiRequest get  = makeGetRequest().get();
        ApiCore.removeApiCacheFor(YellowFleetApp.getAppContext(), get, DeviceIdentification.get().getImei()); // drop the cached state of the current connection
        Vehicle v = new Vehicle(json);
        return v.isValid() ? v : null;
    }

    // Sends a DELETE for this device's IMEI. The authorization check runs inside the builder
    // lambda, so an unauthorized device throws there instead of sending the request.
    private static ChainableFuture<Void> disconnect()
    {
        Context context = YellowFleetApp.getAppContext();

        return ApiProcessor.request(ApiUtils.makeRequest(b -> {
                               if (!DeviceIdentification.get().isImeiValid())
                                   throw new SecurityException("This device is not authorized.");

                               b.setMethod(ApiRequest.Method.DELETE)
                                .setUrlPath(FleetCommands.Cmd.DISCONNECT_CAR, DeviceIdentification.get().getImei());
                            })
                            .noConsistencyCheck()
                            .hostAsync())
                           .setConnectionTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .setReadTimeout(TIMEOUT, TimeUnit.SECONDS)
                           .enqueue(context)
                           .thenAcceptAsync(json -> {
                               // getString throws if the response has no status field, and then
                               // the cache removal on the next line does not run.
                               Logger.get().d(TAG, "Disconnect car: " + json.getString("status"));
                               ApiCore.removeApiCacheFor(context, makeGetRequest().get(), DeviceIdentification.get().getImei()); // drop the cached state of the current connection
                            });
    }

    // Puts the license plate into the string resource in place of "{0}", then marks the plate bold
    // and in the given color. Example: "Linked to {0}" with plate "AB 12" gives idx 10, and both
    // spans cover 10 to 15. The index from the template still fits the result because nothing
    // before the first placeholder changes. Only the first occurrence is styled.
    public static CharSequence formatFor(IVehicle vehicle, @StringRes int text, @ColorRes int color)
    {
        Context context = YellowFleetApp.getAppContext();

        String origin = context.getString(text);
        int idx = origin.indexOf("{0}");
        String license = vehicle.licensePlate();
        String replaced = origin.replace("{0}", license);

        SpannableString spannable = new SpannableString(replaced);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + license.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ImageManipulation.getColor(context, color)), idx, idx + license.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // Wraps the two callbacks for use as a future's completion handler on an IVehicle result.
    public static Completer<IVehicle> onComplete(Consumer<IVehicle> success, Consumer<String> fail)
    {
        return new CompleterLocal(success, fail);
    }

    // Reads the CAR_CONNECT_EASY_DISCONNECT car property; any non-zero value gives true. Any
    // exception while acquiring or reading it, including a missing property, gives false instead
    // of a failed future.
    @SuppressWarnings("ConstantConditions")
    public static ChainableFuture<Boolean> easyDisconnect(ApiUtils.CacheDefines defines)
    {
        return ChainableFuture.produceAsync(() -> {
            try
            {
                return CarProperties.acquire(defines, CarProperties.Property.CAR_CONNECT_EASY_DISCONNECT).get()
                                                    .get(CarProperties.Property.CAR_CONNECT_EASY_DISCONNECT)
                                                    .asInt() != 0;
            }
            catch(Throwable th)
            {
                return false;
            }
        });
    }

    // Entry point for a Fragment; the activity argument and its callback stay null.
    public static <F extends Fragment> void askDisconnect(F fragment, Consumer<F> success)
        {
            askDisconnectIntern(null, fragment, null, success);
        }

    // Entry point for an activity; the fragment argument and its callback stay null.
    public static <F extends AppCompatActivity> void askDisconnect(F activity, Consumer<F> success)
        {
            askDisconnectIntern(activity, null, success, null);
        }

        // Exactly one of activity and fragment is non-null. That choice picks the dialog builder
        // and the inline advance variant, and it decides which success consumer is run. Answering
        // no, or dismissing the dialog, does nothing.
        @SuppressWarnings("unchecked")
        private static <F extends Fragment, A extends AppCompatActivity> void askDisconnectIntern(A activity, F fragment, Consumer<A> successActivity, Consumer<F> successFragment)
        {
            BaseDialog.Builder builder = (activity == null) ? new BaseDialog.Builder(fragment) : new BaseDialog.Builder(activity);
            builder.setTitle(R.string.virtual_car_title)
                   .setMessage(R.string.virtual_car_ask_disconnect)
                   .setPositiveButton(R.string.yes)
                   .setNegativeButton(R.string.no);

            // The dialog result is wrapped in LocalData, with only the host that answered set.
            Consumer<LocalData<F, A>> result = d -> {
                if (d.result.action() == BaseDialog.ACTION_POSITIVE)
                {
                    // Registers a running action for the virtual car module. The completer must be
                    // marked either failed or successful in the callback below.
                    ActionManager.Completer completer = ActionManager.instance().begin(ModuleIdentifiers.VIRTUAL_CAR_CONNECTION);

                    // This callback runs whether or not the DELETE failed. On failure the action
                    // is marked failed and it returns early; only on success is the action marked
                    // successful, the toast shown and the success consumer run.
                    disconnect().whenCompleteUI((r, th) -> {
                        if (th != null)
                        {
                            Logger.get().d(TAG, "Disconnect car failed: " + th.getMessage());
                            completer.makeFailed(th.getMessage());
                            return;
                        }

                        completer.makeSuccess();

                        AppUtils.toast(R.string.virtual_car_decoupled, false);
                        // The host that is non-null in LocalData picks the consumer, matching the
                        // entry point that was used.
                        if (d.activity != null)
                            successActivity.consume(d.activity);
                        else
                            successFragment.consume(d.fragment);
                    });
                }
            };

            // Request code 1 is given to advance and to showForResult, and the two must match for
            // the result to reach this callback.
            BaseDialog.Builder inline = activity != null ? BaseDialogInline.advance(activity, 1, builder, null, (a,r) -> result.consume(new LocalData<F, A>(a, null, r)))
                                     : BaseDialogInline.advance(fragment, 1, builder, (f,r) -> result.consume(new LocalData<F, A>(null, f, r)));
            inline.showForResult(1);
        }

        // Treats a null result as failure. It reports the root cause's message, or the not-found
        // string when the server answered 404.
        private static class CompleterLocal implements Completer<IVehicle>
        {
            private final Consumer<IVehicle>    mSuccess;
            private final Consumer<String>      mFail;

            private CompleterLocal(Consumer<IVehicle> success, Consumer<String> fail)
            {
                mSuccess = success;
                mFail = fail;
            }

            @Override
            public void complete(IVehicle result, Throwable th) throws Throwable
            {
                if (result == null)
                {
                    // Future stages wrap exceptions, so the innermost cause is the one that
                    // carries the API error.
                    while(th.getCause() != null)
                        th = th.getCause();

                    String msg = null;
                    if (th instanceof YfApiException)
                    {
                        var yth = (YfApiException)th;
                        try
                        {
                            // Any exception while reading the status or the resource is ignored,
                            // and the message then falls back to the root cause's own message.
                            msg = yth.httpResponse() == 404 ? YellowFleetApp.getAppContext().getString(R.string.virtual_car_not_found) : yth.getMessage();
                        } catch (Throwable ignore) { }
                    }

                    if (msg == null)
                        msg = th.getMessage();

                    mFail.consume(msg);
                }
                else
                {
                    mSuccess.consume(result);
                }
            }
        }

        // Carries the host that answered the dialog, with the other set to null, together with the
        // dialog result.
        private record LocalData<F extends Fragment, A extends AppCompatActivity>(A activity, F fragment, BaseDialogInline.Result result) { }
}
