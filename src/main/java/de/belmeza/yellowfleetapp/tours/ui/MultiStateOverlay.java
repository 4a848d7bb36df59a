/*
 * Shows a popup list of swipe buttons, one for each state transition of a tour whose state has
 * actions, placed over the tapped anchor and grown open by an animation. Buttons already in the
 * list are reused and extra ones hidden, so repeated show calls do not grow the view tree. Tapping
 * a button, swiping the first one, or tapping the root closes the overlay; a button tap then
 * passes the tour and chosen state to the callback. A counter bumped on each show discards late
 * translations meant for an earlier one.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.view.SwipeButton;

import java.util.ArrayList;
import java.util.List;

class MultiStateOverlay {

  private final BiConsumer<ElementTourPart.EntryTour, TourState> mOnClick;

  private final ViewGroup mContainer;
  private final View mRoot;
  private final LinearLayout mList;
  private final LayoutInflater mInflater;
  private final int mItemHeight;
  /**
   * Global rect of the root's parent, cached on the first show and kept until resetLayout empties
   * it.
   */
  private final Rect mCurrentPos = new Rect();
  private int mScreenHeight = 0;
  /**
   * Bumped by each show; pending label translations compare against it.
   */
  private long mCurrentUIState = 0L;

  MultiStateOverlay(View content, BiConsumer<ElementTourPart.EntryTour, TourState> onClick) {
    mOnClick = onClick;
    mInflater = LayoutInflater.from(content.getContext());
    mItemHeight = GraphicHelper.dpToPx(content.getContext(), 70);

    mRoot = content.findViewById(R.id.multi_state_overlay);
    mContainer = mRoot.findViewById(R.id.area_container);
    mList = mContainer.findViewById(R.id.area_collection);

    mRoot.setOnClickListener(view -> close());
  }

  void resetLayout() {
    mCurrentPos.setEmpty();
  }


  void show(ElementTourPart.EntryTour tour, Rect anchor) {
    ++mCurrentUIState;
    List<ElementTourPart.TourStateTrans> availableTrans = new ArrayList<>();

    for(ElementTourPart.TourStateTrans stateTrans : tour.states()) {
      if(stateTrans.tourState().getActions() != null)
        availableTrans.add(stateTrans);
    }

    if(!availableTrans.isEmpty()) {
      // Measures the parent only when the cache is empty; mScreenHeight is the parent's visible
      // height, not the device's.
      if(mCurrentPos.isEmpty()) {
        ((ViewGroup) mRoot.getParent()).getGlobalVisibleRect(mCurrentPos);
        mScreenHeight = mCurrentPos.height();
      }

      // Only the first button gets the UP twin; the rest get NO.
      SwipeButton.TwinType twin = SwipeButton.TwinType.UP;
      SwipeButton remainButton = null;
      int dim = mList.getChildCount();
      int i = 0;
      for(; i < availableTrans.size(); ++i) {
        if(i < dim)
          remainButton = (SwipeButton) mList.getChildAt(i);
        View view = createOneState(remainButton, tour, availableTrans.get(i), twin);
        if(remainButton == null)
          mList.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        else
          remainButton.setVisibility(View.VISIBLE);
        // Cleared so that rows past the existing children get freshly inflated views.
        remainButton = null;
        twin = SwipeButton.TwinType.NO;
      }

      // Hides leftover rows from an earlier, longer list.
      while(i < dim) {
        mList.getChildAt(i).setVisibility(View.GONE);
        ++i;
      }

      // now arrange the layout
      ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
      lp.width = anchor.width();
      // The popup height is capped at the parent's height.
      lp.height = Math.min(mItemHeight * availableTrans.size(), mScreenHeight);

      float x = anchor.left - mCurrentPos.left;
      int y = anchor.top - mCurrentPos.top;
      // Traced: parent top 100 and height 1000, anchor top 800, three 210 px rows give y 700 and
      // end 1430, so yEnd becomes 270 and the popup slides up 430 px while it opens.
      int end = mCurrentPos.top + y + lp.height;
      int yEnd = y;
      if(end > mScreenHeight)
        yEnd -= end - mScreenHeight;

      // Negative offsets are clamped to 0; D is the distance the container travels during the
      // animation.
      float yS = Math.max(y, 0);
      float D = Math.max(yEnd, 0) - yS;

      mContainer.setAlpha(0);
      mContainer.setTranslationY(yS);
      mContainer.setTranslationX(x);
      mContainer.setPivotY(0);
      // Starts almost flat and, with pivot 0, grows downward from its top edge.
      mContainer.setScaleY(0.001f);
      mRoot.setVisibility(View.VISIBLE);

      ValueAnimator animator = ValueAnimator.ofFloat(0.001f, 1);
      animator.setInterpolator(new AccelerateInterpolator());
      animator.addUpdateListener(animation -> {
        float p = (float) animation.getAnimatedValue();
        mContainer.setTranslationY(yS + D * p);
        mContainer.setScaleY(p);
        mContainer.setAlpha(p);
      });

      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Ending and cancelling both snap the container to its final position, size and opacity.
          onAnimationCancel(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          mContainer.setTranslationY(yS + D);
          mContainer.setScaleY(1);
          mContainer.setAlpha(1);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });

      animator.start();
    }
  }

  private View createOneState(SwipeButton reused,
    final ElementTourPart.EntryTour tour, ElementTourPart.TourStateTrans trans, SwipeButton.TwinType twin) {

    boolean navigation = false;
    if(trans.tourState().getActions() != null) {
      // Any open_form action marks the row as navigation, which shows the icon.
      for(NodeAction action : trans.tourState().getActions().keySet()) {
        if(action == NodeAction.open_form) {
          navigation = true;
          break;
        }
      }
    }

    if(reused == null)
      reused = (SwipeButton) mInflater.inflate(R.layout.swipe_button, mList, false);
    reused.setTextSize(16);

    // A trailer check action replaces the title with a fixed string and skips translation.
    if(trans.tourState().getActions() != null && trans.tourState().getActions().get(NodeAction.start_trailer_check_condition) != null) {
      reused.setText(R.string.trailer_check_btn);
    }
    else {
      reused.setText(trans.titleTrans());
      long timestamp = mCurrentUIState;
      SwipeButton button = reused;
      // Shows the raw title at once and swaps in the translation later, but only if no newer show
      // has run in the meantime.
      Localization.instance().translate(trans.titleTrans()).thenAcceptUI(label -> {
        if(timestamp == mCurrentUIState)
          button.setText(label);
      });
    }

    // A swipe to any twin type other than NO closes the overlay.
    reused.setTwin(twin, (type, area) -> {
      if(type != SwipeButton.TwinType.NO)
        close();
    });

    // On a reused button this replaces the previous click listener, so each tap acts on the
    // current tour.
    reused.setOnClickListener(view -> {
      close();
      // Closes first; any error from the callback is swallowed so it does not propagate out of the
      // click handler.
      try {
        mOnClick.consume(tour, trans.tourState());
      }
      catch(Throwable ignore) {
      }
    });

    reused.showIcon(navigation);
    reused.setShadowText(tour.maxText());

    return reused;
  }


  void close() {
    // Does nothing when already hidden; resets the translation so the next show starts from the
    // container's origin.
    if(mRoot.getVisibility() == View.VISIBLE) {
      mContainer.setTranslationY(0);
      mContainer.setTranslationX(0);
      mRoot.setVisibility(View.GONE);
    }
  }
}
