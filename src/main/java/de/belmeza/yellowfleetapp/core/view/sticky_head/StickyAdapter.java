package de.belmeza.yellowfleetapp.core.view.sticky_head;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter für sticky Headers
 */
public abstract class StickyAdapter<T extends ElementBase, H extends BaseViewHolder<T>> extends RecyclerView.Adapter<H> implements StickyBinder<T>
{
    /**
     * Width and height of the RecyclerView as last reported through recyclerViewCurrentBounds; the
     * view holders read this shared instance.
     */
    private final Point mRVBounds = new Point();        // Bounds of the RecyclerView

    /**
     * mMainHead, mSecondHead and mLastTouchDown are handed by reference to every holder, so
     * updates made here reach all holders without rebinding.
     */
    private final Rect mMainHead = new Rect();          // Bounds of the first level header
    private final Rect mSecondHead = new Rect();        // Bounds of the second level header

    private final Point mLastTouchDown = new Point();
    /**
     * A weak reference, so a header that is no longer in the list is not kept alive just for click
     * handling.
     */
    private WeakReference<T> mLastSecondHeadData = new WeakReference<>(null);

    private final boolean mFadedBar;    // Appbar is faded or fixed
    private final View mAppBar;         // Related AppBar during scrolling
    private final int mBarHeight;       // Pixel height of the bar

    protected final List<T> mData;              // Data Model
    private final OnElementClick<T> mOnClick;   // Callback for data set clicks

    private boolean mHasFirstLevelHead = false;

    private int mSwapGeneration = 0;    // Incremented by every swap; only the latest result is applied
    private int mPendingScrollPos = -1; // Scroll target of a swap whose result was dropped, used by the applied one

    /**
     * Listener für geklickte Daten
     */
    public interface OnElementClick<D extends ElementBase>
    {
        /**
         * Callback bei click auf ein Daten-Element
         * @param data Daten des geklickten Elements
         * @param isHead Element ist der Header {@code true} oder nicht {@code false}.
         */
        void onClick(D data, boolean isHead);
    }

    /**
     * Konstruktor
     * @param data Datenliste
     * @param context Kontext
     * @param appBar Appbar, welche beim scrollen ausgeblendet wird
     * @param hideAppBar Verhalten der appBar beim scrollen: {@code true} ausgeblendet, {@code false}
     *                   fixiert.
     * @param appBarHeight Höhe der Appbar in Density-Pixel.
     * @param onClick Rückgabe bei klick auf ein Datenelement (oder einem Header)
     */
    public StickyAdapter(List<T> data, Context context, View appBar, boolean hideAppBar, int appBarHeight, OnElementClick<T> onClick)
    {
        mData = data;

        mOnClick = onClick;

        mFadedBar = hideAppBar;
        mAppBar = appBar;
        // The height is converted from dp to pixels once here. It is 0 when there is no app bar,
        // so translation and offset arithmetic stays neutral.
        mBarHeight = mAppBar != null ? GraphicHelper.dpToPx(context, appBarHeight) : 0;
    }

