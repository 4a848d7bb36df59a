package de.belmeza.lib.common.yfui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.fun.Consumer;

public class GraphicHelper {

    /**
     * Fragments give their host Activity. Any other type, a detached Fragment or a destroyed
     * Activity ends in IllegalStateException. The cast to A is unchecked, so a wrong A fails at
     * the caller.
     */
    @SuppressLint("NewApi")
    public static<A extends Activity,T> A ensureActivityBy(@NonNull T o) {

        // Bei Fragmenten..
        final Activity a;
        if(o instanceof Fragment) a = (((Fragment)o).requireActivity()); else
        if(o instanceof Activity) a = ((Activity) o);

        // ...anderen Framework-Containern
        else
            a = null;

        if(a == null || a.isDestroyed()) throw new IllegalStateException("The parent Activity is not available any more.");
            return (A)a; }

    /**
     * Zieht den Fensterinhalt bis unter die Systemleisten und in die Kamera-Kerbe.
     * @param window Das Fenster der Activity
     * @param isLight Bestimmt die Farbe der Statusleiste
     */
    private static void enableEdgeToEdge(@NonNull Window window, boolean isLight) {

        // DecorView anlegen lassen
        window.getDecorView();

        // Statusleiste einfärben, Navigationsleiste transparent
        window.setStatusBarColor( isLight ? Color.BLACK : Color.WHITE );
        window.setNavigationBarColor(Color.TRANSPARENT);

        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES (SDK < 30)
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS (SDK >= 30)
        final int code;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) code = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        else code = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        final var atts = window.getAttributes();
        // The attributes are written back only when the cutout mode actually changes.
        if(atts.layoutInDisplayCutoutMode != code) {
            atts.layoutInDisplayCutoutMode = code;
            window.setAttributes(atts); }

        // Ab API 29 den vom System erzwungenen Kontrast der Leisten abschalten
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false); } }

    /**
     * Richtet Edge-To-Edge ein (API 28 bis 34) und setzt ab API 30 die Innenabstände des Inhalts
     * anhand der Systemleisten und der Kamera-Kerbe.
     * @param isLightTheme Wird an die Einfärbung der Statusleiste weitergereicht
     * @param propagateOnIMEChange Erhält die Höhe der Tastatur oberhalb der Systemleisten, darf null sein
     */
    @SuppressLint("RestrictedApi")
    public static void handleEdgeToEdgePadding(@NonNull AppCompatActivity act, boolean isLightTheme, @Nullable Consumer<Integer> propagateOnIMEChange) {

        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
            enableEdgeToEdge(act.getWindow(), isLightTheme); }

        // Below API 30 no listener is installed, so the content gets no inset padding from here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            act.findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {

                    // Systemleisten und Kamera-Kerbe als Innenabstand übernehmen
                    final var heap = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                    // This replaces whatever padding the content view had before.
                    view.setPadding(heap.left, heap.top, heap.right, heap.bottom);

                    // Höhe der Tastatur oberhalb der Systemleisten weiterreichen
                    if(propagateOnIMEChange != null) {

                        final var deco = heap.bottom;
                        final var ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                        try {
                            // Keyboard height above the bottom bars, kept between 0 and
                            // ime.bottom. Example: ime.bottom 900 with a 126 px bar gives 774;
                            // with the keyboard closed, 0 - 126 becomes 0.
                            final var delta = NumberCommon.clamp(ime.bottom - deco, 0, ime.bottom);
                            // Exceptions from the consumer are swallowed so inset handling goes
                            // on.
                            propagateOnIMEChange.consume(delta); }

                        catch (Throwable ignored) {} }

                    // Returning CONSUMED stops these insets from being dispatched on to the
                    // content's child views.
                    return WindowInsets.CONSUMED; } }); } }

    /**
     * Converts value from the given TypedValue unit to pixels, rounded; 16 dp at density 2.625
     * gives 42.
     */
    public static int dpToUnit(@NonNull Context context, int unit, int value) {
        return Math.round(TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics())); }

    /**
     * Divides by display density: at density 2.0 a value of 48 gives 24.
     */
    public static int pxToDp(@NonNull Context context, int value) {
        return Math.round(value / context.getResources().getDisplayMetrics().density); }

    public static int dpToPx(@NonNull Context context, int dp) {
        return dpToUnit(context, TypedValue.COMPLEX_UNIT_DIP, dp); }

    public static int spToPx(@NonNull Context context, int sp) {
        return dpToUnit(context, TypedValue.COMPLEX_UNIT_SP, sp); }

    public static void setRippleEffect(@NonNull View view) {
        final var value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId); }

    public static void keyboardHide(@NonNull Activity activity, @Nullable View view) {
        try {
            final var imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a passed or focused view, a new unattached View only supplies the window
            // token.
            if(view == null) view = activity.getCurrentFocus();

            // Ohne fokussierte View eine Hilfs-View für das Fenster-Token nutzen
            imm.hideSoftInputFromWindow((view == null ? new View(activity) : view).getWindowToken(), 0); }

        catch (Throwable ignored) {} }

    public static void setVisibility(@Nullable View view, boolean visible) {
        if(view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE); }

    /**
     * Löst ein Theme-Attribut auf und liefert dessen Wert, sonst den Ersatzwert.
     */
    public static int resolveResRef(@NonNull Context context, int attr, int fallback) {
        if(attr != 0) {
            final var value = new TypedValue();
            // resolveRefs is false, so for a reference attribute data holds the resource id, not
            // the resolved value. Attribute 0 or an unresolvable one yields fallback.
            if(context.getTheme().resolveAttribute(attr, value, false)) return value.data; }

        return fallback; }

    @Nullable
    public static Spanned markUpText(@Nullable String text) {
        return (text == null) ? null : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY); }

    /**
     * Liefert den Wert zur gewählten Position des Spinners, sonst -1.
     */
    public static int getSpinnerSelection(@Nullable Spinner spinner, @Nullable int[] values) {
        // values is indexed by spinner position. -1 also comes back with no selection or a
        // position past the array, so it cannot be told apart from a stored -1.
        if(spinner != null && values != null) {
            final int position = spinner.getSelectedItemPosition();
            if(position >= 0 && position < values.length) return values[position]; }

        return -1; }

    /**
     * Wählt im Spinner die Position, deren Wert dem gesuchten entspricht.
     */
    public static void setSpinnerSelection(@Nullable Spinner spinner, int value, @Nullable int[] values) {
        // The first matching index wins; with no match the selection stays unchanged.
        if(spinner != null && values != null) {
            for(int index = 0; index < values.length; index++) {
                if(values[index] == value) {
                    spinner.setSelection(index);
                    return; } } } }
}
