/*
 * Displays a photo loaded from a file, fitted and centred in the view with its aspect ratio kept,
 * and lets the user zoom and pan it with a pinch. attach decodes the image and reads its pixel
 * size in parallel, then installs both on the UI thread; detach drops the picture. During a pinch,
 * onDraw derives a working rectangle from the resting rectangle mCurrentOrigin and the changes in
 * span and focus. onScaleEnd keeps that rectangle as the new resting state. A single-finger tap is
 * reported as a click.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Anzeigeelement für die Vergrößerung eines in der App aufgenommenen Bildes.<br>
 * Das Element lädt das Foto aus einer Datei und skaliert dann fließend.
 */
public class ScaledImageView extends View implements ScaleGestureDetector.OnScaleGestureListener {

  /**
   * Cleared by detach so that an image whose load finishes afterwards is not installed.
   */
  private boolean mAttachedToWindow = false;
  @Nullable
  private Drawable mPicture = null;
  /**
   * Pixel size of the image file, taken from its header. It is zero until a load completes, and
   * onDraw draws nothing while either value is zero.
   */
  @NonNull
  private PointF mPicSize = new PointF();
  /**
   * Weak link to the parent view, used to stop it intercepting touches while a pinch is active.
   */
  @NonNull
  private WeakReference<ViewParent> mParent;

  /**
   * Set by the first finger going down and cleared by a second finger, an up or a cancel; only an
   * up that arrives while it is set can count as a click.
   */
  private boolean mWaitForUp = false;
  @NonNull
  private final PointF mStartFocus = new PointF();
  @NonNull
  private final PointF mCurrentFocus = new PointF();
  /**
   * Finger span when the pinch began and the span now; their difference drives the change in size.
   */
  private float       mStartDistance   = 0;
  private float       mCurrentDistance = 0;
  @NonNull
  private final ScaleGestureDetector mGesture;
  /**
   * True between onScaleBegin and onScaleEnd; onDraw applies calculateBounds only while it is set.
   */
  private boolean      mScaling       = false;
  /**
   * Fractions of the image width and height that lie under the starting focus, so zooming keeps
   * that point of the image under the fingers.
   */
  @NonNull
  private final PointF mPivot         = new PointF();
  /**
   * Resting on-screen rectangle of the image; when it is empty, onDraw fits the image again.
   */
  @NonNull
  private final Rect   mCurrentOrigin = new Rect();
  /**
   * Rectangle drawn in the last frame; onScaleEnd copies it into mCurrentOrigin.
   */
  @NonNull
  private final Rect   mWorkingRect   = new Rect();

  public ScaledImageView(@NonNull Context context) {
    this(context, null);
  }