    public void attachToView(RecyclerView view, boolean showFirstHead)
    {
        mHasFirstLevelHead = showFirstHead;

        // The sticky decorator is expected at index 0. Whatever sits there is removed, so calling
        // this again does not stack decorators.
        if (view.getItemDecorationCount() > 0)
            view.removeItemDecorationAt(0);

        // This removes every scroll listener on the view, not only ones added here, so a repeated
        // attach registers a single app bar handler.
        view.clearOnScrollListeners();

        view.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                // Only the ACTION_DOWN position is stored. Holders compare it against the header
                // rects to tell a header click from an item click.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    mLastTouchDown.set(Math.round(e.getX()), Math.round(e.getY()));

                // Returning false never intercepts, so children still receive the full touch
                // sequence.
                return false;
            }
        });

        if (mAppBar != null)
        {
            // Appbar wird ausgeblendet
            view.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(@NonNull RecyclerView r, int dx, int dy)
                {
                    if (mFadedBar)
                        onScrollFadedBar(r, dy);
                    else
                        onScrollFixBar(r);
                }
            });
        }

        view.setAdapter(this);

        if (showFirstHead)
            view.addItemDecoration(new Decorator(this, view, mFadedBar ? 0 : mBarHeight));
    }

    /**
     * View-Größe von extern beeinflusst - neu berechnen und cachen Sie die sticky Header Rect's.
     * @param view RecyclerView für das Scrolling
     */
    public void reCalcHeaders(@NonNull RecyclerView view)
    {
        if (mHasFirstLevelHead && view.getItemDecorationCount() > 0)
        {
            RecyclerView.ItemDecoration decorator = view.getItemDecorationAt(0);
            if (decorator instanceof Decorator)
                ((Decorator)decorator).reCalcHeaders();
        }
    }

    /**
     * Swap data set and check which data element has changed.
     * @param data      List of new data elements.
     * @param view      The related RecyclerView
     * @param scrollPos The item position (can be -1) to which scrolling has to be made after the update is complete
     */
    public void swap(@Nullable final List<T> data, final RecyclerView view, final int scrollPos)
    {
        // Take a snapshot first. mData is changed later on the UI thread while the diff runs in
        // the background.
        final List<T> oldList = List.copyOf(mData);
        final int generation = ++mSwapGeneration;
        if (scrollPos >= 0)
            mPendingScrollPos = scrollPos;

        ChainableFuture.produceAsync(() -> DiffUtil.calculateDiff(new DiffUtil.Callback()
        {
            @Override
            public int getOldListSize() { return oldList.size(); }
            @Override
            public int getNewListSize() { return data.size(); }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
            {
                // Items count as the same when their view type matches. Content equality then
                // decides whether a change is dispatched.
                return oldList.get(oldItemPosition).getViewType().valueOfType() == data.get(newItemPosition).getViewType().valueOfType();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
            {
                return oldList.get(oldItemPosition).equals(data.get(newItemPosition));
            }
        }, true)).whenCompleteUI((result, throwable) -> {
            // If the view was detached while the diff ran, the result is dropped and mData keeps
            // its old contents.
            // A result is also dropped when a newer swap has started since, because only the
            // latest swap's diff matches mData when it is applied.
            if (generation == mSwapGeneration && view.isAttachedToWindow())
            {
                final int target = mPendingScrollPos;
                mPendingScrollPos = -1;

                if (view.getItemDecorationCount() > 0)
                    view.removeItemDecorationAt(0);

                if (mHasFirstLevelHead)
                    view.addItemDecoration(new Decorator(this, view, mFadedBar ? 0 : mBarHeight));

                int prevSize = mData.size();
                mData.clear();

                if (result != null)         // Result is null if the diff calculation failed
                {
                    if (!data.isEmpty())
                        mData.addAll(data);

                    // mData must already hold the new list here. RecyclerView rebinds from the
                    // adapter while the updates are dispatched.
                    result.dispatchUpdatesTo(this);

                    if (target >= 0 && target < mData.size())
                        view.postDelayed(() -> {
                                view.scrollToPosition(target);
                                view.postDelayed(() -> onScrollingCompleted(view), 200);
                            }, 300);
                }
                else if (prevSize > 0)
                    notifyItemRangeRemoved(0, prevSize);
            }
        });
    }

    // Scrolling-Event für die Appbar: ausgeblendet
    private void onScrollFadedBar(@NonNull RecyclerView r, int dy)
    {
        // The bar's translationY stays within (-mBarHeight, 0]. For example, with a 56 px bar at
        // -20 and dy 10 it moves to -30 and stays visible. With dy 40 it reaches -60, which is at
        // or below -56, so it is hidden and reset to 0.
        boolean isVisible = mAppBar.getVisibility() == View.VISIBLE;
        int translationY = isVisible ? Math.round(mAppBar.getTranslationY()) : 0;

        // Anzeigen oder Ausblenden?
        View c0 = r.getChildAt(0);
        if (c0 != null)
        {
            int pos = r.getChildAdapterPosition(c0);

            if (pos != RecyclerView.NO_POSITION)
            {
                T data = getData(pos);
                if (data != null)
                {
                    if (data.getViewType().valueOfType() != ItemType.ElementType.BAR.valueOfType())
                    {
                        // Wenn vor dem ersten Element keine BAR ist, dann einblenden
                        boolean canAppear = true;

                        // Positionen ab dem aktuellen Element prüfen
                        for (int i = pos; i < mData.size(); i++)
                        {
                            // The scan runs from the first visible item up to the next first-level
                            // header. A BAR item before that header keeps the bar hidden.
                            if (mData.get(i).getViewType().valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType())
                                break;

                            // BAR Element vor dem ersten Header gefunden: Blendet sich nicht ein
                            if (mData.get(i).getViewType().valueOfType() == ItemType.ElementType.BAR.valueOfType())
                            {
                                canAppear = false;
                                break;
                            }
                        }

                        if (canAppear && !isVisible && dy < 0)
                        {
                            // When scrolling up (dy < 0) while hidden, the bar starts fully off
                            // screen and slides in by -dy.
                            translationY = -mBarHeight;
                            isVisible = true;
                        }
                        else
                            isVisible = canAppear && isVisible;
                    }
                    else if (c0.getTop() >= 0 || !isVisible || c0.getTop() >= translationY)
                        isVisible = false;
                }
                else
                    isVisible = false;
            }
            else
                isVisible = false;
        }
        else
            isVisible = false;

        if (isVisible)
        {
            translationY -= dy;
            if (translationY <= -mBarHeight)
                isVisible = false;
            else if (translationY >= 0)
                translationY = 0;
        }

        if (isVisible)
        {
            mAppBar.setVisibility(View.VISIBLE);
            mAppBar.setTranslationY(translationY);
        }
        else
        {
            mAppBar.setVisibility(View.GONE);
            mAppBar.setTranslationY(0);
        }
    }

    // Scrolling-Event für die Appbar: fixiert
    private void onScrollFixBar(@NonNull RecyclerView r)
    {
        // Anzeigen oder Ausblenden?
        boolean isVisible = true;
        View c0 = r.getChildAt(0);

        if (c0 != null)
        {
            int pos = r.getChildAdapterPosition(c0);

            if (pos != RecyclerView.NO_POSITION)
            {
                T data = getData(pos);
                if (data != null)
                {
                    if (data.getViewType().valueOfType() != ItemType.ElementType.BAR.valueOfType())
                    {
                        // The same BAR-before-header scan as in the fading variant, but without
                        // translation: the bar is either shown or gone.
                        for (int i = pos; i < mData.size(); i++)
                        {
                            if (mData.get(i).getViewType().valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType())
                                break;

                            if (mData.get(i).getViewType().valueOfType() == ItemType.ElementType.BAR.valueOfType())
                            {
                                isVisible = false;
                                break;
                            }
                        }
                    }
                    else if (c0.getTop() >= 0)
                        isVisible = false;
                }
                else
                    isVisible = false;
            }
            else
                isVisible = false;
        }
        else
            isVisible = false;

        mAppBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after the scroll completed (initiated by {@link #swap(List, RecyclerView, int)})
     * @param view The related RecyclerView
     */
    protected void onScrollingCompleted(final RecyclerView view) {}

    // OVERRIDES

    @NonNull
    @Override
    public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        H holder = createNewHolder(parent, viewType);
        holder.attachHitLocations(mMainHead, mSecondHead, mLastTouchDown, mRVBounds);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull H holder, int position)
    {
        // Every bind passes handleClick; the holder reports which area was hit.
        holder.bindData(mData.get(position), this::handleClick);
    }

    @Override
    public int getItemViewType(int position)
    {
        return mData.get(position).getViewType().valueOfType();
    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    // BINDER

    /**
     * Get the data element at position.
     * @param position Target position
     * @return Requested data element or null if the position is not in the range of the data set.
     */
    @Override
    public T getData(int position)
    {
        // The scroll handlers depend on null for positions outside the list, for example stale
        // child positions during an update.
        return (position >= 0 && position < mData.size()) ? mData.get(position) : null;
    }

    @Override
    public int getHeaderLayout(ItemType th)
    {
        return th.valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType() ? getFirstHeadLayout() : getSecondHeadLayout();
    }

    @Override
    public void bindFirstHead(View view)
    {
        for (T element : mData)
        {
            if (element.getViewType().valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType())
            {
                onBindFirstHead(view, element);
                break;
            }
        }
    }

    @Override
    public Pair<T, Integer> findLastSecondHeader(int firstPos)
    {
        // Positions at or beyond the list size are skipped, so a stale firstPos after shrinking
        // still works. Only active second-level headers count. Returns null if none is found.
        for (int i = firstPos; i >= 0; i--)
        {
            if (i < mData.size())
            {
                T data = mData.get(i);
                if (data.getViewType().valueOfType() == ItemType.ElementType.HEAD_SECOND_LEVEL.valueOfType() && data.active())
                    return Pair.create(data, i);
            }
        }

        return null;
    }

    @Override
    public void bindSecondHead(View view, T data)
    {
        // Remembered so a tap on the sticky second header reports the element it currently shows.
        mLastSecondHeadData = new WeakReference<>(data);
        onBindSecondHead(view, data);
    }

    @Override
    public void recyclerViewCurrentBounds(int width, int height)
    {
        mRVBounds.set(width, height);
    }

    @Override
    public void mainHeadBounds(int pos, int offset, int width, int height)
    {
        // pos is the left edge. For example, pos 0, offset 56, width 400 and height 48 give the
        // rect (0,56,400,104). A negative pos empties the rect so no touch hits it.
        if (pos >= 0)
            mMainHead.set(pos, offset, pos + width, offset + height);
        else
            mMainHead.setEmpty();
    }

    @Override
    public void secondHeadBounds(int pos, int offset, int width, int height)
    {
        if (pos >= 0)
            mSecondHead.set(pos, offset, pos + width, offset + height);
        else
            mSecondHead.setEmpty();
    }

    private void handleClick(final @Nullable T data, OverlapClick.ClickedElement el)
    {
        switch (el)
        {
            case SECOND_HEAD:
                T head = mLastSecondHeadData.get();
                // If the element has been collected, the click is ignored.
                if (head != null)
                    mOnClick.onClick(head, true);
                break;

            case MAIN_HEAD:
                // This reports the first first-level header in the list, the same element that
                // bindFirstHead shows.
                for (ElementBase element : mData)
                    if (element.getViewType().valueOfType() == ItemType.ElementType.HEAD_FIRST_LEVEL.valueOfType())
                    {
                        mOnClick.onClick((T)element, true);
                        break;
                    }
                break;

            case ITEM:
                if (data != null)
                    mOnClick.onClick(data, false);
                break;
        }
    }

    // ABSTRACT

     /**
     * @return Layout ID for the first level header.
     */
    @LayoutRes
    protected abstract int getFirstHeadLayout();

   /**
     * @return Layout ID for the second level header.
     */
    @LayoutRes
    protected abstract int getSecondHeadLayout();

    /**
     * Bind data element to view
     * @param view The view to which the data element should be bound
     * @param data The corresponding data element
     */
    protected abstract void onBindFirstHead(View view, T data);


    /**
     * Bind data element to view
     * @param view The view to which the data element should be bound
     * @param data The corresponding data element
     */
    protected abstract void onBindSecondHead(View view, T data);

    /**
     * Create corresponding view holder for the layout type
     * @param parent View group for view creation
     * @param viewType View type
     * @return View holder
     * @see #getItemViewType(int)
     */
    protected abstract H createNewHolder(@NonNull ViewGroup parent, int viewType);
}
