/*
 * Shows a fixed list of elements in a RecyclerView and narrows it by a text filter. setListFilter
 * copies the full list and matches each element's name against the space-separated filter words on
 * a background task, then swaps the filtered list in and redraws on the UI thread. Subclasses read
 * rows through currentList and use Unit.markUp to highlight the matched word.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

abstract class RecyclerFilter<T,VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements IFilter
{
    protected final int mColorYf;
    protected final int mColorNormal;

    private final String mTag;
    private final Supplier<T,String> mGetName;

    /**
     * True only after a non-empty filter produced a list; an empty or all-space filter clears it.
     */
    private boolean mFiltered = false;

    /**
     * Filled once in the constructor; every filter run starts from this full list, never from an
     * earlier result.
     */
    private final List<Unit<T>> mOrigin         = new ArrayList<>();
    private final List<Unit<T>> mFilteredOrigin = new ArrayList<>();

    protected List<Unit<T>> currentList()
    {
        return mFiltered ? mFilteredOrigin : mOrigin;
    }

    protected RecyclerFilter(final Context c, final String tag, final List<T> data, final Supplier<T,String> getName)
    {
        // The order of this array fixes the indices 0 and 1 read by getColor below.
        final TypedArray ta = c.obtainStyledAttributes(new int[]{R.attr.yfSolidColor, android.R.attr.textColor});
        mColorYf     = ta.getColor(0, Color.YELLOW);
        mColorNormal = ta.getColor(1, Color.BLACK);
        ta.recycle();

        mTag = tag;

        for(final T e : data)
            mOrigin.add(new Unit<>(e, mColorYf));

        mGetName = getName;
    }

    @Override
    public void setListFilter(final String filter)
    {
        // The background task works on this snapshot rather than on a list the UI thread owns.
        final ArrayList<Unit<T>> data = new ArrayList<>(mOrigin);

        // An empty filter yields null, which the UI step reads as showing every element.
        ChainableFuture.produceAsync(() -> filter.isEmpty() ? null : filter(filter, data))
                       .thenAcceptUI(filtered -> {
                           // Runs on the UI thread, so the lists and notifyDataSetChanged change
                           // only there.
                           mFiltered = filtered != null;

                           mFilteredOrigin.clear();
                           if (filtered != null)
                               mFilteredOrigin.addAll(filtered);

                           notifyDataSetChanged();
                       })
                       .whenCompleteAsync(Logger.onFailedResult(mTag, "setListFilter(" + filter + ") failed"));
    }

    /**
     * Keeps, in original order and at most once each, the elements whose lowercased name contains
     * any filter word; null when there are no words.
     */
    private List<Unit<T>> filter(final String filter, final List<Unit<T>> data) throws Throwable
    {
        // "  " splits into no words, since trailing empty strings are dropped, so filter returns
        // null; "ab  cd" gives "ab", "", "cd", and the empty part is skipped below.
        final String[] filterArray = filter.toLowerCase().split(" ");

        if (filterArray.length == 0)
            return null;

        final List<Unit<T>> result = new ArrayList<>();

        for (final Unit<T> sc : data)
        {
            final String name = mGetName.supply(sc.mElement).toLowerCase();

            for (final String f : filterArray)
            {
                final String filterPart = f.trim();

                // The first matching word wins: name "berlin nord" with filter "nord ber" matches
                // "nord", giving the span 7 to 11.
                if (!filterPart.isEmpty() && name.contains(filterPart))
                {
                    result.add(new Unit<>(sc.mElement, name, filterPart, mColorYf));
                    break;
                }
            }
        }

        return result;
    }

    /**
     * One row: the element and the span [mStart, mEnd) of the matched word in its lowercased name,
     * or -1 for both when nothing matched.
     */
    static class Unit<T>
    {
        final T mElement;

        private final int mColorYf;

        final int mStart;
        final int mEnd;

        private Unit(final T element, final int colorYf)
        {
            mColorYf = colorYf;

            mElement = element;

            mStart   = -1;
            mEnd     = -1;
        }

        private Unit(final T element, final String name, final String filter, final int colorYf)
        {
            mColorYf = colorYf;

            mElement = element;
            mStart   = name.indexOf(filter);

            if (mStart >= 0)
                mEnd = mStart + filter.length();
            else
                mEnd = -1;
        }

        /**
         * Null or empty text gives ""; unmatched units fall back to GraphicHelper.markUpText;
         * otherwise the span is set in bold and the highlight colour.
         */
        CharSequence markUp(final String text)
        {
            if (text == null || text.isEmpty())
                return "";

            if (mStart < 0)
                return GraphicHelper.markUpText(text);

            final SpannableString result = new SpannableString(text);
            result.setSpan(new StyleSpan(Typeface.BOLD), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(mColorYf), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return result;
        }
    }
}
