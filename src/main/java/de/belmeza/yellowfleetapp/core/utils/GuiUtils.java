package de.belmeza.yellowfleetapp.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseScaledActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GuiUtils {
    private static final String TAG = "GuiUtils";

    public static void keyboardHide(Activity activity, View insideView) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = (insideView != null ? insideView : activity.getCurrentFocus());
            // A throwaway View avoids a null dereference when nothing has focus; it is not
            // attached, so its window token is null.
            imm.hideSoftInputFromWindow((view != null ? view : new View(activity)).getWindowToken(), 0);
        } catch (Exception e) {
            Logger.get().e(TAG, "keyboardHide()", e);
        }
    }

    public static void setVisibility(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static int getColor(Context context, int color) {
        try {
            // 0 is treated as "no color resource" and gives black instead of a lookup.
            return (color != 0 ? context.getColor(color) : Color.BLACK);
        } catch (Throwable e) {
            Logger.get().e(TAG, "getColor()", e);
            return Color.BLACK;
        }
    }

    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            Logger.get().e(TAG, "getColor()", e);
            return Color.DKGRAY;
        }
    }

    public static int dpToUnit(Context context, int unit, int dps) {
        try {
            // Falls back to the application context when the given context has no resources.
            return Math.round(TypedValue.applyDimension(unit, dps, (context.getResources() == null ? YellowFleetApp.getAppContext() : context).getResources().getDisplayMetrics()));
        } catch (Exception e) {
            Logger.get().e(TAG, "dpToUnit()", e);
            return 0;
        }
    }

    public static int pxToDp(Context context, int dps) {
        try {
            // Divides by the screen density and rounds half up, e.g. 20 at density 2.0 gives
            // 10, 5 at density 1.5 gives 3.
            final float scale = (context.getResources() == null ? YellowFleetApp.getAppContext() : context).getResources().getDisplayMetrics().density;
            return (int) (dps / scale + 0.5f);
        } catch (Exception e) {
            Logger.get().e(TAG, "pxToDp()", e);
            return 0;
        }
    }

    public static int dpToPx(Context context, int dps) {
        return dpToUnit(context, TypedValue.COMPLEX_UNIT_DIP, dps);
    }

    public static int spToPx(Context context, int scaledPixels) {
        return dpToUnit(context, TypedValue.COMPLEX_UNIT_SP, scaledPixels);
    }

    public static Spannable getColoredText(Context context, String text, int color) {
        return getColoredTextDirect(context, text, getColor(context, color));
    }

    public static Spannable getColoredTextDirect(Context context, String text, int color) {
        Spannable spannableText = new SpannableString(text);
        spannableText.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        return spannableText;
    }


    public static Drawable getColoredDrawable(Context context, int drawableRessourceId, int color, boolean forceCopy) {
        // Unlike getColor, a color id of 0 here gives no drawable rather than a black one.
        return (drawableRessourceId == 0 || color == 0) ? null : getColoredDrawableDirect(context, drawableRessourceId, getColor(context, color), forceCopy);
    }

    public static Drawable getColoredDrawableDirect(Context context, int drawableRessourceId, int color, boolean forceCopy) {
        Drawable drawable = null;

        try {
            if (drawableRessourceId != 0) {
                drawable = getDrawable(context, drawableRessourceId, forceCopy);
                if (drawable != null) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                }
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "getColoredDrawableDirect()", e);
        }

        return drawable;
    }

    public static Drawable sureGetDrawable(Context context, int drawableRessourceId) {
        return (drawableRessourceId == 0 ? null : AppCompatResources.getDrawable(context, drawableRessourceId));
    }

    public static Drawable getDrawable(Context context, int drawableRessourceId, boolean forceCopy) {
        Drawable drawable = null;

        if (drawableRessourceId != 0) {
            drawable = sureGetDrawable(context, drawableRessourceId);
            if (drawable != null) {
                // mutate() separates this drawable's state from the shared resource state, so a
                // later color filter does not change the same icon elsewhere; forceCopy
                // additionally builds a new instance from that state.
                drawable = drawable.mutate();
                if (forceCopy) {
                    Drawable.ConstantState constantState = drawable.getConstantState();
                    if (constantState != null) {
                        drawable = constantState.newDrawable();
                    }
                }
            }
        }

        return drawable;
    }

    /**
     * Returns the drawable for the given GUI attribute
     *
     * @param context current context
     * @param attr    attribute to check
     * @param forceCopy The resource will be copied and the original resource remains safe
     * @return drawable or null if not found
     */
    public static Drawable getAttributeDrawable(Context context, int attr, boolean forceCopy) {
        int resId = 0;
        try {
            TypedValue typedValue = new TypedValue();
            // Follows references; if the attribute does not resolve, resourceId stays 0 and
            // getDrawable returns null.
            context.getTheme().resolveAttribute(attr, typedValue, true);
            resId = typedValue.resourceId;
            return getDrawable(context, resId, forceCopy);
        } catch (Resources.NotFoundException e) {
            Logger.get().w(TAG, "Not found drawable resource by id: " + resId);
            return null;
        }
    }

    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                bitmap = bitmapDrawable.getBitmap();
            }
        }

        // drawables without an own bitmap are rendered into a new one
        if (bitmap == null && drawable != null) {
            // Drawables without intrinsic size (a plain color drawable reports -1) are rendered
            // into a 1x1 bitmap.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static int getSpinnerSelection(Spinner spinner, int[] values) {
        int value = -1;
        if (spinner != null && values != null) {
            int position = spinner.getSelectedItemPosition();
            // Returns -1 when nothing is selected or the position lies outside values.
            if (position >= 0 && position < values.length) {
                value = values[position];
            }
        }
        return value;
    }

    public static void setSpinnerSelection(Spinner spinner, int value, int[] values) {
        if (spinner != null && values != null) {
            for (int i = 0; i < values.length; i++) {
                // The first matching entry is selected; without a match the current selection
                // stays.
                if (values[i] == value) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    public static void setImageButtonEnabled(Context context, boolean enabled, AppCompatImageButton item, int iconEnabledResourceId) {
        item.setEnabled(enabled);
        // Fetched again on each call, so the grayed drawable is not the one shown in the enabled
        // state.
        Drawable originalIcon = sureGetDrawable(context, iconEnabledResourceId);
        item.setImageDrawable(enabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) return null;
        Drawable res;
        res = drawable.mutate();
        // SRC_IN paints every non-transparent pixel plain gray, so the result is a gray
        // silhouette. The filter is set on the mutated drawable itself, not on a copy.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    /**
     * Ensures that the activity is available from the uiObject and considered as being alive.
     *
     * @param uiObject Fragment, Activity or any UI surface that should have an active Activity
     * @param <T> Fragment, Activity or any UI surface that should have an active Activity
     * @return an alive Activity
     * @throws IllegalStateException if there is no parent Activity available or it's not considered as alive
     */
    public static <T> AppCompatActivity ensureActivityBy(T uiObject) throws IllegalStateException {
        AppCompatActivity activity = null;

        if (uiObject instanceof Fragment) {
            // requireActivity throws IllegalStateException itself when the fragment is not
            // attached. A host that is not an AppCompatActivity fails the cast with
            // ClassCastException.
            activity = (AppCompatActivity) ((Fragment) uiObject).requireActivity();
        } else if (uiObject instanceof android.app.Fragment) {
            // The platform Fragment may return null here; the check below turns that into
            // IllegalStateException.
            activity = (AppCompatActivity) ((android.app.Fragment) uiObject).getActivity();
        } else if (uiObject instanceof AppCompatActivity) {
            activity = (AppCompatActivity) uiObject;
        }

        // BaseScaledActivity adds its own liveness flag on top of isDestroyed; any other uiObject
        // type leaves activity null and also ends up here.
        if (activity == null || (activity instanceof BaseScaledActivity && !((BaseScaledActivity) activity).isStillAlive()) || activity.isDestroyed()) {
            throw new IllegalStateException(activity == null
                    ? (uiObject == null ? "The parent Activity is not available any more."
                                            : "The UI surface " + uiObject.getClass().getSimpleName() + " does not have a lively Activity.")
                    : "The parent Activity " + activity.getClass().getSimpleName() + " is dead."
            );
        }

        return activity;
    }

    /**
     * Ensures that the activity is available from the uiObject and considered as being alive.
     *
     * @param uiObject Fragment, Activity or any UI surface that should have an active Activity
     * @param <T> Fragment, Activity or any UI surface that should have an active Activity
     * @return an alive Activity
     * @throws IllegalStateException if there is no parent Activity available or it's not considered as alive
     */
    public static <T> Activity ensureActivityModernBy(T uiObject) throws IllegalStateException {
        Activity activity = null;

        if (uiObject instanceof Fragment) {
            activity = ((Fragment) uiObject).requireActivity();
        } else if (uiObject instanceof Activity) {
            activity = (Activity) uiObject;
        }

        // Only androidx fragments and activities are accepted; anything else, or null, throws.
        if (activity == null || activity.isDestroyed()) {
            throw new IllegalStateException("The parent Activity is not available any more. Source: ");
        }

        return activity;
    }

    public static void setRippleEffect(View view) {
        TypedValue outValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Resolves the resource reference to the value of a resource in the Theme
     * <p>Example: Use id = R.attr.colorAlarm to get the resource from the Theme.
     *
     * @param context Current context
     * @param id        Id to resolve, e.g. R.attr.colorAlarm
     * @param defValue Default value if the resolve fails
     * @return int value from theme or default value
     */
    public static int resolveResRef(Context context, int id, int defValue) {
        if (id != 0) {
            TypedValue temp = new TypedValue();
            // resolveRefs is false, so data is the raw attribute value; if the attribute points to
            // another resource, that value is a reference rather than the final value.
            if (context.getTheme().resolveAttribute(id, temp, false)) {
                return temp.data;
            }
        }

        return defValue;
    }

    public static Spanned markUpText(String text) {
        // null passes through as null instead of an empty Spanned.
        return (text == null ? null : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Formats a text with numbered placeholders (e.g. "bla {1} bla {2}") and inserts the Strings resolved by textSupplier.
     * The number inside { .. } is passed to textSupplier, so the order of the placeholders in the text is free,
     * e.g. "bla {2} bla {1}" will provide text 2 at first {..} and text 1 at second.
     *
     * @param res Context to fetch the text
     * @param resId Resource id of the format text to resolve
     * @param textSupplier Callback function that should provide the replacement Strings
     * @param spanSupplier Optional callback function that should deliver (if exists) effects for that part, e.g. make it bold
     *                     with a Span like android.text.style.UnderlineSpan.
     *                     There can be more than one Span returned, so the first parameter is an ordinal for the count of the span
     *                     and starts with zero and terminates the call by returning null.
     * @return CharSequence with the text or an error marker "<ERROR>" when the formatting failed
     */
    public static CharSequence formatText(Context res, int resId, Supplier<Integer, String> textSupplier, BiSupplier<Integer, Integer, Object> spanSupplier) {
        return formatText(res, res.getString(resId), textSupplier, spanSupplier);
    }

    /**
     * Formats a text with numbered placeholders (e.g. "bla {1} bla {2}") and inserts the Strings resolved by textSupplier.
     * The number inside { .. } is passed to textSupplier, so the order of the placeholders in the text is free,
     * e.g. "bla {2} bla {1}" will provide text 2 at first {..} and text 1 at second.
     *
     * @param res Context of the caller
     * @param format The string with the text to generate/replace
     * @param textSupplier Callback function that should provide the replacement Strings
     * @param spanSupplier Optional callback function that should deliver (if exists) effects for that part, e.g. make it bold
     *                     with a Span like android.text.style.UnderlineSpan.
     *                     There can be more than one Span returned, so the first parameter is an ordinal for the count of the span
     *                     and starts with zero and terminates the call by returning null.
     * @return CharSequence with the text or an error marker "<ERROR>" when the formatting failed
     */
    public static CharSequence formatText(Context res, String format, Supplier<Integer, String> textSupplier, BiSupplier<Integer, Integer, Object> spanSupplier) {
        String text;
        try {
            Map<Integer, FormatTextUnit> units = new HashMap<>();
            AtomicInteger reduce = new AtomicInteger(0);

            int searchFrom = 0;
            int formstart, formend;
            // Placeholders are scanned left to right on the unmodified format; that order is what
            // the running offset in FormatTextUnit relies on.
            while ((formstart = (text = format).indexOf('{', searchFrom)) >= 0 && (formend = text.indexOf('}', ++searchFrom)) >= 0) {
                searchFrom = formend + 1;
                // Braces holding any non-digit stay in the text as they are and do not change the
                // offset of later placeholders. Empty braces "{}" count as numeric, so parseInt
                // throws and the whole call returns "<ERROR>".
                boolean isInt = true;
                for (int i = formstart + 1; i < formend; i++) {
                    if (!Character.isDigit(text.charAt(i))) {
                        isInt = false;
                        break;
                    }
                }

                if (isInt) {
                    int pos = Integer.parseInt(text.substring(formstart + 1, formend));
                    String holder = text.substring(formstart, searchFrom);
                    // Keyed by number, so a number used twice keeps only the unit of its last
                    // occurrence, while String.replace below still substitutes every occurrence.
                    units.put(pos, new FormatTextUnit(formstart, holder, textSupplier.supply(pos), reduce));
                }

            }

            // Every occurrence of each holder is replaced; the spans use the positions recorded
            // during the scan.
            for (FormatTextUnit fl : units.values()) {
                text = text.replace(fl.mHolder, fl.mText);
            }

            SpannableString resText = new SpannableString(text);

            if (spanSupplier != null) {
                for (Map.Entry<Integer, FormatTextUnit> en : units.entrySet()) {
                    // Asks for span 0, 1, 2, ... for each placeholder number until the supplier
                    // returns null; a supplier that never returns null keeps this loop running.
                    for (int i = 0; ; i++) {
                        Object span = spanSupplier.supply(i, en.getKey());
                        if (span == null) break;
                        FormatTextUnit fl = en.getValue();
                        resText.setSpan(span, fl.mStart, fl.mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            return resText;
        } catch (Throwable e) {
            return "<ERROR>";
        }
    }

    public enum Scaling {
        FIT_XY,
        FIT_START,
        FIT_CENTER,
        FIT_END,
        CENTER,
        CENTER_CROP,
        CENTER_INSIDE
    }

    public static class Dim {
        private int x = 0;
        private int y = 0;

        public Dim() { }

        public Dim(int width, int height) {
            this.x = width;
            this.y = height;
        }

        public Dim(Dim template) {
            this.x = template.x;
            this.y = template.y;
        }

        public void width(int width) {
            this.x = width;
        }

        public void height(int height) {
            this.y = height;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Dim)) return false;
            Dim other = (Dim) obj;
            return other.x == this.x && other.y == this.y;
        }

        public int width() {
            return x;
        }

        public int height() {
            return y;
        }

        @NonNull
        @Override
        public String toString() {
            return "dimension [" + x + " : " + y + "]";
        }
    }

    public static class Punch {
        private final Dim topLeft;
        private final Dim bottomRight;

        public Punch() {
            topLeft = new Dim();
            bottomRight = new Dim();
        }

        public Punch(Dim topLeft, Dim bottomRight) {
            // Copies the given corners so later changes to the caller's Dim objects do not move
            // this Punch.
            this.topLeft = new Dim(topLeft);
            this.bottomRight = new Dim(bottomRight);
        }

        public Punch(int l, int t, int r, int b) {
            topLeft = new Dim(l, t);
            bottomRight = new Dim(r, b);
        }

        public Punch(Punch template) {
            topLeft = new Dim(template.topLeft);
            bottomRight = new Dim(template.bottomRight);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Punch)) return false;
            Punch other = (Punch) obj;
            return other.topLeft.equals(this.topLeft) && other.bottomRight.equals(this.bottomRight);
        }

        public Dim size() {
            return new Dim(width(), height());
        }

        public int width() {
            // Not clamped; a right edge left of the left edge gives a negative width.
            return bottomRight.x - topLeft.x;
        }

        public int height() {
            return bottomRight.y - topLeft.y;
        }

        public int left() {
            return topLeft.x;
        }

        public int top() {
            return topLeft.y;
        }

        public int right() {
            return bottomRight.x;
        }

        public int bottom() {
            return bottomRight.y;
        }

        public void left(int left) {
            topLeft.x = left;
        }

        public void top(int top) {
            topLeft.y = top;
        }

        public void right(int right) {
            this.bottomRight.x = right;
        }

        public void bottom(int bottom) {
            this.bottomRight.y = bottom;
        }

        @NonNull
        @Override
        public String toString() {
            return topLeft + " - " + bottomRight + " (" + width() + " - " + height() + ")";
        }
    }

    /**
     * takeMax picks the larger ratio so the result covers the target (crop); otherwise the smaller
     * ratio fits inside it. The side whose ratio won is set to the target exactly. Example source
     * 100x50, target 200x200: ratios 2 and 4, fit gives 200x100, cover gives 400x200.
     */
    private static Dim calcFitImageSize(Dim source, Dim target, boolean takeMax) {
        float scaleHoriz = Math.abs(((float) target.width()) / source.width());
        float scaleVert = Math.abs(((float) target.height()) / source.height());

        float scale = (takeMax ? Math.max(scaleHoriz, scaleVert) : Math.min(scaleHoriz, scaleVert));
        return (scale == scaleHoriz ? new Dim(target.width(), Math.round(source.height() * scale))
                                    : new Dim(Math.round(source.width() * scale), target.height()));
    }

    private static Dim calcCenterImageSize(Dim source, Dim target, boolean takeMax) {
        // A source that already fits inside the target is never scaled up, for every centered
        // mode, CENTER_CROP included.
        return (source.width() <= target.width() && source.height() <= target.height() ? new Dim(source) : calcFitImageSize(source, target, takeMax));
    }

    public static Punch calcImageInPicture(Dim image, Dim picture, Scaling scaling) {
        switch (scaling) {
            case FIT_XY    : return new Punch(0, 0, picture.width(), picture.height());
            case FIT_START : return new Punch(new Dim(), calcFitImageSize(image, picture, false));
            case FIT_CENTER: Dim size1 = calcFitImageSize(image, picture, false);
                             // Offsets first, then right/bottom from them. Example picture 200x200
                             // with fitted size 200x100: top is 50, bottom 150.
                             Punch res1 = new Punch(Math.round((picture.width() - size1.width()) / 2f), Math.round((picture.height() - size1.height()) / 2f), 0, 0);
                             res1.right(res1.left() + size1.width());
                             res1.bottom(res1.top() + size1.height());
                             return res1;
            case FIT_END   : Dim size = calcFitImageSize(image, picture, false);
                             return new Punch(picture.width() - size.width(), picture.height() - size.height(), picture.width(), picture.height());

            case CENTER       :
            case CENTER_CROP  :
            // Only CENTER_CROP covers the picture; CENTER and CENTER_INSIDE both fit inside it.
            case CENTER_INSIDE: Dim size2 = calcCenterImageSize(image, picture, scaling == Scaling.CENTER_CROP);
                                Punch res = new Punch(Math.round((picture.width() - size2.width()) / 2f), Math.round((picture.height() - size2.height()) / 2f), 0, 0);
                                res.right(res.left() + size2.width());
                                res.bottom(res.top() + size2.height());
                                return res;
        }

        return new Punch(0, 0, picture.width(), picture.height());
    }

    private static Bitmap fromVector(@DrawableRes int mainIcon, @DrawableRes int overlayIcon, int wantedWidth, int wantedHeight, Scaling positioning, int background, int targetColor, boolean tintOnMainMode, Consumer<Canvas> onDraw) {
        // Tinting asks for a copy so the color filter does not reach other users of the same
        // resource drawable.
        Drawable drawable = GuiUtils.getDrawable(YellowFleetApp.getAppContext(), mainIcon, targetColor != 0);
        if (drawable == null) throw new Resources.NotFoundException("The vector drawable " + mainIcon + " could not be found");

        Drawable overlay = (overlayIcon != 0 ? GuiUtils.getDrawable(YellowFleetApp.getAppContext(), overlayIcon, targetColor != 0) : null);

        // Zero or negative wanted sizes fall back to the drawable's intrinsic size.
        if (wantedWidth <= 0) wantedWidth = drawable.getIntrinsicWidth();
        if (wantedHeight <= 0) wantedHeight = drawable.getIntrinsicHeight();

        Punch tar = GuiUtils.calcImageInPicture(new Dim(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new Dim(wantedWidth, wantedHeight), positioning);

        Bitmap bitmap = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (background != 0) {
            canvas.drawColor(background);
        }

        drawable.setBounds(new Rect(tar.left(), tar.top(), tar.right(), tar.bottom()));
        // Without an overlay the tint always goes to the main icon; with one, it goes to the main
        // icon only in tintOnMainMode and otherwise to the overlay.
        if (targetColor != 0 && (overlay == null || tintOnMainMode)) {
            drawable.setColorFilter(new PorterDuffColorFilter(targetColor, PorterDuff.Mode.SRC_IN));
        }
        drawable.draw(canvas);

        if (overlay != null) {
            Punch tarOver = GuiUtils.calcImageInPicture(new Dim(overlay.getIntrinsicWidth(), overlay.getIntrinsicHeight()), new Dim(wantedWidth, wantedHeight), positioning);
            overlay.setBounds(new Rect(tarOver.left(), tarOver.top(), tarOver.right(), tarOver.bottom()));

            if (targetColor != 0 && !tintOnMainMode) {
                overlay.setColorFilter(new PorterDuffColorFilter(targetColor, PorterDuff.Mode.SRC_IN));
            }

            overlay.draw(canvas);
        }

        // The callback draws last, over icon and overlay; its exceptions are swallowed and the
        // bitmap is still returned.
        if (onDraw != null) {
            try {
                onDraw.consume(canvas);
            } catch (Throwable ignore) {}
        }

        return bitmap;
    }

    /**
     * Defaults: FIT_XY, intrinsic size, transparent background, no tint. A tint or background of 0
     * means none.
     */
    public static class BitmapBuilder {
        private final @DrawableRes int mIcon;
        private @DrawableRes int mOverlayIcon = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private Scaling mScaling = Scaling.FIT_XY;
        private int mBackground = 0;
        private int mColor = 0;
        private boolean mTintOnMain = false;
        private Consumer<Canvas> mOnDraw = null;

        public BitmapBuilder(@DrawableRes int mainIcon) {
            this.mIcon = mainIcon;
        }

        public BitmapBuilder overlayIcon(@DrawableRes int iconOverlay) {
            this.mOverlayIcon = iconOverlay;
            return this;
        }

        public BitmapBuilder bounds(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
            return this;
        }

        public BitmapBuilder scale(Scaling scale) {
            this.mScaling = scale;
            return this;
        }

        public BitmapBuilder background(int backgroundColor) {
            this.mBackground = backgroundColor;
            return this;
        }

        public BitmapBuilder tint(int tint) {
            this.mColor = tint;
            return this;
        }

        public BitmapBuilder useTintOnMainIcon()    {
            this.mTintOnMain = true;
            return this;
        }

        public BitmapBuilder callback(Consumer<Canvas> onDraw) {
            this.mOnDraw = onDraw;
            return this;
        }

        public Bitmap create() {
            return GuiUtils.fromVector(mIcon, mOverlayIcon, mWidth, mHeight, mScaling, mBackground, mColor, mTintOnMain, mOnDraw);
        }
    }

    private static class FormatTextUnit {
        private final String mText;
        private final String mHolder;
        private final int mStart;
        private final int mEnd;

        /**
         * Shifts each placeholder's start by the net length change of all earlier replacements, so
         * mStart/mEnd index into the replaced text. Example "a {1} b {2}" with "xy" for 1: {1}
         * starts at 2, "xy" is one shorter than "{1}", so span 2..4 and reduce becomes -1; {2}
         * found at 8 then starts at 7.
         */
        private FormatTextUnit(int start, String holder, String text, AtomicInteger reduce) {
            this.mText = text;
            this.mHolder = holder;
            int len = text.length();
            int delta = len - holder.length();
            this.mStart = start + reduce.get();
            this.mEnd = this.mStart + len;
            reduce.addAndGet(delta);
        }
    }

    public static <T> String getMaxString(Collection<T> col, Supplier<T, Set<String>> validSet) {
        // Width is measured in pixels with this font at text size 10, so the widest string wins,
        // not the longest one.
        final Typeface FONT = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_regular);
        Paint p = new Paint();
        p.setTextSize(10);
        p.setAntiAlias(false);
        p.setTypeface(FONT);

        float currentLen = 0;
        String currentMax = "";
        for (T t : col) {
            try {
                // Elements whose supplier throws are skipped. On equal width the first string
                // found is kept; an empty collection gives "".
                for (String s : validSet.supply(t))  {
                    float len = p.measureText(s);
                    if (len > currentLen) {
                        currentLen = len;
                        currentMax = s;
                    }
                }
            } catch (Throwable ignore) {}
        }
        return currentMax;
    }
}
