/*
 * Adapts a list of ViewData items to rows of a ListView. Each row view carries its
 * WorkflowViewHolder as its tag: the holder is built and initialised once per new row, then
 * rebound with the item and the TourViewModel each time the row is shown. ThemeReferences reads
 * the tour backgrounds, badge drawables and colors from the activity theme once, with built-in
 * fallbacks. The holders and the ToursFragment header share these values.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.workflows.model.TourViewModel;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

/**
 * Adapter, welcher die notwendigen Daten bereit hält
 */

public class WorkflowListAdapter extends ArrayAdapter<ViewData> {

    /**
     * mFragment and mModel stay null until setFragment and setTourModel are called. Holders
     * created before that receive null.
     */
    protected IOpenForm      mFragment;
    protected Activity       mActivity;
    protected int            mLayoutResource;
    protected TourViewModel  mModel;

    private final ThemeReferences mThemeReferences;


    public WorkflowListAdapter(final Activity activity, final int layoutResource)
    {
        super(activity, layoutResource);
        mActivity = activity;
        mLayoutResource = layoutResource;

        // The theme is read once for each adapter, not once for each row.
        mThemeReferences = new ThemeReferences(activity);
    }


    ThemeReferences getRefs() {
        return mThemeReferences;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final WorkflowViewHolder holder;
        final View view;

        // A new row gets a holder that inflates the layout and is initialised once; a recycled row
        // gets its holder back from the tag.
        if (convertView == null) {
            holder = new WorkflowViewHolder(mFragment, mActivity, parent, mLayoutResource, mThemeReferences);
            view = holder.getRootView();
            holder.init();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (WorkflowViewHolder) view.getTag();
        }

        // The item and the view model are set on every call, so a recycled row shows the data for
        // its current position.
        holder.setData(getItem(position));
        holder.setTourViewModel(mModel);
        return view;
    }

    public void setTourModel(TourViewModel m) {
        mModel = m;
    }

    public void setFragment(IOpenForm fragment) { mFragment = fragment; }


    /**
     * Resolved theme values: resource ids of drawables and two colors. All of them are fixed when
     * the object is constructed.
     */
    static class ThemeReferences {

        private final int mBackgroundToursTour;
        private final int mBackgroundToursDestination;
        private final int mBackgroundToursShipment;
        private final int mBackgroundToursOrder;
        private final int mBackgroundToursDisabled;
        private final int mBadgeShape;
        private final int mBadgeLine;
        private final int mColorHighlight;
        private final int mIconTint;

        private ThemeReferences(final Context context) {
            // The position of each attribute in this array is the index used by the reads below, 0
            // through 8.
            final TypedArray a = context.obtainStyledAttributes(new int[]{
                    R.attr.yfTourBkToursTour,
                    R.attr.yfTourBkToursDestination,
                    R.attr.yfTourBkToursShipment,
                    R.attr.yfTourBkToursOrder,
                    R.attr.yfTourBkToursDisabled,
                    R.attr.yfTourBadgeShape,
                    R.attr.yfTourBadgeLine,
                    R.attr.yfSolidColor,
                    androidx.appcompat.R.attr.iconTint,
            });

            // Where the theme does not set an attribute, getResourceId returns the bundled
            // drawable given as default.
            this.mBackgroundToursTour = a.getResourceId(0, R.drawable.tours_tour);
            this.mBackgroundToursDestination = a.getResourceId(1, R.drawable.tours_destination);
            this.mBackgroundToursShipment = a.getResourceId(2, R.drawable.tours_shipment);
            this.mBackgroundToursOrder = a.getResourceId(3, R.drawable.tours_order);
            this.mBackgroundToursDisabled = a.getResourceId(4, R.drawable.tours_disabled);
            this.mBadgeShape = a.getResourceId(5, R.drawable.workflow_badge_shape);
            this.mBadgeLine = a.getResourceId(6, R.drawable.workflow_badge_state_line_items);
            // Color fallbacks: yellow for the highlight and white for the icon tint.
            this.mColorHighlight = a.getColor(7, Color.YELLOW);
            this.mIconTint = a.getColor(8, Color.WHITE);
            // All values are copied into fields before recycle, because a TypedArray must not be
            // read after it is recycled.
            a.recycle();
        }

        int toursTour() {
            return this.mBackgroundToursTour;
        }

        int toursDestination() {
            return this.mBackgroundToursDestination;
        }

        int toursShipment() {
            return this.mBackgroundToursShipment;
        }

        int toursOrder() {
            return this.mBackgroundToursOrder;
        }

        int toursDisabled() {
            return this.mBackgroundToursDisabled;
        }

        int badgeShape() {
            return this.mBadgeShape;
        }

        int badgeLine() {
            return this.mBadgeLine;
        }

        int colorHighlight() {
            return this.mColorHighlight;
        }

        int iconTint() {
            return this.mIconTint;
        }
    }
}
