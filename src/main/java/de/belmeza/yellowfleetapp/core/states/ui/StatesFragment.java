/*
 * Shows one page of up to eight status tiles taken from StateManager's state list, starting at an
 * offset given in the fragment arguments, plus a connectivity warning icon. Tiles are bound in
 * onViewCreated and filled in onStart. While the fragment is resumed, a local broadcast receiver
 * refills them on configuration changes and redraws single tiles on data changes. Taps either
 * swipe to another pager page or pass the state to its own click handling through the outermost
 * parent fragment. Long taps on driver or vehicle tiles may open an info dialog.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.items.StateBackButtonItem;
import de.belmeza.yellowfleetapp.core.states.items.StateEmptyItem;
import de.belmeza.yellowfleetapp.core.states.items.StateInboxButtonItem;
import de.belmeza.yellowfleetapp.core.states.items.StateItem;
import de.belmeza.yellowfleetapp.core.ui.FragmentSwipe;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.ConnectivityActivityManager;

/**
 * Status UI Fenster.
 */
public class StatesFragment extends FragmentSwipe implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Anzahl der Views.
   */
  public static final int MAX_STATE_VIEWS = 8;

  /**
   * Argument key for the index of the first state shown on this page.
   */
  public static final String KEY_STATE_OFFSET = "state_offset";

  /**
   * Tag.
   */
  private static final String TAG = "StateManager-UI_Fragment";

  private StateView[] mViewState;
  private View mViewWarning;

  private int mStateOffset;

  public static Bundle arguments(int off) {
    var args = new Bundle();
    args.putInt(KEY_STATE_OFFSET, off);
    return args;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_states, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Throws when no arguments are set, so the fragment must be created with arguments(off).
    var args = requireArguments();

    mStateOffset = args.getInt(KEY_STATE_OFFSET, 0);

    int[] ids = {R.id.state_0, R.id.state_1, R.id.state_2, R.id.state_3, R.id.state_4, R.id.state_5, R.id.state_6, R.id.state_7};

    try {
      mViewState = new StateView[MAX_STATE_VIEWS];
      for (int i = 0; i < mViewState.length; i++) {
        mViewState[i] = view.findViewById(ids[i]);
        mViewState[i].setState(null);
        mViewState[i].setOnClickListener(this);
        mViewState[i].setOnLongClickListener(this);
      }

      mViewState[0].setLayoutMode(StateManager.get().getStates());

      mViewWarning = view.findViewById(R.id.ivWarning);
      mViewWarning.setVisibility(ConnectivityActivityManager.get().getWarningVisibility());
      mViewWarning.setOnClickListener(this);

    } catch (Exception ex) {
      Logger.get().e(TAG, "onViewCreated()", ex);
    }
  }

  @Override
  public void onStart() {
    // Fills the tiles before the fragment starts; this depends on mViewState from onViewCreated.
    statesFill();
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The receiver and StateManager updates run only between onResume and onPause, where they are
    // stopped and unregistered in reverse order.
    StateManager.get().registerReceiver(mLocalReceiver, getIntentFilter());
    StateManager.get().start();
  }

  @Override
  public void onPause() {
    StateManager.get().stop();
    StateManager.get().unregisterReceiver(mLocalReceiver);
    super.onPause();
  }

  @Override
  public void onClick(@NonNull View view) {
    if (view instanceof StateView) {
      var who = (Fragment) this;
      try {
        while (who.getParentFragment() != null) who = who.getParentFragment();

        var state = ((StateView) view).getState();
        // Non-clickable states still react on the first page, where the offset is 0.
        if (state != null && (state.isClickable() || mStateOffset == 0)) {
          // The back button goes to page 0, and the inbox button to the page index given by
          // getStatePages for eight tiles per page.
          if (state instanceof StateBackButtonItem) {
            swipeTo(0);
          } else if (state instanceof StateInboxButtonItem) {
            swipeTo(StateManager.get().getStatePages(MAX_STATE_VIEWS));
          } else {
            var empty = state instanceof StateEmptyItem;
            // A regular state first tries to swipe to its group's page; only when swipeTo returns
            // false does the state run its own click handling. Empty tiles do nothing.
            if (!empty && !swipeTo(StateManager.get().findPageOffset(MAX_STATE_VIEWS, state.getGroupId()))) {
              state.performClickHandling(who, false);
            }
          }
        }

      } catch (Exception ex) {
        Logger.get().e(TAG, "onClick()", ex);
      }
    } else {
      if (view.getId() == R.id.ivWarning) {
        // The warning page sits one past the inbox page, e.g. if getStatePages returns 3 the pager
        // moves to page 4.
        swipeTo(StateManager.get().getStatePages(MAX_STATE_VIEWS) + 1);
      }
    }
  }

  @Override
  public boolean onLongClick(@NonNull View view) {
    if (view instanceof StateView) {
      var who = (Fragment) this;
      try {
        while (who.getParentFragment() != null) who = who.getParentFragment();

        var state = ((StateView) view).getState();
        // Only driver or vehicle states react; returning false leaves the long click unconsumed.
        if (state != null && (state.isType(StateItem.Type.DRIVER) || state.isType(StateItem.Type.VEHICLE))) {
          if (state.performClickHandling(who, true)) {
            return true;

          } else if (StateManager.get().getStatesDialogAllowed()) {
            var text = StateManager.combineInfoMessage(requireContext(), state);
            var spanstr = new SpannableString(text);
            spanstr.setSpan(new RelativeSizeSpan(0.8f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            BaseDialogInline.advance(who, 1, new BaseDialog.Builder(who)
                    .setAutoClose(true)
                    .setTitle(state.getInfo())
                    .setMessage(spanstr)
                    .setPositiveButton(R.string.close),
                (d, i) -> {
                })
                .showForResult(who, 1);
            return true;
          }
        }

      } catch (Exception ex) {
        Logger.get().e(TAG, "onLongClick()", ex);
      }
    }
    return false;
  }

  public void showWarning(int visibility) {
    // Ignored until onViewCreated has found the warning view.
    if (mViewWarning != null) mViewWarning.setVisibility(visibility);
  }

  private IntentFilter getIntentFilter() {
    var filter = new IntentFilter();
    // These action strings must match the case labels in mLocalReceiver exactly, including the
    // space in the second one.
    filter.addAction("action_config_state_items_changed");
    filter.addAction("action_state_data_ changed");
    return filter;
  }

  /**
   * Füllung der Views mit den entsprechenden Stati.
   */
  private void statesFill() {
    var states = StateManager.get().getStates();

    // View i shows state i plus the offset; e.g. with offset 8 and 11 states, views 0 to 2 show
    // states 8 to 10 and views 3 to 7 get the "empty" state.
    for (int i = 0; i < mViewState.length; i++) {
      if (states.size() > i + mStateOffset)
        stateSet(i, states.get(i + mStateOffset));
      else
        stateClear(i);
    }
  }

  /**
   * Lösche Status in einer View.
   *
   * @param pos Position der View [0...Anzahl der Views]
   */
  private void stateClear(int pos) {
    stateSet(pos, StateManager.get().getState("empty"));
  }

  /**
   * Setzte den Status in einer View.
   *
   * @param pos       Position der View [0...Anzahl der Views]
   * @param stateItem Status im Programmobjekt
   */
  private void stateSet(int pos, StateItem stateItem) {
    // Positions beyond the tile array are ignored.
    if (pos < mViewState.length) mViewState[pos].setState(stateItem);
  }

  /**
   * Aktualisiere Status in der View.
   *
   * @param id Status-ID
   */
  private void stateUpdate(String id) {
    for (var view : mViewState) {
      var state = view.getState();
      // Only tiles showing the state with this id are redrawn; the state list is not read again.
      if (state != null && state.isId(id)) view.invalidate();
    }
  }

  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null) {
        switch (intent.getAction()) {
          case "action_config_state_items_changed":
            statesFill();
            break;

          case "action_state_data_ changed":
            // The id of the changed state comes in the "id" extra.
            stateUpdate(intent.getStringExtra("id"));
            break;
        }
      }
    }
  };
}
