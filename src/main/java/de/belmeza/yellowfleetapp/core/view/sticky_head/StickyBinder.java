package de.belmeza.yellowfleetapp.core.view.sticky_head;

import android.view.View;

import de.belmeza.lib.common.virtual.Pair;

/**
 * The contract between the adapter and its decorator. The decorator asks for header layouts and
 * bindings, finds the second-level header covering a position, and reports the header rects and
 * view size back. The adapter then shares these with its view holders for hit testing.
 */
interface StickyBinder<T extends ElementBase>
{
    /**
     * Get the data element at position.
     * @param position Target position
     * @return Requested data element or null if the position is not in the range of the data set.
     */
    T getData(int position);

    /**
     * Layout for the type.
     * @param th Type of the ViewHolder
     * @return layout res id
     */
    int getHeaderLayout(ItemType th);

    /**
     * Bind the first level header to View.
     * @param view The view to which the data shown current header
     */
    void bindFirstHead(View view);

    /**
     * Find the last second level header.
     * @param from Search begins from this position, moving upwards (lower position values are searched).
     * @return Pair with the header and its position.
     */
    Pair<T, Integer> findLastSecondHeader(int from);

    /**
     * Bind the data to the view
     * @param view The view to which the data shown current header
     * @param data The requested data element
     */
    void bindSecondHead(View view, T data);

    /**
     * Current size of the related ReclerView
     * @param width RV current width
     * @param height RV current height
     */
    void recyclerViewCurrentBounds(int width, int height);

    /**
     * The position and size of the main header
     * @param x X position of its top left corner
     * @param y Y offest to the top left corner
     * @param width Width of the area
     * @param height Height if the area
     */
    void mainHeadBounds(int x, int y, int width, int height);

    /**
     * The position and size of the second level header
     * @param x X position of its top left corner
     * @param y Y offest to the top left corner
     * @param width Width of the area
     * @param height Height if the area
     */
    void secondHeadBounds(int x, int y, int width, int height);
}
