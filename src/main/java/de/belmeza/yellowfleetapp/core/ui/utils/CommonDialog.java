/*
 * Asks the user to confirm and, on yes, resets every automatism use case plus the double-booking
 * prompt. Each reset returns a future, and all of them are joined so that one success toast or one
 * error handler follows for the whole batch.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.Automatism;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommonDialog
{
	/**
	 * Fragt nach und setzt nach Bestätigung alle Automatismen zurück
	 * 
	 * @param ctx Kontext
	 * @param sourceClass Quell-Klasse
	 */
	public static void automatismReset(@NonNull Context ctx, String sourceClass)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DarkAlertDialogStyle);
		builder.setTitle(R.string.settings);
		// External connections get the single-module wording; every other connection type gets the
		// reset-all wording.
		builder.setMessage((ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL ? R.string.automatism_reset_single_modul : R.string.automatism_reset_all_confirm));

		// Back or outside taps do not close the dialog, so only yes or no can.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.yes, (dialog, which) -> {

			List<ChainableFuture<?>> global = new ArrayList<>();
			for (Automatism.UseCase item : Automatism.UseCase.values())
				global.add(item.set(false));

			global.add(Utils.resetDoubleBookingAsking(null));

			// allOf completes only after every future completes. Any failure skips the success
			// toast and reaches Logger.onFailedResult, which is tagged with sourceClass and given
			// an error toast.
			ChainableFuture.allOf(global.toArray(new ChainableFuture[0])) //
				.thenAcceptAsync(item -> AppUtils.successToast(ctx.getString(R.string.automatism_reset_all_result), true)) //
				.whenCompleteAsync(Logger.onFailedResult(sourceClass, "automatismReset()", item -> AppUtils.toast(R.string.error, false)));

		});

		// A null listener still closes the dialog, with nothing reset.
		builder.setNegativeButton(R.string.no, null);

		builder.show();
	}
}
