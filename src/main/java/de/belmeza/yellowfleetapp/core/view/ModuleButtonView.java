/*
 * Draws a module tile with a title strip across the top, a square icon below it, and, to the right
 * of the icon, a one-line value above a two-line uppercase info block. performInit creates the
 * paints and reads colours from the theme and text from the XML attributes. performLayout derives
 * every rectangle from the view height and picks text sizes, and performDraw paints them.
 * setLayoutMode collects measurement texts from up to four modules into static arrays. The view in
 * layout mode 1 then computes static sizes and typefaces, and views in other non-zero modes reuse
 * them, so the mode-1 view has to lay out first.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Objects;

public class ModuleButtonView extends ModuleBaseView
{
  private static final String TAG = "ModuleButton";

  private Rect     mRectTitle;
  private Rect     mRectValue;
  private Rect     mRectIcon;
  private Rect     mRectInfo;

  private TextPaint mPaintTitle;
  private TextPaint mPaintValue;
  private TextPaint mPaintInfo;

  private int  mTitleColor;
  private int  mValueColor;
  private int  mInfoColor;
  private int  mIconColor;
  private int  mIcon;

  private String mTitle;
  private String mValue;
  private String mInfo;

  /**
   * These static fields are shared by every instance: the Measure arrays are filled by
   * setLayoutMode, sizes and typefaces are written by a mode-1 layout, and they are read back by
   * the other non-zero modes.
   */
  private static Typeface sTitleTypeFace;
  private static float    sTitleSize;
  private static String[] sTitleMeasure;

  private static Typeface sValueTypeFace;
  private static float    sValueSize;
  private static String[] sValueMeasure;

  private static Typeface sInfoTypeFace;
  private static float    sInfoSize;
  private static String[] sInfoMeasure;

  /*--------------------------------------------------------------------------------------------*/

  public ModuleButtonView(Context context) { super(context); }

  public ModuleButtonView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ModuleButtonView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performInit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super.performInit(context, attrs, defStyleAttr, defStyleRes);

    // create objects
    mRectView  = new Rect();
    mRectTitle = new Rect();
    mRectIcon  = new Rect();
    mRectValue = new Rect();
    mRectInfo  = new Rect();

    mPaintTitle = new TextPaint();
    mPaintTitle.setAntiAlias(true);
    mPaintTitle.setTextAlign(Paint.Align.LEFT);
    mPaintTitle.setTypeface(getFontInterstate(false));

    mPaintValue = new TextPaint();
    mPaintValue.setAntiAlias(true);
    mPaintValue.setTextAlign(Paint.Align.LEFT);
    mPaintValue.setTypeface(getFontInterstate(false));

    mPaintInfo = new TextPaint();
    mPaintInfo.setAntiAlias(true);
    mPaintInfo.setTextAlign(Paint.Align.LEFT);
    mPaintInfo.setTypeface(getFontInterstate(false));

    // init data
    mTitle = "";
    mValue = "";
    mInfo  = "";
    mIcon  = 0;

    // initialize from theme attributes
    TypedArray ast = context.obtainStyledAttributes(new int[] { R.attr.yfSolidColor, android.R.attr.textColor, androidx.appcompat.R.attr.iconTint });
    // Value and info both use index 1 (the theme text colour); each getResourceId falls back to
    // its default colour resource when the theme leaves that attribute undefined.
    mTitleColor = getColor(ast.getResourceId(0, R.color.highlight));
    mValueColor = getColor(ast.getResourceId(1, R.color.text_light));
    mInfoColor  = getColor(ast.getResourceId(1, R.color.text_light));
    mIconColor  = getColor(ast.getResourceId(2, R.color.text_dark));
    // Recycled before the variable is reused for the XML attributes below.
    ast.recycle();

    if (attrs != null)
    {
      ast = null;
      try
      {
        ast = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ModuleButtonView, defStyleAttr, defStyleRes);

        // getString yields null for an attribute not set in XML, so these fields can become null;
        // performDraw guards only mInfo against null.
        mTitle = ast.getString(R.styleable.ModuleButtonView_title);
        mValue = ast.getString(R.styleable.ModuleButtonView_value);
        mInfo  = ast.getString(R.styleable.ModuleButtonView_info);
        mIcon  = ast.getResourceId(R.styleable.ModuleButtonView_icon, mIcon);
      }
      finally
      {
        if (ast != null) ast.recycle();
      }
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performLayout(int w, int h)
  {
    // ratio is one percent of the view height, so a 200 px tall view gives ratio 2: the title is
    // 48 px, the icon 100 px, the info band 60 px less a 8 px margin, and the value 70 px tall.
    int padding = dpToPx(8);
    float ratio = mRectView.height() * 0.01f;

    // title
    mRectTitle.set(
      mRectView.left,
      mRectView.top,
      mRectView.right,
      mRectView.top + (int)(24.0f * ratio));

    // icon
    int iconSize = (int)(50.0f * ratio);
    mRectIcon.left   = mRectTitle.left;
    // The icon is square and sits one padding below the title, aligned to its left edge.
    mRectIcon.top    = mRectTitle.bottom + padding;
    mRectIcon.right  = mRectIcon.left + iconSize;
    mRectIcon.bottom = mRectIcon.top + iconSize;

    // infos
    mRectInfo.set(
      mRectIcon.right + padding,
      mRectView.bottom - (int)(30.0f * ratio),
      mRectView.right,
      mRectView.bottom);
    mRectInfo.bottom -= (int)(4.0f * ratio);      /* little margin */

    int offset = (int)(35.0f * ratio);
    // Device is not queried in the layout editor, so the preview keeps the default 35 percent
    // value height.
    if (!isInEditMode())
    {
      if (Device.get().isTomTom())         offset = (int)(33.0f * ratio);
      else if (Device.get().isGarmin6())   offset = (int)(29.0f * ratio);
    }

    // The value band ends exactly where the info band starts and shares its left and right edges.
    mRectValue.set(
      mRectIcon.right + padding,
      mRectInfo.top - offset,
      mRectView.right,
      mRectInfo.top);

    // check calculation mode
    if (mLayoutMode != 0 && sTitleMeasure != null)
    {
      if (mLayoutMode == 1)
      {
        sTitleSize = calculateTextShrinked(mPaintTitle, mRectTitle, 1, 80, sTitleMeasure, 2);
        sTitleTypeFace = mPaintTitle.getTypeface();

        sValueSize = calculateTextShrinked(mPaintValue, mRectValue, 1, 80, sValueMeasure, 2);
        sValueTypeFace = mPaintValue.getTypeface();

        sInfoSize = calculateTextShrinked(mPaintInfo, mRectInfo, 2, 48, sInfoMeasure, 2);
        sInfoTypeFace = mPaintInfo.getTypeface();
      }
      else
      {
        // Reuses sizes from the mode-1 view; if that view has not laid out yet the statics are
        // still 0 and null.
        mPaintTitle.setTextSize(sTitleSize);
        mPaintTitle.setTypeface(sTitleTypeFace);
        calculateTextRect(mPaintTitle, mRectTitle, 1, 80);

        mPaintValue.setTextSize(sValueSize);
        mPaintValue.setTypeface(sValueTypeFace);
        calculateTextRect(mPaintValue, mRectValue, 1, 80);

        mPaintInfo.setTextSize(sInfoSize);
        mPaintInfo.setTypeface(sInfoTypeFace);
        calculateTextRect(mPaintInfo, mRectInfo, 2, 48);
      }
    }
    else
    {
      calculateTextSize(mPaintTitle, mRectTitle, 1, 80, false);
      calculateTextSize(mPaintValue, mRectValue, 1, 80, true);
      calculateTextSize(mPaintInfo,  mRectInfo,  2, 48, true);
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  protected void performDraw(Canvas canvas)
  {
    // draw title
    mPaintTitle.setColor(mTitleColor);
    drawText(canvas, mPaintTitle, mRectTitle, mTitle, 1, true);

    // draw icon
    if (mIcon > 0) drawDrawable(canvas, mRectIcon, mIcon, mIconColor);

    // draw value
    mPaintValue.setColor(mValueColor);
    drawText(canvas, mPaintValue, mRectValue, mValue, 1, false);

    // draw info
    mPaintInfo.setColor(mInfoColor);
    // Uppercased so the drawn text matches the uppercase strings setLayoutMode measured; a null
    // info draws as empty.
    drawText(canvas, mPaintInfo, mRectInfo, mInfo == null ? "" : mInfo.toUpperCase(), 2, true);
  }

  /*--------------------------------------------------------------------------------------------*/

  @Override
  public void setModule(ModuleItem module)
  {
    super.setModule(module);

    if (module != null)
    {
      mTitle  = module.getTitleText(getContext());
      mIcon   = module.getIcon();
      // Clears the previous module's value and info so stale data is not shown under the new
      // title.
      mValue  = "";
      mInfo   = "";

      // A hidden view needs no invalidate here, since making it visible schedules its own layout
      // and redraw.
      if (getVisibility() == View.VISIBLE)  invalidate();
      else                                  setVisibility(View.VISIBLE);
    }
    else
    {
      setVisibility(View.GONE);
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setIcon(int id)
  {
    // The setters redraw only on a real change; Objects.equals also treats two nulls as equal.
    if (mIcon != id)
    {
      mIcon = id;
      invalidate();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setTitle(String title)
  {
    if (!Objects.equals(mTitle, title))
    {
      mTitle = title;
      invalidate();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setValue(String value)
  {
    if (!Objects.equals(mValue, value))
    {
      mValue = value;
      invalidate();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setInfo(String info)
  {
    if (!Objects.equals(mInfo, info))
    {
      mInfo = info;
      invalidate();
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setValueAndInfo(String value, String info)
  {
    // A null argument keeps the current text, and a redraw is requested even when nothing changed.
    if (value != null)  mValue = value;
    if (info  != null)  mInfo = info;

    invalidate();
  }

  /*--------------------------------------------------------------------------------------------*/

  public void setLayoutMode(ArrayList<ModuleItem> modules)
  {
    // set calculation mode
    mLayoutMode = 1;

    // walk through modules and gather all text fields
    ArrayList<String> listTitles = new ArrayList<>();
    ArrayList<String> listVals = new ArrayList<>();
    ArrayList<String> listInfos = new ArrayList<>();

    // check maximum of 4 modules
    int count = Math.min(modules.size(), 4);
    for ( int i = 0; i < count; i++ )
    {
      try
      {
        if (modules.get(i).getObserverClass() != null)
        {
          // create and get all measurement texts
          ModuleObserver mod = ModuleObserver.create(modules.get(i).getObserverClass());
          // A null observer makes requireNonNull throw; the catch logs it and the loop continues
          // with the next module.
          Objects.requireNonNull(mod).getMeasurementTexts(listTitles, listVals, listInfos);
        }
      }
      catch (Exception ex) { Logger.get().e(TAG, "setLayoutMode()", ex); }
    }

    // get longest text entries
    TextPaint paint = new TextPaint();
    // The paint keeps its default text size because only relative widths are compared.
    paint.setTypeface(getFontInterstate(sFontCondensed));

    String test;
    float longest;

    test = "";  longest = 0.0f;
    // Keeps the widest string; ties keep the earlier one, and an empty list leaves the single
    // entry as an empty string.
    for ( String item : listTitles )
    {
      float len = paint.measureText(item);
      if (longest < len)
      {
        test = item;
        longest = len;
      }
    }

    sTitleMeasure = new String[] { test };

    test = "";  longest = 0.0f;
    for ( String item : listVals )
    {
      float len = paint.measureText(item);
      if (longest < len)
      {
        test = item;
        longest = len;
      }
    }

    sValueMeasure = new String[] { test };

    test = "";  longest = 0.0f;
    ArrayList<String> listSelect = new ArrayList<>();
    for ( String item : listInfos )
    {
      // format the text
      String info = item.toUpperCase();
      float len = paint.measureText(info);

      // Texts with a space will wrap onto two lines, so all of them are kept as candidates, while
      // for single words only the widest is kept; for example "FUEL LEVEL", "KM/H" and "SPEED"
      // give "FUEL LEVEL" plus the wider of the other two.
      if (info.contains(" "))
      {
        // already multiline candidate
        listSelect.add(info);
      }
      else if (longest < len)
      {
        // evaluate longest
        test = info;
        longest = len;
      }
    }

    // The widest single word is appended after the multi-word candidates, if any word was found.
    if (!test.isEmpty()) listSelect.add(test);
    sInfoMeasure = listSelect.toArray(new String[0]);
  }

  /*--------------------------------------------------------------------------------------------*/
}
