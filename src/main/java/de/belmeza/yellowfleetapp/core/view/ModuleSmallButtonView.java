/*
 * Draws a compact module tile: a title, an optional square icon to its left, and an overlay badge
 * in the top-right corner. performInit sets the background, the paints and the attributes, and
 * performLayout insets the title rectangle and sizes its text. In layout mode 1 the size is fitted
 * to the longest module title, capped by a width estimated from the screen width, and other
 * non-zero modes reuse the stored size. Each invalidate also starts a background fetch of the
 * module's overlay drawable, which redraws the view on the UI thread when it arrives.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Objects;

public class ModuleSmallButtonView extends ModuleBaseView
{
  private static final String TAG = "ModuleSmallButtonView";

  private Rect mRectTitle;
  private Rect mRectTitleDraw;

  private Rect mRectIcon;

  private int[] mPadding;

  private TextPaint mPaintTitle;

  private int     mIconColor;
  private int     mIcon;
  private boolean mIconShow;

  private String  mTitle;

  private Drawable mOverlay = null;
  private boolean mOverlayInProgress = false;

  private int mCurrentScreenWidth = 0;

  /*--------------------------------------------------------------------------------------------*/

  public ModuleSmallButtonView(Context context)
  {
    super(context);
  }

  public ModuleSmallButtonView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ModuleSmallButtonView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performInit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    // set the correct default background color
    if ( getBackground() == null )
    {
      TypedValue typedValue = new TypedValue();
      if ( context.getTheme().resolveAttribute( R.attr.yfCISmallButtonBackground, typedValue, false ) )
        setBackgroundResource( typedValue.data );
      else
        setBackgroundColor(ImageManipulation.getColor(context, ConfigurationManager.GlobalUITheme.get() ? R.color.gray_f : R.color.gray_4));
    }

    // call super
    super.performInit(context, attrs, defStyleAttr, defStyleRes);

    // initialize from theme attributes
    int textColor = R.color.text_light;

    // With resolveRefs false, data keeps the attribute's reference value, which is then passed to
    // getColor as a colour resource id.
    TypedValue typedValue = new TypedValue();
    if ( context.getTheme().resolveAttribute( android.R.attr.textColor, typedValue, false ) )
      textColor = typedValue.data;

    // crete drawing paint
    mRectTitle		= new Rect();
    mRectTitleDraw	= new Rect();
    mRectIcon		= new Rect();

    mPaintTitle = new TextPaint();
    mPaintTitle.setAntiAlias(true);
    mPaintTitle.setTextAlign(Paint.Align.LEFT);
    mPaintTitle.setColor(getColor(textColor));
    mPaintTitle.setTypeface(Typeface.create(getFontInterstate(false), Typeface.NORMAL));

    // create integer paddings
    mPadding = new int[ 9 ];
    // mPadding[i] holds i dp in pixels for i from 1 to 8, so mPadding[4] is 4 dp; index 0 stays 0.
    for ( int i = 1; i <= 8; i++ )  mPadding[ i ] = dpToPx(i);

    // initialize members
    mTitle		= "";
    mIcon     = 0;
    mIconColor = getColor(textColor);
    mIconShow = false;

    // initialize from theme attributes
    if ( attrs != null )
    {
      try (TypedArray ast = context.getTheme().obtainStyledAttributes( attrs, R.styleable.ModuleSmallButtonView, defStyleAttr, defStyleRes ))
      {
        // Objects.toString keeps the empty default when the attribute is missing, so mTitle never
        // starts out null.
        mTitle   = Objects.toString( ast.getString( R.styleable.ModuleSmallButtonView_title ), mTitle );
        mIcon    = ast.getResourceId( R.styleable.ModuleSmallButtonView_icon, mIcon );
        mIconShow = ast.getBoolean( R.styleable.ModuleSmallButtonView_showIcon, mIconShow );
      }
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performLayout(int w, int h)
  {
    // icon
    mRectIcon.set( mRectView );
    // The icon is a square as tall as the view, at its left edge.
    mRectIcon.right = mRectView.left + mRectView.height();

    mRectTitle.set( mRectView );
    int titlePadding;
    // Garmin 6 devices get 1 dp insets with no top inset; everything else, including the layout
    // editor, gets 4 dp left and top and 6 dp bottom.
    if ( isInEditMode() || !Device.get().isGarmin6() )
    {
      mRectTitle.top     += mPadding[ 4 ];
      mRectTitle.bottom  -= mPadding[ 6 ];
      mRectTitle.left    += mPadding[ 4 ];
      titlePadding = mPadding[ 4 ];
    }
    else
    {
      mRectTitle.bottom -= mPadding[1];
      mRectTitle.left    += mPadding[1];
      titlePadding = mPadding[1];
    }

    /* Hack for layout calculation: Shrink TitleRect if necessary */
    if (mLayoutMode != 0 && sTitleMeasure != null)
    {
      if (mLayoutMode == 1)
      {
        // A copy is shrunk so the measurement width is capped without changing mRectTitle itself.
        Rect limitedRect = new Rect(mRectTitle);
        if (mCurrentScreenWidth > 0) {
          int linesX = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
          float densityDpi = getResources().getDisplayMetrics().density;
          float margin = densityDpi * 12.0f;
          // With a 1080 px portrait screen and density 3: margin 36, (1080 - 36) / 2 = 522, minus
          // 162, minus 36, minus a 12 px title padding gives 312, and minus 12 percent (37) gives
          // 275 px.
          int iconWidth = (mCurrentScreenWidth - Math.round(margin)) / (linesX == 0 ? 2 : 4)
              - Math.round(mCurrentScreenWidth * (linesX != 0 ? 0.08f : 0.15f)) - Math.round(margin) - titlePadding;
          iconWidth -= Math.round(iconWidth * 0.12f);
          if (limitedRect.width() > iconWidth) {
            limitedRect.right = limitedRect.left + iconWidth;
          }

        }
        // The fitted size is stored in the shared field, and the lines below apply it in every
        // non-zero mode, including mode 1.
        sTitleSize     = calculateTextShrinked(mPaintTitle, limitedRect, 1, 17, sTitleMeasure, 2);
        sTitleTypeFace = mPaintTitle.getTypeface();
      }

      mPaintTitle.setTextSize(sTitleSize);
      mPaintTitle.setTypeface(sTitleTypeFace);
      calculateTextRect(mPaintTitle, mRectTitle, 1, 17);
    }
    else
    {
      calculateTextSize(mPaintTitle, mRectTitle, 1, 17, false);
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performDraw( Canvas canvas )
  {
    // draw title
    mRectTitleDraw.set(mRectTitle);

    // Text is shorter than rect
    final boolean isTextShorterThanRect = (int)mPaintTitle.measureText(mTitle) < mRectTitleDraw.width() - mRectIcon.width();
    if (mIconShow && mIcon > 0 && isTextShorterThanRect) {
      drawDrawable(canvas, mRectIcon, mIcon, mIconColor);
      mRectTitleDraw.left = mRectIcon.right;
    }

    drawText( canvas, mPaintTitle, mRectTitleDraw, mTitle, 1, true );

    // draw overlay
    drawOverlay(canvas);
  }

  /*--------------------------------------------------------------------------------------------*/

  private void drawOverlay(Canvas canvas)
  {
    if (mOverlay != null)
    {
      int padding = GraphicHelper.dpToPx(getContext(), 6);

      // The overlay is a square a quarter of the canvas height, placed 6 dp from the top and right
      // edges; a 400 by 120 canvas at density 2 gives a 30 px square drawn at (358, 12).
      mOverlay.setBounds(0, 0, canvas.getHeight() / 4, canvas.getHeight() / 4);

      // Save and restore keep the translation from affecting later drawing.
      canvas.save();
      canvas.translate(canvas.getWidth() - (canvas.getHeight() / 4.0f) - padding, padding);
      mOverlay.draw(canvas);
      canvas.restore();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  public void setModule(ModuleItem module)
  {
    super.setModule(module);

    if (module != null)
    {
      mTitle = module.getTitleText(getContext());
      mIcon  = module.getIcon();
      // Resets the typeface to the normal default.
      mPaintTitle.setTypeface(Typeface.create(getFontInterstate(false), Typeface.NORMAL));

      if (getVisibility() == View.VISIBLE)  invalidate();
      else
      {
        // The overlay is fetched explicitly here because this branch does not call invalidate,
        // which would otherwise start the fetch.
        setVisibility(View.VISIBLE);
        fetchOverlay();
      }
    }
    else
    {
      setVisibility(View.GONE);
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  public void invalidate()
  {
    super.invalidate();
    fetchOverlay();
  }

  /*--------------------------------------------------------------------------------------------*/

  private void fetchOverlay()
  {
    // The in-progress flag lets only one fetch run at a time; invalidates during a fetch start no
    // new one.
    if (mModule != null && !mOverlayInProgress)
    {
      Class<?> overlay = mModule.getOverlay();

      if (overlay != null)
      {
        mOverlayInProgress = true;

        // The overlay class is instantiated and asked for its critical overlay off the UI thread;
        // the result, which may be null and then draws nothing, is stored on the UI thread.
        ChainableFuture.produceAsync(() -> CoreUtils.constructSuperInstance(overlay, ModuleManager.OverlayCondition.class))
          .thenApplyAsync(ModuleManager.OverlayCondition::getCriticalOverlay)
          .thenAcceptUI(overlay1 ->
          {
            mOverlayInProgress = false;
            mOverlay = overlay1;

            if (isAttachedToWindow())
              super.invalidate();
          });
      }
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setTitle( String title )
  {
    // Unlike the other setters, this one redraws even when the title is unchanged.
    mTitle = title;
    invalidate();
  }

  public void setIcon(int id)
  {
    if (mIcon != id)
    {
      mIcon = id;
      invalidate();
    }
  }

  public void showIcon( boolean show )
  {
    if (mIconShow != show)
    {
      mIconShow = show;
      invalidate();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setLayoutMode(ArrayList<ModuleItem> modules)
  {
    // set calculation mode
    mLayoutMode = 1;

    // walk through modules and gather all text fields
    ArrayList<String> listTitles = new ArrayList<>();

    // start at module 4
    int count = Math.min(modules.size(), 7);
    // Only module indices 4 to 6 are passed to their observers, and only title texts are
    // requested.
    for ( int i = 4; i < count; i++ )
    {
      try
      {
        if (modules.get(i).getObserverClass() != null)
        {
          // create and get all measurement texts
          ModuleObserver mod = ModuleObserver.create(modules.get(i).getObserverClass());
          Objects.requireNonNull(mod).getMeasurementTexts(listTitles, null, null);
        }
      }
      catch (Exception ex) { Logger.get().e(TAG, "setLayoutMode()", ex); }
    }

    // get longest text entries
    TextPaint paint = new TextPaint();
    paint.setTypeface(getFontInterstate(sFontCondensed));

    String test      = "";
    float  longest   = 0.0f;

    // The measurement string is the title with the most characters across all modules, ranked by
    // character count rather than pixel width; ties keep the earlier one.
    for ( ModuleItem item : modules )
    {
      // title
      String info = item.getTitleText(getContext());
      float len = info.length();
      if (longest < len)
      {
        test = info;
        longest = len;
      }
    }

    sTitleMeasure = new String[] { test };
  }

  /**
   * Used only by a mode-1 layout; while it is 0 the title width is not capped, so set it before
   * layout.
   */
  public void setCurrentScreenWidth(int currentScreenWidth) {
    this.mCurrentScreenWidth = currentScreenWidth;
  }

  /*--------------------------------------------------------------------------------------------*/
}
