/*
 * Maps every recycler view type value to the layout inflated for it and to the adapter class that
 * owns it. Values come from ElementType levels, and several adapters reuse the same level value. A
 * value alone is therefore ambiguous, so from resolves it together with the adapter class and
 * returns the first matching constant in declaration order. AllToursAdapter types sit below
 * FREE_ELEMENT (offsets -1 to -3) and OneTourAdapter types above it (+1 to +23), which keeps free
 * element values apart across both adapters. inflate then creates the row view for the resolved
 * constant.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;

public enum TourItemType implements ItemType {
    /**
     * Has no adapter class, so from matches this entry for any adapter; layout 0 makes inflate
     * return null.
     */
    ANY_TOUR_MAP                    (ElementType.TOP.valueOfType(),                 0, null),

    TOUR_OVERVIEW_BAR               (ElementType.BAR.valueOfType(),                 R.layout.tour_menu_bar, AllToursAdapter.class),
    /**
     * Negative offsets keep these free elements apart from the positive OneTourAdapter offsets
     * further down.
     */
    TOUR_OVERVIEW_ACTIVE            (ElementType.FREE_ELEMENT.valueOfType() - 1,    R.layout.tour_all_tour_item_tour, AllToursAdapter.class),
    TOUR_OVERVIEW_INACTIVE          (ElementType.FREE_ELEMENT.valueOfType() - 2,    R.layout.tour_all_tour_item_tour_inact, AllToursAdapter.class),
    TOUR_OVERVIEW_COMPLETED         (ElementType.FREE_ELEMENT.valueOfType() - 3,    R.layout.tour_all_tour_item_tour_comp, AllToursAdapter.class),
    TOUR_OVERVIEW_DATE_SECTION      (ElementType.HEAD_SECOND_LEVEL.valueOfType(),   R.layout.tour_all_tour_date_section, AllToursAdapter.class),

    /**
     * Shares the BAR value with TOUR_OVERVIEW_BAR; only the adapter class tells them apart in
     * from.
     */
    ONE_TOUR_BAR                    (ElementType.BAR.valueOfType(),                 R.layout.tour_app_bar, OneTourAdapter.class),
    TOUR_HEAD                       (ElementType.HEAD_FIRST_LEVEL.valueOfType(),    R.layout.tour_one_tour_item_tour_head, OneTourAdapter.class),
    /**
     * Offsets +1 to +23 must stay distinct within OneTourAdapter, since from returns the first
     * constant whose value and adapter both match.
     */
    TOUR_BODY                       (ElementType.FREE_ELEMENT.valueOfType() + 1,    R.layout.tour_one_tour_item_tour_body, OneTourAdapter.class),
    TOUR_NOTICES                    (ElementType.FREE_ELEMENT.valueOfType() + 2,    R.layout.tour_one_tour_item_tour_notice, OneTourAdapter.class),
    TOUR_ATTACHMENTS                (ElementType.FREE_ELEMENT.valueOfType() + 3,    R.layout.tour_one_tour_item_tour_attachments, OneTourAdapter.class),
    TOUR_INVENTORY                  (ElementType.FREE_ELEMENT.valueOfType() + 4,    R.layout.tour_one_tour_item_tour_inventory, OneTourAdapter.class),

    /**
     * Shares HEAD_SECOND_LEVEL with TOUR_OVERVIEW_DATE_SECTION, while the completed and inactive
     * destination heads below are plain free elements.
     */
    DESTINATION_HEAD_ACTIVE         (ElementType.HEAD_SECOND_LEVEL.valueOfType(),   R.layout.tour_one_tour_item_dest_head, OneTourAdapter.class),
    DESTINATION_HEAD_COMPLETED      (ElementType.FREE_ELEMENT.valueOfType() + 5,    R.layout.tour_one_tour_item_dest_head_comp, OneTourAdapter.class),
    DESTINATION_HEAD_INACTIVE       (ElementType.FREE_ELEMENT.valueOfType() + 6,    R.layout.tour_one_tour_item_dest_head_inact, OneTourAdapter.class),

    DESTINATION_BODY                (ElementType.FREE_ELEMENT.valueOfType() + 7,    R.layout.tour_one_tour_item_dest_body, OneTourAdapter.class),
    DESTINATION_NOTICE              (ElementType.FREE_ELEMENT.valueOfType() + 8,    R.layout.tour_one_tour_item_dest_notice, OneTourAdapter.class),
    DESTINATION_ATTACHMENTS         (ElementType.FREE_ELEMENT.valueOfType() + 9,    R.layout.tour_one_tour_item_dest_attachments, OneTourAdapter.class),
    DESTINATION_INVENTORY           (ElementType.FREE_ELEMENT.valueOfType() + 10,   R.layout.tour_one_tour_item_dest_inventory, OneTourAdapter.class),

    SHIPMENT_HEAD_ACTIVE            (ElementType.FREE_ELEMENT.valueOfType() + 11,   R.layout.tour_one_tour_item_shipment_head, OneTourAdapter.class),
    SHIPMENT_HEAD_INACTIVE          (ElementType.FREE_ELEMENT.valueOfType() + 12,   R.layout.tour_one_tour_item_shipment_inact, OneTourAdapter.class),
    SHIPMENT_HEAD_COMPLETED         (ElementType.FREE_ELEMENT.valueOfType() + 13,   R.layout.tour_one_tour_item_shipment_comp, OneTourAdapter.class),

    SHIPMENT_BODY_MAIN              (ElementType.FREE_ELEMENT.valueOfType() + 14,   R.layout.tour_one_tour_item_shipment_body, OneTourAdapter.class),
    SHIPMENT_BODY_NOTICE            (ElementType.FREE_ELEMENT.valueOfType() + 15,   R.layout.tour_one_tour_item_shipment_notice, OneTourAdapter.class),
    SHIPMENT_BODY_ATTACHMENTS       (ElementType.FREE_ELEMENT.valueOfType() + 16,   R.layout.tour_one_tour_item_shipment_attachments, OneTourAdapter.class),
    SHIPMENT_BODY_INVENTORY         (ElementType.FREE_ELEMENT.valueOfType() + 17,   R.layout.tour_one_tour_item_shipment_inventory, OneTourAdapter.class),

    SEPARATOR                       (ElementType.FREE_ELEMENT.valueOfType() + 18,   R.layout.tour_one_tour_item_tour_separator, OneTourAdapter.class),
    SEPARATOR_TOP                   (ElementType.FREE_ELEMENT.valueOfType() + 19,   R.layout.tour_one_tour_item_tour_separator_top, OneTourAdapter.class),
    SEPARATOR_BOTTOM                (ElementType.FREE_ELEMENT.valueOfType() + 20,   R.layout.tour_one_tour_item_tour_separator_bottom, OneTourAdapter.class),

    DESTINATION_FOOTER              (ElementType.FREE_ELEMENT.valueOfType() + 21,   R.layout.tour_one_tour_item_dest_footer, OneTourAdapter.class),
    DESTINATION_FOOTER_ON_COLLAPSE  (ElementType.FREE_ELEMENT.valueOfType() + 22,   R.layout.tour_one_tour_item_dest_footer_on_clps, OneTourAdapter.class),
    DESTINATION_GLOBAL_FOOTER       (ElementType.FREE_ELEMENT.valueOfType() + 23,   R.layout.tour_one_tour_item_global_footer, OneTourAdapter.class);

    /**
     * Holds the value reported to the adapter, the layout resource (0 for none) and the owning
     * adapter class (null for any adapter).
     */
    private final int mValue;
    private final int mLayout;
    private final Class<?> mAdapterClass;

    TourItemType(int value, int layout, Class<?> adapter_class) {
        mValue = value;
        mLayout = layout;
        mAdapterClass = adapter_class;
    }

    @Override
    public int valueOfType() {
        return mValue;
    }

    /**
     * Linear scan in declaration order. Example: from(OneTourAdapter.class, BAR value) skips
     * TOUR_OVERVIEW_BAR because its class name differs and returns ONE_TOUR_BAR. Classes are
     * compared by name rather than by identity.
     */
    static TourItemType from(Class<?> adapter_class, int value) {
        for (TourItemType e : TourItemType.values())
            if (e.mValue == value && (e.mAdapterClass == null || e.mAdapterClass.getName().equals(adapter_class.getName())))
                return e;

        // Reached when no constant has this value for this adapter, for example when
        // OneTourAdapter asks for a negative free-element offset.
        throw new IllegalStateException("Missing view type: " + value + " for class " + adapter_class.getSimpleName());
    }

    /**
     * With attachToRoot false, the parent only supplies layout params and the caller adds the
     * view; a layout of 0 yields null instead of an inflate call.
     */
    View inflate(LayoutInflater inflater, ViewGroup parent) {
        return mLayout != 0 ? inflater.inflate(mLayout, parent, false) : null;
    }
}
