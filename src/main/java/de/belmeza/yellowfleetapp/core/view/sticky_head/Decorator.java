package de.belmeza.yellowfleetapp.core.view.sticky_head;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.Pair;

/**
 * Draws up to two sticky heads over the list (index 0 first head, 1 second head) and reports their
 * bounds through the binder for click hit-testing. A head size of -1 means the first head has no
 * layout, and getAbleHeaderSize treats it as 0 in offsets.
 */
class Decorator<T extends ElementBase> extends RecyclerView.ItemDecoration {
    /** Binder interface */
    private final StickyBinder<T> mListener;
    /** Inflater for first and second head */
    private final LayoutInflater mInflater;
    /** Current header heights in pixel */
    private final int mHeaderSize[] = new int[] { 0, 0 };
    /** Precalculated heights in pixel */
    private final int mPreCalculated[] = new int[] { 0, 0 };
    /** The active layout's (if are visible else null) */
    private final View mHeaders[] = new View[] { null, null };
    /** Last ID of second header */
    private int mLastSecondPosition = -1;
    /** Last width */
    private int mLastWidth = -1;
    /** Location of RV */
    private final Rect mRVBounds = new Rect();
    /** The bar height in px */
    private final int mBarHeight;

    /**
     * <p>Create a new Sticky decoration</p>
     *
     * @param listener The binder interface.
     * @param view The recyclerView
     * @param barheight The bar height in px.
     */
    Decorator(StickyBinder<T> listener, RecyclerView view, int barheight) {
        mListener  = listener;
        mInflater  = LayoutInflater.from(view.getContext());
        mBarHeight = barheight;
    }

    // region > Private helper >

    /**
     * <p>Validate the range.</p>
     *
     * @param off The offset
     *
     * @return A corrected offset.
     */
    private static int getAbleHeaderSize(int off) { return Math.max(off, 0); }

    // endregion

    // region > Item decoration >

    /**
     * <p>Reset the header</p>
     */
    void reCalcHeaders() { mLastWidth = -1; }

    /**
     * Runs on every frame. Any missing data leaves the labelled block early, but bounds are still
     * reported afterwards. For a head location, 0 reports cleared bounds, 1 leaves the earlier
     * report in place, and 2 reports the current view.
     */
    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int firstHeadSetLocation  = 0;
        int secondHeadSetLocation = 0;

        headers:
        {
            // The topmost visible child decides whether heads are shown at all.
            View topChild = parent.getChildAt(0);
            if (topChild == null) {
                break headers;
            }

            int position      = parent.getChildAdapterPosition(topChild);
            if (position == RecyclerView.NO_POSITION) {
                break headers;
            }

            T element = mListener.getData(position);
            if (element == null) {
                break headers;
            }

            // Reset size while width is changing
            if (parent.getWidth() != mLastWidth) {
                // A width change drops heights and inflated views so they are rebuilt at the new
                // width. reCalcHeaders forces this by setting -1.
                mLastWidth     = parent.getWidth();
                mHeaderSize[0] = mHeaderSize[1] = 0;
                mPreCalculated[0] = mPreCalculated[1] = 0;
                mHeaders[0] = mHeaders[1] = null;
            }

            // Handler the first (Tour) header.
            if (mHeaderSize[0] == 0) {
                if (mBarHeight == 0 && (  element.getViewType().valueOfType()  == ItemType.ElementType.TOP.valueOfType()
                                       || element.getViewType().valueOfType() == ItemType.ElementType.BAR.valueOfType())) {
                    // No heads for top or bar element without bar height
                    break headers;
                } else if (mHeaders[0] == null) {
                    int headerLayout = mListener.getHeaderLayout(ItemType.ElementType.HEAD_FIRST_LEVEL);
                    // If the header view does not exist.
                    if (headerLayout == 0) {
                        // Non-zero so this branch is not retried every frame, while offsets still
                        // count it as 0.
                        mHeaderSize[0] = mPreCalculated[0] = -1;
                        firstHeadSetLocation = 1;
                    } else {
                        mHeaders[0] = mInflater.inflate(headerLayout, parent, false);
                        mListener.bindFirstHead(mHeaders[0]);
                        mHeaderSize[0] = mPreCalculated[0] = fixLayoutSize(parent, mHeaders[0]);
                        firstHeadSetLocation = 2;
                    }
                } else {
                    // The view still exists but its size was zeroed at the top of the list, so the
                    // cached height is restored without inflating again.
                    mHeaderSize[0] = mPreCalculated[0];
                    firstHeadSetLocation = 2;
                }
            } else {
                if (mBarHeight == 0 && (  element.getViewType().valueOfType() == ItemType.ElementType.TOP.valueOfType()
                                       || element.getViewType().valueOfType() == ItemType.ElementType.BAR.valueOfType())) {
                    // At a top or bar element with no bar height, both heads are hidden. Their
                    // views are kept, so scrolling down reuses them.
                    mHeaderSize[1] = mHeaderSize[0] = 0;
                    break headers;
                } else
                    firstHeadSetLocation = mHeaders[0] != null ? 2 : 1;
            }

            // Draw the first header if we got one
            if (mHeaders[0] != null) {
                drawTourHeader(canvas, mHeaders[0]);
            }

            FoundView foundView = searchForLast(parent);
            if (foundView != null) {
                int firstViewPos = parent.getChildAdapterPosition(foundView.headView);
                if (firstViewPos == RecyclerView.NO_POSITION) {
                    break headers;
                }

                // The returned position identifies which second-head element is shown. It is
                // compared below to decide on re-inflating.
                Pair<T, Integer> secondHeadData = mListener.findLastSecondHeader(firstViewPos);
                if (secondHeadData == null) {
                    break headers;
                }

                // If the header view does not exist.
                if (mHeaders[1] == null || mLastSecondPosition != secondHeadData.second) {
                    mLastSecondPosition = secondHeadData.second;

                    int headerLayout = mListener.getHeaderLayout(ItemType.ElementType.HEAD_SECOND_LEVEL);

                    mHeaders[1] = mInflater.inflate(headerLayout, parent, false);
                    mListener.bindSecondHead(mHeaders[1], secondHeadData.first);
                    mPreCalculated[1] = mHeaderSize[1] = fixLayoutSize(parent, mHeaders[1]);
                } else {
                    mHeaderSize[1] = mPreCalculated[1];
                }

                float dimens = 1.f;
                // Peek the second header, if we in search spot
                if (foundView.position + 1 < parent.getChildCount()) {
                    View lastItem = parent.getChildAt(foundView.position + 1);
                    if (lastItem != null) {
                        // Check whether the next item overlaps the heads
                        if (lastItem.getTop() < getAbleHeaderSize(mHeaderSize[0]) + mHeaderSize[1] + mBarHeight) {
                            int posLast = parent.getChildAdapterPosition(lastItem);
                            if (posLast != RecyclerView.NO_POSITION) {
                                T tmp = mListener.getData(posLast);

                                if (tmp != null && tmp.active() && tmp.getViewType().valueOfType() == ItemType.ElementType.HEAD_SECOND_LEVEL.valueOfType()) {
                                    // Calculate overlap
                                    dimens = (float)(mHeaderSize[1] - (getAbleHeaderSize(mHeaderSize[0]) + mHeaderSize[1] + mBarHeight - lastItem.getTop())) / (float)mHeaderSize[1];

                                    if (dimens <= 0.f) {
                                        dimens = 0.001f;
                                    } else if (dimens > 1.f) {
                                        dimens = 1.f;
                                    }
                                }
                            }
                        }
                    }
                }
                // Draw the second header
                drawDestinationHeader(canvas, mHeaders[1], dimens);

                secondHeadSetLocation = 2;
            }
        }

