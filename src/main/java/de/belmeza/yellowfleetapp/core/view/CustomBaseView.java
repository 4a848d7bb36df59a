/*
 * Abstract Android view base that fixes the order of construction, layout and drawing for
 * subclasses and supplies text and icon drawing helpers. Each constructor runs initialize, which
 * sets default padding and then calls the subclass hook performInit. onLayout insets the view rect
 * by mPadding and calls performLayout; onDraw calls performDraw only after a layout, and
 * invalidate is dropped until both init and layout are done. The text helpers size a TextPaint to
 * fit a rect (calculateTextSize, calculateTextShrinked), measure wrapped width
 * (calculateTextMaxWidth) and draw wrapped text (drawText); the static fields are shared by every
 * instance in the process.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;

abstract public class CustomBaseView extends View {
	public final static int LAYOUT_MODE_NONE	= 0;
	public final static int LAYOUT_MODE_MASTER	= 1;
	public final static int LAYOUT_MODE_SLAVE	= 2;

	protected final static int SHRINK_MODE_NONE		= 0;
	protected final static int SHRINK_MODE_FONT		= 1;
	protected final static int SHRINK_MODE_SCALE	= 2;

	/**
	 * Fixed to the scale strategy; calculateTextShrinked compares its style argument against these
	 * shrink constants.
	 */
	protected final static int SHRINK_MODE = SHRINK_MODE_SCALE;

	/**
	 * Fraction of the per-line height used as the starting text size, e.g. rect height 100 with 2
	 * lines gives 0.88 * 100 / 2 = 44.
	 */
	protected final static float TEXT_SIZE_FACTOR = 0.88f;

	/**
	 * The scale loop shrinks by 2% of the start size per step and stops near 60%, so it takes
	 * roughly 20 steps at most.
	 */
	protected final static float SHRINK_SCALE_STEP	= 0.02f;
	protected final static float SHRINK_SCALE_MIN	= 0.6f;

	protected static String[] sTitleMeasure;
	protected static Typeface sTitleTypeFace = null;
	protected static float sTitleSize = 0;
	/**
	 * Once any instance sets this to true, getFontInterstate returns the condensed font for every
	 * later call in all instances; nothing shown resets it.
	 */
	protected static boolean sFontCondensed = false;

	protected int mPadding;

	private boolean mInitialized;
	private boolean mLayoutPerformed;

	private static final boolean VIEW_DEBUG = false;

	/**
	 * Member fields
	 */
	protected Rect mRectView;
	/**
	 * Defaults to LAYOUT_MODE_SLAVE in initialize and is otherwise only stored through
	 * setLayoutMode.
	 */
	protected int mLayoutMode;
	/**
	 * Appended when drawText cuts the last allowed line; its width is reserved while measuring
	 * that line.
	 */
	protected String mEllipsis;

	public CustomBaseView(Context context) {
		super(context);
		initialize(context, null, 0, 0);
	}

	public CustomBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0, 0);
	}

	public CustomBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle, 0);
	}

	public CustomBaseView(Context context, AttributeSet attrs, int defStyleA, int defStyleB) {
		super(context, attrs, defStyleA, defStyleB);
		initialize(context, attrs, defStyleA, defStyleB);
	}

	@Override
	public void invalidate() {
		// Calls made during construction or before the first onLayout are ignored, so no redraw is
		// requested while mRectView or subclass state is not yet set up.
		if (mInitialized && mLayoutPerformed)
			super.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		// resolveSizeAndState uses the spec size for EXACTLY, caps the minimum at it for AT_MOST,
		// and keeps the minimum for UNSPECIFIED.
		int vw = resolveSizeAndState(minw, widthMeasureSpec, 0);

		int minh = getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight();
		int vh = resolveSizeAndState(minh, heightMeasureSpec, 0);

		setMeasuredDimension(vw, vh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mRectView.set(0, 0, right - left, bottom - top);
		// The inset always uses mPadding, not the view's actual padding, e.g. a 200x100 view with
		// mPadding 8 passes 184x84 to performLayout.
		mRectView.inset(mPadding, mPadding);

		performLayout(mRectView.width(), mRectView.height());

		// Set after performLayout, so invalidate calls made inside the first performLayout are
		// still ignored.
		mLayoutPerformed = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mLayoutPerformed) {
			performDraw(canvas);
		}
	}

	private void initialize(Context context, AttributeSet attrs, int defStyleA, int defStyleB) {
		mPadding = getResources().getDimensionPixelSize(R.dimen.button_module_padding);

		mRectView = new Rect();

		mEllipsis = getContext().getString(R.string.ellipsis);
		mLayoutMode = LAYOUT_MODE_SLAVE;

		// Default padding is applied only when XML or a style set none; explicit padding is kept,
		// but mRectView is still inset by mPadding.
		if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0)
			setPadding(mPadding, mPadding, mPadding, mPadding);

		// Runs inside the superclass constructor, so subclass field initializers have not run yet
		// when performInit executes.
		performInit(context, attrs, defStyleA, defStyleB);

		mInitialized = true;
	}

	protected int getColor(int id) {
		return ImageManipulation.getColor(getContext(), id);
	}

	protected Drawable getDrawable(int id) {
		return ImageManipulation.getDrawable(getContext(), id, false);
	}

	protected int dpToPx(int dp) {
		return GraphicHelper.dpToPx(getContext(), dp);
	}

	/**
	 * With fill the aspect ratio is kept by using the smaller of sx and sy and centring on the
	 * other axis: rect 100x50 with a 20x20 drawable gives sx 5, sy 2.5, scale 2.5, offsetX (100 -
	 * 50) / 2 = 25. Without fill it is stretched on both axes.
	 */
	protected void drawDrawable(Canvas canvas, Rect rect, int id, int color, boolean fill) {
		Drawable drawable = getDrawable(id);

		if (drawable != null) {
			float sx = (float) rect.width() / (float) drawable.getIntrinsicWidth();
			float sy = (float) rect.height() / (float) drawable.getIntrinsicHeight();
			int offsetX = 0;
			int offsetY = 0;

			if (fill) {
				float scale;

				if (sx > sy) {
					offsetX = (int) (rect.width() - drawable.getIntrinsicWidth() * sy) / 2;
					scale = sy;
				} else {
					offsetY = (int) (rect.height() - drawable.getIntrinsicHeight() * sx) / 2;
					scale = sx;
				}

				sx = scale;
				sy = scale;
			}

			canvas.save();
			canvas.translate(rect.left + offsetX, rect.top + offsetY);
			canvas.scale(sx, sy);

			// SRC_IN tints every non-transparent pixel of the drawable with color.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);

			canvas.restore();
		}
	}

	/**
	 * Always stretches the drawable to the full rect, like the other overload with fill false.
	 */
	protected void drawDrawable(Canvas canvas, Rect rect, int id, int color) {
		Drawable d = getDrawable(id);

		if (d != null) {
			d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

			canvas.save();
			canvas.translate(rect.left, rect.top);
			canvas.scale((float) rect.width() / (float) d.getIntrinsicWidth(), (float) rect.height() / (float) d.getIntrinsicHeight());

			d.draw(canvas);

			canvas.restore();
		}
	}

	private void _drawText(Canvas canvas, TextPaint paint, Rect rRect, int line, String str) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		float ty = line > 0 ? paint.getFontSpacing() * line : 0;

		canvas.drawText(str, rRect.left, rRect.top + ty - fm.bottom, paint);
	}

	protected void drawText(Canvas canvas, TextPaint paint, Rect rect, String str, int lines, boolean ellipsis) {
		drawText(canvas, paint, rect, str, lines, ellipsis, Gravity.TOP);
	}

	// Wraps the text at spaces over at most 'lines' lines; the last line is cut and optionally ellipsized
	protected void drawText(Canvas canvas, TextPaint paint, Rect rect, String str, int lines, boolean ellipsis, int gravity) {
		if (str != null && !str.isEmpty()) {
			if (paint.measureText(str) < rect.width()) {
				_drawText(canvas, paint, rect, 1, str);
				return;
			}

			// inc is the start index of the current line, lc its 1-based number, and poss the
			// index just after the most recent space, i.e. where the next word starts.
			int inc = 0;
			int lc = 1;
			int poss = 0;
			int chars = str.length();

			float elw = paint.measureText(mEllipsis);
			float mw;
			boolean b;

			for (int i = 1; i <= chars; i++) {
				b = false;
				mw = paint.measureText(str, inc, i);

				// On the last line the ellipsis width is added unless the measured span already
				// reaches the end of the string.
				if (ellipsis && lc == lines && i < chars)
					mw += elw;

				if (mw > rect.width()) {
					b = true;

					if (lines == lc) {
						if (ellipsis) {
							// [inc, i) overflowed, so [inc, i - 1) is the longest prefix that
							// fitted on the previous iteration.
							String se = str.substring(inc, i - 1);

							// cut-off compounds of "Führer" are replaced by a short form
							if (se.startsWith("Führer") && !se.equals("Führerschein")) {
								drawText(canvas, paint, rect, "F-schein", lines, true, gravity);
								return;
							}

							_drawText(canvas, paint, rect, lc, se + mEllipsis);
						} else {
							_drawText(canvas, paint, rect, lc, str.substring(inc, i - 1));
						}

						return;
					}

					// A space was seen on this line: it breaks there, drawing up to but not
					// including the space, and the next line starts at the following word, e.g.
					// "ab cdef" breaks into "ab" and starts again at index 3.
					if (poss > inc) {
						_drawText(canvas, paint, rect, lc, str.substring(inc, poss - 1));
						inc = poss;
						poss = 0;

						// If the overflow happens at the last character, clearing b lets the
						// remainder be drawn on the new line below.
						if (i == chars)
							b = false;
					} else {
						_drawText(canvas, paint, rect, lc, str.substring(inc, i - 1));
						// No space on this line: it breaks before the overflowing character, and
						// i-- makes the loop measure that character again as the first one of the
						// next line; a space at the break is skipped.
						i--;

						if (str.charAt(i) == ' ' && i < str.length() - 1)
							inc = i + 1;
						else
							inc = i;
					}

					lc++;
				}

				if (i > 0 && str.charAt(i - 1) == ' ')
					poss = i;

				if (i == chars && !b)
					_drawText(canvas, paint, rect, lc, str.substring(inc, i));
			}
		}
	}

	/**
	 * The paint argument is not consulted; the result depends only on rect height and line count.
	 */
	protected float calculateTextHeight(TextPaint paint, Rect rect, int lines) {
		return TEXT_SIZE_FACTOR * (float)rect.height() / (float)lines;
	}

	protected float calculateTextRect(TextPaint paint, Rect rRect, int lines, int gravity) {
		// The cast applies to the font spacing before multiplying, e.g. spacing 20.7 and 2 lines
		// give 40.
		int tm = (int) paint.getFontSpacing() * lines;
		int to = paint.getFontMetricsInt().top;

		// rRect is changed in place to a block of tm height placed by gravity, e.g. CENTER in a
		// 100-high rect with tm 40 moves top down by 30; other gravities leave it unchanged.
		switch (gravity) {
			case Gravity.BOTTOM:
				rRect.top = rRect.bottom - tm;
				rRect.bottom = rRect.bottom;
				break;

			case Gravity.CENTER:
				rRect.top += (rRect.height() - tm) / 2;
				rRect.bottom = rRect.top + tm;
				break;

			case Gravity.TOP:
				rRect.bottom = rRect.top + tm;
				break;
		}

		return paint.getTextSize();
	}

	/**
	 * Starts at calculateTextHeight and lowers the size by 1 until lines times the floored font
	 * spacing fits the rect height, stopping once the size would drop to 5; without enableShrink
	 * only the first size is tried. Both paint and rect are modified.
	 */
	protected float calculateTextSize(TextPaint paint, Rect rect, int lines, int gravity, boolean enableShrink) {
		int tH = rect.height();
		float s = calculateTextHeight(paint, rect, lines);

		do {
			paint.setTextSize(s);

			if (tH >= Math.floor(paint.getFontSpacing()) * lines)
				break;

			if (!enableShrink)
				break;

		} while ((s -= 1) > 5);

		return calculateTextRect(paint, rect, lines, gravity);
	}

	/**
	 * str must hold at least one string. In scale mode the strings are tested in order at the
	 * current size: a string that fits moves on to the next, and one that does not fit lowers the
	 * size by 2% of the start and is tested again, ending when all fit or the scale reaches its
	 * minimum. In font mode the shared condensed flag is set if the first string is too wide. Any
	 * other style keeps the starting size.
	 */
	protected float calculateTextShrinked(TextPaint paint, Rect rect, int lines, int gravity, String[] str, int style) {
		paint.setTextSize(calculateTextHeight(paint, rect, lines));

		int i = 0;
		int iMax = str.length - 1;
		String strMax = str[i];

		if (style == SHRINK_MODE_FONT) {
			if (sFontCondensed == false) {
				float tw = calculateTextMaxWidth(paint, rect, lines, strMax);

				if (rect.width() < tw)
					sFontCondensed = true;
			}

			paint.setTypeface(getFontInterstate(sFontCondensed));

		} else if (style == SHRINK_MODE_SCALE) {
			float scale = 1f;
			float s = paint.getTextSize();
			float ts = s;

			do {
				paint.setTextSize(ts);
				float tw = calculateTextMaxWidth(paint, rect, lines, strMax);

				if (rect.width() > tw) {
					if (i >= iMax)
						break;

					strMax = str[++i];
				} else {
					ts = s * (scale -= SHRINK_SCALE_STEP);
				}
			} while (scale > SHRINK_SCALE_MIN);
		}

		return calculateTextRect(paint, rect, lines, gravity);
	}

	/**
	 * Simulates the same space-based wrapping as drawText and returns the widest line. The last
	 * line takes the whole remainder, so a result above rect.width() means the text does not fit
	 * in the given lines.
	 */
	protected float calculateTextMaxWidth(TextPaint paint, Rect rect, int lines, String title) {
		float tTitleWidth = paint.measureText(title);

		if (lines > 1 && tTitleWidth > rect.width()) {
			int inc = 0;
			int lc = 1;
			int poss = 0;
			int chars = title.length();

			float mx = 0;
			float mw;

			for (int i = 1; i <= chars; i++) {
				mw = 0;

				if (lc != lines) {
					if (paint.measureText(title, inc, i) > rect.width()) {
						if (poss > inc) {
							mw = paint.measureText(title, inc,poss - 1);
							inc = poss;
							poss = 0;
						} else {
							int im = i - 1;
							mw = paint.measureText(title, inc, im);
							inc = im;

							if (title.charAt(im) == ' ' && im < title.length() - 1)
								inc = i;

							i = im;
						}

						if (mx < mw)
							mx = mw;

						lc++;
					}

					if (i > 0 && title.charAt(i - 1) == ' ')
						poss = i;

				} else {
					mw = paint.measureText(title, inc, chars);

					if (mx < mw)
						mx = mw;

					break;
				}
			}

			return mx;
		}

		return tTitleWidth;
	}

	protected Typeface getFontInterstate(boolean condensed) {
		// In the layout editor the font resource is not loaded and the default typeface is
		// returned.
		if (isInEditMode())
			return Typeface.DEFAULT;

		return ResourcesCompat.getFont(getContext(), condensed || sFontCondensed ? R.font.interstate_light_condensed : R.font.interstate_light);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);

		sb.append(getClass().getSimpleName());
		sb.append('{');

		final int id = getId();
		if (id > 0) {
			if (getResources() != null) {
				try {
					sb.append(getResources().getResourceEntryName(id));
				} catch (Throwable t) {
					// ignore
				}
			}
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Hooks called in this order: performInit from the constructor, performLayout from each
	 * onLayout, performDraw from onDraw after the first layout.
	 */
	abstract protected void performInit(Context context, AttributeSet attrs, int defStyleA, int defStyleB);
	abstract protected void performLayout(int w, int h);
	abstract protected void performDraw(Canvas canvas);

	/**
	 * Setter methods
	 */
	public void setLayoutMode(int mode) {
		mLayoutMode = mode;
	}
}
