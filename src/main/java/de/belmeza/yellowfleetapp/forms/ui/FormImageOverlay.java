/*
 * A ConstraintLayout card that inflates form_image_overlay into itself and exposes an image view
 * plus a chip, a page count, a status text, a footer and two paper views. setOverlayVisible
 * switches the decorations between VISIBLE and INVISIBLE, and setSize reads a set of dimension
 * resources from an OverlaySize and writes them into the children's layout params. Both methods
 * share mOverlayVisible and mSize through updateChipVisibility, so the chip is correct whichever
 * of the two is called last.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.belmeza.yellowfleetapp.activities.R;

public class FormImageOverlay extends ConstraintLayout
{
    private static final String TAG = "FormImageOverlay";

    /**
     * Each constant bundles seven dimension resource IDs. setSize reads all of them with
     * getDimensionPixelSize except the text size, which uses getDimension to keep fractional
     * pixels.
     */
    public enum OverlaySize
    {
        TINY(R.dimen.form_overlay_tiny_width, R.dimen.form_overlay_tiny_height, R.dimen.form_overlay_tiny_footer_height, R.dimen.form_overlay_tiny_text_size, R.dimen.form_overlay_tiny_icon_size, R.dimen.form_overlay_tiny_margin, R.dimen.form_overlay_tiny_paper_width),
        SMALL(R.dimen.form_overlay_small_width, R.dimen.form_overlay_small_height, R.dimen.form_overlay_small_footer_height, R.dimen.form_overlay_small_text_size, R.dimen.form_overlay_small_icon_size, R.dimen.form_overlay_small_margin, R.dimen.form_overlay_small_paper_width),
        LARGE(R.dimen.form_overlay_large_width, R.dimen.form_overlay_large_height, R.dimen.form_overlay_large_footer_height, R.dimen.form_overlay_large_text_size, R.dimen.form_overlay_large_icon_size, R.dimen.form_overlay_large_margin, R.dimen.form_overlay_large_paper_width);

        public final int widthRes;
        public final int heightRes;
        public final int footerHeightRes;
        public final int textSizeRes;
        public final int iconSizeRes;
        public final int marginRes;
        public final int paperWidthRes;

        OverlaySize(int widthRes, int heightRes, int footerHeightRes, int textSizeRes, int iconSizeRes, int marginRes, int paperWidthRes)
        {
            this.widthRes = widthRes;
            this.heightRes = heightRes;
            this.footerHeightRes = footerHeightRes;
            this.textSizeRes = textSizeRes;
            this.iconSizeRes = iconSizeRes;
            this.marginRes = marginRes;
            this.paperWidthRes = paperWidthRes;
        }
    }

    private View mBackground;
    private View mFooter;
    private View mFooterContent;

    private View mPaperFirst;
    private View mPaperSecond;

    private ImageView mImage;
    private TextView mChipImageType;
    private TextView mTextPageCount;
    private ImageView mIconPageCount;
    private TextView mTextStatus;

    /**
     * Until setSize runs, the children keep their dimensions from the layout; mSize starts as
     * LARGE and so far only affects chip visibility.
     */
    private boolean mOverlayVisible = true;
    private OverlaySize mSize = OverlaySize.LARGE;

    /**
     * With only a Context constructor, instances are created in code.
     */
    public FormImageOverlay(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below search this view's own subtree.
        inflate(context, R.layout.form_image_overlay, this);

        mBackground = findViewById(R.id.background);
        mFooter = findViewById(R.id.footer);
        mFooterContent = findViewById(R.id.footer_content);
        mPaperFirst = findViewById(R.id.paper_first);
        mPaperSecond = findViewById(R.id.paper_second);

        mImage = findViewById(R.id.image);
        mChipImageType = findViewById(R.id.chip_image_type);
        mTextPageCount = findViewById(R.id.text_page_count);
        mIconPageCount = findViewById(R.id.icon_page_count);
        mTextStatus = findViewById(R.id.text_status);
    }

    public void setChipText(String text)
    {
        if(mChipImageType != null)
            mChipImageType.setText(text);
    }

    public String getChipText()
    {
        return mChipImageType.getText().toString();
    }

    public void setPageCount(int count)
    {
        if(mTextPageCount != null)
            mTextPageCount.setText(String.valueOf(count));
    }

    /**
     * An empty text yields 0, and any other text is parsed, so setPageCount(3) reads back as 3.
     */
    public int getPageCount()
    {
        if(mTextPageCount.getText().toString().isEmpty())
            return 0;

        return Integer.parseInt(mTextPageCount.getText().toString());
    }

    public void setStatusText(String text)
    {
        mTextStatus.setText(text);
    }

    public ImageView getImageView()
    {
        return mImage;
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift; the
     * image, the background and the footer content are not touched here.
     */
    public void setOverlayVisible(boolean visible)
    {
        if(mTextPageCount != null)
            mTextPageCount.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(mIconPageCount != null)
            mIconPageCount.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(mFooter != null)
            mFooter.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(mTextStatus != null)
            mTextStatus.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(mPaperFirst != null)
            mPaperFirst.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(mPaperSecond != null)
            mPaperSecond.setVisibility(visible ? VISIBLE : INVISIBLE);

        mOverlayVisible = visible;

        updateChipVisibility();
    }

    /**
     * The chip depends on both size and visibility. TINY gives GONE whatever the flag is, while
     * SMALL with the overlay hidden gives INVISIBLE.
     */
    private void updateChipVisibility()
    {
        if(mChipImageType == null)
            return;

        if(mSize == OverlaySize.TINY)
            mChipImageType.setVisibility(GONE);
        else
            mChipImageType.setVisibility(mOverlayVisible ? VISIBLE : INVISIBLE);
    }

    public void setSize(OverlaySize size)
    {
        final Resources res = getResources();
        
        // Apply dimensions
        final int bgWidth = res.getDimensionPixelSize(size.widthRes);
        final int bgHeight = res.getDimensionPixelSize(size.heightRes);
        
        // Layout params are edited in place and set back, which makes the view lay out again with
        // the new size.
        ViewGroup.LayoutParams bgParams = mBackground.getLayoutParams();
        bgParams.width = bgWidth;
        bgParams.height = bgHeight;
        mBackground.setLayoutParams(bgParams);

        // Apply footer height
        ViewGroup.LayoutParams footerParams = mFooter.getLayoutParams();
        footerParams.height = res.getDimensionPixelSize(size.footerHeightRes);
        mFooter.setLayoutParams(footerParams);

        // The same margin goes to the start of the footer content and the end of the status text,
        // so both sit equally far in from opposite edges.
        final int margin = res.getDimensionPixelSize(size.marginRes);

        // Margins are applied only when the params support them; other params are left unchanged.
        if(mFooterContent != null && mFooterContent.getLayoutParams() instanceof MarginLayoutParams)
        {
            MarginLayoutParams mParams = (MarginLayoutParams) mFooterContent.getLayoutParams();
            mParams.setMarginStart(margin);
            mFooterContent.setLayoutParams(mParams);
        }

        if(mTextStatus.getLayoutParams() instanceof MarginLayoutParams)
        {
            MarginLayoutParams mParams = (MarginLayoutParams) mTextStatus.getLayoutParams();
            mParams.setMarginEnd(margin);
            mTextStatus.setLayoutParams(mParams);
        }

        // Apply text size
        float textSize = res.getDimension(size.textSizeRes);
        
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the text size from being
        // scaled a second time.
        mChipImageType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // mSize must be assigned before updateChipVisibility so that the TINY check sees the new
        // size.
        mSize = size;
        updateChipVisibility();
        
        mTextPageCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Apply icon size
        int iconSizePx = res.getDimensionPixelSize(size.iconSizeRes);
        // The icon is made square, with width and height both set to the icon dimension.
        ViewGroup.LayoutParams iconParams = mIconPageCount.getLayoutParams();
        iconParams.width = iconSizePx;
        iconParams.height = iconSizePx;
        mIconPageCount.setLayoutParams(iconParams);

        // Both paper views get the same width; their heights stay as the layout defines them.
        final int paperWidth = res.getDimensionPixelSize(size.paperWidthRes);
        ViewGroup.LayoutParams paper1Params = mPaperFirst.getLayoutParams();
        ViewGroup.LayoutParams paper2Params = mPaperSecond.getLayoutParams();
        paper1Params.width = paperWidth;
        paper2Params.width = paperWidth;
        mPaperFirst.setLayoutParams(paper1Params);
        if(mPaperSecond != null)
            mPaperSecond.setLayoutParams(paper2Params);

        requestLayout();
    }
}
