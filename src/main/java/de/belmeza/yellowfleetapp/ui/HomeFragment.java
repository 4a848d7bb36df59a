/*
 * Builds the dashboard: eight module buttons (four large slots, four small slots, with the last
 * slot always holding the menu), a non-swipeable pager of info pages, a driver logon button and an
 * action status indicator. onViewCreated binds the views and attaches the action and tunnel
 * observers, onStart fills the buttons from ModuleManager, and onResume registers the broadcast
 * receiver, starts the module observers and rebuilds the pager through setWarnings; onPause undoes
 * the receiver and observers. Broadcasts then trigger refills, pager rebuilds, logon button
 * adjustments and per-button value updates, which are routed by observer request code. The
 * selected pager page is kept in default shared preferences.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.communication.TunnelStateManager;
import de.belmeza.yellowfleetapp.core.device.CommonFleetContextMenu;
import de.belmeza.yellowfleetapp.core.inbox.InboxFragment;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.ui.StatesFragment;
import de.belmeza.yellowfleetapp.core.ui.InfoFragment;
import de.belmeza.yellowfleetapp.core.ui.utils.TunnelStateAdapter;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.view.ModuleBaseView;
import de.belmeza.yellowfleetapp.core.view.ModuleButtonView;
import de.belmeza.yellowfleetapp.core.view.ModuleSmallButtonView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.views.CustomViewPager;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener
{
  private static final String TAG = "HomeFragment";

  /**
   * The small slots have the same count as the large ones, so slot indices 0..3 are large buttons
   * and 4..7 are small buttons.
   */
  private static final int MAX_COUNT_BIG_BUTTONS   = 4;
  private static final int MAX_COUNT_SMALL_BUTTONS = MAX_COUNT_BIG_BUTTONS;

  /**
   * Maps a slot index to its view id: the first four ids are large buttons and the last four small
   * ones. onViewCreated indexes this array up to mModuleObservers.length - 1, so its length must
   * equal both counts added together.
   */
  private static final int[] BUTTONS_IDS = new int[]{ R.id.module_0, R.id.module_1, R.id.module_2, R.id.module_3, R.id.module_4, R.id.module_5, R.id.module_6, R.id.module_7 };

  /**
   * Modules with these flags never get a button. The static block sorts the array because
   * layoutFill looks flags up with Arrays.binarySearch, which needs sorted input.
   */
  private static final long[] DO_NOT_SHOW_MODULES = new long[] { ModuleManager.EModule.DRIVER_LEAGUE.mask(),
                                                                 ModuleManager.EModule.WHATS_NEW.mask(),
                                                                 ModuleManager.EModule.DEV_OPTION.mask(),
                                                                 ModuleManager.EModule.ROUTING.mask() };

  private final ModuleButtonView[]      mViewModuleButton = new ModuleButtonView[MAX_COUNT_BIG_BUTTONS];
  private final ModuleSmallButtonView[] mViewModuleSmallButton = new ModuleSmallButtonView[MAX_COUNT_SMALL_BUTTONS];
  /**
   * Holds one observer per slot, at the same index as the button slot; an entry is null when that
   * slot's module has no observer class or the slot is empty.
   */
  private final ModuleObserver[]        mModuleObservers = new ModuleObserver[MAX_COUNT_BIG_BUTTONS + MAX_COUNT_SMALL_BUTTONS];

  private TunnelStateAdapter            mTunnelObserver;

  /**
   * Stays zero until the logon button has been laid out with a positive size. While it is zero,
   * the receiver and onResume skip the driver logon adjustment.
   */
  private int mButtonLogonSize = 0;
  private ImageButton mButtonLogon;
  private TextView mLogonLockTimer;

  private static final String KEY_ACTIVE_PAGE_TAB = "cfg_active_page_tab";

  private CustomViewPager mViewPager;

  /**
   * Token returned by ActionManager.attach; zero means no adapter is attached. onViewCreated
   * attaches only while it is zero, and onDestroyView detaches and resets it.
   */
  private long mUploadActionToken = 0;

  private boolean mStatesFragmentActive;
  private boolean mInboxFragmentActive;
  private boolean mInfoFragmentActive;
  /**
   * When true, the next setInfoBox opens the last pager page instead of the saved one and then
   * clears the flag.
   */
  private boolean mChangedToNoConnection = false;

  /**
   * Pager position of the InfoFragment page, or -1 when that page is absent; onPageSelected does
   * not persist this position.
   */
  private int mWarningFragmentPos;

  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Intents without an action are dropped, because a switch on a null String throws a
      // NullPointerException.
      if (intent == null || intent.getAction() == null)
        return;
      Logger.get().d(TAG, "onReceive(" + intent.getAction() + ")");

      switch (intent.getAction())
      {
        case "action_config_module_changed":
        case "action_config_module_rights_changed":
          // Passes true so observers created for newly placed modules start at once; the receiver
          // is only registered between onResume and onPause, when observers are meant to run.
          layoutFill(true);
          break;
        case "action_config_state_mode_changed":
        case "action_config_state_available":
        case "action_config_state_not_available":
          // Rereads the enabled flag so that setWarnings, through setInfoBox, adds or drops the
          // state pages.
          mStatesFragmentActive = StateManager.get().isEnabled();
          setWarnings();
          break;

        case "action_config_driver_auth_state_wait":
        case "action_config_driver_auth_changed"   :
        case "action_config_driver_changed"        :
          // Skipped until the first layout pass has supplied a button size.
          if (mButtonLogonSize > 0)
          { mMenuExtender.adjustDriverLogonUI(mButtonLogon, mLogonLockTimer, mButtonLogonSize);
          }
          break;

        case "action_module_observer_data_changed":
          // The extras become observer data, which moduleUpdate routes to the slot whose observer
          // request code matches.
          moduleUpdate(new ModuleObserver.Data(intent.getExtras()));
          break;

        case "action_connectivity_changed":
          // Only sets the flag and never clears it here; setInfoBox clears it after jumping to the
          // last page.
          if (ConnectivityActivityManager.get().getWarningVisibility() == View.VISIBLE)
            mChangedToNoConnection = true;
          setWarnings();
        break;

      }
    }
  };

  /**
   * Created with this fragment; attach is called in onCreate, and the instance sizes the driver
   * logon button and lock timer.
   */
  private final CommonFleetContextMenu<HomeFragment> mMenuExtender = new CommonFleetContextMenu<>(this);

  public HomeFragment()
  { super(R.layout.fragment_dashboard);
  }

  /**
   * Runs once at class load, before any layoutFill call can binary-search the exclusion list.
   */
  static
  { Arrays.sort(DO_NOT_SHOW_MODULES);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  { super.onCreate(savedInstanceState);

    // The action bar is hidden only when the host is a BaseActivity that actually has one.
    mMenuExtender.attach();
    FragmentActivity activity = requireActivity();

    if (activity instanceof BaseActivity)
    { ActionBar bar = ((BaseActivity) activity).getSupportActionBar();

      if (bar != null)
        bar.hide();
    }
  }

  /** zeigt beim Klick auf den Fuchskopf den Zustand der aktuellen Aktionen an;
   *  bei einem Fehler mit der Möglichkeit, das betroffene Modul zu öffnen. */
  private static void showActionOnClick(View view)
  { ActionManager.Now actions = ActionManager.instance().dismissTop();
    // dismissTop is called before the null check, so it runs on every click, even when no dialog
    // or toast can be shown.
    Context context = (view == null) ? null : view.getContext();

    if (context != null)
    { StringBuilder names = new StringBuilder();
      // Remembers the first listed identifier; it alone decides whether the error dialog offers a
      // proceed button.
      ModuleIdentifiers forProceed = null;

      // Builds the names with a leading space, then comma-separated, so they read after the
      // resource text; for identifiers X and Y the result is " X, Y".
      for (ModuleIdentifiers atIdent : actions.mCurrentActivities)
      { if (names.length() > 0)
          names.append(", ");
        else names.append(' ');
        names.append(atIdent.representation());
        if (forProceed == null)
          forProceed = atIdent;
      }

      // Maps an identifier to the module that the proceed button opens: both upload identifiers
      // open FORMS and WORK_TIME opens WORKTIME_V3. Each lambda checks for null because the module
      // may not be configured.
      Map<ModuleIdentifiers, DialogInterface.OnClickListener> proceedActions = Map.of(ModuleIdentifiers.FORM_UPLOAD, (dialog, which) ->
                                                                             { ModuleItem forms = ModuleManager.get().getModule(ModuleManager.EModule.FORMS.mask());
                                                                               if (forms != null)
                                                                                 forms.doAction(context);
                                                                             },
                                                                             ModuleIdentifiers.UPLOAD_MANAGER, (dialog, which) ->
                                                                              { ModuleItem forms = ModuleManager.get().getModule(ModuleManager.EModule.FORMS.mask());
                                                                                if (forms != null)
                                                                                  forms.doAction(context);
                                                                              },
                                                                              ModuleIdentifiers.WORK_TIME, (dialog, which) ->
                                                                             { ModuleItem worktime = ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V3.mask());
                                                                               if (worktime != null)
                                                                                  worktime.doAction(context);
                                                                             } );

      // EMPTY shows a plain toast, RUNNING a toast listing the names, and FAILED a dialog with the
      // names and the fail reason.
      switch (actions.mCurrentState)
      { case EMPTY:
          AppUtils.toast(R.string.no_activities, false);
          break;
        case RUNNING:
          AppUtils.toast(context.getString(R.string.activities_notify_running) + names, true);
          break;
        case FAILED:
          AlertDialog.Builder errorBox = new AlertDialog.Builder(context).setTitle(R.string.activities_notify_error_title)
                                                                         .setMessage(context.getString(R.string.activities_notify_failed_reason) + names + ": (" + actions.mFailReason + ')');

          // A proceed button is added only when the first identifier has an entry in the map;
          // otherwise the dialog has only Cancel.
          if (proceedActions.containsKey(forProceed))
            errorBox = errorBox.setPositiveButton(R.string.activities_notify_proceed_error, proceedActions.get(forProceed));

          errorBox.setNegativeButton(android.R.string.cancel, null)
                  .show();
          break;
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  { Logger.get().d(TAG, "onViewCreated()");
    super.onViewCreated(view, savedInstanceState);

    // Attaches only if no adapter is registered yet, so one token exists per view lifetime.
    if (mUploadActionToken == 0)
      mUploadActionToken = ActionManager.instance().attach(new ActionNotifyAdapter(view));

    // A new tunnel adapter is bound to the new view on every view creation and attached to
    // TunnelStateManager.
    mTunnelObserver = new TunnelStateAdapter(view, R.id.tunnel_state_view);
    TunnelStateManager.instance().attach(mTunnelObserver);
    // Any exception during view setup is logged and swallowed, and the remaining setup steps are
    // skipped.
    try
    { for (int i = 0; i < mModuleObservers.length; ++i)
      { if (i < MAX_COUNT_BIG_BUTTONS)
        { mViewModuleButton[i] = view.findViewById(BUTTONS_IDS[i]);
          mViewModuleButton[i].setOnClickListener(this);
          mViewModuleButton[i].setVisibility(View.GONE);
        }
        else
        { mViewModuleSmallButton[i % MAX_COUNT_SMALL_BUTTONS] = view.findViewById(BUTTONS_IDS[i]);
          mViewModuleSmallButton[i % MAX_COUNT_SMALL_BUTTONS].setOnClickListener(this);
          mViewModuleSmallButton[i % MAX_COUNT_SMALL_BUTTONS].setVisibility(View.GONE);
        }

        // Each observer slot starts empty, so the next layoutFill creates observers for the
        // modules it places.
        mModuleObservers[i] = null;
      }

      // Layout mode is set once, through the first button of each kind: the large buttons use
      // getModules(2), and the small buttons use getModules(1) followed by getModules(0), plus the
      // current screen width.
      mViewModuleButton[0].setLayoutMode(ModuleManager.get().getModules(2));

      Point screenBounds = new Point();
      CoreUIUtils.extractWindowBounds(requireContext(), false, screenBounds);
      mViewModuleSmallButton[0].setCurrentScreenWidth(screenBounds.x);
      ArrayList<ModuleItem> headModules = new ArrayList<>(ModuleManager.get().getModules(1));
      headModules.addAll(ModuleManager.get().getModules(0));
      mViewModuleSmallButton[0].setLayoutMode(headModules);

      mViewPager = view.findViewById(R.id.viewPager);
      mViewPager.addOnPageChangeListener(this);
      // Swiping is off, so pages change only through setCurrentItem.
      mViewPager.setSwiping(false);
      mStatesFragmentActive = StateManager.get().isEnabled();
      // The inbox page is always present, while the info page stays off until setWarnings sees a
      // visible connection warning.
      mInboxFragmentActive = true;
      mInfoFragmentActive = false;

      mLogonLockTimer = view.findViewById(R.id.wait_for_portal_timer);
      mLogonLockTimer.setOnClickListener(v -> AppUtils.toast(R.string.authentication_locking, true));
      mButtonLogon = view.findViewById(R.id.logon);
      // Runs on every layout change and posts the work to the UI thread. The diameter is the
      // smaller of height and width, and 90 percent of it is used, so 120x100 gives 100 and then
      // 90; zero-sized layouts are ignored.
      mButtonLogon.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                                                                       ChainableFuture.runAsyncUI(() ->
                                                                       { final int diameter = Math.min(bottom - top, right - left);

                                                                         if (diameter > 0)
                                                                         { mButtonLogonSize = Math.round(diameter * 0.9f);
                                                                           mMenuExtender.adjustDriverLogonUI(mButtonLogon, mLogonLockTimer, mButtonLogonSize);
                                                                         }
                                                                       }));
    }
    catch (Exception e)
    { Logger.get().e(TAG, "onViewCreated()", e);
    }
  }

  @Override
  public void onDestroyView()
  { ActionManager.instance().detach(mUploadActionToken);
    mUploadActionToken = 0;
    super.onDestroyView();
  }

  private void setInfoBox()
  { ViewPagerAdapter.Builder infoPageFactory = new ViewPagerAdapter.Builder(getChildFragmentManager());

    // Adds one StatesFragment for each value counted by getStatePages(8), each given i * 8 as its
    // argument; a count of three yields 0, 8 and 16.
    if (mStatesFragmentActive)
      for (int i = 0; i < StateManager.get().getStatePages(8); ++i)
      { infoPageFactory.addPage("", StatesFragment.class, StatesFragment.arguments(i * 8));
      }

    if (mInboxFragmentActive)
      infoPageFactory.addPage("", InboxFragment.class);

    if (mInfoFragmentActive)
    { infoPageFactory.addPage("", InfoFragment.class);
      // The info page is added last, so its position is the last index of the builder.
      mWarningFragmentPos = infoPageFactory.currentSize() - 1;
    } else mWarningFragmentPos = -1;

    ViewPagerAdapter infoPages = infoPageFactory.doNotSelfInit().build();

    // Setting the offscreen limit to the page count keeps every page's fragment alive once
    // created, instead of destroying distant pages.
    mViewPager.setOffscreenPageLimit(infoPages.getCount());
    mViewPager.setAdapter(infoPages);

    // After the connection warning appears, the last page (the info page, when active) is opened.
    // Otherwise the saved page is clamped into range, so a saved 5 with three pages becomes 2.
    if (mChangedToNoConnection)
    { mViewPager.setCurrentItem(infoPages.getCount() - 1, false);
      mChangedToNoConnection = false;
    }
    else mViewPager.setCurrentItem(NumberCommon.clamp(getActivePage(), 0, infoPages.getCount() - 1), false);
  }

  /** durchläuft die betroffenen Fragments und übergibt ihnen die Sichtbarkeit der Verbindungswarnung.
   */
  private void setWarnings()
  { int connectionWarningVisibility = ConnectivityActivityManager.get().getWarningVisibility();

    // The info page exists exactly while the warning is VISIBLE. Each call rebuilds the pager and
    // replaces the adapter.
    mInfoFragmentActive = (connectionWarningVisibility == View.VISIBLE);
    setInfoBox();

    ViewPagerAdapter pages = (ViewPagerAdapter) mViewPager.getAdapter();

    // Only the first InboxFragment receives the warning visibility, while every StatesFragment
    // receives it.
    if (pages != null)
    { Iterator<InboxFragment> toInit = pages.findBy(InboxFragment.class);

      if (toInit.hasNext())
        toInit.next().showWarning(connectionWarningVisibility);
      for (Iterator<StatesFragment> toInitStates = pages.findBy(StatesFragment.class); toInitStates.hasNext(); )
        toInitStates.next().showWarning(connectionWarningVisibility);
    }
  }

  @Override
  public void onStart()
  { Logger.get().d(TAG, "onStart()");
    // Passes false because onResume starts the observers through observerStart. The warning state
    // is captured here so that the first setInfoBox opens the last page if the connection is
    // already missing.
    layoutFill(false);
    mChangedToNoConnection = ConnectivityActivityManager.get().getWarningVisibility() == View.VISIBLE;

    super.onStart();
  }

  @Override
  public void onResume()
  { Logger.get().d(TAG, "onResume()");
    super.onResume();

    // The receiver listens only while the fragment is resumed, so broadcasts sent while paused are
    // missed; the rereads below bring the state up to date.
    ModuleManager.get().registerReceiver(mLocalReceiver, getIntentFilter());
    observerStart();

    mStatesFragmentActive = StateManager.get().isEnabled();
    setWarnings();

    if (mButtonLogonSize > 0)
      mMenuExtender.adjustDriverLogonUI(mButtonLogon, mLogonLockTimer, mButtonLogonSize);
  }

  @Override
  public void onPause()
  { Logger.get().d(TAG, "onPause()");

    // Reverses the two registrations from onResume, so observers do not run while the fragment is
    // paused.
    ModuleManager.get().unregisterReceiver(mLocalReceiver);
    observerStop();

    super.onPause();
  }

  @Override
  public void onDestroy()
  { if (Logger.get().isEnabled())
      Logger.get().d(TAG, "onDestroy()");
    super.onDestroy();
  }

  @Override
  public void onClick(View v)
  { Logger.get().d(TAG, "onClick()");

    try
    {
      // Only module views react to a click. Any exception from the module action is logged and
      // reported with a toast instead of propagating.
      if (v instanceof ModuleBaseView)
        ((ModuleBaseView) v).getModule().doAction(getActivity());
    }
    catch (Exception e)
    { Logger.get().a(TAG,"onClick()", e);
      AppUtils.toast(R.string.open_module_error, true);
    }
  }

  /**
   * Must list every action handled in the receiver switch; an action missing here never reaches
   * onReceive.
   */
  private IntentFilter getIntentFilter()
  { IntentFilter intentFilter = new IntentFilter();

    intentFilter.addAction("action_config_module_changed");
    intentFilter.addAction("action_config_module_rights_changed");

    intentFilter.addAction("action_config_state_mode_changed");
    intentFilter.addAction("action_config_state_available");
    intentFilter.addAction("action_config_state_not_available");

    intentFilter.addAction("action_config_driver_changed");
    intentFilter.addAction("action_config_driver_auth_changed");
    intentFilter.addAction("action_config_driver_auth_state_wait");

    intentFilter.addAction("action_module_observer_data_changed");

    intentFilter.addAction("action_connectivity_changed");

    return intentFilter;
  }

  /**
   * Reads the saved page from default shared preferences, with 0 as the default, so the value is
   * shared with anything else reading that key.
   */
  private int getActivePage()
  { return PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt(KEY_ACTIVE_PAGE_TAB, 0);
  }

  private void setActivePage(int page)
  { PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(KEY_ACTIVE_PAGE_TAB, page).apply();
  }

  private void layoutFill(boolean bStartObservers)
  { int iCountButtons      = mViewModuleButton.length + mViewModuleSmallButton.length;
    int iIndexAutoModules = 0;

    // The order of this list decides which button each module lands on; iIndexAutoModules carries
    // the read position across slots.
    List<ModuleItem> items = ModuleManager.get().getModules(-1);

    for (int iCurrent = 0; iCurrent < iCountButtons; ++iCurrent)
    { if (iCurrent == MAX_COUNT_BIG_BUTTONS + MAX_COUNT_SMALL_BUTTONS - 1)
      {
        // Spezialfall Menu-Button
        ModuleItem menu = ModuleManager.get().getModuleMenu();
        moduleSet(iCurrent, menu);
        moduleObserverSet(iCurrent, menu, bStartObservers);
      }
      else
      { boolean bInitEmptyModule = true;

        while (iIndexAutoModules < items.size())
        { ModuleItem  current     = items.get(iIndexAutoModules++);
          final long  module_flag = current.getFlag();

          // ausgeschlossene Module werden übersprungen
          if (Arrays.binarySearch(DO_NOT_SHOW_MODULES, module_flag) < 0)
          { moduleSet(iCurrent, current);
            moduleObserverSet(iCurrent, current, bStartObservers);
            bInitEmptyModule = false;
            break;
          }
        }

        // When the list runs out, the slot's observer is stopped and removed before the button's
        // module is cleared.
        if (bInitEmptyModule)
        { moduleObserverClear(iCurrent);
          moduleClear(iCurrent);
        }
      }
    }
  }

  private void moduleClear(int iIndex)
  { if (iIndex < mViewModuleButton.length)
      mViewModuleButton[iIndex].setModule(null);
    else if (iIndex < (mViewModuleButton.length + mViewModuleSmallButton.length))
      mViewModuleSmallButton[iIndex - mViewModuleButton.length].setModule(null);
  }

  private void moduleSet(int iIndex, ModuleItem module)
  { if (iIndex < mViewModuleButton.length)
      mViewModuleButton[iIndex].setModule(module);
    else if (iIndex < (mViewModuleButton.length + mViewModuleSmallButton.length))
      mViewModuleSmallButton[iIndex - mViewModuleButton.length].setModule(module);
  }

  private void observerStart()
  { for (ModuleObserver observer : mModuleObservers)
      if (observer != null)
        observer.start();
  }

  private void observerStop()
  { for (ModuleObserver observer : mModuleObservers)
      if (observer != null)
        observer.stop();
  }

  private void moduleObserverSet(int iIndex, ModuleItem module, boolean bStart)
  { if ( iIndex < mModuleObservers.length)
    { if (    mModuleObservers[iIndex] == null
           || mModuleObservers[iIndex].getRequestCode() != module.getFlag())
      { moduleObserverClear(iIndex);

        if (module.getObserverClass() != null)
          mModuleObservers[iIndex] = ModuleObserver.create(module.getObserverClass());
      }

      if (    (mModuleObservers[iIndex] != null)
           && bStart)
        mModuleObservers[iIndex].start();
    }
  }

  private void moduleObserverClear(int iIndex)
  { if (iIndex < mModuleObservers.length && mModuleObservers[iIndex] != null)
    { mModuleObservers[iIndex].stop();
      mModuleObservers[iIndex] = null;
    }
  }

  private void moduleUpdate(ModuleObserver.Data  anUpdate)
  { if (Logger.get().isEnabled())
      Logger.get().d(TAG, "moduleUpdate() " + anUpdate.isValid());

    // Only the first slot whose request code matches is updated, then the loop stops. Large
    // buttons take Value and Info when either one is set, and Title goes to either kind of button;
    // small buttons never receive Value or Info.
    if (anUpdate.isValid())
    for (int iCurrent = 0; iCurrent < mModuleObservers.length; iCurrent++)
    { if (mModuleObservers[iCurrent] != null && mModuleObservers[iCurrent].getRequestCode() == anUpdate.RequestCode)
      { if (iCurrent < mViewModuleButton.length)
        { if (anUpdate.Value != null || anUpdate.Info != null)
            mViewModuleButton[iCurrent].setValueAndInfo(anUpdate.Value, anUpdate.Info);
        }

        if (iCurrent < mViewModuleButton.length && anUpdate.Title != null)
            mViewModuleButton[iCurrent].setTitle(anUpdate.Title);
          else if (iCurrent < (mViewModuleButton.length + mViewModuleSmallButton.length)
                    && anUpdate.Title != null)
                    mViewModuleSmallButton[iCurrent - mViewModuleButton.length].setTitle(anUpdate.Title);
        break;
      } // cur
    } // for
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  { // n.a.
  }

  @Override
  public void onPageSelected(int position)
  { if (mWarningFragmentPos != position)
      setActivePage(position);
  }

  @Override
  public void onPageScrollStateChanged(int state)
  { // n.a.
  }

  /**
   * Returns null until onViewCreated has run.
   */
  public ViewPager getViewPager()
  { return mViewPager;
  }

  /**
   * Shows the ActionManager state on the mFuchsKopf image and a counter badge bound to the views
   * of one fragment view.
   */
  private static class ActionNotifyAdapter implements ActionManager.VisualAdapter
  { private final ViewGroup mCounterRoot;
    private final TextView  mCounter;
    private final ImageView mFuchsKopf;
    private final AnimatedVectorDrawableCompat mFuchsKopfColorRedAnim;
    private final AnimatedVectorDrawableCompat mFuchsKopfRunningAnim;
    private final int mFoxGrey;

    private ActionNotifyAdapter(View root)
    { Context ctx = root.getContext();

      mCounterRoot = root.findViewById(R.id.action_notify_counter_root);
      // The counter text must stay the first child of the counter root.
      mCounter     = (TextView) mCounterRoot.getChildAt(0);
      mCounterRoot.setVisibility(View.GONE);

      // Each resource is taken from the theme attribute, with the given drawable as the fallback.
      mFoxGrey = GraphicHelper.resolveResRef(ctx, R.attr.yfFoxLogoGrey, R.drawable.ic_logo_yf_rgb_fuchskopf_grey);
      mFuchsKopfRunningAnim  = AnimatedVectorDrawableCompat.create(ctx, GraphicHelper.resolveResRef(ctx, R.attr.yfFoxAnimAction, R.drawable.fuchskopf_action_anim));
      mFuchsKopfColorRedAnim = AnimatedVectorDrawableCompat.create(ctx, GraphicHelper.resolveResRef(ctx, R.attr.yfFoxAnimWarn  , R.drawable.fuchskopf_color_red_anim));
      mFuchsKopf             = root.findViewById(R.id.fuchskopf_loading);

      // A click shows the current action summary through showActionOnClick.
      mFuchsKopf.setOnClickListener(v -> HomeFragment.showActionOnClick(v));
    }

    @Override
    public void onChange(int iCounterWScale, ActionManager.State newState, String detailInfo)
    { switch (newState)
      { case EMPTY  : if (mFuchsKopfRunningAnim.isRunning())
                        mFuchsKopfRunningAnim.stop();
                      mFuchsKopf.setImageResource(mFoxGrey);
                      if (mCounterRoot.getVisibility() == View.VISIBLE)
                          mCounterRoot.setVisibility(View.GONE);
                      break;
        // The running animation starts only if it is not already running, so repeated RUNNING
        // callbacks do not restart it; FAILED restarts the red animation on every call.
        case RUNNING: mFuchsKopf.setImageDrawable(mFuchsKopfRunningAnim);
                      if (!mFuchsKopfRunningAnim.isRunning())
                        mFuchsKopfRunningAnim.start();
                      break;
        case FAILED : if (mFuchsKopfRunningAnim.isRunning())
                        mFuchsKopfRunningAnim.stop();
                      mFuchsKopf.setImageDrawable(mFuchsKopfColorRedAnim);
                      mFuchsKopfColorRedAnim.start();
                      break;
      }

      // The badge shows for RUNNING and FAILED, and counts above 9 read "9+", so 12 shows "9+" and
      // 7 shows "7".
      if (newState != ActionManager.State.EMPTY)
      { if (mCounterRoot.getVisibility() != View.VISIBLE)
          mCounterRoot.setVisibility(View.VISIBLE);
        mCounter.setText(iCounterWScale > 9 ? "9+" : String.valueOf(iCounterWScale));
      }
    }
  } // class
}
