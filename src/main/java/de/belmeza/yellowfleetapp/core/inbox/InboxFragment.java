/*
 * Shows the inbox as a table of tour and message entries on a swipe page and keeps it current
 * while resumed. onResume subscribes to the message-model change event and calls dataLoad.
 * dataLoad cancels any pending load, clears the table and runs InboxAsyncLoader in the background
 * with the sort mode stored in the default shared preferences. dataSet gets the result on the UI
 * thread and rebuilds a header row plus one row per item. Clicking a row opens its tour or message
 * screen, while clicking a sortable header cell changes the stored sort mode and reloads.
 */
package de.belmeza.yellowfleetapp.core.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.ui.MessageActivity;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.ui.FragmentSwipe;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.ui.ToursSurface;
import de.belmeza.yellowfleetapp.ui.BaseScaledActivity;
import de.belmeza.yellowfleetapp.ui.ConnectivityActivityManager;

import java.util.ArrayList;

public class InboxFragment extends FragmentSwipe implements View.OnClickListener
{
    private static final String TAG = "InboxFragment";
    /**
     * Intent extra key under which navToItem passes the clicked item's id to the activity it
     * opens.
     */
    public  static final String TAG_SCROLL_ID       = "scrollId";
    /**
     * Preference key for the current sort mode, one of the InboxItem SORT_*_ASC/DESC values, read
     * with default 0 (date ascending).
     */
    private static final String PREF_SORT_ORDER     = "pref_inbox_sort_order";


    /**
     * Token returned by Flow.subscribe in onResume; onPause hands it back to unsubscribe, so those
     * two calls must stay paired.
     */
    private long                                      mMsgToken;
    private ImageView                                 mViewBack;
    private TextView                                  mViewEmpty;
    private TableLayout                               mViewTable;
    private View                                      mViewWarning;
    /**
     * Pending background load, or null when none runs; dataLoad replaces it, dataSet and
     * cancelContentLoader reset it.
     */
    private ChainableFuture<ArrayList<InboxItem>>     mContentLoader = null;
    /**
     * Theme colors resolved in onViewCreated with fallback resources: the highlight color marks
     * the first header cell, the icon color tints the other header cells and the sort icons.
     */
    private int                                       mTextColor;
    private int                                       mTextHighlightColor;
    private int                                       mIconColor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Logger.get().d(TAG, "onViewCreated()");

        mTextColor          = GraphicHelper.resolveResRef(requireContext(), android.R.attr.textColor, R.color.text_light);
        mTextHighlightColor = GraphicHelper.resolveResRef(requireContext(), R.attr.yfSolidColor, R.color.highlight);
        mIconColor          = GraphicHelper.resolveResRef(requireContext(), androidx.appcompat.R.attr.iconTint, R.color.text_inactive);

        mViewEmpty = view.findViewById(R.id.tv_empty);
        mViewTable = view.findViewById(R.id.tl_inbox);

        mViewWarning = view.findViewById(R.id.ivWarning);
            // Initial visibility comes from the connectivity manager; later changes can be pushed
            // through showWarning.
            mViewWarning.setVisibility(ConnectivityActivityManager.get().getWarningVisibility());
            mViewWarning.setOnClickListener(this);

        mViewBack = view.findViewById(R.id.ivBack);
            mViewBack.setOnClickListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // Cancel first so a load finishing later does not try to rebuild the table of a view that
        // no longer exists.
        cancelContentLoader();

