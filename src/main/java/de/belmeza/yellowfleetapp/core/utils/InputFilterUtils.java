/*
 * Provides Android InputFilter implementations for person ids, numbers and HH:MM times, plus a
 * length filter type. It also runs filter arrays over a whole existing text outside an EditText.
 * filter() drops rejected characters and applies any length limit last, while test() applies
 * filters in array order and returns "" as soon as any character is rejected.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;

@SuppressWarnings("unused")
public class InputFilterUtils {
    @NonNull
    public static CharSequence filter(@Nullable CharSequence in, @NonNull InputFilter[] filters) {
        if((in == null) || (in.length() == 0)) {
            return "";
        }

        final int            LEN_FILTERS = filters.length;
        InputFilter.LengthFilter lengthFilter = null;
        CharSequence out = in;

        for (int idx = 0; idx < LEN_FILTERS; idx++) {
            InputFilter filter = filters[idx];

            // Length filters are not applied here; only the last one in the array is kept and
            // applied after all the others.
            if (filter instanceof InputFilter.LengthFilter) {
                lengthFilter = (InputFilter.LengthFilter) filter;
                continue;
            }

            final int LEN_OUT = out.length();
            StringBuilder tmp = new StringBuilder(LEN_OUT);
            Spanned dstSpan = new SpannedString(out);

            for (int pos = 0; pos < LEN_OUT; pos++) {
                // Each character is offered as a replacement for itself within the whole current
                // text.
                CharSequence tmpOut = filter.filter(out, pos, pos + 1, dstSpan, pos, pos + 1);

                // A null result keeps the character, an empty result drops it, and any other
                // result replaces it.
                if (tmpOut == null) {
                    tmp.append(out.charAt(pos));
                }
                else if (tmpOut.length() > 0) {
                    tmp.append(tmpOut);
                }
            }
            out = tmp.toString();
        }

        if(lengthFilter != null) {
            final int LEN_OUT = out.length();

            Spanned dstSpan = new SpannedString(out);

            CharSequence tmpOut;
            // The whole text replaces itself, so the filter keeps its first max characters, e.g.
            // max 5 turns "abcdefg" into "abcde"; null means the text already fits.
            tmpOut = lengthFilter.filter(out, 0, LEN_OUT, dstSpan, 0, LEN_OUT);

            if(tmpOut != null) {
                out = tmpOut;
            }
        }

        return out;
    }

    @NonNull
    public static CharSequence test(@Nullable CharSequence in, @NonNull InputFilter[] filters) {
        if((in == null) || (in.length() == 0)) {
            return "";
        }

        final int            LEN_FILTERS = filters.length;
        CharSequence lastOut = in;

        for (int idx = 0; idx < LEN_FILTERS; idx++) {
            InputFilter filter = filters[idx];

            // Unlike filter(), length filters are applied at their position in the array.
            if (filter instanceof InputFilter.LengthFilter) {
                final int LEN_INPUT = lastOut.length();
                Spanned dstSpan = new SpannedString(lastOut);

                CharSequence currOut = filter.filter(lastOut, 0, LEN_INPUT, dstSpan, 0, LEN_INPUT);

                if(currOut != null) {
                    lastOut = currOut;
                }
                continue;
            }

            final int LEN_OUT = lastOut.length();
            StringBuilder tmp = new StringBuilder(LEN_OUT);

            for (int pos = 0; pos < LEN_OUT; pos++) {
                CharSequence src = lastOut.subSequence(pos, pos + 1);
                // Simulates typing: each character is inserted at pos after the text before it, so
                // filters such as Numeric see the preceding text.
                Spanned      dst = new SpannedString(lastOut.subSequence(0, pos));

                CharSequence tmpOut = filter.filter(src, 0, 1, dst, pos, pos);

                if (tmpOut == null) {
                    tmp.append(src);
                }
                else if (tmpOut.length() > 0) {
                    tmp.append(tmpOut);
                }
                else {
                    // A rejected character ends the test at once instead of being dropped.
                    return "";
                }
            }
            lastOut = tmp.toString();
        }
        return lastOut;
    }

    /**
     * Accepts letters, digits, '-' and '_'; one other character rejects the whole inserted range,
     * and a toast is shown only when the filter was built with a context.
     */
    public static class PersId implements InputFilter  {
        private Context mContext;

        public PersId() {
            this(null);
        }

        public PersId(Context ctx) {
            mContext = ctx;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);

                if(!Character.isLetterOrDigit(ch) && (ch != '-') && (ch != '_')) {
                    if(mContext != null) {
                        AppUtils.toast(R.string.input_not_allowed, false);
                    }
                    return "";
                }
            }

            // keep original
            return null;
        }
    }

    /**
     * Accepts digits, and optionally one leading '-' and one decimal separator; a typed ',' is
     * turned into '.'.
     */
    public static class Numeric implements InputFilter {
        private static final String STRING_SIGN  = "-";
        private static final String STRING_DOT   = ".";
        private static final String STRING_COMMA = ",";

        private static final Character CHAR_SIGN   = '-';
        private static final Character CHAR_DOT    = '.';
        private static final Character CHAR_COMMA  = ',';

        private Context mContext;
        private boolean mDecimals;
        private boolean mSigned;

        public Numeric() {
            this(null, false, false);
        }

        public Numeric(Context ctx) {
            this(ctx, false, false);
        }

        public Numeric(Context ctx, boolean decimals) {
            this(ctx, decimals, false);
        }

        public Numeric(Context ctx, boolean decimals, boolean signed) {
            mContext      = ctx;
            mDecimals     = decimals;
            mSigned       = signed;
        }

        @SuppressLint("SwitchIntDef")
        @Override
        public CharSequence filter(CharSequence input, int inStartPos, int inEndPos, Spanned dstSpan, int dstStartPos, int dstEndPos) {
            // The text that remains around the edit, i.e. the destination without the range being
            // replaced.
            final String input_str    = dstSpan.subSequence(0, dstStartPos).toString()
                    + dstSpan.subSequence(dstEndPos, dstSpan.length()).toString();
            final boolean have_sign   = input_str.contains(STRING_SIGN);
            final boolean have_dot    = input_str.contains(STRING_DOT);
            final boolean have_comma  = input_str.contains(STRING_COMMA);

            boolean ok = true;

            // With an existing '-', nothing may be inserted in front of it, which also blocks
            // digits at position 0.
            if(mSigned && (dstStartPos <= 0) && have_sign) {
                ok = false;
            }

            for (int i = inStartPos; i < inEndPos; i++) {
                // Comparing boxed Characters with == works here because autoboxing caches values
                // up to 127, which covers these ASCII characters.
                Character in = input.charAt(i);

                if (Character.isDigit(in)) {
                    if(ok) {
                        continue;
                    }
                }
                else if(in == CHAR_SIGN) {
                    // A '-' is accepted only at position 0 and only if no sign is already present.
                    if(mSigned && (dstStartPos == 0) && !have_sign) {
                        continue;
                    }
                }
                else if(((in == CHAR_COMMA) || (in == CHAR_DOT))) {
                    if(mDecimals && !have_dot && !have_comma && (ok)) {
                        if(in == CHAR_DOT) {
                            continue;
                        }
                        else {
                            // The whole inserted range is replaced by a single ".", e.g. typing
                            // ',' after "12" gives "12.".
                            return STRING_DOT;
                        }
                    }
                }
                if(mContext != null) {
                    AppUtils.toast(R.string.input_not_allowed, false);
                }
                return "";
            }

            // keep original
            return null;
        }
    }

    /**
     * Accepts an edit only if the resulting text is a prefix of a valid 24-hour "HH:MM", so
     * partial input such as "2" or "23:" is allowed while it is typed.
     */
    public static class TimeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Empty source (a deletion) is always accepted without checking the result.
            if (source.length() == 0)
                return null;

            // The text as it would look after the edit, e.g. inserting "4" after "2" gives "24".
            String result = "";
            result += dest.toString().substring(0, dstart);
            result += source.toString().substring(start, end);
            result += dest.toString().substring(dend, dest.length());

            if (result.length() > 5)
                return "";

            // check if is digit
            boolean isDigit = true;
            if (result.length() > 0) {

                final char CHAR_HH_FIRST_DIGIT = result.charAt(0);

                if (CHAR_HH_FIRST_DIGIT < '0' || CHAR_HH_FIRST_DIGIT > '2'
                        || Character.isLetter(CHAR_HH_FIRST_DIGIT)) {

                    isDigit = false;

                }

            }

            if (result.length() > 1) {

                final char CHAR_HH_FIRST_DIGIT = result.charAt(0);
                final char CHAR_HH_SECOND_DIGIT = result.charAt(1);

                // After a leading '2' the second hour digit may only be 0-3, so "24" is rejected
                // while "19" passes.
                if (CHAR_HH_FIRST_DIGIT == '2') {

                    if (CHAR_HH_SECOND_DIGIT < '0' || CHAR_HH_SECOND_DIGIT > '3'
                            || Character.isLetter(CHAR_HH_SECOND_DIGIT)) {

                        isDigit = false;

                    }

                } else {

                    if (CHAR_HH_SECOND_DIGIT < '0' || CHAR_HH_SECOND_DIGIT > '9'
                            || Character.isLetter(CHAR_HH_SECOND_DIGIT)) {

                        isDigit = false;

                    }

                }
            }

            if (result.length() > 2) {

                final char CHAR_DOUBLE_DOT = result.charAt(2);

                if (CHAR_DOUBLE_DOT != ':'
                        || Character.isLetter(CHAR_DOUBLE_DOT)) {

                    isDigit = false;

                }

            }

            if (result.length() > 3) {

                final char CHAR_MI_FIRST_DIGIT = result.charAt(3);
                // The first minute digit is limited to 0-5, e.g. "23:6" is rejected.
                if (CHAR_MI_FIRST_DIGIT < '0' || CHAR_MI_FIRST_DIGIT > '5'
                        || Character.isLetter(CHAR_MI_FIRST_DIGIT)) {

                    isDigit = false;

                }

            }

            if (result.length() > 4) {

                final char CHAR_MI_SECOND_DIGIT = result.charAt(4);

                if (CHAR_MI_SECOND_DIGIT < '0' || CHAR_MI_SECOND_DIGIT > '9'
                        || Character.isLetter(CHAR_MI_SECOND_DIGIT)) {

                    isDigit = false;

                }

            }

            // if not digit return empty
            return isDigit ? null : "";
        }
    }

    /**
     * A subclass of LengthFilter, so filter() and test() in this class apply it as their length
     * limit.
     */
    public static class Length extends InputFilter.LengthFilter {
        public Length(int max) {
            super(max);
        }
    }
}