        // Screen origin of the list. Holders add it to the head bounds before testing a touch.
        parent.getGlobalVisibleRect(mRVBounds);
        mListener.recyclerViewCurrentBounds(mRVBounds.left, mRVBounds.top);

        if (firstHeadSetLocation == 0) {
            // All -1 signals that no head is shown.
            mListener.mainHeadBounds(-1, -1, -1, -1);
        } else if (firstHeadSetLocation > 1) {
            mListener.mainHeadBounds(mHeaders[0].getLeft(),mHeaders[0].getTop(), mHeaders[0].getWidth(), mHeaders[0].getHeight());
        }

        if (secondHeadSetLocation == 0) {
            mListener.secondHeadBounds(-1, -1, -1, -1);
        } else {
            // The second head is laid out at 0,0 but drawn below the first head and bar, so the
            // same offset is added to its top.
            mListener.secondHeadBounds(mHeaders[1].getLeft(),
                                  mHeaders[1].getTop() + getAbleHeaderSize(mHeaderSize[0]) + mBarHeight,
                                  mHeaders[1].getWidth(),
                                  mHeaders[1].getHeight());
        }
    }

    // endregion

    // region > Intern helper >

    /**
     * <p>Search for last tour view.</p>
     *
     * @param parent The parent view.
     *
     * @return The view or null if not found.
     */
    private FoundView searchForLast(RecyclerView parent) {
        // Children come in layout order. Returns the last child whose top is still within the
        // first head plus bar, or null if even the first child lies below it.
        FoundView viewFound = null;
        // Search for the last view within scope.
        for(int i = 0;i < parent.getChildCount();i++) {
            View currChild = parent.getChildAt(i);
            if (currChild.getTop() > getAbleHeaderSize(mHeaderSize[0]) + mBarHeight) {
                break;
            } else {
                viewFound = new FoundView(currChild, i);
            }
        }

        return viewFound;
    }

    /**
     * <p>Help for simply and fast drawing.</p>
     *
     * @param c The canvas.
     * @param header The header view.
     */
    private void drawTourHeader(Canvas c, View header) {
        c.save();
        // The first head's layout origin is 0,0, so it is drawn at the top of the list canvas.
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    /**
     * <p>Specific drawing while there is an overlay.</p>
     *
     * @param c The canvas.
     * @param header The header view
     * @param yScroll the offset for scaling
     */
    private void drawDestinationHeader(Canvas c, View header, float yScroll) {
        c.save();
        c.translate(0, getAbleHeaderSize(mHeaderSize[0]) + mBarHeight);
        if (yScroll != 1.f) {
            // Scaling from the head's top edge squashes it as the next second head pushes in from
            // below.
            c.scale(1.f, yScroll);
        }
        header.draw(c);
        c.restore();
    }

    /**
     * <p>Fit the header size</p>
     *
     * @param parent The recyclerView
     * @param header The top view.
     *
     * @return The height of view.
     */
    private int fixLayoutSize(ViewGroup parent, View header) {
        // Full parent width, with free height so the head takes its natural height.
        // getChildMeasureSpec needs the layout params that inflating with a parent supplies.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        int height = header.getMeasuredHeight();
        // Laid out at 0,0, so on-screen position comes only from the canvas translation when
        // drawing.
        header.layout(0, 0, header.getMeasuredWidth(), height);
        return height;
    }

    // endregion

    // region > Helper classes >

    /**
     * <p>Simply container for distributing result over function (helper class)</p>
     *
     * @param headView The found child view.
     * @param position The child index in the Recycler
     */
    private record FoundView(View headView, int position) {
    }

    // endregion
}
