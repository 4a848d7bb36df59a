package de.belmeza.lib.common.yfui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import de.belmeza.lib.common.virtual.fun.Consumer;

public class ImageManipulation {

    public static int getColor(@NonNull Context context, @ColorRes int resource) {
        // Resource 0 yields black without a lookup.
        return (resource != 0) ? context.getColor(resource) : Color.BLACK; }

    /**
     * Wandelt einen Farbtext wie #RRGGBB um; bei Fehlern wird DKGRAY geliefert.
     */
    public static int parseColor(@NonNull String colorHex) {
        // Invalid or unknown color text yields DKGRAY instead of an exception.
        try { return Color.parseColor( colorHex); }
        catch (Throwable ignored) { return Color.DKGRAY; } }

    public static Drawable getColoredDrawable(@NonNull Context context, @DrawableRes int drawable, @ColorRes int color, boolean duplicate) {
        // Null unless both ids are nonzero; color is a resource id here and is resolved before
        // tinting.
        return ((drawable != 0) && (color != 0)) ? getColoredDrawableDirect(context, drawable, getColor(context, color), duplicate) : null; }

    @Nullable
    public static Drawable getColoredDrawableDirect(@NonNull Context context, @DrawableRes int drawable, @ColorInt int color, boolean duplicate) {

        Drawable result = null;

        if(drawable != 0) {
            try {
                // SRC_IN keeps the drawable's alpha and replaces its colors with color. Exceptions
                // are swallowed; the result is then null, or untinted if only the filter failed.
                if((result = getDrawable(context, drawable, duplicate)) != null)
                    result.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)); }
            catch (Exception ignored) {} }

        return result; }

    /**
     * Ruft die Ressource ab ohne eine Dublette anzulegen.
     */
    public static Drawable sureGetDrawable(@NonNull Context context, @DrawableRes int drawable) {
        return (drawable != 0) ? AppCompatResources.getDrawable(context, drawable) : null; }

    @SuppressLint("UseCompatLoadingForDrawables")
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int id, boolean duplicate) {
        if(id != 0) {
            var result = sureGetDrawable(context, id); if(result != null) {
                // mutate() keeps later filters and bounds from reaching other drawables loaded
                // from the same resource.
                result = result.mutate();
                // With duplicate a further instance is built from the mutated constant state;
                // drawables without one are returned as they are.
                if(duplicate) {
                    final var cons = result.getConstantState();
                    if(cons != null) result = cons.newDrawable(); } // neues Drawable aus dem ConstantState
                return result; } } return null; }

    /**
     * Creates a Bitmap from any type of {@link Drawable}.
     * @param drawable The Drawable to be converted. Required.
     * @return A Bitmap, created from the given Drawable.
     */
    public static Bitmap getBitmap(Drawable drawable) {

        Bitmap bitmap = null;

        // A BitmapDrawable's own bitmap is returned directly, nothing is drawn. A null drawable
        // throws at the size query below.
        if(drawable instanceof BitmapDrawable) {

            final var bitmapDrawable = (BitmapDrawable)drawable;
            if(bitmapDrawable.getBitmap() != null) return bitmapDrawable.getBitmap(); }

        if(bitmap == null) {

            // Drawables without intrinsic size, such as a ColorDrawable reporting -1, are drawn
            // into a 1x1 bitmap.
            if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888); }

            else {
                // Single color bitmap will be created of 1x1 pixel
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }

            final var canvas = new Canvas(bitmap);
            // This also overwrites the drawable's bounds as seen by the caller.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas); }

        return bitmap; }

    /**
     * Skaliert dcc proportional in die Fläche dom.
     * @param cover true = dom komplett bedecken, false = vollständig in dom einpassen
     */
    private static Dim calcFitImageSize(Dim dcc, Dim dom, boolean cover) {

        // Auf was bzw. wie soll skaliert werden?
        float grc = Math.abs((float)dom.width() /dcc.width());
        float grr = Math.abs((float)dom.height() /dcc.height());

        // Example: dcc 200x100 in dom 300x300 gives ratios 1.5 and 3; fitting uses 1.5 for
        // 300x150, covering uses 3 for 600x300. A zero width or height in dcc makes a ratio
        // infinite.
        float grg;
        // grg is always one of the two ratios, so the exact comparison below finds the side that
        // matches dom; on a tie dom's width is kept.
        if(!cover) grg = Math.min(grc, grr);
              else grg = Math.max(grc, grr);

        // Ergebnis
        return (grg == grc)
            ? new Dim(dom.width(), Math.round(dcc.height() * grg))
            : new Dim(Math.round(dcc.width() * grg), dom.height()); }

    /**
     * Passt nur dann an, wenn das Motiv größer als der Container ist.
     */
    private static Dim calcCenterImageSize(Dim dcc, Dim dom, boolean cover) {

        // Hat das Motiv selbst weniger Flächenausdehnung als der Container?
        return (dcc.width() > dom.width() || dcc.height() > dom.height())
            ? calcFitImageSize(dcc, dom, cover)
            : new Dim(dcc); }

    public enum Scaling { FIT_XY, FIT_START, FIT_CENTER, FIT_END, CENTER, CENTER_CROP, CENTER_INSIDE }

    /**
     * @param dcc Dimensions of the original picture. Must not be null
     * @param dom Dimensions of the container. Must not be null.
     * @param align Which alignment should be computed.
     * @return Only returns the position, where the original picture now has to be placed inside the container.
     */
    public static Punch calcImageInPicture(Dim dcc, Dim dom, Scaling align) {

        // A null align throws NullPointerException here. FIT_XY and default ignore dcc and fill
        // dom.
        switch(align) {
            // Placed at the origin; the fitted size doubles as the bottom-right corner.
            case FIT_START: return new Punch(new Dim(), calcFitImageSize(dcc, dom, false));
            case FIT_CENTER: {
                final var fit = calcFitImageSize(dcc, dom, false);
                // Centering offsets are rounded: fit 300x150 in 300x300 gives 0,75 to 300,225; an
                // odd gap of 5 gives an offset of 3.
                final var punct = new Punch(Math.round((dom.width() - fit.width()) / 2f), Math.round((dom.height() - fit.height()) / 2f), 0, 0);
                punct.right(punct.left() + fit.width());
                punct.bottom(punct.top() + fit.height());
                return punct; }
            case FIT_END: {
                final Dim end = calcFitImageSize(dcc, dom, false);
                // Aligned to dom's bottom-right corner.
                return new Punch(dom.width() - end.width(), dom.height() - end.height(), dom.width(), dom.height()); }

            case CENTER:
            case CENTER_CROP:
            case CENTER_INSIDE: {
                // Images that fit inside dom keep their size, even for CENTER_CROP; only larger
                // ones are scaled, CENTER_CROP covering dom and the other modes fitting into it.
                final var dim = calcCenterImageSize(dcc, dom, align == Scaling.CENTER_CROP);
                final var punct = new Punch(Math.round((dom.width() - dim.width()) / 2f), Math.round((dom.height() - dim.height()) / 2f), 0, 0);
                punct.right(punct.left() + dim.width());
                punct.bottom(punct.top() + dim.height());
                return punct; }

            case FIT_XY:
            default: return new Punch(0, 0, dom.width(), dom.height()); } }

    private static Bitmap fromVector(@NonNull Context context, @DrawableRes int icon, @DrawableRes int overlay, int width, int height,
                                     @Nullable Scaling align, @ColorInt int bgColor, @ColorInt int fgColor, boolean tintIcon, int padding,
                                     @Nullable Consumer<Canvas> propagate) {

        // A separate instance is fetched whenever a tint will be set. A missing icon, id 0
        // included, ends in Resources.NotFoundException.
        final var drawable = ImageManipulation.getDrawable(context, icon, fgColor != 0);
        if(drawable == null) throw new Resources.NotFoundException("The vector drawable " + icon + " could not be found");
        return fromVector(context, drawable, overlay, width, height, align, bgColor, fgColor, tintIcon, padding, propagate); }

    /**
     * Create a bitmap out of the given drawable resource(s).
     *
     * @param context Context for loading resources
     * @param icon The drawable which has to be converted to the bitmap. Must be given.
     * @param overlay The drawable resource which is drawn over the icon. 0 = none.
     * @param width Width of the bitmap. 0 or less = intrinsic width of the icon.
     * @param height Height of the bitmap. 0 or less = intrinsic height of the icon.
     * @param align How the drawables are placed inside the bitmap.
     * @param bgColor Color for background painting. 0 = don't paint
     * @param fgColor Tint color. 0 = use own colors.
     * @param tintIcon If true the main icon is tinted even if an overlay is given, otherwise the overlay.
     * @param padding Inner distance of the main icon.
     * @param propagate Called with the canvas after drawing. May be null.
     * @return A ready to be used Bitmap.
     */
    private static Bitmap fromVector(@NonNull Context context, @NonNull Drawable icon, @DrawableRes int overlay, int width, int height, @Nullable Scaling align, @ColorInt int bgColor, @ColorInt int fgColor, boolean tintIcon, int padding, @Nullable Consumer<Canvas> propagate) {

        var image = overlay != 0 ? ImageManipulation.getDrawable(context, overlay, fgColor != 0) : null;
        // Non-positive sizes fall back to the icon's intrinsic size; if that is non-positive too,
        // createBitmap throws IllegalArgumentException.
        if(width <= 0) width = icon.getIntrinsicWidth();
        if(height <= 0) height = icon.getIntrinsicHeight();

        final var por = new Dim(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // Placement uses the icon's intrinsic size; padding then shrinks the placed rect on every
        // side, and more than half its width or height inverts it.
        final var pt = calcImageInPicture(por, new Dim(width, height), align);

        // Bitmap in Zielgröße anlegen
        final var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final var canvas = new Canvas(bitmap);

        // Hintergrund einzeichnen
        if(bgColor != 0) canvas.drawColor(bgColor);

        // Icon einzeichnen
        icon.setBounds(new Rect(pt.left() + padding, pt.top() + padding, pt.right() - padding, pt.bottom() - padding));

        // Einfärben: ohne Overlay oder mit tintIcon das Icon, sonst das Overlay
        if(fgColor != 0 && (image == null || tintIcon))
            icon.setColorFilter(new PorterDuffColorFilter(fgColor, PorterDuff.Mode.SRC_IN));
        icon.draw(canvas);

        // Overlay einzeichnen
        if(image != null) {
            Punch target;
            // The overlay is aligned by its own intrinsic size and gets no padding.
            target = calcImageInPicture(new Dim(image.getIntrinsicWidth(), image.getIntrinsicHeight()), new Dim(width, height), align);
            image.setBounds(new Rect(target.left(), target.top(), target.right(), target.bottom()));
            // fgColor tints exactly one drawable: the icon when there is no overlay or tintIcon is
            // set, else the overlay.
            if(fgColor != 0 && !tintIcon)
                image.setColorFilter(new PorterDuffColorFilter(fgColor, PorterDuff.Mode.SRC_IN));
            image.draw(canvas); }

        // Callback für weiteres Zeichnen
        if(propagate != null) try { propagate.consume(canvas); } catch(Throwable ignored) {}

        // Fertig
        return bitmap; }

    /**
     * Defaults: no overlay, intrinsic size, no padding, FIT_XY, no background, no tint, and a tint
     * goes to the overlay when one is given.
     */
    public static class BitmapBuilder {

        private final int mIcon;

        private int mOverlayIcon = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mPadding = 0;
        private Scaling mScaling = Scaling.FIT_XY;
        private int mBackground = 0;
        private int mColor = 0;
        private boolean mTintOnMain = false;
        private Consumer<Canvas> mOnDraw = null;

        public BitmapBuilder(@DrawableRes int icon) { this.mIcon = icon; }

        public BitmapBuilder overlayIcon(@DrawableRes int icon) {
            mOverlayIcon = icon;
            return this; }

        public BitmapBuilder bounds(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this; }

        public BitmapBuilder padding(int padding) {
            // Negative padding is stored as its absolute value.
            mPadding = Math.abs(padding);
            return this; }

        /**
         * mode must not be null, or create throws NullPointerException when placing the icon.
         */
        public BitmapBuilder scale(Scaling mode) {
            mScaling = mode;
            return this; }

        public BitmapBuilder background(@ColorInt int color) {
            mBackground = color;
            return this; }

        public BitmapBuilder tint(@ColorInt int color) {
            mColor = color;
            return this; }

        public BitmapBuilder useTintOnMainIcon() {
            mTintOnMain = true;
            return this; }

        public BitmapBuilder callback(Consumer<Canvas> what) {
            mOnDraw = what;
            return this; }

        /**
         * Icon 0 throws Resources.NotFoundException; every call draws a new bitmap.
         */
        public Bitmap create(@NonNull Context context) {
            return ImageManipulation.fromVector(context, mIcon, mOverlayIcon, mWidth, mHeight,
                mScaling, mBackground, mColor, mTintOnMain, mPadding, mOnDraw); }
    }

    /**
     * Mutable width and height pair; equals compares both values.
     */
    public static class Dim {

        private int x = 0;
        private int y = 0;

        public Dim() {}

        public Dim(int x, int y) {
            this.x = x;
            this.y = y; }

        public Dim(Dim source) {
            this.x = source.x;
            this.y = source.y; }

        public void width(int x) { this.x = x; }
        public void height(int y) { this.y = y; }

        @Override public boolean equals(@Nullable Object o) {
            if(!(o instanceof Dim)) return false;

            final var comp = (Dim)o;
            return (comp.x == x && comp.y == y); }

        public int width() { return x; }
        public int height() { return y; }

        @Override public String toString() { return "dimension [" + x + " : " + y + "]"; }}

    /**
     * Stellt einen viereckigen Bereich dar
     */
    public static class Punch {

        // Obere linke und untere rechte Ecke
        private final Dim topLeft = new Dim();
        private final Dim bottomRight = new Dim();

        public Punch() {}

        /**
         * Copies the coordinates, so later changes to top or bottom do not reach this Punch.
         */
        public Punch(Dim top, Dim bottom) {

            this.topLeft.x = top.x;
            this.topLeft.y = top.y;

            this.bottomRight.x = bottom.x;
            this.bottomRight.y = bottom.y; }

        public Punch(int left, int top, int right, int bottom) {
            this.topLeft.x = left;
            this.topLeft.y = top;
            this.bottomRight.x = right;
            this.bottomRight.y = bottom; }

        /**
         * Kopierkonstruktor
         */
        public Punch(Punch source) {
            this.topLeft.x = source.topLeft.x;
            this.topLeft.y = source.topLeft.y;
            this.bottomRight.x = source.bottomRight.x;
            this.bottomRight.y = source.bottomRight.y; }

        @Override public boolean equals(@Nullable Object o) {
            if(!(o instanceof Punch)) return false;
            final var comp = (Punch)o;
            return (topLeft.equals(comp.topLeft) && bottomRight.equals(comp.bottomRight)); }

        public Dim size() { return new Dim(width(), height());    }

        /**
         * Width and height are right minus left and bottom minus top; they turn negative when the
         * corners are swapped.
         */
        public int width() { return bottomRight.x - topLeft.x; }

        public int height() { return bottomRight.y - topLeft.y; }

        public int left() { return topLeft.x; }

        public int top() { return topLeft.y; }

        public int right() { return bottomRight.x; }

        public int bottom() { return bottomRight.y; }

        /**
         * Each setter moves one edge only; the opposite corner stays, so width and height change
         * with it.
         */
        public void left(int value) { topLeft.x = value; }

        public void top(int value) { topLeft.y = value; }

        public void right(int value) { bottomRight.x = value; }

        public void bottom(int value) { bottomRight.y = value; }

        @Override public String toString() { return this.topLeft + " - " + this.bottomRight + " (" + width() + " - " + height() + ")"; }
    }
}
