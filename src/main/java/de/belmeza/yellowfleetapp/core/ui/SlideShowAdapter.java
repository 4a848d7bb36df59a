/*
 * Feeds a changing set of image files into a RecyclerView, with one ScaledImageView per item
 * filling the parent. The item count and each file path come from functions supplied by the
 * caller, so the adapter keeps no list of its own. An image is loaded when a holder's view is
 * attached to the window and dropped when it is detached. Holders are remembered by position so
 * that resetAt can undo the zoom on one page.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
class SlideShowAdapter extends RecyclerView.Adapter<SlideShowAdapter.Holder> {

  /**
   * Supplies the item count; if it throws, the count is taken as zero.
   */
  @NonNull
  private final Producer<Integer> mGetSize;
  /**
   * Maps an adapter position to the file path of its image.
   */
  @NonNull
  private final Supplier<Integer, String> mFilePathCreator;
  @NonNull
  private final Executable mOnClick;
  /**
   * Set while the adapter is attached to a RecyclerView and passed to each view as the parent that
   * must not intercept pinch gestures.
   */
  @SuppressWarnings("FieldCanBeLocal")
  @Nullable
  private       RecyclerView              mParent = null;
  /**
   * Holder last bound at each position; binding again at the same position overwrites the entry.
   */
  @NonNull
  private final Map<Integer, Holder>      mItems  = new HashMap<>();

  SlideShowAdapter(@NonNull Producer<Integer> getSize, @NonNull Supplier<Integer, String> getFilePath, @NonNull Executable onMediaImageClick) {
    mGetSize         = getSize;
    mFilePathCreator = getFilePath;
    mOnClick         = onMediaImageClick;
  }

  /**
   * Does nothing if no holder has been bound at index.
   */
  void resetAt(int index) {
    Holder h = mItems.get(index);
    if (h != null) h.mPicture.reset();
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
    mParent = view;
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView view) {
    mParent = null;
  }

  @NonNull
  @Override
  public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    ScaledImageView i = new ScaledImageView(parent.getContext());
    // Each item fills the RecyclerView in both directions.
    i.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return new Holder(i);
  }

  @Override
  public void onBindViewHolder(@NonNull Holder holder, int position) {
    // The click listener is set again on every bind; exceptions thrown by the callback are caught
    // and ignored.
    mItems.put(position, holder);
    //noinspection CodeBlock2Expr,StatementWithEmptyBody
    holder.mPicture.setOnClickListener(v -> {
      try {
        mOnClick.run();
      } catch (Throwable t) {
      }
    });
  }

  @Override
  public int getItemCount() {
    try {
      return mGetSize.make();
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override
  public void onViewAttachedToWindow(@NonNull Holder holder) {
    // The position is read when the view attaches, but the path function runs only inside attach.
    int pos = holder.getBindingAdapterPosition();
    holder.mPicture.attach(mParent, () -> mFilePathCreator.supply(pos));
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull Holder holder) {
    // Detach clears the picture, so views that are no longer attached do not keep their images.
    holder.mPicture.detach();
  }

  static class Holder extends RecyclerView.ViewHolder {

    @NonNull
    private final ScaledImageView mPicture;

    private Holder(@NonNull ScaledImageView picture) {
      super(picture);
      mPicture = picture;
    }
  }
}
