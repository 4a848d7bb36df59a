/*
 * Holds the views of one history row and fills them in bind. Item rows look up title, time, sync
 * and GPS views and get a ripple effect; section rows have only a title, so the other fields stay
 * null and bind returns after setting it. Because holders are recycled, bind records the current
 * item to check when the asynchronous title translation returns, and it resets the click listener
 * on every item bind.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class HistoryAdapterBaseHolder<T extends HistoryItem> extends RecyclerView.ViewHolder {

    protected final HistoryItem.Type mType;

    protected final TextView    mTitle;
    protected final TextView    mTime;
    protected final ImageView   mSync, mGps;

    /**
     * Item most recently passed to bind; used to drop translations that arrive after the holder
     * was rebound.
     */
    private T mBoundItem;

    protected HistoryAdapterBaseHolder(View root, HistoryItem.Type type) {
        super(root);
        mType = type;

        if (type == HistoryItem.Type.ITEM) {
            mTitle      = root.findViewById(android.R.id.text1);
            mTime       = root.findViewById(R.id.tvTime);
            mSync       = root.findViewById(R.id.ivSync);
            mGps        = root.findViewById(R.id.ivGps);

            GraphicHelper.setRippleEffect(root);
        } else {
            mTitle      = root.findViewById(android.R.id.text1);
            mTime       = null;
            mSync       = null;
            mGps        = null;
        }
    }


    HistoryItem.Type type() {
        return mType;
    }

    void bind(T item, Animation animation, Consumer<T> onClick) {
        mBoundItem = item;
        final String itemTitle = item.getTitle();
        mTitle.setText(itemTitle);
        if (mType != HistoryItem.Type.ITEM)
            return;
        // The translation is applied only while the same item is still bound and only if it is
        // non-blank and differs from the original ignoring case; subclasses then get
        // adjustOnTranslation with the original title.
        Localization.instance().translate(itemTitle).thenAcceptUI((final String s) -> {
            if ((mBoundItem == item) && (!s.isBlank()) && (!s.equalsIgnoreCase(itemTitle))) {
                mTitle.setText(s);
                adjustOnTranslation(itemTitle);
            }
        });
        mTime.setText(DateTimeUtils.toShortTimeString(item.getTimestamp().getTimeInMillis()));
        mSync.setImageResource(item.dbTable().SynchStatus.Drawable);
        if (item.dbTable().SynchStatus.Animate)
            mSync.startAnimation(animation);
        else
            mSync.clearAnimation();
        // A zero drawable hides the sync icon but keeps its space, whereas a missing GPS fix
        // removes the GPS icon from the layout.
        mSync.setVisibility((item.dbTable().SynchStatus.Drawable != 0) ?
                View.VISIBLE : View.INVISIBLE);
        mGps.setVisibility(item.dbTable().GpsFix ? View.VISIBLE : View.GONE);

        // The listener is set or cleared on every bind so a recycled view never keeps the previous
        // item's click handler; failures of the callback are logged.
        if (onClick != null) {
            itemView.setOnClickListener(view -> {
                try {
                    onClick.consume(item);
                } catch (Throwable e) {
                    Logger.get().e("HistoryBaseholder", "Click on item failed: " +
                            item.getTitle(), e);
                }
            });
        } else {
            itemView.setOnClickListener(null);
        }
    }

    protected void adjustOnTranslation(String original_title) {}
}
