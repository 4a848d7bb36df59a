package de.belmeza.yellowfleetapp.core.driver;

import android.content.Context;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.driver.ui.DLCTerminalUI;
import de.belmeza.yellowfleetapp.core.driver.ui.DriverLicenseActivity;
import de.belmeza.yellowfleetapp.core.driver.ui.DriverLicenseFragment;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.ui.BaseScaledActivity;

/**
 * Registration of the module in the module system
 */
public class DLCCommonModule
{
	/**
	 * Registers the module component for the module manager
	 */
	public static ModuleItem register()
	{
		return new DLCItem();
	}

	/**
	 * Definition of an item for the module manager
	 */
	private static class DLCItem extends ModuleItem
	{
		/**
		 * Besides choosing the fragment class, this also switches scaling of DriverLicenseActivity
		 * on or off as a side effect, every time a fragment is instantiated.
		 */
		private static <F extends Fragment> Class<F> determineModel()
		{
			// Get model depending on the configurator
			final boolean isTerminal = MainUIConfigurator.instance().isTerminal();
			// The raw type lets either class be returned as Class<F>. The caller must ask for a
			// type that both classes extend, which is Fragment in instantiateFragment.
			@SuppressWarnings("rawtypes") final Class model = isTerminal ? DLCTerminalUI.class : DriverLicenseFragment.class;

			if(isTerminal)
				BaseScaledActivity.excludeFromScaling(DriverLicenseActivity.class);
			else
				BaseScaledActivity.includeForScaling(DriverLicenseActivity.class);

			// Return the model
			//noinspection unchecked
			return (Class<F>)model;
		}

		private DLCItem()
		{
			super(ModuleManager.EModule.DRIVER_LICENSE.mask(), 70, 1, R.drawable.ic_payment, R.string.driver_license_check_short, DriverLicenseActivity.class, null, DriverLicenseActivity.Observer.class, null);
		}

		@Override
		public String getTitleText(Context context)
		{
			// Takes precedence over resource name resolution
			if(MainUIConfigurator.instance().isTerminal())
			{
				// A null context falls back to the application context, so the terminal title is
				// still resolved.
				if(context == null)
					return YellowFleetApp.getAppContext().getString(R.string.terminal_dlc_name);

				return context.getString(R.string.terminal_dlc_name);
			}

			// Default
			return super.getTitleText(context);
		}

		@Override
		public int getTitleRes()
		{
			// Takes precedence over resource name resolution
			if(MainUIConfigurator.instance().isTerminal())
			{
				return R.string.terminal_dlc_name;
			}

			return super.getTitleRes();
		}

		@Override
		public Fragment instantiateFragment() throws Exception
		{
			return CoreUtils.constructSuperInstance(determineModel(), Fragment.class);
		}
	}
}
