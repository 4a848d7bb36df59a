/*
 * Shows a location permission screen for the GPS approval state passed in the hosting activity's
 * intent. It either closes into the home activity or guides the user through permission requests
 * until the state no longer needs attention. The action button, the warning dialog on back press
 * and both activity-result launchers all lead into onGrantPermissions, which resets the permission
 * cache and asks Gps.toggleLocationApproval what to request next. When there is nothing to
 * request, the approval state is re-read in the background, and then the text, the button and
 * mLastState follow it or the screen closes. mBusy is shared across these paths and blocks new
 * requests while a re-read runs.
 */
package de.belmeza.yellowfleetapp.core.gps.ui;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static de.belmeza.yellowfleetapp.core.gps.Gps.SettingLocationState.ALL_OK;
import static de.belmeza.yellowfleetapp.core.gps.Gps.SettingLocationState.DISABLED_BY_DISPATCHER;
import static de.belmeza.yellowfleetapp.core.gps.Gps.SettingLocationState.DISABLED_BY_USER;
import static de.belmeza.yellowfleetapp.core.gps.Gps.SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM;
import static de.belmeza.yellowfleetapp.core.gps.Gps.SettingLocationState.ENABLED_BY_USER_PERMISSION_ALARM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import de.belmeza.api.ApiUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class ApprovalFragment extends Fragment
{
	private static final String TAG = "GpsTracker_UI_Fragment";

	/**
	 * Resource id of the theme's yfSolidColor, or R.color.highlight when the theme lacks it; it is
	 * handed to Gps.toggleLocationApproval on every request.
	 */
	private int mColorHighlight;

	private TextView  mBtnAction;
	private TextView  mStateText;

	/**
	 * Read from the intent in onViewCreated and replaced after each re-read that keeps the screen
	 * open; back-press handling and the warning dialog text depend on it.
	 */
	private Gps.SettingLocationState mLastState = null;
	/**
	 * Set while a background re-read runs; onGrantPermissions returns at once and back press skips
	 * the warning while it is set.
	 */
	private boolean                  mBusy      = false;

	public ApprovalFragment()
	{
		super(R.layout.gps_approval_ui);
	}

	@Override
	public void onAttach(@NonNull Context context)
    {
		super.onAttach(context);

		Lifecycle lifecycle = getLifecycle();
        // Both launchers are added as lifecycle observers here in onAttach, so they are in place
        // before the fragment is created and before either can be launched.
        lifecycle.addObserver(mOpenPermissions);
        lifecycle.addObserver(mPermissionLauncher);
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get main colors from activity
		BaseActivity activity = (BaseActivity) requireActivity();

		TypedArray styled = activity.obtainStyledAttributes(new int[] { R.attr.yfSolidColor });
		// The TypedArray must be recycled once the single attribute has been read.
		mColorHighlight   = styled.getResourceId(0x00, R.color.highlight);
		styled.recycle();

		// Back press is always consumed. In the two alarm states it shows the warning instead of
		// leaving, unless a re-read is running. In any other state the screen closes, and for
		// DISABLED_BY_DISPATCHER the acknowledgement is stored first, so onViewCreated closes at
		// once the next time that state arrives.
		activity.setOnBackPressListener(() -> {
			if((mLastState == ENABLED_BY_DISPATCHER_PERMISSION_ALARM) ||
			   (mLastState == ENABLED_BY_USER_PERMISSION_ALARM))
			{
				if(!mBusy)
				{
					warningOnExit();
				}
			}
			else
			{
				if(mLastState == DISABLED_BY_DISPATCHER)
				{
					ConfigurationManager.Gps.approvalOnDisable(true);
				}
				closeMe();
			}
			return true;
		});
	}

	/**
	 * Removes the back-press listener so the activity no longer routes back presses into this
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy()
	{
		((BaseActivity) requireActivity()).setOnBackPressListener(null);
		super.onDestroy();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		// Get the surface state
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// From Tiramisu on, the typed overload is used; older versions need the cast on the
			// deprecated call. A missing extra gives null, which falls to closeMe below.
			mLastState = requireActivity().getIntent().getSerializableExtra(ApprovalSurface.EXTRA_APPROVAL_STATE, Gps.SettingLocationState.class);
		}
		else
		{
			//noinspection deprecation
			mLastState = (Gps.SettingLocationState) requireActivity().getIntent().getSerializableExtra(ApprovalSurface.EXTRA_APPROVAL_STATE);
		}

		Logger.get().d(TAG, "Open approval fragment on state: " + mLastState);

		mStateText = view.findViewById(R.id.state_text);
		mBtnAction = view.findViewById(R.id.grant_permissions);

		// The screen stays open only in the two alarm states, or when dispatcher disabling has not
		// yet been acknowledged; every other state goes straight to the home activity.
		if((mLastState == ENABLED_BY_USER_PERMISSION_ALARM) ||
		   (mLastState == ENABLED_BY_DISPATCHER_PERMISSION_ALARM) ||
		  ((mLastState == DISABLED_BY_DISPATCHER) && (!ConfigurationManager.Gps.approvalOnDisable())))
		{
			mStateText.setText(mLastState.description());

			if(mLastState == DISABLED_BY_DISPATCHER)
			{
				// Other states keep the button text from the layout.
				mBtnAction.setText(R.string.gps_approval_action_on_disabling);
			}
			// A button press requests an audit; launcher results re-enter later with false.
			mBtnAction.setOnClickListener(v -> onGrantPermissions(true));
		}
		else
		{
			closeMe();
		}
	}

	/*********************************************************************************************************************************
	 * Launcher
	 *********************************************************************************************************************************/

	/* Open surface for permission requests */
	private final Contracts.Registration<Intent, ActivityResult> mOpenPermissions = new Contracts.Registration<>(
		ActivityResultContracts.StartActivityForResult::new,
		result -> onGrantPermissions(false));

	/* Launcher for permission requests */
	private final Contracts.Registration<String, Boolean>  mPermissionLauncher = new Contracts.Registration<>(
		ActivityResultContracts.RequestPermission::new,
		result -> onGrantPermissions(false));

	/* Run permission requests only once */
	private final AtomicBoolean                            mPermissionLauncherStarted = new AtomicBoolean(false);

	/* Buttons have been pressed or a permission result has arrived */
	private void onGrantPermissions(boolean performAudit)
	{
		// Button presses and launcher results that arrive during a re-read are dropped.
		if(mBusy)
		{
			return;
		}

		// Reset caches
		Permissions.get().resetPermissionCache();

		// Trigger audit to known state
		Gps.toggleLocationApproval(performAudit, this, mColorHighlight, (fragment, approval) ->
		{
			// A null approval means there is nothing to request. The state is re-read with a
			// forced cache and the UI follows it. mBusy is cleared on the branch that keeps the
			// surface open and when the state lookup fails.
			if(approval == null)
			{
				fragment.mBusy = true;
				final BaseDialogInline.CurrentDialog surface = new BaseDialogInline.CurrentDialog();

				// UI busy surface, operation in background
				BaseDialogInline.openProgressDialog(fragment, surface, R.string.wait_collect_data)
					.thenApplyAsync(ignored -> Gps.retrieveSettingApproval(ApiUtils.CacheDefines.FORCED).get())
					.whenCompleteUI((state, exc) ->
					{
						// Get relevant UI elements
						final AppCompatActivity activity = surface.dismiss();
						if(state != null)
						{
							// The instance is fetched from the activity's fragment manager by the
							// tag ApprovalSurface assigns, and all UI updates go to that instance.
							final ApprovalFragment inst = (ApprovalFragment) activity.getSupportFragmentManager().findFragmentByTag(ApprovalFragment.class.getName());
							if(inst != null)
							{
								// Same close rule as in onViewCreated, applied to the freshly read
								// state; when the screen closes, mBusy stays set.
								if((state == DISABLED_BY_USER) || (state == ALL_OK) || ((state == DISABLED_BY_DISPATCHER) && (ConfigurationManager.Gps.approvalOnDisable())))
								{
									inst.closeMe();
								}
								else
								{
									inst.mLastState = state;

									inst.mStateText.setText(state.description());

									if(state == DISABLED_BY_DISPATCHER)
									{
										inst.mBtnAction.setText(R.string.gps_approval_action_on_disabling);
									}
									else
									{
										// Any other remaining state sets the button to the
										// settings label.
										inst.mBtnAction.setText(R.string.gps_settings);
									}
									inst.mBusy = false;
								}
							}
							else throw new IllegalStateException("Fragment is not available");
						}
						else
						{
							fragment.mBusy = false;
						}
					})
					.whenCompleteAsync(Logger.onFailedResult(TAG, "onGrantPermissions failed"));
			}
			else
			{
				String  ACCESS_FINE;
				boolean APPLY_SETTINGS;

				// HIGH approval from Android Q on always opens the app settings screen, because
				// APPLY_SETTINGS is true on this branch.
				if((approval) == Gps.LocationApproval.ENABLED_BY_DISPATCHER_HIGH && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
				{
					ACCESS_FINE     = ACCESS_BACKGROUND_LOCATION;
					APPLY_SETTINGS  = true;
				}
				else
				{
					ACCESS_FINE     = ACCESS_FINE_LOCATION;
					// From Q on, any approval other than LOW gets the runtime dialog every time.
					// Otherwise the first request uses the dialog and getAndSet marks it started,
					// and every later one opens app settings; for example, LOW on Q shows the
					// dialog on the first pass and settings on the second. Short-circuit
					// evaluation means the flag is touched only on that path.
					APPLY_SETTINGS  = !((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (approval != Gps.LocationApproval.ENABLED_BY_DISPATCHER_LOW)) || !mPermissionLauncherStarted.getAndSet(true));
				}

				if(APPLY_SETTINGS)
				{
					// Open app settings surface
					fragment.mOpenPermissions.launch(AppUtils.combineLauncher(fragment.requireContext(), ACTION_APPLICATION_DETAILS_SETTINGS));
				}
				else
				{
					// Open permission launcher
					fragment.mPermissionLauncher.launch(ACCESS_FINE);
				}
			}
		});
	}

	/* Warning before leaving the surface */
	private void warningOnExit()
	{
		// The dialog is shown with request code 1, and its result callback reruns
		// onGrantPermissions with an audit.
		BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
				.setTitle(R.string.permission_dlg_title)
				.setMessage(mLastState.description())
				.setPositiveButton(android.R.string.ok),
				(frg, result) -> frg.onGrantPermissions(true))
			.showForResult(this, 1);
	}

	/* Close this surface */
	private void closeMe()
	{
		try
		{
			Context context = YellowFleetApp.getAppContext();
			Logger.get().d(TAG, "Try to launch the main UI.");

			// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK;
			// FLAG_ACTIVITY_CLEAR_TASK clears the existing task before the home activity starts.
			Intent start = Intent.makeMainActivity(new ComponentName(context, HomeActivity.class))
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(start);
		}
		catch (Throwable exc)
		{
			// Failures are only logged, so the screen then stays open.
			Logger.get().e(TAG, "Self launch failed", exc);
		}
	}
}
