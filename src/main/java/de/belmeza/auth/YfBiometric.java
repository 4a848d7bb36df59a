/*
 * Gates a fragment's UI behind a biometric or device-credential prompt and manages a reset PIN
 * that can switch the gate off. One BioState in mLockedState is shared by onGUICreated, the
 * lifecycle callbacks, the prompt callbacks and the PIN dialogs, and it survives recreation
 * through the Bundle. Every outcome reaches the host through mOnUnlock, whose Boolean is true for
 * locked and false for unlocked. The static checkAndActivate path checks device readiness and asks
 * for a reset PIN twice. Everything is skipped whenever isAvailable or the useBiometricAuth
 * setting is false.
 */
package de.belmeza.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;

public class YfBiometric<UI extends Fragment> implements DefaultLifecycleObserver
{
	/**
	 * Coarse readiness derived by currentSystemState; every failure code, including unknown ones,
	 * collapses into ERROR.
	 */
	private enum AuthSystemState { READY_TO_USE, NONE_ENROLLED, ERROR }

	/**
	 * LOCKED waits for a prompt, PROGRESS_UNLOCK_UI means the prompt was shown,
	 * PROGRESS_SETTING_UI means enrolment was launched and onBiometricEnrollCompleted is awaited,
	 * and UNLOCKED lets the UI through. Ordinals are what gets saved, so reordering the constants
	 * changes how saved bundles decode.
	 */
	private enum BioState 
   {
      UNLOCKED, LOCKED, PROGRESS_UNLOCK_UI, PROGRESS_SETTING_UI;
      
      private static BioState from(Bundle savedInstanceState, BioState fallback)
      {
         // A missing key reads as UNLOCKED's ordinal, so fallback is returned only for a stored
         // number that matches no constant, such as 7.
         final int saved = savedInstanceState.getInt(PARAM_LAST_BIO_STATE, UNLOCKED.ordinal());

         for(BioState val : values())
            if ( val.ordinal() == saved )
               return val;

      	return fallback;
      }
   }

	/**
	 * Every entry point checks this together with the useBiometricAuth setting; when either is
	 * false the instance ends up unlocked.
	 */
	public  static boolean isAvailable() { return Build.VERSION.SDK_INT >= 9999; }

	/**
	 * Receives the fragment and true for locked or false for unlocked on every transition the
	 * prompt, lifecycle or PIN dialog produces.
	 */
	private final   BiConsumer<UI, Boolean> mOnUnlock;
	/**
	 * Receives the enroll settings intent; if it throws, onGUICreated drops the lock.
	 */
	private final   Consumer<Intent>        mOnLaunchBiometricEnroll;

	private final   int      mTitleRes, mSubTitleRes;
	/**
	 * Single mutable state read and written by every callback of this instance.
	 */
	private         BioState mLockedState;

	/**
	 * Prefixed with the class name so the key does not clash with the host fragment's own bundle
	 * keys.
	 */
	private static final String PARAM_LAST_BIO_STATE   = YfBiometric.class.getName() + ".last.bio.state";