        super.onDestroyView();
    }

    /**
     * Cancels with interruption allowed and forgets the future; when nothing is pending it only
     * resets the field.
     */
    private void cancelContentLoader()
    {
        if (mContentLoader != null)
            mContentLoader.cancel(true);

        mContentLoader = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.get().d(TAG, "onResume()");

        // Subscribing on each resume makes model changes reload the list only while the page is in
        // the foreground.
        mMsgToken = Flow.instance().subscribe(FlowEvent.MESSAGE_MODEL_CHANGED, this::dataLoad);

        // Initial load; dataLoad ignores its event argument, so null is passed.
        dataLoad(null);

        // The back icon is shown only while the state manager is enabled.
        mViewBack.setVisibility(StateManager.get().isEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause()
    {
        Logger.get().d(TAG, "onPause()");

        Flow.instance().unsubscribe(mMsgToken);

        super.onPause();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // User interaction
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view)
    {
        Logger.get().d(TAG, "onClick()");

        // Back returns to the first swipe page; the warning icon swipes to the page one past the
        // count returned by getStatePages.
        if (view.getId() == R.id.ivBack)
            swipeTo(0);
        else if (view.getId() == R.id.ivWarning)
            swipeTo(StateManager.get().getStatePages(8) + 1);
        else
        {
            // Remaining clicks come from dynamically built views: data rows carry their InboxItem
            // as tag, sortable header cells an Integer sort type, and the tag's class picks the
            // action.
            Object oTag = view.getTag();
            if (oTag instanceof InboxItem)
                navToItem((InboxItem) oTag);
            else if (oTag instanceof Integer)
                sortToggle((Integer) oTag);
        }
    }


    /**
     * Takes a View visibility constant; ignored when called before onViewCreated has found the
     * icon.
     */
    public void showWarning(int visible)
    {
        if (mViewWarning != null)
            mViewWarning.setVisibility(visible);
    }

    /**
     * Opens the tour or message screen matching the item's type with its id as scroll target;
     * items of any other type open nothing.
     */
    private void navToItem(InboxItem item)
    {
        Intent intent = null;

        switch (item.getType())
        {
            case InboxItem.TYPE_TOUR:
                intent = new Intent(getContext(), ToursSurface.class);
                break;
            case InboxItem.TYPE_MESSAGE:
                intent = new Intent(getContext(), MessageActivity.class);
                break;
        }

        if (intent != null)
        {
            intent.putExtra(TAG_SCROLL_ID, item.getId());
            startActivity(intent);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Sort Support
    ///////////////////////////////////////////////////////////////////////////////
    private int getSortMode()
    {
        return PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt(PREF_SORT_ORDER, 0);
    }

    private void setSortMode(int sortMode)
    {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(PREF_SORT_ORDER, sortMode).apply();
    }

    /**
     * Receives the ascending constant of the clicked column. Example: stored mode 0 and date
     * column 0 give ctrlMode 0, so the new mode is 1 (descending); clicking date again gives
     * ctrlMode 1 and mode 0; clicking type (4) while mode is 1 gives ctrlMode -3 and mode 4.
     * Relies on each descending constant being its ascending one plus one.
     */
    private void sortToggle(int sortType)
    {
        int sortMode = getSortMode();
        int ctrlMode = sortMode - sortType;

        // Ascending on this column switches to descending, anything else to ascending
        if (ctrlMode == 0)
            sortType += 1;

        // Only a changed mode is stored and triggers a reload.
        if (sortType != sortMode)
        {
            setSortMode(sortType);
            dataLoad(null);
        }
    }

    private Drawable getSortIcon(int sortType)
    {
        // The distance between stored mode and the column's ascending constant picks the icon: 0
        // ascending, 1 descending, anything else neutral; e.g. mode 3 on start-date column 2 gives
        // 1, the descending icon.
        int sortMode = getSortMode() - sortType;

        int iconId = (sortMode == 0) ? R.drawable.ic_sort_asc : ((sortMode == 1) ? R.drawable.ic_sort_desc : R.drawable.ic_sort);

        return ImageManipulation.getColoredDrawable(YellowFleetApp.getAppContext(), iconId, mIconColor, false);
    }


    ///////////////////////////////////////////////////////////////////////////////
    // InboxAsyncLoader
    ///////////////////////////////////////////////////////////////////////////////
    private void dataLoad(Object oEvent)
    {
        // Posted to the UI thread because it touches the table views and mContentLoader; the
        // initial load, Flow change events and sort changes all come through here.
        ChainableFuture.runAsyncUI(() ->
        {
            cancelContentLoader();

            // Clearing with an empty list shows the empty-text view until the new result arrives.
            dataSet(new ArrayList<>());

            Logger.get().d(TAG, "dataLoad(): start loading");

            // The sort mode is read when the load starts, so a sort change needs a fresh load; the
            // work runs on the executor from OrderObserver.tourExecutableCtx().
            mContentLoader = ChainableFuture.produceAsync(() -> new InboxAsyncLoader(getContext(), getSortMode()).loadInBackground(),
                    OrderObserver.tourExecutableCtx());

            // On success dataSet runs on the UI thread; the completed future is then passed to
            // Logger.onFailedResult for failure logging.
            mContentLoader.thenAcceptUI(this::dataSet).whenCompleteAsync(Logger.onFailedResult(TAG, "dataLoad()"));
        });
    }

    private void dataSet(ArrayList<InboxItem> itemList)
    {
        Logger.get().d(TAG, "dataSet() with list of "+itemList.size()+" elements");

        // Marks no load as pending, both for the clearing call in dataLoad and for the result
        // callback.
        mContentLoader = null;

        // requireActivity throws if the fragment is detached; a scaled activity that is no longer
        // alive leaves the table untouched.
        FragmentActivity fActivity = requireActivity();
        if ((fActivity instanceof BaseScaledActivity) && (!((BaseScaledActivity)fActivity).isStillAlive()))
            return;

        mViewTable.removeAllViews();

        // An empty list leaves the table cleared without a header and shows only the empty text.
        if (itemList.isEmpty())
        {
            mViewEmpty.setVisibility(View.VISIBLE);
            return;
        }

        int padHalf     = GraphicHelper.dpToPx(fActivity, 2);
        int padDocking  = GraphicHelper.dpToPx(fActivity, 8);
        int padStart    = GraphicHelper.dpToPx(fActivity, 12);
        int padDate     = GraphicHelper.dpToPx(fActivity, 32);


        // Build header
        TableRow tblRow = buildRow(fActivity, padHalf, padHalf, null);

        // Header cells use 0 left padding and are sortable except content; the first uses the
        // highlight color, the rest the icon color.
        tblRow.addView(buildColumn(fActivity, 0, padDocking, mTextHighlightColor, getString(R.string.inbox), null, InboxItem.SORT_DATE));
        tblRow.addView(buildColumn(fActivity, 0, padDocking, mIconColor, getString(R.string.inbox_type), null, InboxItem.SORT_TYPE));
        tblRow.addView(buildColumn(fActivity, 0, padStart, mIconColor, getString(R.string.inbox_content), null, InboxItem.SORT_NONE));
        tblRow.addView(buildColumn(fActivity, 0, 0, mIconColor, getString(R.string.inbox_start_date), null, InboxItem.SORT_START_DATE));

        mViewTable.addView(tblRow);


        // Build data
        for (InboxItem item: itemList)
        {
            // Tagging the row with its item makes the whole row clickable through onClick.
            tblRow = buildRow(fActivity, padHalf, padHalf, item);

            // Cells follow header order: indented date, type icon, content with bracketed info,
            // start date.
            tblRow.addView(buildColumn(fActivity, padDate, padDocking, mTextColor, item.getDateAsString(fActivity), null, InboxItem.SORT_NONE));
            tblRow.addView(buildColumnIcon(fActivity, padDocking, mTextColor, item.getType()));
            tblRow.addView(buildColumn(fActivity, 0, padStart, mTextColor, item.getContent(), item.getInfo(), InboxItem.SORT_NONE));
            tblRow.addView(buildColumn(fActivity, 0, 0, mTextColor, item.getStartDateAsString(fActivity), null, InboxItem.SORT_NONE));

            mViewTable.addView(tblRow);
        }

        // The empty text is hidden only once rows exist.
        mViewEmpty.setVisibility(View.GONE);
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Dynamic view construction
    ///////////////////////////////////////////////////////////////////////////////
    private TableRow buildRow(Context ctx, int pTop, int pBottom, InboxItem item)
    {
        // A null item gives a row with no click listener, used for the header.
        TableRow tblRow = new TableRow(ctx);

        TableRow.LayoutParams lParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tblRow.setLayoutParams(lParam);
        tblRow.setPadding(0, pTop, 0, pBottom);

        if (item != null)
        {
            tblRow.setOnClickListener(this);
            tblRow.setTag(item);
        }

        return tblRow;
    }

    private View buildColumn(Context ctx, int pLeft, int pRight, int color, String text, String addText, int sortType)
    {
        // Builds one cell: plain one-line text, text plus bracketed extra text, or for a sortable
        // column clickable text followed by a sort icon.
        TextView tv = new TextView(ctx);

        // On a device where isGarmin7 is true the default text size is scaled by 1.4.
        if (Device.get().isGarmin7())
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()*1.4f);

        tv.setText(text);
        tv.setTextColor(ImageManipulation.getColor(ctx, color));
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLines(1);

        View view;

        if (sortType == InboxItem.SORT_NONE)
        {
            // The main text takes the remaining width with weight 1 and is ellipsized, so the
            // bracketed extra text stays fully visible at its right.
            if ((addText != null) && (!addText.isEmpty()))
            {
                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                ll.addView(tv, llParam);

                TextView tvAdd = new TextView(ctx);

                if (Device.get().isGarmin7())
                    tvAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvAdd.getTextSize()*1.4f);

                tvAdd.setText("["+addText+"]");
                tvAdd.setTextColor(ImageManipulation.getColor(ctx, color));
                tvAdd.setLines(1);
                tvAdd.setPadding(GraphicHelper.dpToPx(YellowFleetApp.getAppContext(), 2), 0, 0, 0);

                llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.addView(tvAdd, llParam);

                view = ll;
            }
            else
                view = tv;
        }
        else
        {
            // The Integer tag is what onClick checks to call sortToggle for this column.
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            // Set callback data
            ll.setOnClickListener(InboxFragment.this);
            ll.setTag(sortType);

            ImageView image = new ImageView(getContext());

            // The icon shows the stored sort mode at build time; after a toggle the reload
            // rebuilds it.
            image.setImageDrawable(getSortIcon(sortType));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            image.setLayoutParams(llParam);

            llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(llParam);

            ll.addView(tv);
            ll.addView(image);

            view = ll;
        }

        // Padding and TableRow params go on the outer view of whichever variant was built.
        view.setPadding(pLeft, 0, pRight, 0);
        view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        return view;
    }

    private View buildColumnIcon(Context ctx, int pRight, int color, int type)
    {
        // Maps tour to the route icon and message to the mail icon, tinted with the given color,
        // in a cell 16 dp wide.
        int iconId = 0;

        switch (type)
        {
            case InboxItem.TYPE_TOUR:
                iconId = R.drawable.ic_route;
                break;
            case InboxItem.TYPE_MESSAGE:
                iconId = R.drawable.ic_mail;
                break;
        }

        ImageView image = new ImageView(ctx);

        image.setImageDrawable(ImageManipulation.getColoredDrawable(ctx, iconId, color, false));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(0, 0, pRight, 0);

        image.setLayoutParams(new TableRow.LayoutParams(GraphicHelper.dpToPx(ctx, 16), ViewGroup.LayoutParams.MATCH_PARENT));

        return image;
    }
}
