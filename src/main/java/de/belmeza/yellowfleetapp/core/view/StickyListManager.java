/*
 * Provides a RecyclerView adapter framework in which the first two list items are header rows and
 * a separate view outside the list acts as a sticky copy of the top header. Subclasses supply
 * items carrying a Type and a factory for Holder instances. Adapter copies the items, checks the
 * header order when a sticky view is given, and installs itself plus a StickyScrollListener on the
 * list. On each scroll the listener looks at the row at the list's top edge and shows the sticky
 * view unless that row is the HEAD_TOP header.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickyListManager {

    /**
     * Fixed view types for the two header rows. Their ints 0 and 1 are what the header check,
     * onCreateViewHolder and the scroll listener compare against, so any item type reusing 0 or 1
     * is treated as that header.
     */
    public enum EType implements Type {
        HEAD_TOP(0), HEAD_BOTTOM(1);

        private final int mType;
        EType(int type) {
            mType = type;
        }

        @Override
        public int getItemType() {
            return mType;
        }
    }

    /**
     * Wraps any view type other than 0 and 1, so createHolder always receives a Type object.
     */
    private static class ReverseType implements Type {

        private final int mType;
        ReverseType(int type) {
            mType = type;
        }

        @Override
        public int getItemType() {
            return mType;
        }
    }

    /**
     * Holds the sticky view only weakly, so the listener registered on the list does not keep that
     * view reachable. Once the view is collected, onScrolled does nothing.
     */
    private static class StickyScrollListener extends RecyclerView.OnScrollListener {

        private final WeakReference<View> mStickyHead;
        private StickyScrollListener(View sticky) {
            mStickyHead = new WeakReference<>(sticky);
            // Starts hidden; onScrolled decides its visibility from the first scroll callback on.
            if (sticky != null)
                sticky.setVisibility(View.GONE);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            View sticky = mStickyHead.get();
            if (sticky == null)
                return;

            // Probes the child at the horizontal middle of the list's top edge, which is the row
            // currently at the top. The result is null when nothing lies there, e.g. for an empty
            // list.
            View head   = recyclerView.findChildViewUnder(recyclerView.getWidth() / 2f, 0);
            Object holder =  (head == null ? null : recyclerView.findContainingViewHolder(head));
            // Hidden while the real HEAD_TOP row is at the top. Visible otherwise, including when
            // the top row is HEAD_BOTTOM, a content row or nothing at all.
            sticky.setVisibility(((holder instanceof Holder) &&
                    (((Holder<?>)holder).getItemViewType() == EType.HEAD_TOP.getItemType())
                            ? View.GONE
                            : View.VISIBLE));
        }
    }

    public interface Type {
        int getItemType();
    }

    /**
     * Base data item; the int of its Type is the RecyclerView view type returned by
     * getItemViewType.
     */
    public static class Item {

        private final Type mType;
        protected Item(Type type) {
            mType = type;
        }

        public Type type()      { return mType; }
    }

    /**
     * Row holder; the adapter calls onBind with its context and the item at the bound position.
     */
    public static abstract class Holder<D extends Item> extends RecyclerView.ViewHolder {

        protected Holder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Inflates with parent's layout params but without attaching, as RecyclerView requires for
         * item views.
         */
        protected Holder(int layoutId, LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(layoutId, parent, false));
        }

        abstract protected void onBind(Context context, D data);
    }


    /**
     * D is the item class and T the holder class. mItems is the adapter's own list, filled by
     * setData and read by position in getItemViewType, onBindViewHolder and getItemCount.
     */
    public static abstract class Adapter<D extends Item, T extends Holder<D>> extends RecyclerView.Adapter<T> {

        protected final Context         mContext;
        protected final List<D>         mItems = new ArrayList<>();
        private   final LayoutInflater  mInflater;
        private   final StickyScrollListener mScroller;

        /**
         * Constructs and attaches in one step: the adapter registers itself on list and loads
         * data, so creating a new Adapter for the same list replaces the previous one.
         */
        protected Adapter(RecyclerView list, List<D> data, View stickyHead) {
            super();

            mContext    = list.getContext();
            mInflater   = LayoutInflater.from(mContext);
            mScroller   = new StickyScrollListener(stickyHead);

            // Register Scroller
            final RecyclerView.Adapter<?> adapter = list.getAdapter();
            // Detaches the scroll listener of a previous Adapter of this kind; otherwise it would
            // keep toggling its own sticky view alongside the new one.
            if (adapter instanceof Adapter) {
                list.removeOnScrollListener(((Adapter<?, ?>)adapter).mScroller);
            }
            list.addOnScrollListener(mScroller);

            // Init data
            list.setAdapter(Adapter.this);
            // Header order is checked only when a sticky view was passed. A failing check throws
            // IllegalArgumentException out of the constructor after the adapter is already set on
            // the list.
            setData(data, (stickyHead != null));
        }

        @NonNull
        @Override
        public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Maps the int back to a Type. 0 and 1 become the shared EType constants, which
            // subclasses can compare by identity; any other int becomes a new ReverseType.
            return createHolder(mInflater, parent, (viewType == EType.HEAD_TOP.getItemType() ? EType.HEAD_TOP : (viewType == EType.HEAD_BOTTOM.getItemType() ? EType.HEAD_BOTTOM : new ReverseType(viewType))));
        }

        @Override
        public void onBindViewHolder(@NonNull T holder, int position) {
            holder.onBind(mContext, mItems.get(position));
        }

        public int getItemViewType(int position) {
            return mItems.get(position).type().getItemType();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        private void setData(List<D> data, boolean hasHeaders) {

            final int oldCnt = mItems.size();
            mItems.clear();
            // addAll copies the element references, so later changes to the caller's list are not
            // seen by the adapter.
            mItems.addAll(data);
            final int newCnt = mItems.size();

            if (hasHeaders) {
                int checkCheme=0;
                // Scans at most the first two items: HEAD_TOP adds one and HEAD_BOTTOM doubles.
                // HEAD_TOP then HEAD_BOTTOM gives 0+1=1, then 1*2=2, and passes. HEAD_BOTTOM first
                // gives 0*2=0, then 1, and fails. A one-item list reaches at most 1 and fails.
                for (int i = 0; i < Math.min(2, mItems.size()); i++) {
                    Item item = mItems.get(i);
                    if (item.type().getItemType() == EType.HEAD_TOP.getItemType())
                        checkCheme += 1;
                    if (item.type().getItemType() == EType.HEAD_BOTTOM.getItemType())
                        checkCheme *= 2; //<- must be 2 for headers MUST be first and second in the list
                }
                if (checkCheme != 2)
                    throw new IllegalArgumentException("Headers incorrect");
            }

            // Reports the change by comparing counts. With 3 old and 5 new items, positions 0-2
            // are reported changed and 2 items inserted at 3. With 5 old and 3 new, positions 0-2
            // are changed and 2 removed at 3.
            if (newCnt > oldCnt) {
                notifyItemRangeChanged(0, oldCnt);
                notifyItemRangeInserted(oldCnt, newCnt - oldCnt);

            } else if (newCnt < oldCnt) {
                notifyItemRangeChanged(0, newCnt);
                notifyItemRangeRemoved(newCnt, oldCnt - newCnt);

            } else {
                notifyItemRangeChanged(0, newCnt);
            }
        }

        protected abstract T createHolder(LayoutInflater inflater, ViewGroup parent, Type type);

        /**
         * Removes the first item whose type int equals type's, so an EType and a ReverseType with
         * the same number match. Returns the item's former position, or -1 when nothing matches.
         */
        public int removeFirstItemWithType(Type type) {
            int index = 0;
            for(Iterator<D> it = mItems.iterator(); it.hasNext(); index++) {
                if (it.next().type().getItemType() == type.getItemType()) {
                    it.remove();
                    return index;
                }
            }
            return -1; //Nothing found
        }
    }
}