	/**
	 * Checks strong biometrics or device credential together, the same combination the prompt and
	 * the enroll intent use, so readiness matches what the prompt will accept.
	 */
	private static AuthSystemState currentSystemState(Context ctx)
	{
		return switch(BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL))
         {
         	case BiometricManager.BIOMETRIC_SUCCESS                -> AuthSystemState.READY_TO_USE;
         	case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED    -> AuthSystemState.NONE_ENROLLED;
         	case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE      -> AuthSystemState.ERROR;
         	case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE   -> AuthSystemState.ERROR;
         	case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> AuthSystemState.ERROR;
         	case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED      -> AuthSystemState.ERROR;
         	case BiometricManager.BIOMETRIC_STATUS_UNKNOWN         -> AuthSystemState.ERROR;
         	default -> AuthSystemState.ERROR;
			};
   }
	
	/**
	 * Runs action only when the owner is a Fragment, cast unchecked to UI; anything thrown inside
	 * is discarded, so a lifecycle callback does not propagate it.
	 */
	private void retrieveParent(@NonNull LifecycleOwner source, @NonNull Consumer<UI> action)
	{
		try
		{
			if (source instanceof Fragment)
				action.consume( (UI) source );
		}
		catch(Throwable ignore) {}
	}
	
	public YfBiometric(BiConsumer<UI, Boolean> unlockedCallback, Consumer<Intent> launchBioEnroll, int titleRes, int subTitleRes)
   {
		mOnUnlock                = unlockedCallback;
		mOnLaunchBiometricEnroll = launchBioEnroll;
		// Starts LOCKED only when the feature is on, so the first onGUICreated prompts; otherwise
		// the UI starts open.
		mLockedState             = isAvailable() && ConfigurationManager.Worktime.useBiometricAuth() ? BioState.LOCKED : BioState.UNLOCKED;

		mTitleRes    = titleRes;
		mSubTitleRes = subTitleRes;
   }
	
	/**
	 * Use as soon as CreateView occur
    * @return if locked or not
    */
	public boolean onGUICreated(@NonNull UI activity, Bundle savedInstanceState)
   {

		// A restored state replaces the constructor's LOCKED, so a saved PROGRESS_SETTING_UI keeps
		// waiting for enrolment instead of launching settings again. An instance that is already
		// UNLOCKED is never relocked from the bundle.
		if(mLockedState != BioState.UNLOCKED && savedInstanceState != null )
			mLockedState = BioState.from(savedInstanceState, mLockedState);

		if(mLockedState != BioState.UNLOCKED)
		{
			// LOCKED with READY_TO_USE shows the prompt and returns true; LOCKED with
			// NONE_ENROLLED launches enrolment and returns true; ERROR unlocks and returns false.
			switch(currentSystemState(activity.requireContext()))
			{
				case READY_TO_USE ->
				{
					mLockedState = BioState.PROGRESS_UNLOCK_UI;
					
					showBiometricPrompt(activity);
				}
				case NONE_ENROLLED ->
				{
					// Only the pass from LOCKED launches settings; in either PROGRESS state the
					// state is kept, so the screen stays locked without a second launch.
					if( mLockedState == BioState.LOCKED )
					{
						mLockedState = BioState.PROGRESS_SETTING_UI;

						final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

						// If the launcher throws, the lock is dropped so the screen is not left
						// locked with no way to enrol.
						try { mOnLaunchBiometricEnroll.consume(enrollIntent); } catch(Throwable t) { mLockedState = BioState.UNLOCKED; }
					}
				}
				case ERROR -> mLockedState = BioState.UNLOCKED;
				default -> mLockedState = BioState.UNLOCKED;
			}
		}

      // isLocked also clears the state if the setting was switched off in the meantime.
      return isLocked();
   }

	private void showBiometricPrompt(@NonNull UI activity)
	{
		// Error and a rejected attempt both set LOCKED and report true; only success reports
		// false. LOCKED makes the next onResume show the prompt again.
		new BiometricPrompt(activity, new ChainableFuture.GuiExecutor(), new BiometricPrompt.AuthenticationCallback()
		{
			@Override
			public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
			{
				// BiometricPrompt also reports user cancellation here, so cancelling lands in
				// LOCKED as well.
				mLockedState = BioState.LOCKED;

				// Exceptions from the host callback are swallowed, leaving the state set above in
				// effect.
				try { mOnUnlock.consume(activity, true); } catch(Throwable ignore){ }
			}

			@Override
			public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
			{
				mLockedState = BioState.UNLOCKED;

				try { mOnUnlock.consume(activity, false);} catch(Throwable ignore){ }
			}

			@Override
			public void onAuthenticationFailed()
			{
				mLockedState = BioState.LOCKED;

				try { mOnUnlock.consume(activity, true);  } catch(Throwable ignore){ }
			}
		}).authenticate(new BiometricPrompt.PromptInfo.Builder()
				                .setTitle(activity.getString(mTitleRes))
				                .setSubtitle(activity.getString(mSubTitleRes))
				                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG|BiometricManager.Authenticators.DEVICE_CREDENTIAL)
				                .build());
	}

	/**
	 * Only LOCKED re-prompts; the PROGRESS states are left alone, so a prompt or settings screen
	 * already in flight is not duplicated. The host is told true first, so it stays locked even
	 * when the device is no longer ready and no prompt appears.
	 */
	@Override public void onResume (@NonNull LifecycleOwner owner)
	{
		if( isAvailable() && ConfigurationManager.Worktime.useBiometricAuth() )
		{
			if( mLockedState == BioState.LOCKED )
			{
				retrieveParent(owner, activity -> {
					mOnUnlock.consume(activity, true);

					if(currentSystemState(activity.requireContext()) == AuthSystemState.READY_TO_USE )
					{
						mLockedState = BioState.PROGRESS_UNLOCK_UI;

						showBiometricPrompt(activity);
					}
				});
			}
		}
	}

	@Override public void onStop(@NonNull LifecycleOwner owner)
	{
		if( isAvailable() && ConfigurationManager.Worktime.useBiometricAuth() )
		{
			if( mLockedState == BioState.UNLOCKED )
			{
				retrieveParent(owner, activity -> {
					// A configuration change such as rotation does not lock, so it does not demand
					// re-authentication.
					if( !activity.requireActivity().isChangingConfigurations() )
						mLockedState = BioState.LOCKED; // Silent lock, the prompt follows on resume
				});
			}
		}
	}

	@Override public void onDestroy(@NonNull LifecycleOwner owner)
	{
		// Detaches so the destroyed owner's lifecycle no longer holds this observer.
		owner.getLifecycle().removeObserver(this);
	}

	/**
	 * Stores the current lock state.
    */
	public void onSaveInstanceState(@NonNull Bundle outState)
   {
      // Save only, if required
      if( isAvailable() && ConfigurationManager.Worktime.useBiometricAuth() )
         outState.putInt(PARAM_LAST_BIO_STATE, mLockedState.ordinal());
   }

	/**
	 * Unlocks when biometric auth is unavailable or disabled.
	 * @return Locked Status
	 */
	public boolean isLocked()
	{
		if ( mLockedState == BioState.UNLOCKED )
			return false;

		// Switching the setting off clears the lock here as a side effect, so later calls return
		// false at the first check.
		if( !isAvailable() || !ConfigurationManager.Worktime.useBiometricAuth() )
			mLockedState = BioState.UNLOCKED;

		return mLockedState != BioState.UNLOCKED;
	}

	/**
	 * Sets the lock state after returning from another activity.
	 * @param lockedRequested whether the UI is to be locked
	 */
	public void onBackFromAnotherActivity(boolean lockedRequested)
	{
		// Simple transfer
		if(isAvailable()
				&& ConfigurationManager.Worktime.useBiometricAuth() && lockedRequested)
			mLockedState = BioState.LOCKED;
		else
			mLockedState = BioState.UNLOCKED;
	}

	/**
	 * Called when the enroll settings finished. Shows the prompt if biometric auth is ready now.
	 */
	public void onBiometricEnrollCompleted(@NonNull UI activity)
	{
		// Acts only on the PROGRESS_SETTING_UI left by onGUICreated; in any other state enrolment
		// was not started by this instance.
		if( isAvailable() 
				&& ConfigurationManager.Worktime.useBiometricAuth()
				&& mLockedState == BioState.PROGRESS_SETTING_UI )
		{
			// Reports locked first; if nothing usable was enrolled the state stays LOCKED and the
			// next onResume rechecks readiness.
			mLockedState = BioState.LOCKED;

			try
			{
				mOnUnlock.consume(activity, true);
			}
			catch(Throwable ignore) { }
			
			if( currentSystemState(activity.requireContext()) == AuthSystemState.READY_TO_USE )
			{
				mLockedState = BioState.PROGRESS_UNLOCK_UI;
				
				showBiometricPrompt(activity);
			}
		}
	}

	/**
	 * Accepts the reset PIN stored by inputBiometricPin as an alternative way to unlock. A wrong
	 * or blank entry reopens the dialog through runAsyncUI; the negative button leaves the state
	 * unchanged, so the screen stays locked.
	 */
	public void unlockWithPin(@NonNull UI activity)
	{
		BaseDialogInline.advance(activity, 1, new BaseInputDialog.Builder(activity)
			.setInputMaxLength(6)
			.setInputCanBeEmpty(false)
			.setInputImeOption(EditorInfo.IME_ACTION_DONE)
			.setInputInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)
			.setScanButtons(0)
			.setMessage(R.string.wt_single_biometric_auth_reset_pin)
			.setTitle(R.string.wt_single_do_authenticate)
			.setBlockNfc(true)
			.setCancelable(false)
			.setCancelableByNav(false)
			.setPositiveButton(android.R.string.ok)
			.setNegativeButton(android.R.string.cancel),
			(base, result) -> {

				if( result.action() == BaseDialog.ACTION_POSITIVE )
				{
					if(!result.content().isBlank() && ConfigurationManager.Worktime.biometricResetPin().equals(result.content()))
					{
						// A match turns the feature off and clears the PIN, so isLocked and the
						// lifecycle checks all see it disabled afterwards.
						ConfigurationManager.Worktime.useBiometricAuth(false);
						ConfigurationManager.Worktime.biometricResetPin("");

						mLockedState = BioState.UNLOCKED;

						// The callback receives the dialog's fragment base rather than the
						// activity argument.
						mOnUnlock.consume(base, false);
					}
					else
						ChainableFuture.runAsyncUI(() -> unlockWithPin(base));
				}
			})
			.showForResult(null, 1);
	}

	/**
	 *
	 * @param caller Calling fragment
	 * @param onActivateGrantedIntentRequired Receives the intent of the enroll settings
	 * @param onActivateGranted Receives whether biometric auth is activated
	 */
	public static <F extends Fragment> void checkAndActivate(@NonNull F caller, BiConsumer<F, Intent> onActivateGrantedIntentRequired, BiConsumer<F, Boolean> onActivateGranted)
	{
		boolean forceDeactivated = !isAvailable();

		// forceDeactivated is reassigned inside the condition: unavailable stays true and skips
		// the rest; available but disabled sets it true there; available and enabled leaves it
		// false and enters the switch.
		if( !forceDeactivated && !(forceDeactivated = !ConfigurationManager.Worktime.useBiometricAuth()) )
		{
			switch(currentSystemState(caller.requireContext()))
			{
				case NONE_ENROLLED -> {
					// Not enrolled: the rejection offers a settings button that hands the enroll
					// intent to onActivateGrantedIntentRequired, and the feature is switched off
					// now.
					showBiometricReject(caller, caller.getString(R.string.wt_single_biometric_rejected_none_enrolled), onActivateGrantedIntentRequired);

					forceDeactivated = true;
				}
				case READY_TO_USE -> {
					// Ready: the outcome is reported by the two-round PIN dialog, not by the block
					// below.
					inputBiometricPin(caller, null, onActivateGranted);
				}
				case ERROR -> {
					// A null handler means this rejection shows no settings button.
					showBiometricReject(caller, caller.getString(R.string.wt_single_biometric_rejected_error), null);

					forceDeactivated = true;
				}
			}
		}

		// Reached when the device is unavailable, the setting is disabled, or the device is not
		// enrolled or reports an error; the setting and PIN are cleared and false is reported.
		if( forceDeactivated )
		{
			ConfigurationManager.Worktime.useBiometricAuth(false);
			ConfigurationManager.Worktime.biometricResetPin("");

			try
			{
				onActivateGranted.consume(caller, false);
			}
			catch(Throwable ignore) { }
		}
	}

	private static <F extends Fragment> void showBiometricReject(@NonNull F caller, String msg, BiConsumer<F, Intent> onNeutral)
	{
		BaseDialog.Builder builder = new BaseDialog.Builder(caller)
				                             .setTitle(R.string.wt_single_do_authenticate)
				                             .setMessage(msg)
				                             .setPositiveButton(android.R.string.ok);

		// The settings button is added only with a handler, so ACTION_NEUTRAL can arrive only when
		// onNeutral exists.
		if( onNeutral != null )
			builder.setNeutralButton(R.string.settings);

		BaseDialogInline.advance(caller, 1, builder,
				(base, result) -> {
					if( result.action() == BaseDialog.ACTION_NEUTRAL )
					{
						if( onNeutral != null )
							onNeutral.consume(base, new Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL));
					}
				}
		)
		.showForResult(null, 1);

	}

	/**
	 * Two rounds: with pinChecker null the entry is carried into a second dialog as pinChecker,
	 * and the second entry must equal it. Example: 1234 then 1234 stores 1234 and reports true;
	 * 1234 then 4321, or a blank entry in either round, restarts at the first round.
	 */
	private static <F extends Fragment> void inputBiometricPin(@NonNull F caller, String pinChecker, BiConsumer<F, Boolean> onSuccess)
	{
		BaseDialogInline.advance(caller, 1,
		                         new BaseInputDialog.Builder(caller)
				                                  .setInputMaxLength(6)
				                                  .setInputCanBeEmpty(false)
				                                  .setInputImeOption(EditorInfo.IME_ACTION_DONE)
				                                  .setInputInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)
				                                  .setScanButtons(0)
				                                  .setMessage(pinChecker == null ? R.string.wt_single_biometric_auth_reset_pin : R.string.wt_single_biometric_auth_reset_pin_once_more)
				                                  .setTitle(R.string.wt_single_do_authenticate)
				                                  .setBlockNfc(true)
				                                  .setCancelable(false)
				                                  .setCancelableByNav(false)
				                                  .setPositiveButton(android.R.string.ok)
				                                  .setNeutralButton(android.R.string.cancel),
		                         (dialogFragment, result) -> {

			                         if( result.action() == BaseDialog.ACTION_POSITIVE )
			                         {
				                         if(result.content().isBlank() || pinChecker != null && !pinChecker.equals(result.content()))
				                         {
					                         ChainableFuture.runAsyncUI(() -> inputBiometricPin(dialogFragment, null, onSuccess));
				                         }
				                         else
				                         if (pinChecker == null)
				                         {
					                         ChainableFuture.runAsyncUI(() -> inputBiometricPin(dialogFragment, result.content(), onSuccess));
				                         }
				                         else
				                         {
					                         // Only the confirmed PIN is stored here; the
					                         // useBiometricAuth setting is not changed on success.
					                         ConfigurationManager.Worktime.biometricResetPin(result.content());

					                         try
					                         {
						                         onSuccess.consume(dialogFragment, true);
					                         }
					                         catch(Throwable ignore) { }
				                         }
			                         }
			                         else
			                         {
                                 // Cancel is the neutral button here, so any non-positive action
                                 // switches the feature off, clears the PIN and reports false.
                                 ConfigurationManager.Worktime.useBiometricAuth(false);
			                         ConfigurationManager.Worktime.biometricResetPin("");

                                 try
                                 {
                                    onSuccess.consume(dialogFragment,false);
                                 }
                                 catch(Throwable ignore) { }
			                         }
		                         }
		)
		.showForResult(null, 1);
	}
}
