/*
 * Shows the download list screen: the activity hosts one fragment that loads download rows from
 * DownloadProvider once and groups them into active, finished and failed sections with headers.
 * After that load, it keeps active rows current from DownloadReceiver broadcasts. Rows with status
 * 60 or 70 get a lastshown time when the fragment is destroyed, and stamped rows are deleted when
 * the fragment's view is created or it starts again. The adapter owns the flat item list, which
 * the fragment feeds either with a cursor through swapCursor or with progress updates through the
 * receiver.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.download.DownloadReceiver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);

    // Only on a fresh start; after a configuration change the fragment manager restores the
    // existing DownloadFragment, and another replace here would build a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new DownloadFragment()).commit();
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The Up arrow closes the activity instead of navigating to a parent; the event is still
    // passed to the superclass afterwards.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Drives the list: it deletes rows already seen, runs a single cursor load, and keeps the
   * progress receiver registered from onViewCreated until onDestroy.
   */
  public static class DownloadFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String            TAG = "DownloadF";

    /**
     * Kept so the loader callbacks can reach the adapter; they cast its adapter back to
     * DownloadAdapter.
     */
    private RecyclerView                   mRecyclerView;
    /**
     * Registered in onViewCreated and unregistered in onDestroy; unregistering a receiver that was
     * never registered throws IllegalArgumentException, so both ends must stay paired.
     */
    private DownloadReceiver               mReceiver;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
      if (Logger.get().isEnabled()) {
        Logger.get().d(TAG, "onViewCreated()");
      }

      super.onViewCreated(view, savedInstanceState);

      mRecyclerView = view.findViewById(R.id.list);
      mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      mRecyclerView.setItemAnimator(new DefaultItemAnimator());

      final DownloadAdapter adapter = new DownloadAdapter(getActivity(), view.findViewById(R.id.empty));
      mRecyclerView.setAdapter(adapter);

      // Runs before initLoader, so the deleted rows are already gone when the query reads the
      // table.
      removeSeenDownloads();      // these don't need to be shown again

      // Prepare the loader.  Either re-connect with an existing one,
      // or start a new one.
      LoaderManager.getInstance(this).initLoader(0, null, this);

      // The receiver reports progress straight into the adapter through OnDownloadListener, which
      // is the only way the list changes after the one-shot load.
      mReceiver = new DownloadReceiver(adapter);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The three-argument overload with an export flag exists from API 33;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        requireContext().registerReceiver(mReceiver, new IntentFilter("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
      } else {
        // Older releases have no export flag, so the two-argument overload is used.
        requireContext().registerReceiver(mReceiver, new IntentFilter("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_UPDATE"));
      }
    }

    @Override
    public void onStart() {
      if (Logger.get().isEnabled()) {
        Logger.get().d(TAG, "onStart()");
      }

      super.onStart();

      // Repeats the cleanup each time the fragment becomes visible again, though the cursor load
      // is not rerun.
      removeSeenDownloads();      // these don't need to be shown again
    }

    @Override
    public void onDestroy() {
      if (Logger.get().isEnabled()) {
        Logger.get().d(TAG, "onDestroy()");
      }

      // Runs while the activity is still attached, because it needs getActivity() for the content
      // resolver; it stamps every status 60 and 70 row, hidden ones included.
      updateSeenStatus();         // don't show them again
      getActivity().unregisterReceiver(mReceiver);

      super.onDestroy();
    }

    // completed and failed downloads that were already shown once are removed
    private void removeSeenDownloads() {
      if (Logger.get().isEnabled()) {
        Logger.get().d(TAG, "removeSeenDownloads()");
      }

      try {
        // Deletes only rows whose status is 60 or 70 and whose lastshown is above 0, meaning rows
        // stamped by updateSeenStatus; a finished row that was never stamped stays. Errors are
        // only logged, so the screen still opens.
        getActivity().getContentResolver().delete(DownloadProvider.CONTENT_URI, "status in ( ?, ? ) and lastshown > ? ",
                                                  new String[]{ String.valueOf(60),
                                                                String.valueOf(70),
                                                                String.valueOf(0) });

      } catch (Exception e) {
        if (Logger.get().isEnabled()) {
          Logger.get().a(TAG, "removeSeenDownloads()", e);
        }
      }
    }

    /**
     * Marks every row with status 60 or 70 as seen by writing the current time in milliseconds to
     * updatetime and lastshown, which makes removeSeenDownloads delete those rows on its next run.
     * Errors are logged and swallowed.
     */
    private void updateSeenStatus() {
      if (Logger.get().isEnabled()) {
        Logger.get().d(TAG, "updateSeenStatus()");
      }

      try {
        ContentValues values = new ContentValues();
        values.put("updatetime", System.currentTimeMillis());
        values.put("lastshown", System.currentTimeMillis());
        getActivity().getContentResolver().update(DownloadProvider.CONTENT_URI, values, "status in ( ?, ? ) ", new String[]{ String.valueOf(60),
                                                                                                                             String.valueOf(70) });

      } catch (Exception e) {
        if (Logger.get().isEnabled()) {
          Logger.get().a(TAG, "updateSeenStatus()", e);
        }
      }

    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id, @Nullable final Bundle args) {
      // Selects rows whose ishidden is 0, ordered by status descending and then _id descending;
      // swapCursor walks its lists backwards, so each status ends up in ascending _id order.
      return new CursorLoader(getActivity(), DownloadProvider.CONTENT_URI, null, "ishidden = ? ", new String[]{ "0" }, "status DESC, _id DESC ");
    }

    /**
     * Passes the loaded cursor to the adapter, which builds its own item list from every row, then
     * destroys loader 0 so the query is not kept.
     */
    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor cursor) {
      ((DownloadAdapter) mRecyclerView.getAdapter()).swapCursor(cursor);

      // only load once
      LoaderManager.getInstance(this).destroyLoader(0);
    }

    /**
     * A null cursor empties the adapter's list and shows the empty view.
     */
    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
      ((DownloadAdapter) mRecyclerView.getAdapter()).swapCursor(null);
    }

    /**
     * Flattens headers and downloads into one list of DownloadItem rows; getItemViewType reads
     * each row's ViewType, so an index in mItems is also the adapter position.
     */
    private static class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DownloadReceiver.OnDownloadListener {

      /**
       * These values are stored in DownloadItem.ViewType and read back in onCreateViewHolder;
       * ACTIVE and ITEM inflate the same card and differ only in that onOnDownloadUpdate matches
       * ACTIVE rows.
       */
      private static final int              VIEW_TYPE_HEADER        = 0x0002;
      private static final int              VIEW_TYPE_HEADER_BUTTON = 0x0001;
      private static final int              VIEW_TYPE_ITEM_ACTIVE   = 0x0003;
      private static final int              VIEW_TYPE_ITEM          = 0x0004;

      private ArrayList<DownloadItem>       mItems = new ArrayList<>();

      private Context                       mContext;
      private View                          mEmptyView;

      public DownloadAdapter(final Context context, final View emptyView) {
        super();

        mContext      = context;
        mEmptyView    = emptyView;
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        switch (viewType) {
          case VIEW_TYPE_HEADER_BUTTON: {
            final View v = LayoutInflater.from(mContext).inflate(R.layout.card_download_header_with_button, parent, false);
            return new HeaderWithButtonView(v);
          }
          case VIEW_TYPE_HEADER: {
            final View v = LayoutInflater.from(mContext).inflate(R.layout.card_download_header, parent, false);
            return new HeaderView(v);
          }
          case VIEW_TYPE_ITEM_ACTIVE: {
            final View v = LayoutInflater.from(mContext).inflate(R.layout.card_download, parent, false);
            // Null when the card has no inputArea view, and DownloadView.setTag then does nothing.
            final View inputAreaView = v.findViewById(android.R.id.inputArea);
            return new DownloadView(v, inputAreaView);
          }
          case VIEW_TYPE_ITEM: {
            final View v = LayoutInflater.from(mContext).inflate(R.layout.card_download, parent, false);
            final View inputAreaView = v.findViewById(android.R.id.inputArea);
            return new DownloadView(v, inputAreaView);
          }
          default: {
            return null;
          }
        }

      }

      @Override
      public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderView) {
          DownloadItem item = mItems.get(position);

          HeaderView headerView = (HeaderView) holder;
          headerView.Title.setText(item.Title);
          headerView.SubTitle.setText(item.SubTitle);
        }

        if (holder instanceof HeaderWithButtonView) {
          DownloadItem item = mItems.get(position);
          HeaderWithButtonView headerButtonView = (HeaderWithButtonView) holder;
          headerButtonView.Title.setText(item.Title);
          // In the button header, SubTitle carries the button caption rather than a subtitle.
          headerButtonView.Button.setText(item.SubTitle);
          headerButtonView.Button.setVisibility(View.GONE); // button is hidden
        }

        if (holder instanceof DownloadView) {
          DownloadItem item = mItems.get(position);
          DownloadView dlView = (DownloadView) holder;
          dlView.setTag(item.Download.Id);

          dlView.Title.setText(item.Download.Title);
          dlView.SubTitle.setText(item.Download.FileName);

          // progress views are hidden by default
          dlView.Process.setVisibility(View.GONE);
          // All three are reset because a recycled holder may still show the bars of its earlier
          // row; statuses other than 30 and 40 end with all three hidden.
          dlView.Percent.setVisibility(View.GONE);
          dlView.Progress.setVisibility(View.GONE);

          // indeterminate progress
          if (item.Download.Status == 30) {
            dlView.Progress.setIndeterminate(true);
            dlView.Progress.setVisibility(View.VISIBLE);
          }

          // determinate progress with percentage and size
          if (item.Download.Status == 40) {
            // Example: FileSize 2000 and DownloadedFileSize 500 give 100 / 2000 * 500 = 25; 5 of
            // 1000 gives 0.5, which the int cast truncates to 0 and the next check raises to 1.
            int percent = (int) (100. / (double) item.Download.FileSize * (double) item.DownloadedFileSize);
            if (percent == 0) {
              percent = 1;
            }
            dlView.Progress.setIndeterminate(false);
            dlView.Progress.setVisibility(View.VISIBLE);
            dlView.Progress.setProgress(percent);
            dlView.Percent.setVisibility(View.VISIBLE);
            dlView.Percent.setText(percent + "%");
            dlView.Process.setVisibility(View.VISIBLE);
            dlView.Process.setText(StorageUtils.size(item.DownloadedFileSize) + " / " + StorageUtils.size(item.Download.FileSize));
          }

        }

      }

      @Override
      public int getItemViewType(final int position) {
        return mItems == null ? 0 : mItems.get(position).ViewType;
      }

      @Override
      public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
      }

      /**
       * Rebuilds the list from scratch: removes all old rows, reads every cursor row, splits the
       * rows by status and inserts the new sections as one range. A null or empty cursor leaves
       * the list empty; any exception clears it again and shows an error toast.
       */
      public void swapCursor(final Cursor cursor) {
        if (Logger.get().isEnabled()) {
          Logger.get().d(TAG, "swapCursor() " + (cursor == null ? "null" : cursor.getCount()));
        }

        try {
          // Notified before clear so the range uses the old size; with an empty list this is a
          // zero-length range.
          notifyItemRangeRemoved(0, mItems.size());
          mItems.clear();
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              // read all downloads into list
              ArrayList<DownloadTable> items = new ArrayList<>();
              do {
                items.add(DownloadTable.getItem(cursor));
              } while (cursor.moveToNext());

              // sort downloads into different status lists
              ArrayList<DownloadTable> listFailed = new ArrayList<>();
              ArrayList<DownloadTable> listFiles  = new ArrayList<>();
              ArrayList<DownloadTable> listActive = new ArrayList<>();

              // failed
              for (int i = items.size() - 1; i >= 0; i--) {
                // Each loop runs from the end so remove(i) only shifts entries already visited,
                // and claimed rows leave items, so later loops see only the rest. A row with
                // status 50 or above that is neither 60 nor 70 matches no loop and is not shown.
                final DownloadTable dl = items.get(i);
                if (dl.Status == 70) {
                  listFailed.add(dl);
                  items.remove(i);
                }
              }

              // finished
              for (int i = items.size() - 1; i >= 0; i--) {
                final DownloadTable dl = items.get(i);
                if (dl.Status == 60) {
                  listFiles.add(dl);
                  items.remove(i);
                }
              }

              // active (status below 50)
              for (int i = items.size() - 1; i >= 0; i--) {
                final DownloadTable dl = items.get(i);
                // Because the cursor is sorted by status descending, walking backwards collects
                // lower statuses first; rows with status 30 come before rows with status 40.
                if (dl.Status < 50) {
                  listActive.add(dl);
                  items.remove(i);
                }
              }


              // download area
              if (listActive.size() > 0) {
                // Sections follow in fixed order: active with its button header, then files, then
                // failed. A header is added only for a non-empty list, and the files and failed
                // headers show their count as subtitle, for example "3" for three files.
                mItems.add(new DownloadItem(VIEW_TYPE_HEADER_BUTTON, mContext.getString(R.string.downloading) + "...", mContext.getString(R.string.stop)));
              }

              for (int i = 0; i < listActive.size(); i++) {
                mItems.add(new DownloadItem(VIEW_TYPE_ITEM_ACTIVE, listActive.get(i)));
              }


              // files area
              if (listFiles.size() > 0) {
                mItems.add(new DownloadItem(VIEW_TYPE_HEADER, mContext.getString(R.string.files), "" + listFiles.size()));
              }

              for (int i = 0; i < listFiles.size(); i++) {
                mItems.add(new DownloadItem(VIEW_TYPE_ITEM, listFiles.get(i)));
              }


              // failed area
              if (listFailed.size() > 0) {
                mItems.add(new DownloadItem(VIEW_TYPE_HEADER, mContext.getString(R.string.failed), "" + listFailed.size()));
              }

              for (int i = 0; i < listFailed.size(); i++) {
                mItems.add(new DownloadItem(VIEW_TYPE_ITEM, listFailed.get(i)));
              }

              // The new list is inserted as one range from 0, matching the single removal above.
              notifyItemRangeInserted(0, mItems.size());
            }
          }
        } catch (Exception e) {
          if (Logger.get().isEnabled()) {
            Logger.get().a(TAG, "swapCursor()", e);
          }

          // mItems may be partly filled here, so it is notified and cleared again to keep view and
          // data in step before the toast.
          notifyItemRangeRemoved(0, mItems.size());
          mItems.clear();
          AppUtils.toast(R.string.load_download_error, true);

        } finally {
          // Runs on every path, errors included, so the empty view follows the final item count.
          mEmptyView.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE);
        }

      }

      /**
       * Finds the first ACTIVE row with the given id, overwrites its status, sizes and speed in
       * place, and rebinds only that position. An id not in the list changes nothing, and a new
       * status outside 30 and 40 just hides the progress views while the row stays in the active
       * section until the next load.
       */
      @Override
      public void onOnDownloadUpdate(int id, short status, int fileSize, int downloadedFileSize, double bytesPerSec) {
        try {
          for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).ViewType == VIEW_TYPE_ITEM_ACTIVE) {
              if (mItems.get(i).Download.Id == id) {

                mItems.get(i).Download.Status       = status;
                mItems.get(i).Download.FileSize     = fileSize;
                mItems.get(i).BytesPerSecond        = bytesPerSec;
                mItems.get(i).DownloadedFileSize    = downloadedFileSize;
                notifyItemChanged(i);
                return;
              }
            }
          }
        } catch (Exception e) {
          // just do nothing
        }
      }

      @Override
      public void onOnDownloadError(String file, int errorId, short status, short reason, String errorName) {

      }

    }

    /**
     * Holder for one download card; onBindViewHolder fills the public views, and the inputArea
     * view, if present, gets the download Id as its tag.
     */
    private static class DownloadView extends RecyclerView.ViewHolder {

      private View          mClickView;

      public TextView       Title;
      public TextView       SubTitle;
      public ProgressBar    Progress;
      public TextView       Percent;
      public TextView       Process;

      public DownloadView(final View view, final View inputAreaView) {
        super(view);

        mClickView = inputAreaView;
        Title = view.findViewById(android.R.id.text1);
        SubTitle = view.findViewById(android.R.id.text2);
        Progress = view.findViewById(android.R.id.progress);
        Percent = view.findViewById(R.id.tvDownloadPercent);
        Process = view.findViewById(R.id.tvDownloadProcess);
      }

      public void setTag(Object tag) {
        if (mClickView == null) {
          return;
        }

        mClickView.setTag(tag);
      }

    }

    private static class HeaderView extends RecyclerView.ViewHolder {

      public TextView       Title;
      public TextView       SubTitle;

      public HeaderView(final View view) {
        super(view);

        Title = view.findViewById(android.R.id.text1);
        SubTitle = view.findViewById(android.R.id.text2);
      }

    }

    /**
     * Header holder whose button caption comes from DownloadItem.SubTitle and which
     * onBindViewHolder always hides.
     */
    private static class HeaderWithButtonView extends RecyclerView.ViewHolder {

      public TextView       Title;
      public Button         Button;

      public HeaderWithButtonView(final View view) {
        super(view);

        Title = view.findViewById(android.R.id.text1);
        Button = view.findViewById(android.R.id.button1);
      }

    }

    /**
     * Association helper class view entry type with the matching data class.
     */
    private static class DownloadItem {

      public int          ViewType;           // VIEW_TYPE_...

      public String       Title;              // header title OR
      public String       SubTitle;           // header subtitle

      public DownloadTable Download;          // generic data object
      /**
       * Stays 0 until the first progress event for this row, so a status 40 row from the cursor
       * shows 1% until then.
       */
      public int          DownloadedFileSize; // updated from download progress events
      public double       BytesPerSecond;     // updated from download progress events

      /**
       * Header constructor; Download stays null, and onOnDownloadUpdate reads Download only on
       * ACTIVE rows.
       */
      public DownloadItem(int type, String title, String subTitle) {
        ViewType = type;
        Title = title;
        SubTitle = subTitle;
      }

      /**
       * Download row constructor; Title and SubTitle stay null because onBindViewHolder takes the
       * title and file name from Download.
       */
      public DownloadItem(int type, DownloadTable dl) {
        ViewType = type;
        Download = dl;
      }

    }

  }

}
