package de.belmeza.yellowfleetapp.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppUtils {

    private final static String TAG = "AppUtils";

    /**
     * URL that can be called internally for testing connectivity to the backend servers.
     * The connection is regarded as working, if the service returns an empty body and a
     * HTTP Status code of 204.
     */
    private static final String YF_IS_ALIVE = "https://map.company.example/is_alive.php";

    public enum UiState {
        NONE,
        HOME,
        MODULE,
        SINGLE,
        MULTI_TERMINAL
    }

    /**
     * Accessor for a global UI state, so that the right UI could be selected based on
     * chosen modules or for a single module. Useful for building main activities. This
     * allows that only a single activity can be used while different view configurations
     * are chosen. I.e. for mobile, tablet and terminal configurations.
     *
     * @return the global UI state as value of {@link UiState}
     */
    public static @NonNull UiState getUIstate() {
        // HOME is the fallback when nothing else matches; NONE is never returned here.
        UiState state = UiState.HOME;
        boolean isSingleModule = ModuleManager.get().isSingleModule();
        boolean isHome = ModuleManager.get().showAsList();

        // ttcMode can only be true when isTerminal() is, so both first branches give
        // MULTI_TERMINAL. ttcMode only adds the legacy migration call.
        boolean ttcMode = isSingleModule && ModuleManager.get().exists(ModuleManager.EModule.WORKTIME_V3.mask())
                && ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL
                && ConfigurationManager.Connection.getDisplayConnectionState() == ConfigurationManager.Connection.ExternalConnectionState.CONNECTED
                && MainUIConfigurator.instance().isTerminal();

        if (ttcMode) {
            // Runs every time this branch is taken, so the migration must tolerate repeated calls.
            MainUIConfigurator.instance().migrateLegacyTTC(YellowFleetApp.upgradeStatus(), YellowFleetApp.previousAppVersion());
            state = UiState.MULTI_TERMINAL;
        } else if (MainUIConfigurator.instance().isTerminal()) {
            state = UiState.MULTI_TERMINAL;
        } else if (isSingleModule) {
            state = UiState.SINGLE;
        } else if (isHome) {
            state = UiState.MODULE;
        }

        return state;
    }

    public static void stop(Activity activity) {
       // A negative delay finishes and exits without any relaunch.
       restart(activity, -1);
    }

    public static void restart() {
        restart(null, 0);
    }

    public static void restart(Activity activity) {
       restart(activity, 0);
    }

    /**
     * Terminate the app - return to the launcher. If parameter {@code restartInMillis} > 0, then
     * the app is restarted after the given time period.
     *
     * @param activity        The caller's activity (can be {@code null})
     * @param restartInMillis Time to wait do restart the app, if value > 0.
     *                        Note: values < 0 only finish the application
     */
    public static void restart(Activity activity, int restartInMillis) {

        Log.d(TAG, "stop()");

        if (activity != null) {
            activity.finish();
            activity.moveTaskToBack(true);
        }

        if (restartInMillis >= 0) {
            try {
                // requireNonNull throws when the package has no launcher entry. The catch logs it
                // and the process still exits below.
                Intent mStartActivity = Objects.requireNonNull(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()));
                // CLEAR_TASK together with NEW_TASK starts a fresh task and drops the old
                // activities. NEW_TASK is also required because the start happens from the
                // application context.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (restartInMillis == 0) {
                    // A delay of 0 starts the launcher activity directly, right before the process
                    // exits.
                    startActivity(getContext(), mStartActivity);
                } else {
                    // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), 1358, mStartActivity, pendingIntentAdjustFlag(PendingIntent.FLAG_ONE_SHOT));
                    AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    if (mgr != null) {
                        long at = System.currentTimeMillis() + restartInMillis;
                        Log.d(TAG, "restart() at "+DateTimeUtils.toLogString(at));
                        // RTC, not RTC_WAKEUP: a sleeping device relaunches only when it next
                        // wakes. A missing exact-alarm permission throws here and is handled by
                        // the catch.
                        mgr.setExactAndAllowWhileIdle(AlarmManager.RTC, at, mPendingIntent);
                    }
                }
            } catch (Exception e) {
                Logger.get().e(TAG, "stop", e);
            }
        }
        // Reached in every case, also after failures, so this method never returns to its caller.
        System.exit(0);
    }

    /**
     * Restart the application. This methods allows the application to restart itself with
     * waiting a given time to kick off.<br>
     * If the delayed restart fails and {@code messageNum > 0}, a message with this number and
     * the error message is sent via {@link PNAProcessor}.
     *
     * @param delayedInMillis Time to wait before start up the app; note that it can happen,
     *                        that the app will probably not started, if the current process
     *                        will be stopped before the next restart point. For value 0,
     *                        restart will be called immediately, without waiting.
     * @param messageNum      The internal message number to report a failure; no message is
     *                        sent for values ≤ 0
     */
    public static void restartDelayed(long delayedInMillis, int messageNum) {

        // A delay of 0 restarts synchronously on the calling thread, and that call never returns.
        // A negative delay takes the async path, where Thread.sleep throws
        // IllegalArgumentException; that is reported through the failure handler.
        if (delayedInMillis == 0) {
            restart();
        } else {
            ChainableFuture.runAsync(() -> {
                        Thread.sleep(delayedInMillis);
                        AppUtils.restart();
                    }
            ).whenCompleteAsync(Logger.onFailedResult(TAG, "restartDelayed() failed", e -> {
                if (messageNum > 0) {
                    // Value slot 1 carries the exception message; nothing is sent for message
                    // numbers of 0 or less.
                    PNAProcessor.number(messageNum).addValues(1, e.getMessage()).handle();
                }
            }));
        }
    }

    /**
     * Convenience method to start an activity exactly like {@link Context#startActivity(Intent)}, but hide
     * all exceptions. If an exception during {@link Context#startActivity(Intent)} is thrown, the exception
     * is ignored by calling this method.
     * @param intent the activity class to start
     */
    public static void startActivity(Context context, Class<?> intent) {
        // Builds an explicit intent without NEW_TASK. Starting it from a non-activity context
        // fails, and that failure is swallowed too.
        startActivity(context, new Intent(context, intent));
    }

    /**
     * Convenience method to start an activity exactly like {@link Context#startActivity(Intent)}, but hide
     * all exceptions. If an exception during {@link Context#startActivity(Intent)} is thrown, the exception
     * is ignored by calling this method.
     * @param intent the intent to start
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            // Every exception, e.g. ActivityNotFoundException, is dropped; the caller cannot tell
            // whether anything started.
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Check whether the calling thread is the main loop thread.
     *
     * @throws NetworkOnMainThreadException is thrown when the caller is not running in the main loop.
     */
    public static void checkMainThread() throws NetworkOnMainThreadException {
        Looper looper = Looper.myLooper();
        // Throws on any thread without a looper or with a non-main looper; returns normally only
        // on the main thread.
        if (looper == null || looper != Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * Function runs the code in the main loop of the applications. This might
     * be very useful for functions such as UI stuff, that must be run in the UI context.
     * Failures are logged.
     *
     * @param r runnable to be executed in the main loop
     */
    public static void runOnMainLoop(@NonNull Runnable r) {
        // Failures inside r are only logged, never propagated to the caller.
        ChainableFuture.runAsyncUI(r::run).whenCompleteAsync(Logger.onFailedResult(TAG, "runOnMainLoop() failed"));
    }

    public static void runOnThread(@NonNull Runnable r) {
        ChainableFuture.runAsync(r::run).whenCompleteAsync(Logger.onFailedResult(TAG, "runOnThread() failed"));
    }

    @SuppressWarnings("SameParameterValue")
    private static Context getContext() {
        return YellowFleetApp.getAppContext();
    }

    /**
     * Convenience method to call a {@link Toast} with given string id and display it immediately.
     * @param resId the string resource id, that specifies the string to show
     * @param isLongDuration {@code true} for a long duration, else a short one
     */
    public static void toast(int resId, boolean isLongDuration) {
        toast(getContext().getString(resId), -1, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Convenience method to call a {@link Toast} with given string id and display it immediately.
     * @param resId the string resource id, that specifies the string to show
     * @param duration the duration of toast display {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public static void toast(int resId, int duration) {
        toast(getContext().getString(resId), -1, duration);
    }

    /**
     * Convenience method to call a {@link Toast} with default gravity and display it immediately.
     * @param text the text to show
     * @param isLongDuration {@code true} for a long duration, else a short one
     */
    public static void toast(String text, boolean isLongDuration) {
        toast(text, -1, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Convenience method to call a {@link Toast} with given gravity and display it immediately.
     *
     * @param text the text to show
     * @param gravity the gravity value of gravity
     * @param isLongDuration {@code true} for a long duration, else a short one
     */
    public static void toast(String text, int gravity, boolean isLongDuration) {
        toast(text, gravity, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Convenience method to call a {@link Toast} with given gravity and display it immediately.
     *
     * @param resId the string resource id, that specifies the string to show
     * @param gravity the gravity for display place of the toast (only for api level < 30)
     * @param isLongDuration {@code true} for a long duration, else a short one
     */
    public static void toast(int resId, int gravity, boolean isLongDuration) {
        toast(getContext().getString(resId), gravity, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /** Convenience method to call a {@link Toast} with given gravity and display it immediately.
     *
     * @param text the text to show
     * @param gravity the gravity for display place of the toast (only for api level < 30)
     * @param duration the duration of toast display {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public static void toast(String text, int gravity, int duration) {
        // Built on the UI thread, so all toast variants can be called from any thread.
        ChainableFuture.runAsyncUI(() -> {
            Toast toast = Toast.makeText(getContext(), text, duration);
            // -1 keeps the default position. From API 30 (R) setGravity has no effect on text
            // toasts, so it is skipped there.
            if(gravity != -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        });
    }

    /**
     * Shows a toast with an animated success icon at the bottom of the screen.
     *
     * @param text the text to show
     * @param duration {@code true} for a long duration, else a short one
     */
    public static void successToast(CharSequence text, boolean duration) {
        ChainableFuture.runAsyncUI(() -> {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.toast_success, null);

            ImageView img = layout.findViewById(R.id.success_image);

            AnimatedVectorDrawableCompat d = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.success_anim_vec);
            img.setImageDrawable(d);

            // The drawable came from AnimatedVectorDrawableCompat, which implements Animatable;
            // start() begins the success animation.
            Animatable a = (Animatable) img.getDrawable();
            a.start();

            TextView textView = layout.findViewById(R.id.toast_text);
            textView.setText(text);

            // Custom-view toasts are deprecated from API 30, and apps targeting it cannot show
            // them from the background.
            Toast toast = new Toast(getContext());
            // The y offset of 100 is in pixels, so the gap above the bottom edge varies with
            // screen density.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(layout);

            toast.show();
        });
    }

    public static void toastNewDesign(@StringRes int text, boolean duration, boolean success) {
        toastNewDesign(YellowFleetApp.getAppContext().getString(text),duration,success);
    }

    public static void toastNewDesign(CharSequence text, boolean duration, boolean success) {
        // Application context, so the toast holds no reference to an activity.
        Context ctx = YellowFleetApp.getAppContext();

        ChainableFuture.runAsyncUI(() -> {
            @SuppressLint("InflateParams")
            View layout = LayoutInflater.from(ctx).inflate(success ? R.layout.toast_new_design : R.layout.toast_new_design_negative, null);

            TextView textView = layout.findViewById(R.id.toast_text);
            textView.setText(text);

            Toast toast = new Toast(ctx);
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        });
    }

    public static String getColor(){
        // Each entry is XOR-ed with d and its low 16 bits are kept as one char. The entries and d
        // must therefore change together.
        final long d = 0x19712021L;
        final int[] ar = {
                421077065, 419766357, 419766357, 419504209, 419569746, 424353819, 425598990, 425598990, 421273676,
                420487232, 419504209, 425664527, 419962968, 420749380, 421339213, 421339213, 421404750, 419831894,
                420945991, 421404750, 420028505, 425664527, 420814917, 420749380, 425598990, 420749380, 420028505,
                419766357, 420749380, 419635283, 421470287, 420487232, 421339213, 425598990, 420945991, 421339213,
                420749380, 420749380, 419766357, 425598990, 419569746, 420749380, 421470287, 420814917, 422453374,
                421339213, 421404750, 420880454, 422453374, 421273676, 420487232, 421011528, 421339213, 425664527,
                419504209, 421077065, 419504209
        };

        StringBuilder sb = new StringBuilder();
        // -- decode
        long temp;
        for (int i = 0; i < ar.length; i++) {
            temp =  ar[i];
            temp ^= d;
            temp &= 0xFFFF;
            sb.append((char) temp);
        }
        return sb.toString();
    }

    /**
     * Performs a short connection test against the backend server and returns the Future to evaluate the result.
     * This method in general doesn't throw exceptions except the completion stage is canceled.
     *
     * @return A completable future which terminates with {@code true} is a server connection is available.
     */
    public static ChainableFuture<Boolean> determineYfConnectivity() {
        // The holder lets the completion stage disconnect even when reading the response throws.
        // getAndSet(null) makes that disconnect happen at most once.
        final var urlConn = new AtomicReference<HttpURLConnection>(null);
        // openConnection does not contact the server; the request is sent by getResponseCode in
        // the next stage. The result is true only for status 204 with a content length of 0 or
        // less, so an unknown length (-1) counts as empty.
        return ChainableFuture.produceAsync(() -> {
            urlConn.set((HttpURLConnection) new URL(YF_IS_ALIVE).openConnection());
            return urlConn.get();
        }).thenApplyAsync(x -> x.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
                && x.getContentLength() <= 0, ChainableFuture.de())
                .whenCompleteAsync((b, t) -> {
                    HttpURLConnection v = urlConn.getAndSet(null);
                    if (v != null) {
                        v.disconnect();
                    }
                });
    }

    /**
     * Convenience method to get a {@code byte[]} from a String by using the given encoding.
     * This is the same as {@code string.getBytes(Charset.forName(charset))}.
     *
     * @param src the source string
     * @param charset the character encoding
     * @return the result character data in a byte array
     */
    public static byte[] fromString(String src, String charset) throws UnsupportedEncodingException {
        // A null src throws NullPointerException; an unknown or illegal charset name throws from
        // Charset.forName.
        return src.getBytes(Charset.forName(charset));
    }

    public static <F extends Fragment> void askForChangeTheme(@NonNull F f) {
        BaseDialogInline.advance(f, 1,
                new BaseDialog.Builder(f)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.theme_change_warning)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(R.string.no)
                        .setCancelable(false)
                        .setCancelableByNav(false),
                (dialog, result) -> {
                    // Action 6 restarts the whole process, action 5 only recreates the hosting
                    // activity, and any other result does nothing here.
                    if (result.action() == BaseDialog.ACTION_POSITIVE) {
                        restart();
                    } else if (result.action() == BaseDialog.ACTION_NEGATIVE) {
                        dialog.requireActivity().recreate();
                    }
                }
        ).showForResult(f, 1);
    }

    /**
     * Accessor class to monitor whether the app is in the foreground. Callers increment the
     * counter when an activity becomes visible and decrement it when it becomes invisible.
     */
    public static class ForegroundDetector {

        /**
         * Created lazily under the class lock through the synchronized instance().
         */
        private static ForegroundDetector gMe = null;
        /**
         * Counts visible activities, so every inc needs a matching dec. An extra dec drives the
         * count negative, and a later inc then no longer reaches a positive value right away.
         */
        private final AtomicInteger gForegroundRef = new AtomicInteger(0);

        /**
         * @return the single instance of {@link ForegroundDetector}
         */
        synchronized public static ForegroundDetector instance() {
            if(gMe == null) gMe = new ForegroundDetector();
            return gMe;
        }

        private ForegroundDetector() {}

        /**
         * Called when an activity moves to the foreground.
         */
        public void inc() {
            gForegroundRef.getAndIncrement();
        }

        /**
         * Called when an activity becomes completely invisible. Note: this does not necessarily
         * mean that the app is invisible in the system's display.
         */
        public void dec() {
            gForegroundRef.getAndDecrement();
        }

        /**
         * @return {@code true} if the application is visible (in the foreground), {@code false} if
         * the app is invisible (in the background)
         */
        public boolean isInForeground() {
            // Only a positive count means foreground; zero or a negative count means background.
            return (gForegroundRef.get() > 0);
        }
    }

    public static Map<String, String> loadSpecialText(Context context, String tag) throws Exception {
        // try-with-resources closes the raw resource stream after parsing, also when parsing
        // throws.
        try (InputStream stream = context.getApplicationContext().getResources().openRawResource(R.raw.special_texts)) {
            return parseSpecialText(stream, tag);
        }
    }

    public static Map<String, String> parseSpecialText(InputStream stream, String tag) throws Exception {
        Map<String, String> result = new HashMap<>();
        String attrName;
        String attrLang;
        String attrText;

        final var dbf = DocumentBuilderFactory.newInstance();
        final var db = dbf.newDocumentBuilder();
        final var doc = db.parse(stream);
        // Every "string" element anywhere in the document, in document order.
        final NodeList nl = doc.getElementsByTagName("string");

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NamedNodeMap attr = n.getAttributes();
            // Every element needs a name attribute, even those for other tags; one missing name
            // fails the whole parse.
            Node at = attr.getNamedItem("name");
            if (at == null) {
                throw new IllegalArgumentException("name attribute missing");
            } else {
                attrName = at.getNodeValue();
            }
            if (attrName.equals(tag)) {
                // The lang attribute and the text are only required for elements whose name
                // matches tag.
                at = attr.getNamedItem("lang");
                if (at == null) {
                    throw new IllegalArgumentException("lang attribute missing");
                } else {
                    attrLang = at.getNodeValue();
                }

                // Only the first child's value is used. Text split by a comment keeps just its
                // first part, and a first child that is an element has a null value, which raises
                // "text missing".
                attrText = n.getFirstChild().getNodeValue();
                if (attrText == null)
                    throw new IllegalArgumentException("text missing");

                // A duplicate lang for the same tag overwrites the earlier one. When nothing
                // matches, the result is an empty map.
                result.put(attrLang, attrText);
            }
        }

        return result;
    }

    public static int extractVersionCode(PackageInfo pi) {
        // getLongVersionCode holds versionCodeMajor in its upper 32 bits; the int cast drops them.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? (int)pi.getLongVersionCode() : pi.versionCode;
    }

    /** Adjust PendingIntent flags to always have {@link PendingIntent#FLAG_IMMUTABLE} set */
    public static int pendingIntentAdjustFlag(int flag) {
        // Every PendingIntent built with this helper is immutable, so the sender cannot fill in
        // the intent. From API 31 every PendingIntent must declare its mutability.
        return flag | PendingIntent.FLAG_IMMUTABLE;
    }

    public static Intent combineLauncher(Context context, String action) {
        // null falls back to the app context; any other context is replaced by its application
        // context.
        context = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();
        return switch (action) {
            // These settings screens concern a single app and take a "package:" URI naming this
            // app; all other actions get a plain intent.
            case Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
                    -> new Intent(action, Uri.parse("package:" + context.getPackageName()));
            default -> new Intent(action);
        };
    }

    public static void launchSystemSetting(Context context, String action, Consumer<Throwable> completion) {
        context = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();
        try {
            // NEW_TASK is required because the activity is started from the application context.
            context.startActivity(combineLauncher(context, action).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            if(completion != null) {
                try {
                    // Exceptions thrown by completion are dropped. It is only called on failure,
                    // never on success.
                    completion.consume(t);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Class to build and show a 'SnackBar', displays an info bar at the top or bottom of
     * the screen. This class uses the {@link Snackbar} implementation, adjusts the design
     * and auto-hides after some time or (custom) duration.
     */
    public static class YFSnackBar {

        @SuppressWarnings("SpellCheckingInspection")
        public enum WarnLevel {
            /**
             * The second value is an index into the attribute array in show(), not a resource id;
             * the order 0 to 4 must match that array.
             */
            ERROR                   (R.drawable.ic_warning_mono,    0),
            SUCCESS                 (R.drawable.ic_check_circle,    1),
            QUESTION                (R.drawable.ic_question,        2),
            WARNING                 (R.drawable.ic_error,           3),
            INFO                    (R.drawable.ic_info,            4);

            final private int icon;
            final private int background;

            WarnLevel(int iconResId, int backgroundResId)
                {this.icon=iconResId; this.background=backgroundResId;}
        }

        final private LayoutInflater mInflater;
        final private View mParentView;
        final private Context mContext;
        private WarnLevel mWarnLevel = WarnLevel.INFO;
        private int mBottomMargin;
        private String mMessage = "";

        private int mDuration = Snackbar.LENGTH_SHORT;

        /**
         * A constructor for create a {@link YFSnackBar}
         * @param parentView A parent view that 'Snackbar' can be plugged in
         */
        private YFSnackBar(@NonNull Context context, @NonNull View parentView) {
            mContext = context;
            mParentView = parentView;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Creates a {@link YFSnackBar}
         * @param parentView A parent view that 'Snackbar' can be plugged in
         */
        public static YFSnackBar instance(@NonNull Context context, @NonNull View parentView) {
            return new YFSnackBar(context, parentView);
        }

        /**
         * Specify warn level which in effects a predetermined layout
         *
         * @param warnLevel a warn level
         * @return current {@link YFSnackBar}
         */
        public YFSnackBar setWarnLevel(WarnLevel warnLevel) {
            mWarnLevel = warnLevel;
            return this;
        }

        /**
         * Specify message to be shown
         *
         * @param message A message to be shown
         * @return current {@link YFSnackBar}
         */
        public YFSnackBar setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Specify the duration of visibility
         *
         * @param duration the display duration
         * @return current {@link YFSnackBar}
         */
        public YFSnackBar setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        /**
         * Specify distance from bottom of the screen
         * @param bottomMargin Distance from bottom of the screen
         * @return current {@link YFSnackBar}
         */
        public YFSnackBar setBottomMargin(int bottomMargin) {
            mBottomMargin = bottomMargin;
            return this;
        }

        /**
         * Show the {@link YFSnackBar}
         */
        public void show() {

            TypedArray typedArray = null;

            try {

                // The order must match the WarnLevel background indices: error 0, success 1,
                // question 2, warning 3, info 4.
                typedArray = mContext.obtainStyledAttributes(new int[] {R.attr.yfSnackBarBkError,
                        R.attr.yfSnackBarBkSuccess, R.attr.yfSnackBarBkQuestion, R.attr.yfSnackBarBkWarning, R.attr.yfSnackBarBkInfo});

                // Empty text, because all content comes from the layout added below.
                Snackbar snackbar = Snackbar.make(mParentView, "", mDuration);
                View snackbarView = snackbar.getView();

                // The cast assumes the Snackbar view uses margin layout params; only the bottom
                // margin is set.
                final ViewGroup.LayoutParams snackBarLayoutParams = snackbarView.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) snackBarLayoutParams).setMargins(0, 0, 0, mBottomMargin);
                snackbarView.setLayoutParams(snackBarLayoutParams);

                snackbarView.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.bk_mono_transparent_round, null));

                // Get the snackbar's layout view
                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbarView;

                // Inflated without a parent, so the layout_ attributes of its root are not
                // applied.
                View viewSnackBar = mInflater.inflate(R.layout.yf_snack_bar, null);
                LinearLayout llBackground = viewSnackBar.findViewById(R.id.ll_Background);

                TextView tv_message = viewSnackBar.findViewById(R.id.tv_message);
                View iv_close = viewSnackBar.findViewById(R.id.iv_close);
                AppCompatImageView iv_icon = viewSnackBar.findViewById(R.id.iv_icon);

                tv_message.setText(mMessage);
                iv_icon.setImageResource(mWarnLevel.icon);
                llBackground.setBackground(typedArray.getDrawable(mWarnLevel.background));
                iv_close.setOnClickListener(v -> snackbar.dismiss());

                // Add the view to the Snackbar's layout
                layout.addView(viewSnackBar, 0);

                snackbar.show();

            } finally {
                // Released in finally, also when inflation or a view lookup throws.
                if(typedArray!=null)
                    typedArray.recycle();
            }
        }
    }
}
