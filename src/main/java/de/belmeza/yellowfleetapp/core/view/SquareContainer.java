/*
 * Frame layout that passes the height spec in place of the width spec, so both dimensions are
 * measured against the height constraint and the parent's width spec is ignored.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareContainer extends FrameLayout {

    public SquareContainer(Context context) {
        this(context, null, 0);
    }

    public SquareContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
