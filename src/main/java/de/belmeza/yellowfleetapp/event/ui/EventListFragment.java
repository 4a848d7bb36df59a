/*
 * Shows the event keys from the events provider in a RecyclerView and sends a chosen event after
 * the user confirms it in a dialog. The observer queries the provider and passes each result to
 * LocalAdapter.swap, which diffs off the UI thread and applies the change on it. A sync or reset
 * broadcast for "events" makes the observer query again. Each row's subject is translated
 * asynchronously, and the translation menu entries follow the localization setting read by
 * fetchTransLanguage. The observer's callback uses mCollection and mEmptyView, which are assigned
 * in onViewCreated.
 */
package de.belmeza.yellowfleetapp.event.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.DriverLoginDialog;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.sticky_head.YfLinearLayoutManager;
import de.belmeza.yellowfleetapp.event.data.EventKeysTable;
import de.belmeza.yellowfleetapp.event.provider.EventsProvider;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.ui.InformationActivity;
import de.belmeza.yellowfleetapp.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class EventListFragment extends Fragment
{
  /**
   * Used as the logger tag and also passed as a name to the observer and to the layout manager.
   */
  private final static String   TAG = "EventUI_List";
  private                TextView mEmptyView;
  /**
   * Together with mCurrentLanguage, written by fetchTransLanguage and the language callbacks and
   * read by adjustMenu when the menu is rebuilt.
   */
  private                boolean  mTranslationAllowed = false;
  private          LocalizationUtils.Language mCurrentLanguage        = null;
  private                RecyclerView mCollection;
  /**
   * Queries the event-keys URI, builds a fresh ArrayList per result and adds one EventKeysTable
   * per cursor row via getItem, then hands the whole list to the adapter. It is registered as a
   * lifecycle observer in onAttach, and the receiver calls recreate on it.
   */
  private final EntryStatusObserver<List<EventKeysTable> > mObserver       = new EntryStatusObserver<>(TAG, EventsProvider.getUri(EventsProvider.GET_EVENT_KEYS),
                                                                                                       null, null,null,
                                                                                                       ArrayList::new,
                                                                                                       ( l, c ) -> l.add( EventKeysTable.getItem( c ) ),
                                                                                                       l -> {
                                                                                                         // If the adapter is not a LocalAdapter, the
                                                                                                         // delivered list is dropped.
                                                                                                         RecyclerView.Adapter<?> adapter = mCollection.getAdapter();
                                                                                                         if( adapter instanceof LocalAdapter ) {
                                                                                                           final LocalAdapter localAdapter = ( LocalAdapter ) adapter;
                                                                                                            // Any delivered list, including an empty one, shows
                                                                                                            // the list and hides the empty text.
                                                                                                            mCollection.setVisibility( View.VISIBLE );
                                                                                                            mEmptyView.setVisibility(View.GONE);
                                                                                                            localAdapter.swap(l);
                                                                                                         }
                                                                                                       } );

  /**
   * Acts only when the extra "identifier" is "events" and the action is one of the two actions
   * registered in onResume. Recreating the observer re-reads the provider.
   */
  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      Logger.get().d( TAG, "received broadcast sync done" );
      // Checks for a null intent, a null action or a missing extra before any string comparison.
      if( intent != null && intent.getAction() != null && intent.hasExtra( "identifier" ) ) {
        if( intent.getStringExtra( "identifier" ).equals( "events" ) ) {
          if( intent.getAction().equals( "synchronization_sync_done" ) || intent.getAction().equals( "synchronization_reset_done" ) ) {
            mObserver.recreate( requireActivity() );
          }
        }
      }
    }
  };

  public EventListFragment()
  {
    // The layout passed here is inflated by the default Fragment view creation and must contain
    // the views looked up in onViewCreated.
    super(R.layout.fragment_list_recycle_update);
  }

  @Override
  public void onAttach( Context context )
  {
    super.onAttach( context );
    // Added in onAttach so the observer and the menu helper follow the fragment lifecycle from
    // attachment on.
    getLifecycle().addObserver( mObserver );

    // The menu callbacks are yfOptionsItemSelected for clicks and adjustMenu for visibility and
    // titles.
    getLifecycle().addObserver( new YfMenu( YfMenu.CreateStrategy.EXPAND, R.menu.menu_event, this::yfOptionsItemSelected , this::adjustMenu ));
  }

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    Flow.instance().surePublish( FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity() );
  }

  @Override
  public void onViewCreated( View view, Bundle savedInstance )
  {
    super.onViewCreated( view, savedInstance );
    Logger.get().d( TAG, "onViewCreated()" );
    // The empty text, the list and the progress circle all come from fragment_list_recycle_update.
    mEmptyView = view.findViewById( android.R.id.empty );
    mEmptyView.setText( R.string.no_events );

    mCollection = view.findViewById( android.R.id.list );

    mCollection.setLayoutManager(new YfLinearLayoutManager( requireContext(), TAG, true ));
    // The progress view goes to the adapter's ProgressManager, and row taps are routed to
    // onListItemClick.
    mCollection.setAdapter(new LocalAdapter(requireContext(), view.findViewById( R.id.progress_circular ), this::onListItemClick) );
    // Tapping the fragment's root view starts a direct sync of "events", and its completion
    // broadcast leads back to the receiver and a new query.
    view.setOnClickListener( v -> SynchronisationManager.syncDirect( "events", false ) );

    // When the localization changes, every row is rebound so it asks for its translation again,
    // and the setting is read again for the menu. The isAdded check skips the work once the
    // fragment is detached.
    getLifecycle().addObserver( new LocalizationUtils.AutoUpdater( true, () -> {
      if( isAdded() ) {
        RecyclerView.Adapter<?> adapter = mCollection.getAdapter();
        if( adapter instanceof LocalAdapter ) {
          ( (LocalAdapter) adapter ).notifyItemRangeChanged( 0, ( (LocalAdapter) adapter ).getItemCount() );
        }
        fetchTransLanguage();
      }
    } ) );
    // Initial read of the setting so the menu matches it before any change notification arrives.
    fetchTransLanguage();
  }

  /**
   * Reads the setting asynchronously and handles it on the UI thread. A null setting turns
   * translation off and clears the language. invalidateMenu makes adjustMenu run with the new
   * values.
   */
  private void fetchTransLanguage()
  {
    Localization.instance().setting().whenCompleteUI( ( s, e ) -> {
      GraphicHelper.ensureActivityBy( this );
      mTranslationAllowed = s != null && s.allowed();
      mCurrentLanguage = s != null ? s.getTargetIfActive() : null;
      requireActivity().invalidateMenu();
    } );
  }

  private void onListItemClick(EventKeysTable event)
  {
    Logger.get().d( TAG, "onListItemClick()" );

    // Confirmation dialog with the event subject as title and request code 1. It blocks NFC and
    // cannot be cancelled, so only the two buttons close it.
    BaseDialogInline.advance( this, 1, new BaseDialog.Builder(this).
                              setTitle( event.subject ).
                              setMessage( R.string.event_dlg_msg)  .
                              setNegativeButton( R.string.cancel  ).
                              setPositiveButton( R.string.event_dlg_pos ) .
                              setBlockNfc( true ).
                              setCancelable( false ), ( f, r ) -> {
      // Only ACTION_POSITIVE sends the event. Any other result just closes the dialog.
      if( r.action() == BaseDialog.ACTION_POSITIVE )
      {
        // Sends the event's JSON with message number 221 and a GPS requirement. The outcome is
        // reported on the UI thread as a success or error toast, and errors are also logged.
        PNAProcessor.number(221).addValues( event.toJson() ).requireGps().handleExt().whenCompleteUI( (l , e ) -> {
          if( e != null ) {
            Logger.get().e( TAG, "onDialogResult()", e );
            AppUtils.toast( R.string.event_sent_error, false );
          }
          else {
            AppUtils.toast( R.string.event_sent_ok,false );
          }
        } );
      }
    }).showForResult(this, 1);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The receiver is only registered while the fragment is resumed, so sync completions broadcast
    // while it is paused do not reach it.
    IntentFilter filter = new IntentFilter();
    filter.addAction( "synchronization_sync_done" );
    filter.addAction( "synchronization_reset_done" );
    LocalBroadcastManager.getInstance( requireContext() ).registerReceiver( mLocalReceiver, filter );
  }

  @Override
  public void onPause()
  {
    // Unregistered before super.onPause, mirroring the registration in onResume.
    LocalBroadcastManager.getInstance( requireContext() ).unregisterReceiver( mLocalReceiver );
    super.onPause();
  }

  private void adjustMenu( Menu menu )
  {
    // The reset entry and the translation entry are both shown only when translation is allowed.
    // The translation title names the current target language.
    menu.findItem( R.id.action_reset ).setVisible( mTranslationAllowed );

    final MenuItem itemTrans = menu.findItem( R.id.action_translation );
    itemTrans.setVisible( mTranslationAllowed );
    if( mTranslationAllowed )
      itemTrans.setTitle( LocalizationUtils.prepareMenuEntry( requireContext(), mCurrentLanguage ) );
  }

  /**
   * Returns true for each handled item id and false otherwise, so other handlers can process the
   * item.
   */
  private boolean yfOptionsItemSelected( final MenuItem item )
  {
    if (item.getItemId() == R.id.action_sync_information) {
      SynchronisationManager.syncInfoDialog( this, R.string.events, "events", false );
      return true;
    }

    if( item.getItemId() == R.id.action_translation ) {
      selectLanguage();
      return true;
    }

    if( item.getItemId() == R.id.action_reset ) {
      resetLanguage();
      return true;
    }

    if( item.getItemId() == R.id.action_information ) {
      startActivity( new Intent( requireContext(), InformationActivity.class ) );
      return true;
    }

    if( item.getItemId() == R.id.action_setting ) {
      startActivity( new Intent( requireContext(), SettingsActivity.class ) );
      return true;
    }

    if (item.getItemId() == R.id.action_driver_set) {
      DriverLoginDialog.show(this);
      return true;
    }

    return false;
  }

  private void selectLanguage()
  {
    // The callback receives the fragment and the new setting, stores the active target language
    // and refreshes the menu and the rows.
    LocalizationUtils.selectTargetLanguageWithUI( this, (f,s) -> {
      // The callback works on its fragment argument, and the language comes from the
      // returned setting.
      final EventListFragment fragment = f;
      fragment.mCurrentLanguage = s.getTargetIfActive();
      fragment.onTranslationChanged();
    } );
  }

  private void resetLanguage()
  {
    // After all translations are reset, the setting is read again so mCurrentLanguage matches what
    // remains active.
    LocalizationUtils.resetAllTranslations( this, f -> Localization.instance().setting().thenAcceptUI( s -> {
      final EventListFragment fragment = f;
      fragment.mCurrentLanguage = s.getTargetIfActive();
      fragment.onTranslationChanged();
    } ) );
  }

  /**
   * Rebuilds the menu for the new language and tells the adapter to re-request the translation of
   * every row.
   */
  private void onTranslationChanged()
  {
    requireActivity().invalidateMenu();
    RecyclerView.Adapter<?> adapter = mCollection.getAdapter();
    if( adapter instanceof LocalAdapter )
      ( (LocalAdapter) adapter ).languageChanged();
  }
  /**
   * -------------------------------------------------------------------------------------------------------------------------------------------------------
   * View holder item
   * -------------------------------------------------------------------------------------------------------------------------------------------------------
   */
  private static class ViewItem extends RecyclerView.ViewHolder
  {
    /**
     * Supplied by the adapter's ProgressManager to count outstanding translations for the progress
     * circle. Each bind runs mRefInc once and each translation callback runs mRefDec once.
     */
    private final Runnable mRefInc;
    private final Runnable mRefDec;

    private final TextView mTitle;
    private final TextView mSubtitle;
    private final View     mAccent;
    /**
     * Bind counter that tells late translation results apart from the current binding.
     */
    private       int      mScope;

    public ViewItem(View v, Runnable refInc, Runnable refDec )
    {
      super( v );
      mScope = 0;
      mRefInc = refInc;
      mRefDec = refDec;
      mTitle = v.findViewById( android.R.id.text1 );
      mSubtitle = v.findViewById( android.R.id.text2 );
      mAccent = v.findViewById( R.id.accent );
      GraphicHelper.setRippleEffect( v );
    }

    /**
     * Colors the accent view with the item color, then shows the subject and requests its
     * translation.
     */
    private void onBind(EventKeysTable item, Consumer<EventKeysTable> onClick )
    {
      Drawable  background = mAccent.getBackground();
      // Detaches the drawable from state shared with other views so the color change stays on this
      // row.
      background.mutate();
      if (background instanceof ShapeDrawable) {
        ShapeDrawable l_shape = (ShapeDrawable) background;
        Paint paint = l_shape.getPaint();
        paint.setColor(item.color);
      } else if (background instanceof GradientDrawable) {
        ((GradientDrawable) background).setColor(item.color);
      }

      // Example: the holder is bound to A (scope 1) and recycled to B (scope 2) before A's
      // translation arrives. The callback then sees 1 != 2 and leaves B's text alone.
      final int scope = ++mScope;
      final String englishText = item.subject;
      mTitle.setText( englishText );
      mSubtitle.setVisibility( View.GONE );
      mRefInc.run();
      Localization.instance().translate(englishText).whenCompleteUI((translatedText, e) -> {
        // Released before the scope check so every increment is matched, including for stale,
        // failed or unchanged translations.
        mRefDec.run();
        // A translation is shown only when it is non-null and differs from the subject. The
        // translated text becomes the title and the original goes to the subtitle. Otherwise the
        // English title stays and the subtitle remains hidden.
        if( translatedText != null && !translatedText.equals(englishText) ) {
          if( scope != mScope )
            return;
          mTitle.setText(translatedText);
          mSubtitle.setText(englishText);
          mSubtitle.setVisibility(View.VISIBLE);
        }

      } );

      // Any Throwable from the click consumer is swallowed.
      itemView.setOnClickListener( v -> { try { onClick.consume(item); } catch( Throwable ignore ) { }; } ); // NOSONAR
    }
  }
  /**
   * -------------------------------------------------------------------------------------------------------------------------------------------------------
   * Data adapter
   * -------------------------------------------------------------------------------------------------------------------------------------------------------
   */
  private static class LocalAdapter extends RecyclerView.Adapter<ViewItem>
  {
    /**
     * mList is only changed inside swap's UI-thread callback.
     */
    private final LayoutInflater     mInflater;
    private final List<EventKeysTable> mList;
    private final Consumer<EventKeysTable> mOnClick;
    private final LocalizationUtils.ProgressManager mProgressTranslating;
    private int mSwapGeneration = 0;    // Incremented by every swap; only the latest result is applied

    private LocalAdapter( final Context context, final View progressCircle, Consumer<EventKeysTable> onClick)
    {
      mList       = new ArrayList<>();
      mInflater   = LayoutInflater.from(context);
      mOnClick    = onClick;
      mProgressTranslating = new LocalizationUtils.ProgressManager( progressCircle );
    }

    @Override
    public void onAttachedToRecyclerView( RecyclerView recyclerView ) {
      // The ProgressManager is tied to the RecyclerView while the adapter is attached and released
      // on detach.
      mProgressTranslating.onAttachToTreeView(recyclerView );
    }

    @Override
    public void onDetachedFromRecyclerView( RecyclerView recyclerView ) {
      mProgressTranslating.onDetachFromTreeView();
    }

    @Override
    public ViewItem onCreateViewHolder( ViewGroup parent, int viewType )
    {
      View itemView = mInflater.inflate( R.layout.list_item_with_accent, parent, false );
      // Every holder shares the same ProgressManager, so the progress circle reflects translations
      // pending across all rows.
      return new ViewItem( itemView, mProgressTranslating::onAddRef, mProgressTranslating::onRelease );
    }

    @Override
    public void onBindViewHolder( ViewItem viewHolder, int pos )
    {
      EventKeysTable item = mList.get( pos );
      viewHolder.onBind( item, mOnClick );
    }

    @Override
    public int getItemCount() {
      return mList.size();
    }

    private void languageChanged()
    {
      // Informs the ProgressManager first, then rebinds all rows so each one requests its
      // translation in the new language.
      mProgressTranslating.onLanguageChanged();
      notifyItemRangeChanged( 0, mList.size() );
    }

    private void swap( final List<EventKeysTable> content )
    {
      // The snapshot keeps the background diff reading a list that the UI-thread callback cannot
      // change under it.
      final List<EventKeysTable> oldList = List.copyOf( mList );
      final int generation = ++mSwapGeneration;
      // The diff is computed asynchronously with move detection, and its result is applied on the
      // UI thread.
      ChainableFuture.produceAsync( () -> DiffUtil.calculateDiff( new DiffUtil.Callback() {
        @Override
        public int getOldListSize()
        {
          return oldList.size();
        }

        @Override
        public int getNewListSize()
        {
          return content.size();
        }

        @Override
        public boolean areItemsTheSame( int oldItemPosition, int newItemPosition )
        {
          // Identity is taken as full equality, so an edited entry shows up as a removal plus an
          // insertion rather than as a change.
          return areContentsTheSame( oldItemPosition, newItemPosition );
        }

        @Override
        public boolean areContentsTheSame( int oldItemPosition, int newItemPosition )
        {
          return oldList.get( oldItemPosition ).equals( content.get( newItemPosition ) );
        }

      }, true ) ).whenCompleteUI( ( r, t ) -> {
        // A newer swap has started since; only its diff matches mList when it is applied.
        if( generation != mSwapGeneration )
          return;

        // If the diff failed (r is null), mList stays empty and the old rows are reported removed.
        // For example, with 3 old rows, notifyItemRangeRemoved(0, 3) is called.
        int count = oldList.size();
        mList.clear();

        if( r != null ) {
          if( !content.isEmpty() )
            mList.addAll( content );

          // Dispatched after mList holds the new content so the adapter's count matches the diff's
          // new list size.
          r.dispatchUpdatesTo( LocalAdapter.this );
        }
        else if( count > 0 )
          notifyItemRangeRemoved( 0, count );
      } );
    }
  }
}
