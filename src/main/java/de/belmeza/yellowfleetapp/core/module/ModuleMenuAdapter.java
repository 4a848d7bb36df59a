/*
 * Binds a list of module menu rows, each showing a title, a tinted icon and an optional overlay
 * image. The overlay image is computed off the UI thread. The adapter builds one overlay-condition
 * instance per bind and runs its critical-overlay lookup asynchronously. The result is applied on
 * the UI thread only if it is still current. A per-position counter in mConsistence and the
 * position stored in each row holder together decide whether a finished lookup may still update
 * its row.
 */
package de.belmeza.yellowfleetapp.core.module;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.R;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ModuleMenuAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Tint applied to every icon, fixed once at construction.
     */
    private final int mIconTint;

    private final List<ModuleItem> mModules;
    /**
     * Bind counter per list position; each bind of a row with an overlay condition increments it,
     * so only the newest request for that position matches.
     */
    private final Map<Integer, AtomicInteger> mConsistence = new HashMap<>();

    public ModuleMenuAdapter(Context context, List<ModuleItem> modules) {
        mInflater = LayoutInflater.from(context);
        mModules = modules;

        final TypedValue mTypedValue = new TypedValue();
        // The theme attribute wins. Only when it cannot be resolved is the fallback picked, using
        // the global UI theme flag.
        if (context.getTheme().resolveAttribute(R.attr.iconTint, mTypedValue, false)) {
            mIconTint = mTypedValue.data;
        } else {
            mIconTint = ConfigurationManager.GlobalUITheme.get() ? de.belmeza.yellowfleetapp.activities.R.color.black
                    : de.belmeza.yellowfleetapp.activities.R.color.text_light;
        }
    }

    @Override
    public int getCount() {
        return mModules.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than module identity.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mModules.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ModuleItem item = (ModuleItem) getItem(position);
        final View view;
        final ModuleHolder holder;

        // Rows are inflated only when no recycled view is given. The layout variant depends on the
        // device type, and the holder is stored as the view tag for reuse.
        if (convertView == null) {
            view = mInflater.inflate(Device.get().isGarmin()
                    ? de.belmeza.yellowfleetapp.activities.R.layout.list_item_home_list_garmin
                    : de.belmeza.yellowfleetapp.activities.R.layout.list_item_home_list, parent, false);
            holder = new ModuleHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ModuleHolder) view.getTag();
        }

        // Recording the bound position lets the async callback tell that a recycled row now shows
        // a different position.
        holder.mPosition = position;
        holder.mTitle.setText(item.getTitleRes());
        holder.mIcon.setImageDrawable(ImageManipulation.getColoredDrawable(view.getContext(), item.getIcon(), mIconTint, false));

        Class<? extends ModuleManager.OverlayCondition> condition = item.getOverlay();
        if (condition != null) {
            AtomicInteger id = mConsistence.get(position);
            if (id == null) {
                id = new AtomicInteger(0);
                mConsistence.put(position, id);
            }
            // Example: position 3 is bound twice quickly, so its counter goes to 1 and then 2. The
            // first lookup captured 1, so its late result is dropped and only the one holding 2 is
            // shown.
            final int localId = id.incrementAndGet();

            ChainableFuture.<ModuleManager.OverlayCondition>produceAsync(condition::newInstance)
                    .thenApplyAsync(ModuleManager.OverlayCondition::getCriticalOverlay)
                    .thenAcceptUI((drawable) -> {
                        final AtomicInteger readId = mConsistence.get(position);
                        // A mismatch means the position was bound again after this request
                        // started, or the row now shows another position, so this result is
                        // stale and dropped.
                        if (readId != null && readId.get() == localId && holder.mPosition == position) {
                            holder.mOverlay.setImageDrawable(drawable);
                            // A null drawable hides the overlay, so a condition can clear its own
                            // badge.
                            holder.mOverlay.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // Rows without a condition must be reset explicitly, because a recycled view may still
            // carry another module's overlay.
            holder.mOverlay.setImageDrawable(null);
            holder.mOverlay.setVisibility(View.GONE);
        }

        return view;
    }


    private static class ModuleHolder {
        private final ImageView mIcon;
        private final ImageView mOverlay;
        private final TextView mTitle;
        /**
         * Last position bound to this row, read by pending overlay callbacks.
         */
        private int mPosition;

        private ModuleHolder(View view) {
            mIcon = view.findViewById(android.R.id.icon);
            mTitle = view.findViewById(android.R.id.text1);
            mOverlay = view.findViewById(de.belmeza.yellowfleetapp.activities.R.id.overlay);
        }
    }
}
