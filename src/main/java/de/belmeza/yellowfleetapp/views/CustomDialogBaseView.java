/*
 * Common row for one form element. It inflates a layout into itself with an icon, a title, a
 * summary line, a container for the input control, a click area and a gallery button. Subclasses
 * set the icon and add their control through setControlView in their constructors, route taps with
 * setClickListener, and implement getValue and hasValue. The row keeps mandatory, edited and error
 * flags, a position and a private tag. Four theme colors are read once and exposed to subclasses
 * for normal and contrast display. Scan clicks are forwarded to the consumers given to the
 * constructor, addressed by index.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

public abstract class CustomDialogBaseView extends LinearLayout implements View.OnClickListener
{
  private static final String TAG = "CustomDialogBaseView";

  /**
   * ERROR sets the error flag and colors the summary with the alert color; INFO clears the flag
   * and uses the default color.
   */
  public enum SummaryType {INFO, ERROR}

  protected final Fragment mFragment;
  protected final Backend mBackend;
  /**
   * Element id, passed to the click consumers and the backend and returned by the getId override
   * in place of the Android view id.
   */
  protected final int mId;
  private @ColorInt final int mContrastColor1;
  private @ColorInt final int mContrastColor2;
  private @ColorInt final int mDefaultColor;
  private @ColorInt final int mSelectedColor;

  private final ImageView mIcon;
  protected TextView mTitle;
  private final TextView mSummary;
  private final LinearLayout mContainer;

  private final View mClickContainer;
  protected ImageButton mOpenGallery;
  private final @ColorInt int mDefaultTitleColor;

  private boolean mMandatory = false;
  private boolean mIsEdited;
  private boolean mError;
  private int mPosition;
  /**
   * setTag and getTag are overridden without calling super, so the tag lives only in this field.
   */
  private Object mTag;

  /**
   * Indexed by onClickNotify; empty when a subclass passes no consumers.
   */
  private final ChainableFuture.Consumer<Integer>[] mProcessClick;

  @SafeVarargs
  public CustomDialogBaseView(@NonNull final Fragment fragment, @NonNull final Backend backend, final int id, ChainableFuture.Consumer<Integer>... processClick)
  {
    super(fragment.requireContext());
    final Context context = fragment.requireContext();

    mProcessClick = processClick;

    mFragment = fragment;
    mBackend = backend;
    mId = id;

    // Load the styled attributes and set their properties
    final TypedArray attributes = context.obtainStyledAttributes(new int[]{R.attr.yfContrastColor1, R.attr.yfContrastColor2, android.R.attr.textColor, android.R.attr.textColorSecondary});

    //noinspection ResourceType
    mContrastColor1 = attributes.getColor(0, 0xFFFF0000);
    //noinspection ResourceType
    mContrastColor2 = attributes.getColor(1, 0xFFFF0000);
    //noinspection ResourceType
    mDefaultColor = attributes.getColor(3, Color.TRANSPARENT);
    //noinspection ResourceType
    mSelectedColor = attributes.getColor(2, Color.TRANSPARENT);

    // The colors above are read in array order: contrast 1 at 0, contrast 2 at 1, textColor at 2
    // and textColorSecondary at 3. So the selected color comes from textColor and the default
    // color from textColorSecondary. Missing contrast attributes fall back to opaque red, the
    // others to transparent. Recycling has to come after the last getColor call.
    attributes.recycle();

    // attachToRoot is true, so root is this view and the lookups below search its children.
    final View root = LayoutInflater.from(context).inflate(R.layout.view_custom_dialog_text, this, true);

    mIcon = root.findViewById(android.R.id.icon);
    mTitle = root.findViewById(android.R.id.text1);
    mSummary = root.findViewById(android.R.id.summary);
    mContainer = root.findViewById(com.google.android.material.R.id.container);

    mClickContainer = root.findViewById(R.id.clickContainer);

    mOpenGallery = root.findViewById(R.id.insert_from_gall_btn);

    // Captured before any contrast switch so that onContrastChanged(false) can restore it.
    mDefaultTitleColor = mTitle.getTextColors().getDefaultColor();
    // An empty INFO summary hides the summary line and starts with the error flag cleared.
    setSummary(SummaryType.INFO, "");
  }

  // ---------------------------------------------------------------------------
  // Alle Ableitungen müssen die von O die eigene Implementation sowie zusätzlich
  // ein Object mit zurückliefern
  public abstract Object getValue();

  // ---------------------------------------------------------------------------
  // Gibt es einen Wert, ungeachtet was man mit diesem anfängt
  public abstract boolean hasValue();

  // ---------------------------------------------------------------------------
  public void setValue(String value) { }


  /**
   * item selects the consumer, which receives mId. If the index is out of range or the entry is
   * null, the Throwable is swallowed and nothing happens.
   */
  protected void onClickNotify(final int item)
  {
    try
    {
      mProcessClick[item].consume(mId);
    } catch (Throwable ignored) {}

  }

  // ---------------------------------------------------------------------------
  // Icon
  protected void setIcon(@DrawableRes final int iconId)
  {
    mIcon.setImageResource(iconId);
  }

  // ---------------------------------------------------------------------------
  // Eingabefeld
  protected void setControlView(@NonNull View controlView)
  {
    // Index 1 puts the control after the container's first child, so the inflated container must
    // already hold at least one child.
    mContainer.addView(controlView, 1);
  }

  // ---------------------------------------------------------------------------
  // Fotogalerie
  protected void setClickListener(OnClickListener l)
  {
    // The same listener serves the click area and the gallery button; passing null makes both
    // non-clickable.
    mClickContainer.setOnClickListener(l);
    mClickContainer.setClickable(l != null);

    mOpenGallery.setOnClickListener(l);
    mOpenGallery.setClickable(l != null);
  }

  // ---------------------------------------------------------------------------
  // Es wurde eine Änderung am Element durch die Bedienoberfläche vorgenommen
  // damit auch einen änderungsflag
  protected void setEditFlag()
  {
    mIsEdited = true;
  }


  // ---------------------------------------------------------------------------
  // Basiskonfiguration des Elements
  public void setBasicConfig(final String descr, final int position, final boolean mandatory)
  {
    mMandatory = mandatory;

    // Mandatory elements get " *" appended, so "Name" is shown as "Name *".
    if (mandatory)
      mTitle.setText(descr + " *");
    else
      mTitle.setText(descr);

    mPosition = position;
  }

  // ---------------------------------------------------------------------------
  // Dem Anwender werden Infos mitgeteilt
  public void setSummary(@NonNull final SummaryType summaryType, @NonNull final String message)
  {
    // The flag follows the latest call, so any INFO summary clears an earlier error.
    mError = (summaryType == SummaryType.ERROR);

    final int summaryColor;
    switch (summaryType)
    {
      case ERROR:
        summaryColor = GuiUtils.getColor(getContext(), R.color.text_alert);
        break;

      case INFO:
      default:
        summaryColor = mDefaultColor;
    }

    mSummary.setTextColor(summaryColor);
    mSummary.setText(message);

    // An empty message hides the line with GONE and a non-empty one shows it; visibility is only
    // changed when it differs.
    if (message.equals("") && mSummary.getVisibility() != View.GONE)
      mSummary.setVisibility(View.GONE);
    else if (!message.equals("") && mSummary.getVisibility() != View.VISIBLE)
      mSummary.setVisibility(View.VISIBLE);
  }

  public boolean isMandatory()
  {
    return mMandatory;
  }

  public boolean isEdited()
  {
    return mIsEdited;
  }

  public boolean hasError()
  {
    return mError;
  }

  @Override
  public void setTag(final Object tag)
  {
    mTag = tag;
  }

  public int getPosition()
  {
    return mPosition;
  }

  @Override
  public Object getTag()
  {
    return mTag;
  }

  @Override
  public int getId()
  {
    return mId;
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onClick(View v)
  {
    Logger.get().d(TAG, "onClick() " + mId);
  }

  /**
   * Returns the second contrast color; the first is used only for the title in onContrastChanged.
   */
  protected @ColorInt int getContrastColor()
  {
    return mContrastColor2;
  }

  protected @ColorInt int getDefaultColor()
  {
    return mDefaultColor;
  }

  protected @ColorInt int getSelectedColor()
  {
    return mSelectedColor;
  }

  public void onContrastChanged(boolean mode)
  {
    // true paints the title in contrast color 1; false restores the color captured at
    // construction.
    mTitle.setTextColor(mode ? mContrastColor1 : mDefaultTitleColor);
  }
}
