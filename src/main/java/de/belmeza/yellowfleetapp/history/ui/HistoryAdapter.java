/*
 * Binds a flat list of history entries and section headers to a RecyclerView, using the ordinal of
 * each entry's HistoryItem.Type as its view type. ITEM rows are inflated from the layout given to
 * the constructor and built by the overridable createHolder; any other type gets a base holder on
 * the section layout. swap only replaces the list reference and calls no notify method, so the
 * caller must refresh the view afterwards; attachedData returns that same list.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

class HistoryAdapter<F extends HistoryItem, T extends HistoryAdapterBaseHolder<F>>
        extends RecyclerView.Adapter<T> {

    private List<HistoryItem> mItems = new ArrayList<>();

    private final LayoutInflater mLayoutInflater;
    /**
     * One blink animation, loaded once and handed to every holder for its sync icon.
     */
    private final Animation mAnimation;

    private final Consumer<HistoryItem> mOnClickItem;
    private final int mItemLayout;


    HistoryAdapter(Context context, int item_layout, Consumer<HistoryItem> onClickItem) {
        mLayoutInflater = LayoutInflater.from(context);
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.blink_animation);

        mOnClickItem = onClickItem;
        mItemLayout = item_layout;
    }

    /**
     * Subclasses override this to supply their own holder for ITEM rows; the base version builds a
     * plain HistoryAdapterBaseHolder and casts it unchecked to T.
     */
    @SuppressWarnings("unchecked")
    protected T createHolder(View root) {
        return (T)new HistoryAdapterBaseHolder<F>(root, HistoryItem.Type.ITEM);
    }

    void swap(List<HistoryItem> items) {
        mItems = items;
    }

    @Override
    public int getItemViewType(int index) {
        return mItems.get(index).type().ordinal();
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HistoryItem.Type.ITEM.ordinal())
            return createHolder(mLayoutInflater.inflate(mItemLayout, parent, false));

        @SuppressWarnings("unchecked")
        var result = (T)new HistoryAdapterBaseHolder<F>(
                mLayoutInflater.inflate(R.layout.list_item_section, parent, false),
                HistoryItem.Type.from(viewType));
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        // Out-of-range positions are logged and skipped rather than thrown.
        if ((position < 0) || (position >= mItems.size())) {
            Logger.get().d("HistoryF", "Wrong position for view holder: " +
                    position + ", range [0-" + mItems.size() + ")");
            return;
        }

        // Only holders of type ITEM receive a callback, and anything thrown by mOnClickItem is
        // swallowed here.
        final Consumer<F> onClickCallBack = holder.type() == HistoryItem.Type.ITEM ?
                item -> {
                    try {
                        mOnClickItem.consume(item);
                    } catch (Throwable ignored) {}
                } : null;

        //noinspection unchecked
        holder.bind((F)mItems.get(position), mAnimation, onClickCallBack);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    List<HistoryItem> attachedData() {
        return mItems;
    }
}
