package de.belmeza.lib.common.yfui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides some things about injecting text into view.
 */
public class TextManipulation {

    /**
     * Placeholder with its replacement text and the bounds of that text within the result.
     */
    private static class FormatTextUnit {
        private final String mText;
        private final String mHolder;
        private final int mStart;
        private final int mEnd;

        /**
         * offset holds the summed length change of earlier replacements, so mStart is the position
         * in the result text. Replacing "{1}" with "abcde" adds 2, which shifts every later
         * placeholder right by 2.
         */
        private FormatTextUnit(final int startRaw, final String holder, final String text, final AtomicInteger offset) {
            mText = text;
            mHolder = holder;
            final int l = text.length();
            final int l1 = holder.length();
            final int df = l - l1;
            mStart = startRaw + offset.get();
            mEnd = mStart + l;

            offset.addAndGet(df);
        }
    }

    public static CharSequence formatText(final Context ctx, @StringRes int res, @NonNull final Supplier<Integer, String> formatSetter, final BiSupplier<Integer, Integer, Object> format) {
        return formatText(ctx.getString(res), formatSetter, format);
    }

    /**
     * Replaces placeholders such as {3} with formatSetter.supply(3). For each id, format is then
     * asked for spans with index 0, 1, ... until it returns null.
     */
    public static CharSequence formatText(@NonNull final String textSrc, final Supplier<Integer, String> formatSetter, final BiSupplier<Integer, Integer, Object> format) {
        try {
            // --- Compute units
            final Map<Integer, FormatTextUnit> units = new HashMap<>();
            int offset = 0;
            int start = textSrc.indexOf('{', offset);
            final AtomicInteger anOffset = new AtomicInteger(0);
            while(start >= 0) {
                offset = start + 1;
                final int end = textSrc.indexOf('}', offset);
                // An unclosed '{' ends the scan, and the rest of the text is left as is.
                if(end < 0) {
                    break;
                }
                else {
                    offset = end + 1;
                }

                final int _start = start + 1;
                // Empty braces "{}" leave isDigit true, so parseInt fails and the whole call
                // returns "<ERROR>". Digit runs too long for an int fail the same way.
                boolean isDigit = true;
                for(int i = _start; i < end; i ++) {
                    final char c = textSrc.charAt(i);
                    isDigit = Character.isDigit(c);
                    if(!isDigit) {
                        break;
                    }
                }

                // Braces holding other characters, such as "{name}", stay as literal text and do
                // not change the offset.
                if(isDigit) {
                    final int uId = Integer.parseInt(textSrc.substring(_start, end));
                    final String holder = textSrc.substring(start, end + 1);
                    final String text = formatSetter.supply(uId);
                    // Units are keyed by id, so a repeated id keeps only its last unit for
                    // styling. replace() still substitutes every occurrence.
                    units.put(uId, new FormatTextUnit(start, holder, text, anOffset));
                }
                start = textSrc.indexOf('{', offset);
            }

            // --- Replace out text
            String text = textSrc;
            for (final FormatTextUnit u : units.values()) {
                text = text.replace(u.mHolder, u.mText);
            }

            // --- Compute format style
            final SpannableString ss = new SpannableString(text);

            if(format != null) {
                for (final Map.Entry<Integer, FormatTextUnit> e : units.entrySet()) {
                    int idx = 0;
                    while (true) {
                        final Object oF = format.supply(idx++, e.getKey());
                        if(oF == null) {
                            break;
                        }
                        final FormatTextUnit f = e.getValue();
                        // Passing the same span object twice moves it instead of adding a second
                        // one, so each index needs its own object.
                        ss.setSpan(oF, f.mStart, f.mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return ss;
        }
        catch (final Throwable t) {
            return "<ERROR>";
        }
    }

    /**
     * Generate Spannable string which is colored with specified resource.
     *
     * @param ctx - Context.
     * @param info - Text to print.
     * @param colorRes - Color resource.
     * @return SpannableString.
     */
    public static Spannable getColoredText(final Context ctx, final String info, final @ColorRes int colorRes) {
        // A resource id of 0 means black.
        final int colorCode = (colorRes == 0) ? Color.BLACK : ctx.getColor(colorRes);
        return getColoredTextDirect(info, colorCode);
    }

    /**
     * Generate Spannable string which is colored with specified color code.
     *
     * @param s - String to colorize.
     * @param color - Colorize code.
     * @return SpannableString.
     */
    public static Spannable getColoredTextDirect(final String s, @ColorInt final int color) {
        final Spannable spannable =  new SpannableString(s);

        final CharacterStyle cs = new ForegroundColorSpan(color);
        spannable.setSpan(cs, 0, s.length(), 0);
        return spannable;
    }

    /**
     * Fast compute the longest string taken from each T-object with use specified list of
     * supplied methods on that object.
     *
     * @param coll - Set of objects to locate longest string.
     * @param extractors - Extractors list.
     * @param <T> - Target object which string will take from.
     * @return String.
     */
    public static <T>String getLongestString(final Typeface typeFace, final Collection<T> coll, final Supplier<T, Set<String>> extractors) {
        // Compares rendered width in the given typeface, not character count. An empty collection
        // returns "", and ties keep the first string found.
        String outs = "";

        final Paint p = new Paint();
        // Only relative widths matter, so a fixed small size is enough.
        p.setTextSize(10);
        p.setAntiAlias(false);
        p.setTypeface(typeFace);
        float lastLen = 0;

        for(final T t : coll) {
            try {
                final Set<String> strs = extractors.supply(t);
                for(final String s : strs) {
                    final float l = p.measureText(s);
                    if(l > lastLen) {
                        lastLen = l;
                        outs = s;
                    }
                }
            }
            catch (final Throwable ct) {
                // Ignore all issues
            }
        }

        return outs;
    }
}
