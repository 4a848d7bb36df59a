/*
 * Runs the subcontractor login form: it fills the fields from saved instance state or from stored
 * LoginData, checks the input when the login button is pressed, and hands a LoginData to
 * SubcontractorManager. The result arrives as one of two broadcast actions, and the receiver is
 * registered with SubcontractorManager only between onResume and onPause. A failure re-enables the
 * form and opens an error dialog; a success shows a toast and asks the hosting HomeMainActivity to
 * rebuild its UI. uiWait ties the progress bar to the enabled state of all inputs while a login is
 * pending.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.FlowEvent;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.subcontractor.LoginData;
import de.belmeza.yellowfleetapp.subcontractor.SubcontractorManager;

public class SubcontractorFragment extends Fragment implements View.OnClickListener {

  private static final String         TAG = "SubcontractorFragment";

  /**
   * Bundle keys for the three text fields; all three, the password included, are written in
   * onSaveInstanceState and read back in onViewCreated.
   */
  private static final String         SAVE_COMPANY      = "save_company";
  private static final String         SAVE_USER         = "save_user";
  private static final String         SAVE_PASSWORD     = "save_password";

  private EditText                    mCompany;
  private EditText                    mUser;
  private EditText                    mPass;
  private Button                      mLogin;

  private ProgressBar                 mWait;

  public SubcontractorFragment() {
    // Passing the layout id to the super constructor lets Fragment inflate the view itself, so no
    // onCreateView is needed.
    super(R.layout.fragment_subcontractor_login);
  }

  // ------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // we need the caption bar
    Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Logger.get().d(TAG, "onViewCreated()");

    mWait       = view.findViewById(R.id.pb_login_wait);

    mCompany    = view.findViewById(R.id.et_login_company);
    mUser       = view.findViewById(R.id.et_login_user);
    mPass       = view.findViewById(R.id.et_login_pass);

    mLogin      = view.findViewById(R.id.btn_login);
    mLogin.setOnClickListener(this);

    // restore UI input
    if (savedInstanceState == null) {
      // A fresh start loads the stored company and user; a recreation restores exactly what was
      // typed, password included, and does not read stored data.
      uiLoadLoginData();
    } else {
      // restore user input
      mCompany.setText(savedInstanceState.getString(SAVE_COMPANY));
      mUser.setText(savedInstanceState.getString(SAVE_USER));
      mPass.setText(savedInstanceState.getString(SAVE_PASSWORD));
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    // Because the receiver is removed in onPause, a result sent while the fragment is paused is
    // not received here.
    SubcontractorManager.get().registerReceiver(mLocalReceiver, getIntentFilter());
  }

  @Override
  public void onPause() {
    SubcontractorManager.get().unregisterReceiver(mLocalReceiver);
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle outState) {
    super.onSaveInstanceState(outState);

    // save user input
    outState.putString(SAVE_COMPANY, mCompany.getText().toString());
    outState.putString(SAVE_USER, mUser.getText().toString());
    outState.putString(SAVE_PASSWORD, mPass.getText().toString());
  }

  // ------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Get intent filter for receiving local events
   *
   * @return Intent filter
   */
  private IntentFilter getIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("subcontractor_action_login_failed");
    filter.addAction("subcontractor_action_login_success");
    return filter;
  }

  /**
   * Handle local broadcast events about the login result.
   */
  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent i) {
      // Intents without an action are dropped, since a switch on a null String throws
      // NullPointerException.
      if (i == null || i.getAction() == null) {
        return;
      }

      Logger.get().d(TAG, "onReceive(" + i.getAction() + ")");
      switch (i.getAction()) {
        // message_id carries a string resource id; when it is absent, the unknown-error text is
        // shown.
        case "subcontractor_action_login_failed": {
          uiWait(false);

          // show error dialog
          dialogError(i.getIntExtra("message_id", R.string.api_error_unknown_error));
        }
        break;

        case "subcontractor_action_login_success": {
          AppUtils.toast(i.getStringExtra("message"), false);

          uiWait(false);

          // rebuild the UI of the hosting activity
          try {
            ((HomeMainActivity) requireActivity()).buildUI();

          } catch (Exception e) {
            // Reached when the fragment is detached, the host is not HomeMainActivity, or buildUI
            // throws; the error is only logged.
            Logger.get().e(TAG, "onReceive()", e);
          }
        }
        break;
      }

    }
  };

  // ------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onClick(final View v) {
    Logger.get().d(TAG, "onClick()");

    if (v.getId() == R.id.btn_login) {
      doLogin();
    }
  }

  /**
   * Verify input data and start login process.
   */
  private void doLogin() {
    Logger.get().d(TAG, "doLogin()");

    // Empty fields, a company that is not an integer, and a LoginData that fails isValid all give
    // the same toast, so the user is not told which check failed.
    if (mCompany.length() == 0 || mUser.length() == 0 || mPass.length() == 0) {
      AppUtils.toast(R.string.subcontractor_login_field_empty, false);
      return;
    }

    // data
    final int    company;
    try {
      // Example: "042" parses to 42, while "abc" or a value beyond int range throws
      // NumberFormatException and ends the attempt.
      company = Integer.parseInt(mCompany.getText().toString());
    } catch (NumberFormatException e) {
      AppUtils.toast(R.string.subcontractor_login_field_empty, false);
      return;
    }
    final String user   = mUser.getText().toString();
    final String pass   = mPass.getText().toString();

    // login!
    final LoginData data = new LoginData(user, company, pass);

    // details valid?
    if (data.isValid()) {
      // The form is locked before the request, so the button cannot start a second login while one
      // is pending.
      uiWait(true);
      SubcontractorManager.get().login(data);

    } else {
      AppUtils.toast(R.string.subcontractor_login_field_empty, false);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Fill UI with stored login data.
   */
  private void uiLoadLoginData() {
    final LoginData data = new LoginData(getContext());
    // A stored CompanyId of 0 counts as no saved login and leaves the fields empty; the password
    // is never filled from storage.
    if (data.CompanyId != 0) {
      mCompany.setText(String.valueOf(data.CompanyId));
      mUser.setText(data.Username);
    }
  }

  /**
   * Enable/disable input controls.
   *
   * @param enable    Enable/disable
   */
  private void uiEnable(boolean enable) {
    mCompany.setEnabled(enable);
    mUser.setEnabled(enable);
    mPass.setEnabled(enable);

    mLogin.setEnabled(enable);
  }

  /**
   * Show/hide wait indicator.
   *
   * @param wait    Wait on/off
   */
  private void uiWait(boolean wait) {
    // The company field's enabled state serves as the flag, so repeated calls in the same
    // direction return at once. Example: uiWait(true) on an idle form disables all four controls
    // and shows mWait, and a second uiWait(true) then does nothing.
    if (wait != mCompany.isEnabled()) {
      return;
    }

    uiEnable(!wait);
    mWait.setVisibility(wait ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows an error dialog.
   *
   * @param resId    String resource in case of known login error code
   */
  private void dialogError(@StringRes int resId) {
    // The same request code 1 goes to both advance and showForResult, and the result callback
    // passed here does nothing.
    final int requestCode = 1;

    BaseDialogInline.advance(this, requestCode, new BaseDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(resId)
            .setPositiveButton(android.R.string.ok), (instance, which) -> {
    }).showForResult(this, requestCode);
  }

  // ------------------------------------------------------------------------------------------------------------------------------------------------------

}
