/*
 * Ties an options-menu MenuProvider to a Fragment's lifecycle: the provider is added to the
 * Fragment's activity on resume and removed on pause, and the observer unregisters itself on
 * destroy. The menu is built either by inflating a menu resource or by a creator callback,
 * optionally after clearing what is already there. Item selection and preparation go to the given
 * callbacks. Every callback and lifecycle action swallows its exceptions, and an owner that is not
 * a Fragment only logs an error.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.logger.Logger;

public class YfMenu implements DefaultLifecycleObserver {
	
	private static final String TAG = "YFOptionsMenu";
	
	public enum CreateStrategy {
		CLEAR,  // onCreate() is cleared first
		EXPAND  // onCreate() is not cleared; created elements are added to the already existing ones.
	}
	
	/**
	 * True only for CLEAR. EXPAND leaves the items already in the menu.
	 */
	private final boolean mClearOnCreate;
	private final int mMenuRes;

	private final BiConsumer<Menu, MenuInflater> mCreator;
	private final Supplier<MenuItem, Boolean> mSelector;
	private final Consumer<Menu> mPreparation;
	
	private final MenuProvider mProvider = new MenuProvider() {
		@Override
		public void onCreateMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater) {
			if(mClearOnCreate)
				menu.clear();

			// The creator, when set, replaces resource inflation. The constructors that take a
			// creator set mMenuRes to 0.
			if(mCreator == null)
				menuInflater.inflate(mMenuRes, menu);
			else {
                try {
                    mCreator.consume(menu, menuInflater);
                } catch (Throwable ignore) { }
            }
		}
		
		@Override
		public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            try {
                // A null selector or a null Boolean result throws inside the try and is reported
                // as false, meaning the item was not handled.
                return mSelector.supply(menuItem);
            } catch (Throwable ignore) { }
            return false;
		}
		
		@Override
		public void onPrepareMenu(@NonNull final Menu menu) {
			if(mPreparation != null) {
                try {
                    mPreparation.consume(menu);
                } catch (Throwable ignore) { }
            }
		}
	};
	
	// =================================================================================================================

    public YfMenu(final CreateStrategy createStrategy, final int menuResId,
			final Supplier<MenuItem, Boolean> selector, final Consumer<Menu> preparator) {
		
		mClearOnCreate = createStrategy == CreateStrategy.CLEAR;
		mCreator = null;
		mMenuRes = menuResId;
		mSelector = selector;
		mPreparation = preparator;
	}

    public YfMenu(final CreateStrategy createStrategy, final BiConsumer<Menu, MenuInflater> creator,
			final Supplier<MenuItem, Boolean> selector, final Consumer<Menu> preparator) {
		
		mClearOnCreate = createStrategy == CreateStrategy.CLEAR;
		mCreator = creator;
		mMenuRes = 0;
		mSelector = selector;
		mPreparation = preparator;
	}

    public YfMenu(final CreateStrategy createStrategy, final BiConsumer<Menu, MenuInflater> creator,
                final Supplier<MenuItem, Boolean> selector) {
        this(createStrategy, creator, selector, null);
    }

    public YfMenu(final CreateStrategy createStrategy, final int menuResId,
            final Supplier<MenuItem, Boolean> selector) {
        this(createStrategy, menuResId, selector, null);
    }
	
	@Override
	public void onResume(@NonNull LifecycleOwner owner) {
		// Adding on resume and removing on pause keeps the provider registered only while the
		// Fragment is resumed.
		sureCall(owner, (fragment) -> fragment.requireActivity().addMenuProvider(mProvider));
	}
	
	@Override
	public void onPause(@NonNull LifecycleOwner owner) {
		sureCall(owner, (fragment) -> fragment.requireActivity().removeMenuProvider(mProvider));
	}
	
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		owner.getLifecycle().removeObserver(this);
	}
	
	private static void sureCall(final LifecycleOwner owner, final Consumer<Fragment> consumer) {
		// Any other owner, such as an Activity, gets no menu. A requireActivity failure on a
		// detached Fragment is swallowed by the catch.
		final Fragment fragment  = owner instanceof Fragment ? (Fragment) owner : null;
		
		if(fragment != null) {
            try {
                consumer.consume(fragment);
            } catch (Throwable ignore) { }
        }
		else
			Logger.get().e(TAG, "LifecycleOwner is not a Fragment!");
	}
}
