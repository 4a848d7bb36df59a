/*
 * Shows a list of files full screen in a swipeable pager, with a caption reading "position of
 * total" that appears on every page change or adapter callback and hides three seconds later. The
 * file list always comes from the fragment arguments, while the starting page comes from saved
 * state when there is one and from the arguments otherwise. The page callback records the page,
 * updates the caption and resets the adapter at that position. A counter of pending hide tasks
 * keeps the caption visible until the last posted hide runs.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.database.FileHashTable;

import java.util.ArrayList;

public class SlideshowDialog extends DialogFragment {
   public static final String SELECTED_ITEM_KEY = SlideshowDialog.class.getName() + ".current_page";
   public static final String FILES_PARAM_KEY = SlideshowDialog.class.getName() + ".files";

   /**
    * Registered in onCreateView and unregistered in onDestroyView, so it only touches views that
    * exist.
    */
   private final ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
         SlideshowDialog.this.mCurrentPage = position;
         SlideshowDialog.this.mCaption.setText(getString(R.string.selected_index_of, position + 1, mData.size()));
         final SlideShowAdapter adapter = (SlideShowAdapter) mPager.getAdapter();
         if (adapter != null) adapter.resetAt(position);
         showInfo();
      }

      @Override
      public void onPageScrollStateChanged(int state) {
         // Needed by interface
      }

      @Override
      public void onPageScrolled(int position, float offset, int offsetPx) {
         // Needed by interface
      }
   };

   /**
    * Bound to the looper of the thread that creates the fragment; it runs the delayed hideInfo
    * tasks.
    */
   private final Handler mExecutor = new Handler();
   private ArrayList<FileHashTable> mData;
   private TextView mCaption;
   private ViewPager2 mPager;
   /**
    * Counts showInfo calls whose hide task has not run yet. For calls at 0s and 1s the count is 2,
    * the hide at 3s drops it to 1 and the caption stays visible, and the hide at 4s drops it to 0
    * and hides the caption.
    */
   private int mShowing = 0;
   private int mCurrentPage = 0;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

      // Saved state wins, so a rotation keeps the page the user swiped to; the file list is never
      // saved and is re-read from the arguments.
      final Bundle params = savedInstanceState == null ? requireArguments() : savedInstanceState;
      mCurrentPage = params.getInt(SELECTED_ITEM_KEY);
      final Bundle arguments = requireArguments();
      mData = arguments.getParcelableArrayList(FILES_PARAM_KEY);
   }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      final View view = inflater.inflate(R.layout.image_slideshow_dialog, container, false);
      mCaption = view.findViewById(R.id.tvIndex);

      mPager = view.findViewById(R.id.viewpager);
      mPager.setAdapter(new SlideShowAdapter(() -> mData.size(), integer -> FileDownloadUtils.getFilePath(mData.get(integer)).getAbsolutePath(), this::showInfo));
      mPager.registerOnPageChangeCallback(mPageCallback);
      mPager.setCurrentItem(mCurrentPage, false);

      mCaption.setText(getString(R.string.selected_index_of, mCurrentPage + 1, mData.size()));
      // Clears the large value that onDestroyView left behind.
      mShowing = 0;
      showInfo();

      return view;
   }

   @Override
   public void onDestroyView() {
      // Hide tasks still pending after the view is gone decrement from this huge value, never
      // reach zero and so leave the old caption alone.
      mShowing = Integer.MAX_VALUE;
      mPager.unregisterOnPageChangeCallback(mPageCallback);
      super.onDestroyView();
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(SELECTED_ITEM_KEY, mCurrentPage);
   }

   private void showInfo() {
      mCaption.setVisibility(View.VISIBLE);
      mShowing++;
      mExecutor.postDelayed(this::hideInfo, 3000 /* millis */);
   }

   private void hideInfo() {
      // A value that is already zero would go negative here, so it is clamped back to zero.
      if (--mShowing <= 0) {
         mShowing = 0;
         mCaption.setVisibility(View.INVISIBLE);
      }
   }
}
