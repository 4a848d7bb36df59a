/*
 * Drives the list for one tour, built from ElementTourPart entries. The list has an app bar, a map
 * gap, tour, destination and shipment rows, separators and footers. createNewHolder maps each
 * TourItemType to a holder, and each holder's onBind fills its views from the matching entry
 * subtype. Clicks leave the list only through the callbacks given to the constructor: back and
 * menu listeners, the ClickData command consumer, the ReadMoreData consumer and the map-point
 * consumer. Translations finish later, so each holder and the sticky tour header keep a counter,
 * and a late result is dropped once the view has been bound again. swap records the progress of
 * the first tour or order entry before handing the new data to the base adapter.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import de.belmeza.cross.libtours.Tours;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.tourModels.ShipmentModel;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.view.SegmentedProgressBar;
import de.belmeza.yellowfleetapp.core.view.SwipeFrame;
import de.belmeza.yellowfleetapp.core.view.sticky_head.BaseViewHolder;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ItemType;
import de.belmeza.yellowfleetapp.core.view.sticky_head.StickyAdapter;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//- One tour entries list
class OneTourAdapter extends MapHandlerAdapter<ElementTourPart, OneTourAdapter.LocalHolder>
{
  //--------------------------------------------------------------------------------------------------------------------
  record ClickData(Command command, CommandValue value, ElementTourPart.EntryTour tourLevel, Rect rectStateButton)
  {
    /**
     * Bundles one status-button click for the mOnCommand consumer. It holds the command, an
     * optional CommandValue, the tour-level entry and the button's on-screen rectangle. The
     * SwipeButtonManager instances receive that consumer, so they are the only places in this
     * adapter where such clicks can come from.
     */
    ClickData(Command command, CommandValue value, ElementTourPart.EntryTour tourLevel, Rect rectStateButton)
    {
      this.command = command;
      this.value = value;
      this.tourLevel = tourLevel;
      this.rectStateButton = rectStateButton;
    }


    public Command command() { return command; }

    public Rect rectStateButton() { return rectStateButton; }

    public ElementTourPart.EntryTour tourLevel() { return tourLevel; }

    public CommandValue value() { return value; }


    /**
     * Builds a one-line debug form and prints "<null>" for any missing part. The entry appears as
     * its simple class name and the rectangle through Rect.toShortString. An int value of 3 with
     * no entry and no rectangle reads "ClickData [STATUS_CLICKED; value: [Int: 3]; part: <null>;
     * rect: <null>]" when the command is STATUS_CLICKED.
     */
    @SuppressLint("NewApi") @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder("ClickData [").append(command).append("; value: ")
        .append(value == null ? "<null>" : value).append("; part: ")
        .append(tourLevel == null ? "<null>" : tourLevel.getClass().getSimpleName()).append("; rect: ")
        .append(rectStateButton != null ? rectStateButton.toShortString() : "<null>").append("]");
      return sb.toString();
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  record ReadMoreData(String title, Spanned text, Rect anchor, IGui.ElementLevel level, boolean modernDevice)
  {
    /**
     * Carries what a notice's read-more view needs: the title, the spanned text, the anchor
     * rectangle, the level of the element and the modernDevice flag. Values of this type reach the
     * mReadMoreOpen consumer, which every NoticeManager here is given.
     */
    ReadMoreData(String title, Spanned text, Rect anchor, IGui.ElementLevel level, boolean modernDevice)
    {
      this.title = title;
      this.text = text;
      this.anchor = anchor;
      this.level = level;
      this.modernDevice = modernDevice;
    }


    public IGui.ElementLevel level() { return level; }

    public Rect anchor() { return anchor; }

    public boolean modernDevice() { return modernDevice; }

    public String title() { return title; }

    public Spanned text() { return text; }
  }

  //--------------------------------------------------------------------------------------------------------------------
  enum Command
  {
    /**
     * The kinds of click that ClickData can carry to the command consumer.
     */
    STATUS_CLICKED,
    OPEN_MORE_STATES,
    CLOSE_MORE_STATES
  }

  //--------------------------------------------------------------------------------------------------------------------
  static class CommandValue
  {
    /**
     * Records the boxed type of mValue so that toString can choose its format; the only
     * constructor always sets Integer.class.
     */
    private final Class<?> mType;
    private final Object mValue;


    /**
     * Boxes an int; no other kind of value can be built through the shown constructors.
     */
    CommandValue(int value)
    {
      mType = Integer.class;
      mValue = value;
    }


    Class<?> type() { return mType; }

    /**
     * Unboxes through a cast to int, which holds because the only constructor stores an Integer.
     */
    int asInt() { return (int)mValue; }
    <T> T get() { return (T)mValue; }


    @Override
    public String toString()
    {
      // Formats an int value 7 as "[Int: 7]"; any other stored type would print "[?]".
      return mType.isAssignableFrom(Integer.class) ? "[Int: " + asInt() + "]" : "[?]";
    }
  }

  //- Base Holder with current ui state support
  static class LocalHolder extends BaseViewHolder<ElementTourPart>
  {
    /**
     * Scratch rectangle that click listeners fill with getGlobalVisibleRect before they call
     * checkOverlayAndProceed; one instance is reused for every click on this holder.
     */
    protected final Rect mBox = new Rect();
    /**
     * Bind counter; async callbacks compare the value they captured against it to tell whether the
     * view still shows the same entry.
     */
    private long mCurrentUIState = 0;


    protected LocalHolder(View itemView) { super(itemView); }


    /**
     * Each bind that starts a translation takes a new token. Binding entry A gives 1, and
     * rebinding the recycled view to B gives 2. When A's translation arrives it carries 1,
     * isInCurrentUIState(1) is false, and B's text stays.
     */
    protected long startDeferredOperation() { return ++mCurrentUIState; }
    protected boolean isInCurrentUIState(long uiState) { return uiState == mCurrentUIState; }


    @Override
    public void onBind(ElementTourPart data)
    {
      // Only the map gap row gets the top-view adjustment; types are compared by their int value,
      // not by enum identity.
      if(data.getViewType().valueOfType() == TourItemType.ANY_TOUR_MAP.valueOfType()) MapHandlerAdapter.adjustTopView(itemView);
    }
  }

  //- Holder with collapse/expand support
  private static class CollapsableHolder extends LocalHolder
  {
    private final UIConfig.CollapsableManager mCollapses;


    protected CollapsableHolder(@NonNull View itemView)
    {
      super(itemView);
      // The collapse manager works on this holder's own item view, so each holder keeps its own
      // collapse state.
      mCollapses = new UIConfig.CollapsableManager(itemView);
    }


    /**
     * Passes the entry's collapsed flag straight to the manager; callers invoke it at the end of
     * onBind, after the texts are set.
     */
    protected void adjustCollapse(boolean collapse) { mCollapses.adjustCollapse(collapse); }
  }

  //- Holder with multi line support
  private static class LinedHolder extends LocalHolder
  {
    private final View mLineActive;
    private final View mLineInActive;
    private final View mLineCompleted;


    @SuppressLint("NewApi") protected LinedHolder(@NonNull View itemView)
    {
      super(itemView);
      // All three connector lines must exist in every layout bound to a LinedHolder, because
      // drawLine toggles each one without a null check.
      mLineActive = itemView.findViewById(R.id.line_active);
      mLineInActive = itemView.findViewById(R.id.line_inactive);
      mLineCompleted = itemView.findViewById(R.id.line_completed);
    }


    /**
     * Shows exactly one of the three connector lines. DESTINATION_HEAD_ACTIVE selects the active
     * line and DESTINATION_HEAD_COMPLETED the completed line. Any other type, including shipment
     * and inactive types, falls through to the inactive line. Types are matched by valueOfType.
     */
    protected void drawLine(ItemType viewType)
    {
      if(viewType.valueOfType() == TourItemType.DESTINATION_HEAD_ACTIVE.valueOfType())
      {
        mLineActive.setVisibility(View.VISIBLE);
        mLineInActive.setVisibility(View.GONE);
        mLineCompleted.setVisibility(View.GONE);
      }
      else if(viewType.valueOfType() == TourItemType.DESTINATION_HEAD_COMPLETED.valueOfType())
      {
        mLineActive.setVisibility(View.GONE);
        mLineInActive.setVisibility(View.GONE);
        mLineCompleted.setVisibility(View.VISIBLE);
      }
      else
      {
        mLineActive.setVisibility(View.GONE);
        mLineInActive.setVisibility(View.VISIBLE);
        mLineCompleted.setVisibility(View.GONE);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- Last state of Tour or Order
  private Optional<UIConfig.SimpleState> mLastTourProgress = Optional.empty();

  //- App bar buttons handler
  private final View.OnClickListener mOnBackClick;
  /**
   * Given to the menu button in AppBarHolder, which is visible only for tour entries.
   */
  private final View.OnClickListener mOnMenuClick;
  //- Main click handler
  private final Consumer<ClickData> mOnCommand;
  //- Notice read more handler
  private final Consumer<ReadMoreData> mReadMoreOpen;
  //- Show point handler
  private final Consumer<Navigator.Coordinate> mVisibleForPoint;
  //- Layout inflater
  private final LayoutInflater mInflater;
  //- Shipment background color
  private final int mShipmentBkColor;
  //- Text color set
  private final int mHighLightColor;
  /**
   * Secondary text color, used as the untinted state of the reverse-translation marker.
   */
  private final int mDefColor;

  //- (Short) action resources
  private final Map<ShipmentModel.Actions, Drawable> mShipmentActions;
  //- Vibrator
  private final Vibrator mVibrator;

  //- Current ui state
  private long mCurrentUIState = 0;

  //- Fragment manager
  private final FragmentManager mFragmentManager;


  /**
   * Stores the callbacks, resolves the action icons and theme colors, and gets the vibrator once,
   * so every holder shares them instead of resolving them on each bind.
   */
  @SuppressWarnings("SameParameterValue")
  @SuppressLint("NewApi")
  OneTourAdapter(List<ElementTourPart> data, Context context, View parentScrollView, StickyAdapter.OnElementClick<ElementTourPart> callback, View spacer,
                 View.OnClickListener backClick,
                 View.OnClickListener menuClick,
                 Consumer<ClickData> command,
                 Consumer<ReadMoreData> readMoreOpen,
                 Consumer<Navigator.Coordinate> visibleForPoint,
                 FragmentManager fragmentManager
  )
  {
    // Hands data, scroll view, click callback and spacer to MapHandlerAdapter together with the
    // fixed arguments true and 60.
    super(data, context, parentScrollView, true, 60, callback, spacer);

    // A single inflater is kept for createNewHolder, which inflates each row type through it.
    mInflater = LayoutInflater.from(context);

    mOnBackClick = backClick;
    mOnMenuClick = menuClick;
    mOnCommand = command;
    mReadMoreOpen = readMoreOpen;
    mVisibleForPoint = visibleForPoint;
    mFragmentManager = fragmentManager;

    //noinspection ConstantConditions
    final Resources res = context.getResources();
    // Maps each shipment action to its icon once. Every ShipmentHolder shares this immutable map
    // and shows the icon matching the entry's action.
    mShipmentActions = Map.of(
      ShipmentModel.Actions.PUT_DOWN, ResourcesCompat.getDrawable(res, R.drawable.ic_unloaded, null),
      ShipmentModel.Actions.PICK_UP, ResourcesCompat.getDrawable(res, R.drawable.ic_loaded, null),
      ShipmentModel.Actions.SERVICE, ResourcesCompat.getDrawable(res, R.drawable.ic_service, null)
    );

    //noinspection ConstantConditions
    try (final TypedArray args = context.obtainStyledAttributes(new int[] { R.attr.yfTourMiddleItemBk, R.attr.yfSolidColor, android.R.attr.textColorSecondary }))
    {
      //noinspection MagicConstant
      mShipmentBkColor = args.getColor(0, Color.BLACK);
      // TypedArray indices follow the attribute array: 0 is the shipment background, 1 is the
      // highlight color and 2 is the secondary text color. Black, yellow or gray is used when the
      // theme does not define the attribute.
      mHighLightColor = args.getColor(1, Color.YELLOW);
      mDefColor = args.getColor(2, Color.GRAY);
    }

    // One vibrator is shared by all swipe frames and notice managers created here.
    mVibrator = CoreUIUtils.extractVibrator(context);
  }

  //- Item finder
  int findItem(ElementTourPart part)
  {
    // Linear scan by equals that returns the first matching index. It returns -1 when the part is
    // absent or the list is empty.
    for(int ii = 0; mData.size() > ii; ++ii)
    {
      if(mData.get(ii).equals(part)) return ii;
    }
    return -1;
  }

  //- Swap set of view entries
  @Override public void swap(List<ElementTourPart> data, RecyclerView list, int lastSelected)
  {
    // Only the first entry whose processing entity is a YFTour or YFOrder is used. If the new list
    // has none, the previously stored progress is kept rather than cleared. The progress is
    // captured before super.swap replaces the data.
    for(ElementTourPart p : data)
    {
      if(p.processingEntity() instanceof YFTour || p.processingEntity() instanceof YFOrder)
      {
        mLastTourProgress = Optional.of(new UIConfig.SimpleState(p.processingEntity().getProgressData().getProgress()));
        break;
      }
    }
    super.swap(data, list, lastSelected);
  }

  //- Backup last progress data
  Optional<UIConfig.SimpleState> lastTourProgress() { return mLastTourProgress; }

  //- Header info

  //- First header view -> Level.Where.LEVEL_TOUR
  @Override protected @LayoutRes int getFirstHeadLayout() { return R.layout.tour_one_tour_item_tour_head; }
  /**
   * The sticky tour header is a separate view outside the holders. It therefore uses the
   * adapter-wide counter mCurrentUIState instead of a holder token to reject stale translations.
   */
  @Override
  protected void onBindFirstHead(View head, ElementTourPart data)
  {
    if(data instanceof ElementTourPart.EntryTour)
    {
      final ElementTourPart.EntryTour entry = (ElementTourPart.EntryTour)data;
      // Each rebinding of the header advances the counter, so the translation of an earlier entry
      // cannot overwrite the current state text.
      final long current = ++mCurrentUIState;

      final TextView stateText = head.findViewById(R.id.state_text);
      stateText.setText(entry.stateText());
      //--
      Localization.instance().translate(entry.stateText()).thenAcceptUI(state -> {
          // Applied only if no later onBindFirstHead ran in the meantime; otherwise the
          // untranslated text set just above stays.
          if(current == mCurrentUIState) stateText.setText(state);
      });
      //--
      ((TextView)head.findViewById(R.id.numbering)).setText(entry.numbering());
      // The translate toggle is always hidden in the header.
      head.findViewById(R.id.toggle_translate).setVisibility(View.GONE);
      //--
      if(head instanceof SwipeFrame) ((SwipeFrame)head).enableSwipe(SwipeFrame.SideEffect.NOTHING);
    }
  }

  //- Second header view -> Level.Where.LEVEL_DESTINATION
  @Override protected @LayoutRes int getSecondHeadLayout() { return R.layout.tour_one_tour_item_dest_head_sticky; }
  /**
   * Sticky destination header: shows the city, and shows the time when the entry has a date and
   * time, otherwise its position, as DestActiveHeadHolder does.
   */
  @Override
  protected void onBindSecondHead(View head, ElementTourPart data)
  {
    if(data instanceof ElementTourPart.EntryDestination)
    {
      final ElementTourPart.EntryDestination entry = (ElementTourPart.EntryDestination)data;

      ((TextView)head.findViewById(R.id.destination)).setText(entry.city());
      ((TextView)head.findViewById(R.id.label_time)).setText(entry.hasDateTime() ? entry.time() : entry.position());
    }
  }

  //- Holder factory
  @NonNull @NotNull @Override
  protected LocalHolder createNewHolder(@NonNull @NotNull ViewGroup parent, int viewType)
  {
    // Resolves the int view type back to a TourItemType for this adapter class and inflates its
    // layout.
    final TourItemType type = TourItemType.from(this.getClass(), viewType);
    final View holderView = type.inflate(mInflater, parent);

    // Only the map row may lack a layout, because it builds its own view with createMapPunch. Any
    // other null layout stops creation at once.
    if(holderView == null && type != TourItemType.ANY_TOUR_MAP) throw new IllegalArgumentException("Layout not defined");

    switch(type)
    {
      // The map row is a plain LocalHolder around a gap view; its onBind only applies
      // adjustTopView.
      case ANY_TOUR_MAP: return new LocalHolder(createMapPunch(parent));

      // Global app bar
      case ONE_TOUR_BAR: return new AppBarHolder(holderView, this);

      // -------------------------------------
      // Tour local part
      // -------------------------------------
      case TOUR_HEAD:         return new TourHeadHolder(holderView, mVibrator, mHighLightColor, mDefColor);
      // The adapter's highlight color fills both color parameters: one for contact links and one
      // for the reverse-translation marker tint.
      case TOUR_BODY:         return new TourBodyHolder(holderView, mOnCommand, mHighLightColor, mVibrator, mHighLightColor, mDefColor);
      case TOUR_NOTICES:      return new TourNoticeHolder(holderView, mReadMoreOpen, mVibrator, mHighLightColor, mDefColor);
      case TOUR_ATTACHMENTS:  return new TourAttachmentHolder(holderView, mFragmentManager);
      case TOUR_INVENTORY:    return new TourInventoryHolder(holderView);

      // -------------------------------------
      // Destination part
      // -------------------------------------
      case DESTINATION_HEAD_INACTIVE:
      // Inactive and completed destination heads share one holder class; the strike-through for
      // completed heads is decided in onBind from the entry's view type.
      case DESTINATION_HEAD_COMPLETED:    return new DestHeadHolder(holderView, mVibrator, mHighLightColor, mDefColor);
      case DESTINATION_HEAD_ACTIVE:       return new DestActiveHeadHolder(holderView);
      case DESTINATION_BODY:              return new DestBodyHolder(holderView, mOnCommand, mVisibleForPoint, mVibrator, mHighLightColor, mDefColor);
      case DESTINATION_NOTICE:            return new DestNoticeHolder(holderView, mReadMoreOpen, mVibrator, mHighLightColor, mDefColor);
      case DESTINATION_ATTACHMENTS:       return new DestAttachmentHolder(holderView, mFragmentManager);
      case DESTINATION_INVENTORY:         return new DestInventoryHolder(holderView);

      // -------------------------------------
      // Shipment part
      // -------------------------------------
      case SHIPMENT_HEAD_INACTIVE:
      case SHIPMENT_HEAD_ACTIVE:
      // The three shipment head types share ShipmentHolder. Their type is passed in because the
      // completed type has no rounded footer.
      case SHIPMENT_HEAD_COMPLETED:       return new ShipmentHolder(holderView, type, mShipmentActions);
      // The theme's shipment background color is passed as colorDefault to the background managers
      // of every shipment body part.
      case SHIPMENT_BODY_MAIN:            return new ShipmentBodyHolder(holderView, mShipmentBkColor, type, mOnCommand, mVibrator, mHighLightColor, mDefColor);
      case SHIPMENT_BODY_NOTICE:          return new ShipmentNoticeHolder(holderView, mShipmentBkColor, type, mReadMoreOpen, mVibrator, mHighLightColor, mDefColor);
      case SHIPMENT_BODY_INVENTORY:       return new ShipmentInventoryHolder(holderView, mShipmentBkColor, type);
      case SHIPMENT_BODY_ATTACHMENTS:     return new ShipmentAttachmentHolder(holderView, mShipmentBkColor, type, mFragmentManager);

      // -------------------------------------
      // separators and margins
      // -------------------------------------
      case SEPARATOR:
      case SEPARATOR_TOP:
      // Separators carry no data; the base onBind only checks for the map type.
      case SEPARATOR_BOTTOM: return new LocalHolder(holderView);

      case DESTINATION_FOOTER_ON_COLLAPSE:
      case DESTINATION_FOOTER:
      case DESTINATION_GLOBAL_FOOTER:
        // All three footer types draw only the connector line of their destination head.
        return new SubItemFooterHolder(holderView);


      // Reached for any TourItemType that this adapter does not handle.
      default:   throw new IllegalStateException("Wrong adapter " + type);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- App bar with back and menu buttons
  private static class AppBarHolder extends LocalHolder
  {
    /**
     * A weak reference, so the holder does not keep the adapter reachable. If the adapter has been
     * collected, onBind leaves the bar untouched.
     */
    private final WeakReference<OneTourAdapter> mParent;


    protected AppBarHolder(View itemView, OneTourAdapter parent)
    {
      super(itemView);
      mParent = new WeakReference<>(parent);
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      final OneTourAdapter parent = mParent.get();

      if(parent != null)
      {
        // The menu button appears only when the entry is an EntryControlling that reports isATour.
        final boolean flagFabVisible = data instanceof ElementTourPart.EntryControlling && ((ElementTourPart.EntryControlling)data).isATour();

        itemView.findViewById(R.id.btn_back).setOnClickListener(parent.mOnBackClick);
        // The title text acts as a second back button.
        itemView.findViewById(android.R.id.text1).setOnClickListener(parent.mOnBackClick);

        final View navigationView = itemView.findViewById(R.id.btn_menu);

        if(flagFabVisible)
        {
          navigationView.setVisibility(View.VISIBLE);
          navigationView.setOnClickListener(parent.mOnMenuClick);
        }
        else
        {
          navigationView.setVisibility(View.GONE);
          // The listener is cleared as well as the view hidden, so a recycled bar cannot fire the
          // menu for a non-tour entry.
          navigationView.setOnClickListener(null);
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- Tour head, main pane
  private static class TourHeadHolder extends LocalHolder
  {
    private final SwipeFrame mSwipe;
    private final TextView mStateText;
    private final TextView mNumbering;
    private final View mTranslated;


    private TourHeadHolder(@NonNull View itemView, Vibrator vibrator, int colorHighLight, int colorDefault)
    {
      super(itemView);
      // The layout root of this row must be a SwipeFrame; a different root fails here with a
      // ClassCastException.
      mSwipe = (SwipeFrame)itemView;
      mStateText = itemView.findViewById(R.id.state_text);
      mNumbering = itemView.findViewById(R.id.numbering);
      mTranslated = itemView.findViewById(R.id.toggle_translate);

      final ImageView reply = mSwipe.findViewById(R.id.reply);
      final ImageView reverse = mSwipe.findViewById(R.id.reverse_translation);
      //- Мы работаем только со switch'ом, для reply просто активация и все, блокировку на две состорнны вешать для кнопки не нужно
      mSwipe.attachMarkers(reply, reverse, vibrator, (receiver, enabled) -> {
        // The callback is invoked for both markers, but only the reverse-translation image is
        // tinted: highlight color when enabled, secondary color otherwise.
        if(receiver == reverse) receiver.setImageTintList(ColorStateList.valueOf(enabled ? colorHighLight : colorDefault));
      });
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryTour)
      {
        final ElementTourPart.EntryTour entry = (ElementTourPart.EntryTour)data;
        // Token taken before the translation starts, so a rebind that happens before the callback
        // invalidates it.
        final long current = startDeferredOperation();

        mStateText.setText(entry.stateText());
        //--
        Localization.instance().translate(entry.stateText()).thenAcceptUI(state -> {
          if(isInCurrentUIState(current)) mStateText.setText(state);
        });

        mNumbering.setText(entry.numbering());
        // The translate toggle is always hidden in this row.
        mTranslated.setVisibility( View.GONE);

        //--
        mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        // The swipe listener is cleared on every bind, so a recycled row keeps no handler from an
        // earlier entry.
        mSwipe.setOnSwipeListener(null);
      }
    }
  }

  //- Tour main part info
  private static class TourBodyHolder extends LocalHolder
  {
    private final SwipeFrame mSwipe;
    private final UIConfig.SwipeButtonManager mStatusManager;
    private final TextView[] mDescriptions;
    private final SegmentedProgressBar mProgress;
    private final TextView mProgressText;
    private final View mAreaStateButton;
    private final UIConfig.TourFewElementManager mFewElementManager;
    //--
    private final View mAreaOrder;
    private final TextView mOrderLatLon;
    private final View mOrderBtnNavigation;
    private final TextView mOrderContact;
    private final TextView mOrderAddress;
    private final View mOrderTitleContact;
    private final View mOrderTitleAddress;
    //- History button
    private final View mBtnHistory;

    private final String mSysNavigationText;

    //- High light color for contact links
    private final int mColorHighLight;


    private TourBodyHolder(@NonNull View itemView, Consumer<ClickData> command, int colorHighLight, Vibrator vibrator, int colorHighLight2, int colorDefault)
    {
      super(itemView);
      // Two description slots: slot 0 holds the cities or the first title, slot 1 holds the sub
      // description.
      mDescriptions = new TextView[2];
      mColorHighLight = colorHighLight;

      mSwipe = (SwipeFrame)itemView;
      // The navigation label is always resolved in German, whatever the device locale, and is sent
      // with the navigation message.
      mSysNavigationText = Language.getLocaleStringResource(Locale.GERMAN, R.string.start_navigation_app, itemView.getContext());

      // The status button manager is given the shared command consumer and the warning label, and
      // sends status clicks on as ClickData.
      mStatusManager = new UIConfig.SwipeButtonManager(itemView, command, itemView.findViewById(R.id.warning_label));
      mAreaStateButton = itemView.findViewById(R.id.area_coming_going);

      mAreaOrder = itemView.findViewById(R.id.area_order);

      mDescriptions[0] = itemView.findViewById(R.id.cities);
      mDescriptions[1] = itemView.findViewById(R.id.description_sub);

      mProgress = itemView.findViewById(R.id.progressBar);
      mProgressText = itemView.findViewById(R.id.progress_text);

      mFewElementManager = new UIConfig.TourFewElementManager(itemView);

      mOrderLatLon = itemView.findViewById(R.id.position);
      mOrderBtnNavigation = itemView.findViewById(R.id.btn_navigate);
      mOrderContact = itemView.findViewById(R.id.text_contact);
      mOrderAddress = itemView.findViewById(R.id.text_address);
      mOrderTitleContact = itemView.findViewById(R.id.title_contact);
      mOrderTitleAddress = itemView.findViewById(R.id.title_address);
      mBtnHistory = itemView.findViewById(R.id.action_history);

      final ImageView reply = mSwipe.findViewById(R.id.reply);
      final ImageView reverse = mSwipe.findViewById(R.id.reverse_translation);
      //- Мы работаем только со switch'ом, для reply просто активация и все, блокировку на две состорнны вешать для кнопки не нужно
      mSwipe.attachMarkers(reply, reverse, vibrator, (receiver, enabled) -> {
        if(receiver == reverse) receiver.setImageTintList(ColorStateList.valueOf(enabled ? colorHighLight2 : colorDefault));
      });
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryTour)
      {
        final ElementTourPart.EntryTour entry = (ElementTourPart.EntryTour)data;
        final long current = startDeferredOperation();

        //--------------------------------------------------------
        // Description
        final Spanned[] formatted = entry.formattedTitles();
        // If either formatted title exists, the titles are shown and then replaced by their
        // translation when it arrives. Otherwise slot 0 shows the cities and slot 1 is hidden.
        if(formatted[0] != null || formatted[1] != null)
        {
          initiateFormattedTitles(formatted);
          entry.launchTitleTranslation().thenAcceptUI(content -> {
            if(isInCurrentUIState(current)) initiateFormattedTitles(content);
          });
        }
        else
        {
          mDescriptions[0].setText(entry.cities());
          mDescriptions[1].setVisibility(View.GONE);
        }

        //--------------------------------------------------------
        mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        mSwipe.setOnSwipeListener(null);

        //--------------------------------------------------------
        // Status button
        final int visibility = mStatusManager.adjustStatus(entry);

        //--------------------------------------------------------
        // Progress data
        mProgress.setProgress(entry.multiProgress());

        //--------------------------------------------------------
        // State button, selected by the ordinal of the staging
        final UIConfig.SimpleState info = entry.workingState();
        // Branches on the ordinal of the staging. Ordinal 0 shows "0%". Ordinal 2 hides the state
        // area and shows "100%". Every other ordinal shows the entry's progress fraction.
        switch(info.staging().ordinal())
        {
          case 0:
            mProgressText.setText("0%");
            mAreaStateButton.setVisibility(visibility);
            break;
          case 2:
            mAreaStateButton.setVisibility(View.GONE);
            mProgressText.setText("100%");
            break;

          default:
            mAreaStateButton.setVisibility(visibility);
            // Exact 0 and 1 get fixed labels. Any other fraction is scaled by 100 with one decimal
            // in the default locale, so 0.4567 gives "45.7%", with a decimal comma in locales that
            // use one.
            if(entry.progress() == 0) mProgressText.setText("0%");
            else
            {
              if(entry.progress() == 1) mProgressText.setText("100%");
              else mProgressText.setText(String.format(Locale.getDefault(), "%.1f%%", entry.progress() * 100f));
            }
        }

        //--------------------------------------------------------
        // Mark level as visible
        entry.makeRead(Tours.Companion::shared);

        //--------------------------------------------------------
        // Few elements actual state
        mFewElementManager.attach(itemView.getContext(), entry);

        //--------------------------------------------------------
        // Order and navigation
        //--
        final long portalId;
        // Orders take the portal id from their processing entity and show the order area. Tours
        // take the entry's own portal id and hide the area.
        if(entry.isOrder())
        {
          portalId = entry.processingEntity().getPortalId();
          //--
          mAreaOrder.setVisibility(View.VISIBLE);
          // Latitude and longitude in readable form, prefixed with B and L.
          mOrderLatLon.setText("B: " + entry.readableLat() + " L: " + entry.readableLon());
          //--
          final Context context = mOrderBtnNavigation.getContext();
          // The navigation listener is installed only when the view's context is an
          // AppCompatActivity, because Navigator needs the activity.
          if(context instanceof AppCompatActivity)
          {
            final AppCompatActivity activity = (AppCompatActivity)context;
            final Navigator.Coordinate goal = entry.navigationGoal();

            mOrderBtnNavigation.setOnClickListener(v -> {
              // The button's on-screen rectangle is taken at click time and checked by
              // checkOverlayAndProceed; navigation starts only if that check returns true.
              v.getGlobalVisibleRect(mBox);

              if(checkOverlayAndProceed(mBox))
              {
                try
                {
                  Navigator.get().navigation(activity, goal.lat(), goal.lon(), entry.cities());
                  // After navigation starts, a message with the fixed arguments shown, the portal
                  // id and the German label goes to PNAProcessor. Any exception from either call
                  // is swallowed so the click cannot crash the list.
                  PNAProcessor.number(660).addValues(2, portalId, mSysNavigationText, 0).requireGps().handle();
                }
                catch(Exception ignore) { }
              }
            });
          }
          //--
          mOrderContact.setVisibility(entry.contact().length() == 0 ? View.GONE : View.VISIBLE);
          // The contact title and text are hidden together when the contact is empty.
          mOrderTitleContact.setVisibility(entry.contact().length() == 0 ? View.GONE : View.VISIBLE);
          if(entry.contact().length() > 0)
          {
            mOrderContact.setText(entry.contact());
            // Contact text becomes clickable links in the highlight color only on modern devices.
            if(entry.isModernDevice()) LinkConverter.setLinks(mOrderContact, mColorHighLight);
          }

          // A blank address hides both the address title and the address text; the text is still
          // set.
          mOrderTitleAddress.setVisibility(entry.address().isBlank() ? View.GONE : View.VISIBLE);
          mOrderAddress.setVisibility(entry.address().isBlank() ? View.GONE : View.VISIBLE);
          mOrderAddress.setText(entry.address());
        }
        else
        {
          // For a tour the order area is hidden and its navigation listener removed, so a recycled
          // row cannot navigate to a previous order.
          portalId = entry.portalId();
          //--
          mAreaOrder.setVisibility(View.GONE);
          mOrderBtnNavigation.setOnClickListener(null);
        }

        //--
        mBtnHistory.setOnClickListener(v -> {
          // Opens the history screen for the tour level and this portal id, but only from a
          // BaseActivity context.
          final Context context = v.getContext();
          if(context instanceof BaseActivity)
          {
            ((BaseActivity)context).startActivity(new Intent(MessageWorker.getContext(), HistoryMainUI.class)
              .putExtra("tours_view_type", Level.Where.LEVEL_TOUR.toDB())
              .putExtra("portal_id", portalId));
          }
        });
      }
    }


    /**
     * Fills the description slots in order, skipping null titles, then hides the slots left over.
     * For [null, B], B goes into slot 0 and slot 1 is hidden.
     */
    private void initiateFormattedTitles(Spanned[] formatted)
    {
      int target = 0;

      for(Spanned s : formatted)
      {
        if(s != null)
        {
          mDescriptions[target].setText(s);
          ++target;
        }
      }
      while(target < mDescriptions.length) mDescriptions[target++].setVisibility(View.GONE);
    }

  }

  //- Notices
  private static class TourNoticeHolder extends LocalHolder
  {
    private final UIConfig.NoticeManager mNotice;

    //- Show tour description
    protected TourNoticeHolder(View view, Consumer<ReadMoreData> readMoreOpen, Vibrator vibrator, int colorHighLight, int colorDefault)
    {
      super(view);
      // Notice manager fixed to the tour level; it receives the read-more consumer and the marker
      // colors.
      mNotice = new UIConfig.NoticeManager(view, IGui.ElementLevel.tour, readMoreOpen, vibrator, colorHighLight, colorDefault);
    }


    @Override
    public void onBind(ElementTourPart src)
    {
      // Only tour-level notices are shown here. Any other entry clears the manager with a null
      // description.
      if(src instanceof ElementTourPart.EntryLevelNotices && ((ElementTourPart.EntryLevelNotices)src).level() == IGui.ElementLevel.tour)
      {
        final ElementTourPart.EntryLevelNotices entry = (ElementTourPart.EntryLevelNotices)src;
        final long current = startDeferredOperation();

        // The untranslated description is shown at once and replaced by the translation when it
        // arrives, unless the row has been rebound.
        mNotice.adjust(entry.description(), entry.isOrder(), entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        //--
        entry.launchDescTranslation().thenAcceptUI(content -> {
          if(isInCurrentUIState(current)) mNotice.adjust(content, entry.isOrder(), entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        });
      }
      else mNotice.adjust(null, false, false, this::checkOverlayAndProceed, false, false);
    }
  }

  //- Attached documents
  //EntryTour
  private static class TourAttachmentHolder extends LocalHolder
  {
    private final UIConfig.AttachmentManager mAttachments;


    @SuppressLint("NewApi")
    protected TourAttachmentHolder(@NonNull View itemView, FragmentManager manager)
    {
      super(itemView);
      // Attachments are listed for the tour level and may open through the fragment manager given
      // here.
      mAttachments = new UIConfig.AttachmentManager(itemView, IGui.ElementLevel.tour, manager);
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryTour)
      {
        final ElementTourPart.EntryTour entry = (ElementTourPart.EntryTour)data;
        //--
        mAttachments.activateAttachments(entry, this::checkOverlayAndProceed);
      }
    }
  }

  //- Inventory, tour level
  //EntryTour
  private static class TourInventoryHolder extends LocalHolder
  {
    private final UIConfig.InventoryManager mInventory;


    protected TourInventoryHolder(View view)
    {
      super(view);
      mInventory = new UIConfig.InventoryManager(view);
    }


    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryTour)
      {
        // For an order the inventory is taken from the shipment level; for a tour it is taken from
        // the tour level.
        final ElementTourPart.EntryTour entry = (ElementTourPart.EntryTour)src;
        //--
        mInventory.activateInventories(entry, entry.isOrder() ? IGui.ElementLevel.shipment : IGui.ElementLevel.tour, this::checkOverlayAndProceed);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- Active destination head
  private static class DestActiveHeadHolder extends CollapsableHolder
  {
    private final TextView mLabelTime;
    private final TextView mDestination;

    //- EntryDestination
    protected DestActiveHeadHolder(View itemView)
    {
      super(itemView);
      // The active head shows only the time or position and the city, with no swipe or date icons.
      mLabelTime = itemView.findViewById(R.id.label_time);
      mDestination = itemView.findViewById(R.id.destination);
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryDestination)
      {
        final ElementTourPart.EntryDestination entry = (ElementTourPart.EntryDestination)data;
        // Shows the time when the entry has a date and time, otherwise its position.
        mLabelTime.setText(entry.hasDateTime() ? entry.time() : entry.position());
        mDestination.setText(entry.city());
        // Applies the entry's collapsed flag last.
        adjustCollapse(entry.collapsed());
      }
    }
  }

  //- One tour fragment destination part
  private static class DestHeadHolder extends CollapsableHolder
  {
    private final SwipeFrame mSwipe;
    private final TextView mLabelTime;
    private final TextView mDestination;
    private final View mTranslation;

    private final TextView mDeliveryDate;
    private final View mDeliveryIconStart;
    private final View mDeliveryIconEnd;
    private final View mDeliveryIconExact;
    private final View mDeliveryIconRange;


    //- EntryDestination
    protected DestHeadHolder(View itemView, Vibrator vibrator, int colorHighLight, int colorDefault)
    {
      super(itemView);
      // The layout root must be a SwipeFrame, as in the other swipeable rows.
      mSwipe = (SwipeFrame)itemView;
      mLabelTime = itemView.findViewById(R.id.label_time);
      mDestination = itemView.findViewById(R.id.destination);
      mDeliveryDate = itemView.findViewById(R.id.delivery_date);
      mDeliveryIconStart = itemView.findViewById(R.id.delivery_date_start);
      mDeliveryIconEnd = itemView.findViewById(R.id.delivery_date_stop);
      mDeliveryIconExact = itemView.findViewById(R.id.delivery_date_exact);
      mDeliveryIconRange = itemView.findViewById(R.id.delivery_date_range);
      mTranslation = itemView.findViewById(R.id.toggle_translate);

      final ImageView reply = mSwipe.findViewById(R.id.reply);
      final ImageView reverse = mSwipe.findViewById(R.id.reverse_translation);
      //- Мы работаем только со switch'ом, для reply просто активация и все, блокировку на две состорнны вешать для кнопки не нужно
      mSwipe.attachMarkers(reply, reverse, vibrator, (receiver, enabled) -> {
        if(receiver == reverse) receiver.setImageTintList(ColorStateList.valueOf(enabled ? colorHighLight : colorDefault));
      });
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryDestination)
      {
        final ElementTourPart.EntryDestination entry = (ElementTourPart.EntryDestination)data;
        final long current = startDeferredOperation();

        // With a date and time the row shows time, date and one icon for the kind of time window.
        // Without one it shows the position and hides the date and all icons.
        if(entry.hasDateTime())
        {
          mLabelTime.setText(entry.time());
          //--
          mDeliveryDate.setVisibility(View.VISIBLE);
          mDeliveryDate.setText(entry.date());
          //--
          switch(entry.tmType())
          {
            // Each known window type shows exactly one of the four icons and hides the other
            // three.
            case EXACT_TIME:
              mDeliveryIconExact.setVisibility(View.VISIBLE);
              mDeliveryIconRange.setVisibility(View.GONE);
              mDeliveryIconEnd.setVisibility(View.GONE);
              mDeliveryIconStart.setVisibility(View.GONE);
              break;
            case SAME_DATE_RANGE:
              mDeliveryIconExact.setVisibility(View.GONE);
              mDeliveryIconRange.setVisibility(View.VISIBLE);
              mDeliveryIconEnd.setVisibility(View.GONE);
              mDeliveryIconStart.setVisibility(View.GONE);
              break;
            case LONG_RANGE_BEGIN:
              mDeliveryIconExact.setVisibility(View.GONE);
              mDeliveryIconRange.setVisibility(View.GONE);
              mDeliveryIconEnd.setVisibility(View.GONE);
              mDeliveryIconStart.setVisibility(View.VISIBLE);
              break;
            case LONG_RANGE_END:
              mDeliveryIconExact.setVisibility(View.GONE);
              mDeliveryIconRange.setVisibility(View.GONE);
              mDeliveryIconEnd.setVisibility(View.VISIBLE);
              mDeliveryIconStart.setVisibility(View.GONE);
              break;
            // Any other window type leaves the icons as they were.
            default:
              break;
          }
        }
        else
        {
          mLabelTime.setText(entry.position());
          //--
          mDeliveryDate.setVisibility(View.GONE);
          //--
          mDeliveryIconExact.setVisibility(View.GONE);
          mDeliveryIconRange.setVisibility(View.GONE);
          mDeliveryIconEnd.setVisibility(View.GONE);
          mDeliveryIconStart.setVisibility(View.GONE);
        }

        //--
        final Spanned description = entry.formattedCaption();
        // The formatted caption wins when it is non-empty; otherwise the city is shown.
        if(description != null && description.length() > 0) mDestination.setText(description);
        else mDestination.setText(entry.city());

        // Completed heads get strike-through text, matched by the entry's view type.
        if(entry.getViewType().valueOfType() == TourItemType.DESTINATION_HEAD_COMPLETED.valueOfType()) mDestination.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // The translation replaces the text only if the row was not rebound and the result is
        // non-empty.
        entry.launchCaptionTranslation().thenAcceptUI(content -> {
          if(isInCurrentUIState(current) && content != null && content.length() > 0) mDestination.setText(content);
        });

        //--
        mTranslation.setVisibility( View.GONE);

        //--
        mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        // The swipe listener is cleared so a recycled head keeps no handler from an earlier entry.
        mSwipe.setOnSwipeListener(null);

        //--
        adjustCollapse(entry.collapsed());
      }
    }
  }

  //- Destination footer
  private static class SubItemFooterHolder extends LinedHolder
  {
    protected SubItemFooterHolder(@NonNull View itemView)
    {
      super(itemView);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryDestinationFooter)
      {
        // The footer copies the line state of its destination head, given by headType.
        final ItemType headType = ((ElementTourPart.EntryDestinationFooter)src).headType();
        drawLine(headType);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- Destination top/body
  private static class DestBodyHolder extends LinedHolder
  {
    private final SwipeFrame mSwipe;
    private final UIConfig.SwipeButtonManager mStatusManager;
    private final TextView mStateText;
    private final TextView mNumbering;
    private final TextView mAddress;
    private final TextView mLatLon;
    private final View mBtnNavigation;
    private final View mBtnHistory;
    private final View mSummaryTitle;
    private final TextView mSummaryContent;
    private final TextView mShipmentsLabel;
    private final View mTranslation;
    private final Consumer<Navigator.Coordinate> mVisibleForPoint;

    private final String mSysNavigationText;


    protected DestBodyHolder(View itemView, Consumer<ClickData> command, Consumer<Navigator.Coordinate> visibleForPoint, Vibrator vibrator, int colorHighLight, int colorDefault)
    {
      super(itemView);
      mSwipe = (SwipeFrame)itemView;
      // The German navigation label is sent with the navigation message, as in TourBodyHolder.
      mSysNavigationText = Language.getLocaleStringResource(Locale.GERMAN, R.string.start_navigation_app, itemView.getContext());
      mVisibleForPoint = visibleForPoint;
      mStatusManager = new UIConfig.SwipeButtonManager(itemView, command, itemView.findViewById(R.id.warning_label));
      mStateText = itemView.findViewById(R.id.state_text);
      mNumbering = itemView.findViewById(R.id.numbering);

      mAddress = itemView.findViewById(R.id.position);
      mLatLon = itemView.findViewById(R.id.position2);
      mBtnNavigation = itemView.findViewById(R.id.btn_navigate);
      mBtnHistory = itemView.findViewById(R.id.action_history);

      mSummaryTitle = itemView.findViewById(R.id.summary_title);
      mSummaryContent = itemView.findViewById(R.id.summary_content);

      mShipmentsLabel = itemView.findViewById(R.id.label_shipments);
      mTranslation = itemView.findViewById(R.id.toggle_translate);

      final ImageView reply = mSwipe.findViewById(R.id.reply);
      final ImageView reverse = mSwipe.findViewById(R.id.reverse_translation);
      //- Мы работаем только со switch'ом, для reply просто активация и все, блокировку на две состорнны вешать для кнопки не нужно
      mSwipe.attachMarkers(reply, reverse, vibrator, (receiver, enabled) -> {
        if(receiver == reverse) receiver.setImageTintList(ColorStateList.valueOf(enabled ? colorHighLight : colorDefault));
      });
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      // Binds the destination body: state text, numbering, connector line, status button,
      // addresses, shipment count, navigation, history and summary.
      if(data instanceof ElementTourPart.EntryDestinationBody)
      {
        final ElementTourPart.EntryDestinationBody entry = (ElementTourPart.EntryDestinationBody)data;
        final long current = startDeferredOperation();

        //--
        mStateText.setText(entry.stateText());
        // The state text is replaced only if no later bind took a newer token.
        Localization.instance().translate(entry.stateText()).thenAcceptUI(state -> {
          if(isInCurrentUIState(current)) mStateText.setText(state);
        });

        //--
        mNumbering.setText(entry.numbering());

        //--
        drawLine(entry.headType());

        //--
        mStatusManager.adjustStatus(entry);

        //--
        entry.makeRead(Tours.Companion::shared);

        // bestAddress fills the first line; the coordinates go into the second.
        mAddress.setText(entry.bestAddress());
        mLatLon.setText("B: " + entry.readableLat() + " L: " + entry.readableLon());

        //--
        if(entry.shipmentCount() == 0) mShipmentsLabel.setText(R.string.tours_shipments);
        else mShipmentsLabel.setText(mShipmentsLabel.getContext().getString(R.string.tours_shipments) + " (" + entry.shipmentCount() + ")");

        // The portal id is captured once so the navigation and history listeners send the id of
        // this bind.
        final long portalId = entry.portalId();

        //--
        final Context context = mBtnNavigation.getContext();
        // Navigation listeners are installed only when the context is an AppCompatActivity.
        if(context instanceof AppCompatActivity)
        {
          final AppCompatActivity activity = (AppCompatActivity)context;
          final Navigator.Coordinate goal = entry.navigationGoal();

          mBtnNavigation.setOnClickListener(v -> {
            v.getGlobalVisibleRect(mBox);

            if(checkOverlayAndProceed(mBox))
            {
              try
              {
                Navigator.get().navigation(activity, goal.lat(), goal.lon(), entry.city());
                // Sends the message with the same shape as the tour-level call but with 1 as first
                // value; exceptions are swallowed.
                PNAProcessor.number(660).addValues(1, portalId, mSysNavigationText, 0).requireGps().handle();
              }
              catch(Exception ignore) {}
            }
          });

          //- Extension
          mBtnNavigation.setOnLongClickListener(btn -> {
            // A long press runs the same overlay check and then hands the goal coordinate to
            // mVisibleForPoint. It returns true, so the long press is consumed even when the check
            // fails.
            btn.getGlobalVisibleRect(mBox);

            if(checkOverlayAndProceed(mBox))
            {
              // Any Throwable from the consumer is swallowed, so a long press cannot crash the
              // list.
              try { mVisibleForPoint.consume(goal); }
              catch(Throwable ignore) { }
            }
            return true;
          });
        }

        //--
        mBtnHistory.setOnClickListener(v -> {

          // The button rectangle is taken before the context check; history opens only from a
          // BaseActivity and only after the overlay check passes.
          v.getGlobalVisibleRect(mBox);

          final Context context2 = v.getContext();
          if(context2 instanceof BaseActivity)
          {
            if(checkOverlayAndProceed(mBox))
            {
              ((BaseActivity)context2).startActivity(new Intent(MessageWorker.getContext(), HistoryMainUI.class)
                .putExtra("tours_view_type", Level.Where.LEVEL_DESTINATION.toDB())
                .putExtra("portal_id", portalId));
            }
          }
        });

        //--
        if(entry.showSummary())
        {
          // The summary appears only when showSummary is set and the caption is non-empty; in
          // every other case the title and content are hidden.
          final Spanned description = entry.formattedCaption();
          if(description != null && description.length() > 0)
          {
            mSummaryTitle.setVisibility(View.VISIBLE);
            mSummaryContent.setVisibility(View.VISIBLE);
            mSummaryContent.setText(description);
            // The translated caption replaces the content only if the row was not rebound and the
            // result is non-empty.
            entry.launchCaptionTranslation().thenAcceptUI(content -> {
              if(isInCurrentUIState(current) && content != null && content.length() > 0) mSummaryContent.setText(content);
            });
          }
          else
          {
            mSummaryTitle.setVisibility(View.GONE);
            mSummaryContent.setVisibility(View.GONE);
          }
        }
        else
        {
          mSummaryTitle.setVisibility(View.GONE);
          mSummaryContent.setVisibility(View.GONE);
        }

        //---------------------------------------------------
        mTranslation.setVisibility( View.GONE);

        //---------------------------------------------------
        mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        // Clearing the swipe listener prevents a recycled row from reacting with an earlier
        // entry's handler.
        mSwipe.setOnSwipeListener(null);
      }
    }
  }

  //- Attached documents
  private static class DestAttachmentHolder extends LinedHolder
  {
    private final UIConfig.AttachmentManager mAttachment;


    @SuppressLint("NewApi")
    protected DestAttachmentHolder(@NonNull View itemView, FragmentManager manager)
    {
      super(itemView);
      // Attachments are listed at the destination level.
      mAttachment = new UIConfig.AttachmentManager(itemView, IGui.ElementLevel.destination, manager);
    }


    @Override
    public void onBind(ElementTourPart data)
    {
      if(data instanceof ElementTourPart.EntryDestinationBody)
      {
        final ElementTourPart.EntryDestinationBody entry = (ElementTourPart.EntryDestinationBody)data;
        //--
        drawLine(entry.headType());
        // Overlay checks for attachment clicks go through this holder's checkOverlayAndProceed.
        mAttachment.activateAttachments(entry, this::checkOverlayAndProceed);
      }
    }
  }

  //- Notices
  private static class DestNoticeHolder extends LinedHolder
  {
    private final UIConfig.NoticeManager mNotice;


    //- Show destination description
    protected DestNoticeHolder(View view, Consumer<ReadMoreData> readMoreOpen, Vibrator vibrator, int colorHighLight, int colorDefault)
    {
      super(view);
      // Notice manager fixed to the destination level.
      mNotice = new UIConfig.NoticeManager(view, IGui.ElementLevel.destination, readMoreOpen, vibrator, colorHighLight, colorDefault);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      // Non-destination notice entries clear the manager with a null description.
      if(src instanceof ElementTourPart.EntryDestinationNotices)
      {
        final ElementTourPart.EntryDestinationNotices entry = (ElementTourPart.EntryDestinationNotices)src;
        //--
        drawLine(entry.headType());

        final long current = startDeferredOperation();

        // The second argument is always false here, unlike the tour notices, which pass isOrder.
        mNotice.adjust(entry.description(), false, entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        //--
        entry.launchDescTranslation().thenAcceptUI(content -> {
          if(isInCurrentUIState(current)) mNotice.adjust(content, false, entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        });
      }
      else mNotice.adjust(null, false, false, this::checkOverlayAndProceed, false, false);
    }
  }

  //- Inventory, destination level
  private static class DestInventoryHolder extends LinedHolder
  {
    private final UIConfig.InventoryManager mInventory;


    protected DestInventoryHolder(View view)
    {
      super(view);
      mInventory = new UIConfig.InventoryManager(view);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryDestinationBody)
      {
        final ElementTourPart.EntryDestinationBody entry = (ElementTourPart.EntryDestinationBody)src;

        drawLine(entry.headType());
        // Inventories are always read at the destination level.
        mInventory.activateInventories(entry, IGui.ElementLevel.destination, this::checkOverlayAndProceed);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  //- Shipment head
  private static class ShipmentHolder extends LinedHolder
  {
    private final TextView mCityFull;
    private final View mRoundedFooter;
    private final UIConfig.CollapsableManager mCollapses;

    //- Actions
    private final Map<ShipmentModel.Actions, Drawable> mShipmentActions;
    private final ImageView mShipmentAction;


    protected ShipmentHolder(@NonNull View itemView, ItemType type, Map<ShipmentModel.Actions, Drawable> actions)
    {
      super(itemView);
      mShipmentActions = actions;

      mCollapses = new UIConfig.CollapsableManager(itemView);

      mCityFull = itemView.findViewById(R.id.city_full);
      mShipmentAction = itemView.findViewById(R.id.shipment_action);

      // Completed shipment heads have no rounded footer, so it stays null for them. Because the
      // type is fixed when the holder is created, such a holder is only reused for rows of the
      // same view type.
      mRoundedFooter = type.valueOfType() == TourItemType.SHIPMENT_HEAD_COMPLETED.valueOfType() ? null : itemView.findViewById(R.id.footer);
    }



    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryShipment)
      {
        final ElementTourPart.EntryShipment entry = (ElementTourPart.EntryShipment)src;

        final String cityFull = entry.cityFull();
        mCityFull.setText(cityFull);
        // Strike-through for completed heads; every other head is reset to plain anti-aliased
        // text, which clears the flag left by a recycled completed row.
        if(entry.getViewType().valueOfType() == TourItemType.SHIPMENT_HEAD_COMPLETED.valueOfType()) mCityFull.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        else mCityFull.setPaintFlags(Paint.ANTI_ALIAS_FLAG);

        //---------------------------------------------------
        drawLine(entry.headType());

        //---------------------------------------------------
        mCollapses.adjustCollapse(entry.collapsed());
        //---------------------------------------------------
        if(mRoundedFooter != null) mRoundedFooter.setVisibility(entry.collapsed() ? View.VISIBLE : View.GONE);

        //---
        final Drawable action = mShipmentActions.get(entry.shipmentAction());
        // Actions that are not in the map leave the image from a previous bind in place.
        if(action != null) mShipmentAction.setImageDrawable(action);
      }
    }
  }

  //- Shipment body
  private static class ShipmentBodyHolder extends LinedHolder
  {
    private final SwipeFrame mSwipe;
    private final UIConfig.ShipmentPartBkManager mBkManager;

    private final UIConfig.SwipeButtonManager mStatusManager;
    private final TextView mStateText;

    private final TextView mContact;
    private final TextView mAddress;
    private final View mTitleContact;
    private final UIConfig.TourFewElementManager mDeliveryTimeManager;
    private final View mTitleAddress;
    //- History button
    private final View mBtnHistory;

    //- High light color for contact links
    private final int mColorHighLight;

    protected ShipmentBodyHolder(@NonNull View itemView, int colorDefault, ItemType type, Consumer<ClickData> command, Vibrator vibrator, int colorHighLight, int colorDefault2)
    {
      super(itemView);
      mColorHighLight = colorHighLight;
      mSwipe = (SwipeFrame)itemView;
      mStateText = itemView.findViewById(R.id.state_text);
      // No warning label is passed for shipment bodies.
      mStatusManager = new UIConfig.SwipeButtonManager(itemView, command, null);
      // The background manager switches the part's background by completion state; the theme's
      // shipment color is its default.
      mBkManager = new UIConfig.ShipmentPartBkManager(itemView, colorDefault, type);
      mContact = itemView.findViewById(R.id.text_contact);
      mAddress = itemView.findViewById(R.id.text_address);
      mDeliveryTimeManager = new UIConfig.TourFewElementManager(itemView);
      mTitleContact = itemView.findViewById(R.id.title_contact);
      mTitleAddress = itemView.findViewById(R.id.title_address);
      mBtnHistory = itemView.findViewById(R.id.action_history);

      final ImageView reply = mSwipe.findViewById(R.id.reply);
      final ImageView reverse = mSwipe.findViewById(R.id.reverse_translation);
      //- Мы работаем только со switch'ом, для reply просто активация и все, блокировку на две состорнны вешать для кнопки не нужно
      mSwipe.attachMarkers(reply, reverse, vibrator, (receiver, enabled) -> {
        // Tints only the reverse-translation marker, using the highlight color field when enabled.
        if(receiver == reverse) receiver.setImageTintList(ColorStateList.valueOf(enabled ? mColorHighLight : colorDefault2));
      });
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryShipmentBody)
      {
        final ElementTourPart.EntryShipmentBody entry = (ElementTourPart.EntryShipmentBody)src;
        final long current = startDeferredOperation();

        //--
        mBkManager.adjust(entry.shipmentCompleted());

        //--
        drawLine(entry.headType());

        //--
        mStatusManager.adjustStatus(entry);

        // The state text is shown at once and replaced by its translation unless the row is
        // rebound first.
        mStateText.setText(entry.stateText());
        Localization.instance().translate(entry.stateText()).thenAcceptUI(state -> {
          if(isInCurrentUIState(current)) mStateText.setText(state);
        });

        // Empty contact hides both contact views; links are added only for non-empty contact on
        // modern devices.
        mContact.setVisibility(entry.contact().length() == 0 ? View.GONE : View.VISIBLE);
        mTitleContact.setVisibility(entry.contact().length() == 0 ? View.GONE : View.VISIBLE);
        mContact.setText(entry.contact());
        if(entry.contact().length() > 0 && entry.isModernDevice()) LinkConverter.setLinks(mContact, mColorHighLight);

        // A blank address hides both address views; the text is still assigned.
        mTitleAddress.setVisibility(entry.address().isBlank() ? View.GONE : View.VISIBLE);
        mAddress.setVisibility(entry.address().isBlank() ? View.GONE : View.VISIBLE);
        mAddress.setText(entry.address());
        //--
        mDeliveryTimeManager.attach(entry);

        //--
        entry.makeRead(Tours.Companion::shared);

        // The captured portal id goes to the history screen with the shipment level as view type.
        final long portalId = entry.portalId();
        // The history screen opens only from a BaseActivity context and after the overlay check
        // passes for the button's rectangle.
        mBtnHistory.setOnClickListener(v -> {
          v.getGlobalVisibleRect(mBox);

          final Context context = v.getContext();
          if(context instanceof BaseActivity)
          {
            if(checkOverlayAndProceed(mBox))
            {
              ((BaseActivity)context).startActivity(new Intent(MessageWorker.getContext(), HistoryMainUI.class)
                .putExtra("tours_view_type", Level.Where.LEVEL_SHIPMENT.toDB())
                .putExtra("portal_id", portalId));
            }
          }
        });

        //--
        mSwipe.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        mSwipe.setOnSwipeListener(null);
      }
    }
  }

  //- Shipment notices
  private static class ShipmentNoticeHolder extends LinedHolder
  {
    private final UIConfig.ShipmentPartBkManager mBkManager;
    private final UIConfig.NoticeManager mNotice;


    protected ShipmentNoticeHolder(@NonNull View itemView, int colorDefault, ItemType type, Consumer<ReadMoreData> readMoreOpen, Vibrator vibrator, int colorHighLight, int colorDefault2)
    {
      super(itemView);
      // Each shipment part row has its own background manager, so completed shipments are shaded
      // the same way in every row.
      mBkManager = new UIConfig.ShipmentPartBkManager(itemView, colorDefault, type);
      mNotice = new UIConfig.NoticeManager(itemView, IGui.ElementLevel.shipment, readMoreOpen, vibrator, colorHighLight, colorDefault2);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryShipmentNotices)
      {
        final ElementTourPart.EntryShipmentNotices entry = (ElementTourPart.EntryShipmentNotices)src;
        //--
        mBkManager.adjust(entry.shipmentCompleted());

        // The token is taken after the background is adjusted but before the notice and its
        // translation are set.
        final long current = startDeferredOperation();

        // The second argument is false for shipment notices; read-more data goes through the
        // shared consumer.
        mNotice.adjust(entry.description(), false, entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        //--
        entry.launchDescTranslation().thenAcceptUI(content -> {
          // The translated description is applied only while this bind's token is current.
          if(isInCurrentUIState(current)) mNotice.adjust(content, false, entry.noticeReadMore(), this::checkOverlayAndProceed, entry.isModernDevice(), entry.isTranslated());
        });

        //--
        drawLine(entry.headType());

      }
      else mNotice.adjust(null, false, false, this::checkOverlayAndProceed, false, false);
    }
  }


  //- Attached documents, shipment level
  private static class ShipmentAttachmentHolder extends LinedHolder
  {
    private final UIConfig.ShipmentPartBkManager mBkManager;
    private final UIConfig.AttachmentManager mAttachment;


    @SuppressLint("NewApi")
    protected ShipmentAttachmentHolder(@NonNull View itemView, int colorDefault, ItemType type, FragmentManager manager)
    {
      super(itemView);
      // Attachments are listed at the shipment level, on the shipment background.
      mBkManager = new UIConfig.ShipmentPartBkManager(itemView, colorDefault, type);
      mAttachment = new UIConfig.AttachmentManager(itemView, IGui.ElementLevel.shipment, manager);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryShipmentBody)
      {
        final ElementTourPart.EntryShipmentBody entry = (ElementTourPart.EntryShipmentBody)src;
        //--
        mBkManager.adjust(entry.shipmentCompleted());

        drawLine(entry.headType());
        // Attachment clicks go through this holder's overlay check.
        mAttachment.activateAttachments(entry, this::checkOverlayAndProceed);
      }
    }
  }

  //- Inventory, shipment level
  private static class ShipmentInventoryHolder extends LinedHolder
  {
    private final UIConfig.ShipmentPartBkManager mBkManager;
    private final UIConfig.InventoryManager mInventory;


    protected ShipmentInventoryHolder(@NonNull View itemView, int colorDefault, ItemType type)
    {
      super(itemView);
      // The inventory manager works on the same item view as the background manager.
      mBkManager = new UIConfig.ShipmentPartBkManager(itemView, colorDefault, type);
      mInventory = new UIConfig.InventoryManager(itemView);
    }

    @Override
    public void onBind(ElementTourPart src)
    {
      if(src instanceof ElementTourPart.EntryShipmentBody)
      {
        final ElementTourPart.EntryShipmentBody entry = (ElementTourPart.EntryShipmentBody)src;
        //--
        mBkManager.adjust(entry.shipmentCompleted());

        drawLine(entry.headType());
        // Inventories are always read at the shipment level, after the background and connector
        // line are set.
        mInventory.activateInventories(entry, IGui.ElementLevel.shipment, this::checkOverlayAndProceed);
      }
    }
  }
}
