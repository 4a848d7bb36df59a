/*
 * Adds a map area behind a sticky list. While the list's TOP element is the first child on screen,
 * the map stays visible and moves with it; otherwise it shows only at scroll offset zero. Static
 * helpers build a 200dp placeholder row and size the top row by the stored map collapse state,
 * using a screen height shared through a static field.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.core.view.sticky_head.BaseViewHolder;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ElementBase;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;
import de.belmeza.yellowfleetapp.core.view.sticky_head.StickyAdapter;

import java.util.List;

public abstract class MapHandlerAdapter<T extends ElementBase, H extends BaseViewHolder<T>> extends StickyAdapter<T, H> {

  /**
   * Shared by all instances and overwritten by each constructor; it is 0 until an adapter is
   * created, which makes adjustTopView compute zero heights for SLIM and FULL.
   */
  private static int gScreenHeight = 0;
  private final View mAreaMap;

  public MapHandlerAdapter(List<T> rResource, Context context, View sticky, boolean enableBottomAnchor, int forwardAnchor,
    StickyAdapter.OnElementClick<T> listener, View areaMap) {

    super(rResource, context, sticky, enableBottomAnchor, forwardAnchor, listener);

    mAreaMap = areaMap;
    gScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
  }

  @Override
  protected void onScrollingCompleted(final RecyclerView recyclerView) {
    if(mAreaMap == null) {
      return;
    }

    boolean isTopElement = false;
    View topChild = recyclerView.getChildAt(0);
    if(topChild != null) {
      int childPosition = recyclerView.getChildAdapterPosition(topChild);
      if(childPosition != RecyclerView.NO_POSITION) {
        T element = getData(childPosition);
        isTopElement = (element != null) && (element.getViewType().valueOfType() == ItemType.ElementType.TOP.valueOfType());
      }
    }

    if(isTopElement) {
      mAreaMap.setVisibility(View.VISIBLE);
      // As the TOP row scrolls up its top turns negative, so the map slides up with it.
      mAreaMap.setTranslationY(topChild.getTop());
    }
    else {
      // When the TOP row is not first, the map shows only while the list sits at its very start.
      mAreaMap.setVisibility(recyclerView.computeVerticalScrollOffset() == 0 ? View.VISIBLE : View.GONE);
      mAreaMap.setTranslationY(0);
    }
  }

  @Override
  public void attachToView(RecyclerView recyclerView, boolean sticky) {
    super.attachToView(recyclerView, sticky);

    if(mAreaMap != null) {
      // Runs the map check on every scroll step, not only when scrolling stops.
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
          onScrollingCompleted(rv);
        }
      });
    }
  }

  static View createMapPunch(ViewGroup parent) {
    FrameLayout slot = new FrameLayout(parent.getContext());
    slot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      GraphicHelper.dpToPx(parent.getContext(), 200)));
    return slot;
  }

  static void adjustTopView(View view) {
    ViewGroup.LayoutParams params = view.getLayoutParams();

    switch(UIConfig.MapCollapseState.get(view.getContext())) {
      case NO:
        params.height = GraphicHelper.dpToPx(view.getContext(), 66);
        break;

      case SLIM:
        // For example, a 2000 px screen gives 760 px here and 1240 px for FULL; the params object
        // is changed in place.
        params.height = gScreenHeight * 38 / 100;
        break;

      case FULL:
        params.height = gScreenHeight * 62 / 100;
        break;
    }
  }
}