  public ScaledImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScaledImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    mParent  = new WeakReference<>(null);
    mGesture = new ScaleGestureDetector(context, this);
  }

  /**
   * Fits the image inside the view by comparing aspect ratios and then centres it. Example: a
   * 1000x500 view (ratio 2) and a 4000x3000 image (ratio 1.33): the image is relatively narrower,
   * so height is 500, width 667, left 166, top 0.
   */
  private void calculateOrigin(@NonNull Rect target) {
    float vA = ((float) getWidth()) / ((float) getHeight());
    float pA = mPicSize.x / mPicSize.y;
    int width;
    int height;

    if (pA > vA) {
      width  = getWidth();
      height = Math.round((float) width / pA);
    } else if (pA < vA) {
      height = getHeight();
      width  = Math.round((float) height * pA);
    } else {
      width  = getWidth();
      height = getHeight();
    }

    int left = (getWidth() - width) / 2;
    int top  = (getHeight() - height) / 2;

    target.set(left, top, left + width, top + height);
  }

  private void calculateBounds(@NonNull Rect bounds) {
    int   width  = getWidth();
    int   height = getHeight();
    // Each pixel of change in finger span changes the size by four pixels; sH and sV are how far
    // the focus has moved since the pinch began.
    int   sW     = Math.round((mCurrentDistance - mStartDistance) * 4F);
    int   sH     = Math.round(mCurrentFocus.x - mStartFocus.x);
    int   sV     = Math.round(mCurrentFocus.y - mStartFocus.y);
    int   cW;
    int   cH;
    int   cL;
    int   cT;
    float pX;
    float pY;

    cW = bounds.width();
    cH = bounds.height();

    float r = ((float) cW) / ((float) cH);

    // The longer side is scaled and clamped, and the other side follows the ratio. Example: a
    // 667x500 rect (r 1.334) in a 1000x500 view with the span up by 50 gives width 667+200=867,
    // which lies inside 500..10000, and height round(867/1.334)=650.
    if (r >= 1F) {
      cW = NumberCommon.clamp(cW + sW, width / 2, width * 10);
      cH = Math.round((float) cW / r);
    } else {
      cH = NumberCommon.clamp(cH + sW, height / 2, height * 10);
      cW = Math.round((float) cH * r);
    }

    // First centres the new size; the following steps compute the offset that moves the pivot
    // point under the starting focus.
    cL = (width - cW) / 2;
    cT = (height - cH) / 2;
    bounds.set(cL, cT, cL + cW, cT + cH);

    pX = (float) bounds.width() * mPivot.x;
    // Offset that moves the pivot point, which lies pX into the new rect, onto the starting focus.
    cL = Math.round(mStartFocus.x - (bounds.left + pX));

    pY = (float) bounds.height() * mPivot.y;
    cT = Math.round(mStartFocus.y - (bounds.top + pY));

    // Adding the focus shift makes the image follow the fingers as they pan.
    bounds.offset(sH + cL, sV + cT);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn until a picture and a non-zero size have been loaded; this also keeps the
    // ratio in calculateOrigin from dividing by zero.
    if (mPicture == null || mPicSize.y == 0 || mPicSize.x == 0) return;
    // The image is fitted again when there is no resting rect, or when no pinch is active and the
    // rect is smaller than the view in both directions, so zooming out below the fitted size snaps
    // back to the fit.
    if (mCurrentOrigin.isEmpty() || (!mScaling && mCurrentOrigin.width() < getWidth() && mCurrentOrigin.height() < getHeight())) calculateOrigin(mCurrentOrigin);

    mWorkingRect.set(mCurrentOrigin);
    // During a pinch only the drawn rectangle changes; mCurrentOrigin is not updated until
    // onScaleEnd.
    if (mScaling) calculateBounds(mWorkingRect);
    mPicture.setBounds(mWorkingRect);
    mPicture.draw(canvas);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    // Every event goes to the scale detector, and its result decides what is returned; click
    // tracking runs only for events the detector reports as handled.
    boolean handled = mGesture.onTouchEvent(event);
    if (handled) {
      // A click is a single finger going down and coming up with no second finger in between.
      if (!mWaitForUp && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0 && event.getPointerCount() == 1) {
        mWaitForUp = true;
      } else if (mWaitForUp) {
        if (event.getPointerCount() > 1) {
          mWaitForUp = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          mWaitForUp = false;
          if (event.getActionIndex() == 0 && event.getPointerCount() == 1 && performClick()) return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          mWaitForUp = false;
        }
      }
    }

    return handled;
  }

  /**
   * May be called from any thread. Any exception thrown while reading the path or setting up the
   * load is caught and ignored, and the view keeps its previous state.
   */
  @AnyThread
  public void attach(@NonNull ViewParent parent, @NonNull Producer<String> imagePath) {
    mAttachedToWindow = true;
    mParent           = new WeakReference<>(parent);

    try {
      String path = imagePath.make();
      CameraUtils.loadImageDirect(new File(path), 0)
                 .thenAcceptBothUI(ChainableFuture.produceAsync(() -> {
                                                                  BitmapFactory.Options o = new BitmapFactory.Options();
                                                                  // Only the file header is read, so outWidth and
                                                                  // outHeight are filled in without decoding pixels.
                                                                  o.inJustDecodeBounds = true;
                                                                  BitmapFactory.decodeFile(path, o);
                                                                  return o;
                                                                }
                                   ),
                                   (p, o) -> {
                                     // The result is dropped if detach ran while the image was
                                     // loading.
                                     if (!mAttachedToWindow) return;
                                     // All gesture state is reset so the new image starts fitted
                                     // and not zoomed.
                                     mPicSize = new PointF(o.outWidth, o.outHeight);
                                     mStartFocus.set(0, 0);
                                     mCurrentFocus.set(0, 0);
                                     mCurrentOrigin.set(0, 0, 0, 0);
                                     mStartDistance   = 0;
                                     mCurrentDistance = 0;
                                     mScaling         = false;
                                     mPicture         = p;
                                     invalidate();
                                   }
                 );
    } catch (Throwable t) {
    }
  }

  /**
   * The picture is cleared after reset, so the next onDraw draws nothing.
   */
  public void detach() {
    mAttachedToWindow = false;
    reset();
    mPicture = null;
  }

  /**
   * Emptying mCurrentOrigin makes the next onDraw fit the image again, which undoes any zoom and
   * pan.
   */
  public void reset() {
    mStartFocus.set(0, 0);
    mCurrentFocus.set(0, 0);
    mCurrentOrigin.set(0, 0, 0, 0);
    mStartDistance   = 0;
    mCurrentDistance = 0;
    mCurrentOrigin.set(0, 0, 0, 0);
    mScaling = false;
    invalidate();
  }

  @Override
  public boolean onScale(@NonNull ScaleGestureDetector detector) {
    mCurrentDistance = detector.getCurrentSpan();
    mCurrentFocus.set(detector.getFocusX(), detector.getFocusY());
    invalidate();
    return true;
  }

  @Override
  public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
    ViewParent parent = mParent.get();
    float      oX;
    float      oY;

    // Without a fitted rect there is nothing to pivot on, so no pinch starts and mScaling stays
    // false.
    if (mCurrentOrigin.isEmpty()) return true;

    // Keeps the parent, such as a pager, from taking over the gesture while zooming.
    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    mCurrentDistance = mStartDistance = detector.getCurrentSpan();
    mStartFocus.set(detector.getFocusX(), detector.getFocusY());
    mCurrentFocus.set(mStartFocus.x, mStartFocus.y);
    oX = mStartFocus.x - mCurrentOrigin.left;
    oY = mStartFocus.y - mCurrentOrigin.top;
    // Pivot as a fraction of the rect. Example: a focus at 300,250 over a rect with left 166, top
    // 0 and size 667x500 gives 0.2, 0.5.
    mPivot.set(oX / (float) mCurrentOrigin.width(), oY / (float) mCurrentOrigin.height());
    mScaling = true;
    invalidate();
    return true;
  }

  @Override
  public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
    mScaling = false;
    mStartFocus.set(0, 0);
    mCurrentFocus.set(0, 0);
    mStartDistance   = 0;
    mCurrentDistance = 0;

    // The last drawn rectangle becomes the resting one, so the zoom and pan stay after the fingers
    // lift.
    mCurrentOrigin.set(mWorkingRect);

    invalidate();
  }
}
