/*
 * Shows a full-screen, swipeable image viewer as a dialog, either for images referenced by
 * PnfProvider records or for plain files and folders passed in directly. Static factories write
 * every input into the arguments Bundle, and onCreate reads it back to choose the mode: file mode
 * loads files off the UI thread once on first resume, while record mode observes the provider
 * query and rebuilds the list whenever it changes. Both paths end in updateOnAnything, which
 * refills the list the adapter reads, notifies the ViewPager2, restores the selected page and
 * refreshes the header through mPageCallback. A counter-based timer shows the header and info
 * overlay for three seconds after each page change or tap.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.DocumentScannerUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SlideshowHistoryFragment extends DialogFragment implements View.OnClickListener
{
	private static final String       TAG                 = "SlideshowDialogFragment";

	/**
	 * Keys are prefixed with the class name so they cannot clash with other entries in the same
	 * argument or saved-state Bundle.
	 */
	private static final String       SELECTED_ITEM_POS   = SlideshowHistoryFragment.class.getName() + ".selectedItemPosition";
	private static final String       SELECTED_FORM_POS   = SlideshowHistoryFragment.class.getName() + ".selectedFormPosition";
	private static final String       IMAGE_FILE_TO_SHOW  = SlideshowHistoryFragment.class.getName() + ".selected.image.file";
	private static final String       PNF_ID              = SlideshowHistoryFragment.class.getName() + ".pnf_id";
	private static final String       DIALOG_ID           = SlideshowHistoryFragment.class.getName() + ".dialog_id";
	private static final String       CAMERA_SRC          = SlideshowHistoryFragment.class.getName() + ".camera.source";
	private static final String       FIELD_TITLE         = SlideshowHistoryFragment.class.getName() + ".field_title";
	private static final String       DIRECT_SYNC_DRAWABLE = SlideshowHistoryFragment.class.getName() + ".direct.sync.drawable";
	private static final String       DIRECT_SYNC_ANIMATE  = SlideshowHistoryFragment.class.getName() + ".direct.sync.animate";
	private static final String       DIRECT_FILE_PATHS   = SlideshowHistoryFragment.class.getName() + ".direct.file.paths";
	private static final String       DIRECT_FILE_TITLES  = SlideshowHistoryFragment.class.getName() + ".direct.file.titles";

	private final List<PicPagerItem>  mData               = new ArrayList<>();

	/**
	 * Counts pending hide requests, so the overlay hides only when the last scheduled hide fires.
	 */
	private int                       mShowing            = 0;
	/**
	 * -1 means no page has been chosen yet; adjustSelected then searches for mSelectedImageFile
	 * instead.
	 */
	private int                       mSelectedPosition   = -1;
	private File                      mSelectedImageFile  = null;
	private String                    mFieldTitle         = null;

	private int                       mDirectSyncDrawable = 0;   // R.drawable or 0
	private boolean                   mDirectSyncAnimate  = false;

	private ViewPager2                mViewPager;
	private View                      mAreaInfo, mHeader, mDelete, mResend;
	private ImageView                 mBackArrow, mSync;
	private TextView                  mIndex, mCurrentPage, mTitle;
	private boolean                   mCameraSrc;

	/**
	 * True when the arguments carry DIRECT_FILE_PATHS; it decides which list, adapter and header
	 * logic apply.
	 */
	private boolean                   mFileMode;
	private final List<File>          mDirectFiles         = new ArrayList<>();
	/**
	 * Titles are matched to mDirectFiles by index; missing or null entries fall back to the file
	 * name.
	 */
	private final List<String>        mDirectTitles        = new ArrayList<>();

	private Runnable                  mOnDeleteCallback    = null;

	private Animation                 mAnimation;

	// =====================================================================================================================================================================================================================================================
	public static SlideshowHistoryFragment getFormInstance(long pnf_id, File file, int selected_position)
	{
		// The form's selected_position is passed as the form-field filter
		// (selected_form_position), not as a page index; the page is found later by matching the
		// file.
		return SlideshowHistoryFragment.doGetInstance(-1, pnf_id, -1, false, file, selected_position);
	}

	public static SlideshowHistoryFragment getCamInstance(int dialog_id, int selected_position)
	{
		// Camera mode shows every image entry of the dialog (form position -1) and starts at the
		// given page index.
		return SlideshowHistoryFragment.doGetInstance(dialog_id, -1, selected_position, true, null, -1);
	}

	public static SlideshowHistoryFragment getFileInstance(File file, String title, Runnable delete)
	{
		Bundle args = new Bundle();
		// A single path can still expand to many pages, because loadDirectFiles lists image files
		// when the path is a directory.
		args.putStringArrayList(DIRECT_FILE_PATHS, new ArrayList<>(Collections.singletonList(file.getAbsolutePath())));

		if (title != null)
			args.putString(FIELD_TITLE, title);

		SlideshowHistoryFragment fragment = new SlideshowHistoryFragment();
		fragment.setArguments(args);
		// The callback is held only in this instance and not in the Bundle; it enables the delete
		// button in onCreateView.
		fragment.setOnDeleteCallback(delete);

		return fragment;
	}

	public static SlideshowHistoryFragment getFilesInstance(List<File> files, int first_shown_pos, List<String> titles)
	{
		ArrayList<String> files_string = new ArrayList<>(files.size());
		files.forEach(t -> files_string.add(t.getAbsolutePath()));

		Bundle args = new Bundle();
		args.putStringArrayList(DIRECT_FILE_PATHS, files_string);

		if (titles != null)
			args.putStringArrayList(DIRECT_FILE_TITLES, new ArrayList<>(titles));

		// first_shown_pos is clamped to 0 by adjustSelectedFile if it is outside the loaded list.
		args.putInt(SELECTED_ITEM_POS, first_shown_pos);

		SlideshowHistoryFragment fragment = new SlideshowHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnDeleteCallback(Runnable callback)
	{
		mOnDeleteCallback = callback;
	}

	private static SlideshowHistoryFragment doGetInstance(int dialog_id, long pnf_id, int selected_position, boolean camera_src, File file, int selected_form_position)
	{
		Bundle args = new Bundle();
		// A file and a page index exclude each other: with a file, SELECTED_ITEM_POS stays unset,
		// so onCreate reads -1 and the page is found by file match.
		if (file != null)
			args.putString(IMAGE_FILE_TO_SHOW, file.getAbsolutePath());
		else
			args.putInt(SELECTED_ITEM_POS, selected_position);

		args.putInt(SELECTED_FORM_POS, selected_form_position);
		args.putLong(PNF_ID, pnf_id);
		args.putInt(DIALOG_ID, dialog_id);
		args.putBoolean(CAMERA_SRC, camera_src);

		SlideshowHistoryFragment fragment = new SlideshowHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// =====================================================================================================================================================================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A no-title black theme makes the dialog cover the whole screen.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

		mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);

		Bundle args = requireArguments();
		int dialog_id = args.getInt(DIALOG_ID, -1);
		long pnf_id = args.getLong(PNF_ID, -1);
		List<String> file_paths = args.getStringArrayList(DIRECT_FILE_PATHS);
		int selected_form_pos = args.getInt(SELECTED_FORM_POS);
		mDirectSyncDrawable = args.getInt(DIRECT_SYNC_DRAWABLE, 0);
		mDirectSyncAnimate = args.getBoolean(DIRECT_SYNC_ANIMATE, false);
		// A title saved in the instance state overrides the argument, since the page callback may
		// have replaced it with an entry title.
		mFieldTitle = savedInstanceState == null ? args.getString(FIELD_TITLE) : savedInstanceState.getString(FIELD_TITLE);

		mFileMode = file_paths != null;
		if (mFileMode)
		{
			ArrayList<String> directFileTitles = args.getStringArrayList(DIRECT_FILE_TITLES);

			if (directFileTitles != null)
				mDirectTitles.addAll(directFileTitles);

			mSelectedPosition = savedInstanceState == null ?
				args.getInt(SELECTED_ITEM_POS, 0) : savedInstanceState.getInt(SELECTED_ITEM_POS, 0);

			// Loading waits for the first ON_RESUME, when the view and pager exist; the result is
			// applied on the UI thread, with a null result treated as an empty list.
			ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME, file_paths,
				fp -> ChainableFuture.produceAsync(() -> SlideshowHistoryFragment.loadDirectFiles(fp))
					.whenCompleteUI((r, e) -> updateOnAnything((r != null ? r : new ArrayList<>()), mDirectFiles, this::adjustSelectedFile)));
		}
		else
		{
			// CAMERA_SRC defaults to true when absent, which also selects descending insert-time
			// order and enables the resend button.
			mCameraSrc = args.getBoolean(CAMERA_SRC, true);
			mSelectedPosition = savedInstanceState == null ?
				args.getInt(SELECTED_ITEM_POS, -1) : savedInstanceState.getInt(SELECTED_ITEM_POS, -1);

			String tmp = savedInstanceState == null ?
				args.getString(IMAGE_FILE_TO_SHOW) : savedInstanceState.getString(IMAGE_FILE_TO_SHOW);
			mSelectedImageFile = tmp == null ? null : new File(tmp);

			String where;
			String[] selection;
			// The query filters by dialog id first, then by record id; with neither set, it reads
			// all rows.
			if (dialog_id != -1)
			{
				where = "dialogid = ? ";
				selection = new String[] { String.valueOf(dialog_id) };
			}
			else if (pnf_id != -1)
			{
				where = "pnfid = ? ";
				selection = new String[] { String.valueOf(pnf_id) };
			}
			else
			{
				where = null;
				selection = null;
			}

			// The observer runs the query, turns each row into items with insertFromDb, applies
			// sortFromDb and passes the list to updateOnAnything; camera mode lists newest first,
			// other modes oldest first.
			getLifecycle().addObserver(new EntryStatusObserver<List<PicPagerItem>>(TAG,
				PnfProvider.URI, null, where, selection, "inserttime" + (mCameraSrc ? " DESC" : " ASC"),
				ArrayList::new,
				(r, c) -> SlideshowHistoryFragment.insertFromDb(r, c, selected_form_pos),
				r -> sortFromDb(r, mCameraSrc),
				result -> updateOnAnything(result, mData, this::adjustSelected)));
		}
	}

	/**
	 * Adds one item per image entry of the current row, optionally only the entry at
	 * selected_form_pos. For example, with entries at positions 3 and 5 and selected_form_pos 5,
	 * only position 5 is used. An entry whose value is not a file is treated as a directory and
	 * expands into one copied entry per file with the scanner's ending, sorted by name
	 * case-insensitively. Items whose path cannot be resolved are dropped.
	 */
	private static void insertFromDb(List<PicPagerItem> result, Cursor c, int selected_form_pos) throws Exception
	{
		PnfTable pnf = PnfTable.getItem(c);
		for (CustomDialogEntry entry : pnf.Data)
		{
			if (entry.Type.isImagination() && !entry.getValue().isEmpty())
			{
				if (selected_form_pos == -1 || entry.Position == selected_form_pos)
				{
					if (!entry.valueIsFile())
					{
						File[] list = entry.getValueAsFile().listFiles((dir, name) -> name.endsWith(DocumentScannerUtils.instance().getEnding()));
						if (list != null && list.length > 0)
						{
							Arrays.sort(list, (file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));

							for (File file : list)
							{
								CustomDialogEntry e = new CustomDialogEntry(entry);
								e.setValue(file.getAbsolutePath());
								PicPagerItem item = new PicPagerItem(pnf, e);
								if (item.isValid())
									result.add(item);
							}
						}
					}
					else
					{
						PicPagerItem item = new PicPagerItem(pnf, entry);
						if (item.isValid())
							result.add(item);
					}
				}
			}
		}
	}

	/**
	 * Outside camera mode the items are reordered in place by entry Position, which puts form
	 * pages in field order.
	 */
	private static List<PicPagerItem> sortFromDb(List<PicPagerItem> result, boolean camera)
	{
		if (!camera)
			Collections.sort(result);

		return null;
	}

	/**
	 * Replaces target's contents with result and refreshes the pager. If both the new and the old
	 * lists are empty, it returns early with nothing to refresh. When all items vanish, the old
	 * count is reported as removed; any other change triggers a full refresh. The callback's
	 * exceptions are swallowed so the counter and header still update. For example, three old
	 * items and an empty result give notifyItemRangeRemoved(0, 3), and the page counter is hidden.
	 */
	private <T> void updateOnAnything(List<T> result, List<T> target, Consumer<List<T>> cbk)
	{
		int target_size = target.size();
		target.clear();

		if (!result.isEmpty())
			target.addAll(result);
		else if (target_size == 0)
			return;

		RecyclerView.Adapter adapter = mViewPager.getAdapter();

		if (adapter instanceof SlideShowAdapter)
		{
			SlideShowAdapter a = (SlideShowAdapter) adapter;

			if (target.isEmpty())
				a.notifyItemRangeRemoved(0, target_size);
			else
				a.notifyDataSetChanged();
		}

		if (cbk != null)
		{
			try
			{
				cbk.consume(target);
			}
			catch (Throwable e)
			{
				// Ignore
			}
		}

		int visibility = (target.size() <= 1) ? View.GONE : View.VISIBLE;
		mIndex.setVisibility(visibility);
		mCurrentPage.setVisibility(visibility);

		// Calling the page callback directly refreshes the title and icons for the new data even
		// when the current page index has not changed.
		if (!target.isEmpty())
			mPageCallback.onPageSelected(mViewPager.getCurrentItem());
	}

	/**
	 * Resolves the page to show: a restored or given index wins, otherwise the first item whose
	 * resolved file equals mSelectedImageFile, otherwise page 0. The overlay is shown even when
	 * the list is empty.
	 */
	private void adjustSelected(List<PicPagerItem> l)
	{
		if (!l.isEmpty())
		{
			if (mSelectedPosition < 0)
			{
				for (int i = 0; i < l.size(); i++)
				{
					if (Objects.equals(l.get(i).mRealImageFile, mSelectedImageFile))
					{
						mSelectedPosition = i;
						break;
					}
				}
			}

			if (mSelectedPosition < 0)
				mSelectedPosition = 0;

			mViewPager.setCurrentItem(mSelectedPosition, false);
		}

		showMetaInfoShortTime();
	}

	private void adjustSelectedFile(List<File> l)
	{
		// An index out of range falls back to the first page, for example a saved index 4 when
		// only 3 files load.
		if (mSelectedPosition < 0 || mSelectedPosition >= l.size())
			mSelectedPosition = 0;

		mViewPager.setCurrentItem(mSelectedPosition, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_image_slider, container, false);

		mAreaInfo = v.findViewById(R.id.area_info);
		mHeader = v.findViewById(R.id.clHeader);

		mDelete = v.findViewById(R.id.fabAction);
		mDelete.setOnClickListener(this);

		mIndex = (TextView) v.findViewById(R.id.tvIndex);
		mCurrentPage = (TextView) v.findViewById(R.id.tvCurrentPage);
		mTitle = (TextView) v.findViewById(android.R.id.text1);
		mSync = (ImageView) v.findViewById(R.id.ivSync);

		mBackArrow = (ImageView) v.findViewById(R.id.ivBack);
		mBackArrow.setOnClickListener(this);

		mResend = v.findViewById(R.id.btnResend);
		mResend.setOnClickListener(this);

		View share = v.findViewById(R.id.btnSharePic);
		share.setOnClickListener(this);

		mViewPager = (ViewPager2) v.findViewById(R.id.viewpager);
		if (!mFileMode)
		{
			// The adapter reads the lists through lambdas on each call, so updateOnAnything can
			// refill them in place without creating a new adapter.
			mViewPager.setAdapter(new SlideShowAdapter(mData::size, i -> StorageUtils.resolveFilePath(mData.get(i).mImage.getValue()).getAbsolutePath(), this::showMetaInfoShortTime));
			mDelete.setVisibility(View.GONE);
			share.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewPager.setAdapter(new SlideShowAdapter(mDirectFiles::size, i -> mDirectFiles.get(i).getAbsolutePath(), this::showMetaInfoShortTime));
			mDelete.setVisibility(View.VISIBLE);
			share.setVisibility(View.GONE);
		}

		// The lists are usually still empty here; updateOnAnything sets the final visibility once
		// data arrives.
		if (mData.size() < 2 && mDirectFiles.size() < 2)
		{
			mIndex.setVisibility(View.GONE);
			mCurrentPage.setVisibility(View.GONE);
		}

		// This overrides the earlier mode-based visibility: delete is shown only in file mode and
		// only when a callback is set.
		mDelete.setVisibility(mFileMode && mOnDeleteCallback != null ? View.VISIBLE : View.GONE);
		mResend.setVisibility(View.GONE);

		mViewPager.registerOnPageChangeCallback(mPageCallback);
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The top system-bar or cutout inset pads the header and the bottom inset pads the info
		// area, keeping their other paddings.
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) ->
		{
			Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			mHeader.setPadding(mHeader.getPaddingLeft(), i.top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
			mAreaInfo.setPadding(mAreaInfo.getPaddingLeft(), mAreaInfo.getPaddingTop(), mAreaInfo.getPaddingRight(), i.bottom);
			return insets;
		});
	}

	@Override
	public void onDestroyView()
	{
		// The pager is recreated with each view, so the callback is removed from the old one
		// before the view goes away.
		mViewPager.unregisterOnPageChangeCallback(mPageCallback);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle o)
	{
		super.onSaveInstanceState(o);
		// onCreate reads this position back, so the same page is selected again after recreation.
		o.putInt(SELECTED_ITEM_POS, mSelectedPosition);

		if (mFieldTitle != null)
			o.putString(FIELD_TITLE, mFieldTitle);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == mBackArrow.getId())
		{
			dismiss();
		}
		else if (view.getId() == mDelete.getId())
		{
			// The dialog closes first; the callback then decides what deleting means for the
			// caller.
			dismiss();

			if (mOnDeleteCallback != null)
				mOnDeleteCallback.run();
		}
		else if (mSelectedPosition >= 0 && (mSelectedPosition < mData.size() || mSelectedPosition < mDirectFiles.size()))
		{
			if (view.getId() == R.id.btnSharePic)
			{
				final String file_path = !mFileMode ?
					mData.get(mSelectedPosition).mImage.getValue() : mDirectFiles.get(mSelectedPosition).getAbsolutePath();

				// Resolving the path and starting the chooser run off the UI thread; any failure
				// is only logged.
				ChainableFuture.runAsync(() ->
				{
					File pic = StorageUtils.resolveFilePath(file_path);

					// The image is shared as a content URI through the app's FileProvider
					// authority, with read permission granted to the receiving app.
					Uri pic_uri = FileProvider.getUriForFile(requireContext(), "de.belmeza.yellowfleetapp.provider", pic);
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
						.setType("image/*")
						.putExtra(Intent.EXTRA_STREAM, pic_uri)
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), getString(R.string.share)));
				})
				.whenCompleteAsync(Logger.onFailedResult(TAG, "Sharing failed"));
			}
			else if (view.getId() == R.id.btnResend)
			{
				AppUtils.toast(R.string.message_reset, false);
				PnfTable pnf = mData.get(mSelectedPosition).mQueueTableItem;

				ChainableFuture.runAsync(() ->
				{
					// Only a TCP/IP connection triggers the reset; with any other type the toast
					// appears but nothing changes.
					if (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.TCPIP)
						return;

					// The record gets a new message counter, its retry counters are reset and it
					// is marked ready to send, then the upload manager is asked to process the
					// queue.
					ContentValues values = new ContentValues();
					values.put("yfcounter", MessageQueueManager.getNextMsgEnum());
					values.put("trycounter", 1);
					values.put("retrytime", 0L);
					values.put("retrycounter", 0);
					values.put("status", MSG_STATE.STATUS_READY_TO_SEND.toDB());
					requireContext().getContentResolver().update(PnfProvider.URI, values, "_id = ? ", new String[] { String.valueOf(pnf.Id) });
					UploadManager.instance().process();
				})
				.whenCompleteAsync(Logger.onFailedResult(TAG, "Resend failed"));
			}
		}
	}

	// =====================================================================================================================================================================================================================================================

	private void showMetaInfoShortTime()
	{
		// Each call adds one pending hide due in three seconds, so the overlay stays up three
		// seconds after the latest call. Calls at 0 s and 2 s give a count of 2; at 3 s it drops
		// to 1 and stays visible; at 5 s it reaches 0 and hides.
		mAreaInfo.setVisibility(View.VISIBLE);
		mHeader.setVisibility(View.VISIBLE);
		mShowing++;
		YFTimer.instance().scheduleUI(this::hideOverlay, 3, TimeUnit.SECONDS);
	}

	private void hideOverlay()
	{
		mShowing--;

		if (mShowing <= 0)
		{
			// The clamp keeps the counter from going negative.
			mShowing = 0;
			mAreaInfo.setVisibility(View.GONE);
			mHeader.setVisibility(View.GONE);
		}
	}

	// =====================================================================================================================================================================================================================================================

	static private List<File> loadDirectFiles(List<String> files)
	{
		// Flattens each path into its files in argument order, so one directory path can yield
		// many pages.
		List<File> l = new ArrayList<>();
		List<File> tmp;

		for (String f : files)
		{
			tmp = loadDirectFiles(f);
			l.addAll(tmp);
		}

		return l;
	}

	static private List<File> loadDirectFiles(String f)
	{
		File file = null;
		try
		{
			// If resolution throws or returns null, the raw string is used as the path.
			file = StorageUtils.resolveFilePath(f);
		}
		catch (Throwable t)
		{
			// Ignore
		}

		if (file == null)
			file = new File(f);

		List<File> l = new ArrayList<>();

		if (file.isDirectory())
		{
			File[] files = file.listFiles((dir, name) ->
			{
				// Lower-casing makes the extension check case-insensitive, so "A.JPG" is accepted.
				name = name.toLowerCase(Locale.ROOT);
				return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg");
			});

			if (files != null)
			{
				// Files are ordered by the number formed from all digits in the name, so
				// "img2.jpg" comes before "img10.jpg", which plain name order would reverse. If
				// either name has no digits or too many to parse, both names are compared
				// alphabetically, ignoring case.
				Arrays.sort(files, (p1, p2) ->
				{
					int r1, r2;

					boolean has_nums = true;

					try
					{
						r1 = Integer.parseInt(p1.getName().replaceAll("\\D", ""));
						r2 = Integer.parseInt(p2.getName().replaceAll("\\D", ""));
					}
					catch (Exception e)
					{
						has_nums = false;
						r1 = r2 = 0;
					}

					return has_nums ? Integer.compare(r1, r2) : p1.getName().compareToIgnoreCase(p2.getName());
				});

				Collections.addAll(l, files);
			}
		}
		else
		{
			// A non-directory path is added as it is, without checking that it exists.
			l.add(file);
		}

		return l;
	}

	// =====================================================================================================================================================================================================================================================

	static private class PicPagerItem implements Comparable<PicPagerItem>
	{
		/**
		 * The record the image belongs to; it supplies the insert time, the status and the id used
		 * by resend.
		 */
		private final PnfTable              mQueueTableItem;
		private final CustomDialogEntry     mImage;
		/**
		 * Null when the entry's path cannot be resolved; isValid then drops the item.
		 */
		private final File                  mRealImageFile;

		private PicPagerItem(PnfTable queue_table_item, CustomDialogEntry image)
		{
			mQueueTableItem = queue_table_item;
			mImage = image;

			File f = null;
			try
			{
				f = StorageUtils.resolveFilePath(image.getValue());
			}
			catch (Throwable t)
			{
				// Ignore
			}

			mRealImageFile = f;
		}

		private boolean isValid()
		{
			return mRealImageFile != null;
		}

		@Override
		public int compareTo(PicPagerItem o)
		{
			// Orders items by their form field position, as used by sortFromDb.
			return Integer.compare(mImage.Position, o.mImage.Position);
		}
	}

	// =====================================================================================================================================================================================================================================================

	private final ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback()
	{
		@Override
		public void onPageSelected(int position)
		{
			// The page the user swiped to becomes the selection that share, resend and saved state
			// use.
			mSelectedPosition = position;
			String title;

			if (!mFileMode)
			{
				@NonNull PnfTable pnf = mData.get(position).mQueueTableItem;

				// The entry's title is stored in mFieldTitle so it is saved; an empty title falls
				// back to the record's insert time.
				mFieldTitle = mData.get(position).mImage.Title;
				if (mFieldTitle != null && !mFieldTitle.isEmpty())
					title = mFieldTitle;
				else
					title = DateTimeUtils.toShortDateShortTimeString(pnf.InsertTime);

				mTitle.setText(title);
				mCurrentPage.setText(String.format(Locale.getDefault(), "%d", position + 1));
				mIndex.setText(getString(R.string.index_of, mData.size()));

				// Resend is offered only for records that failed to send and only in camera mode.
				mResend.setVisibility(pnf.Status == MSG_STATE.STATUS_ERROR && mCameraSrc ? View.VISIBLE : View.GONE);

				PBaseTable.SynchState sync_status = PBaseTable.SynchState.getSyncStatus(pnf.Status);

				// The sync icon appears only when the status maps to a drawable and the record is
				// ready to process or complete.
				int vis = (sync_status.Drawable != 0 && (pnf.Status == MSG_STATE.STATUS_READY_TO_PROCESS || pnf.Status == MSG_STATE.STATUS_COMPLETE)) ?
					View.VISIBLE : View.GONE;

				Logger.get().d(TAG, "Setting Visibility to: " + vis);
				mSync.setVisibility(vis);

				if (vis == View.VISIBLE)
				{
					mSync.setImageResource(sync_status.Drawable);
					if (sync_status.Animate)
						mSync.startAnimation(mAnimation);
					else
						mSync.clearAnimation();
				}
				else
				{
					mSync.clearAnimation();
				}
			}
			else
			{
				if (position >= 0 && position < mDirectFiles.size())
				{
					File f = mDirectFiles.get(position);

					// Title order: a field title given to the fragment, then the per-index title,
					// then the file name.
					title = mFieldTitle != null && !mFieldTitle.isEmpty() ? mFieldTitle :
						(position < mDirectTitles.size() && mDirectTitles.get(position) != null ? mDirectTitles.get(position) : f.getName());

					mTitle.setText(title);
					mCurrentPage.setText(String.format(Locale.getDefault(), "%d", position + 1));
					mIndex.setText(getString(R.string.index_of, mDirectFiles.size()));
				}

				// File mode has no record status, so the sync icon follows the argument values
				// alone.
				if (mDirectSyncDrawable != 0)
				{
					mSync.setVisibility(View.VISIBLE);

					if (mDirectSyncAnimate)
						mSync.startAnimation(mAnimation);
					else
						mSync.clearAnimation();
				}
				else
				{
					mSync.setVisibility(View.GONE);
					mSync.clearAnimation();
				}
			}

			showMetaInfoShortTime();

			SlideShowAdapter adapter = (SlideShowAdapter) mViewPager.getAdapter();
			// The adapter resets the page that just became visible.
			if (adapter != null)
				adapter.resetAt(position);
		}
	};

	// =====================================================================================================================================================================================================================================================
}
