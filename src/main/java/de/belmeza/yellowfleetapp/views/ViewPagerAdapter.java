/*
 * Supplies a fixed list of fragment pages to a ViewPager, and the list is put together through the
 * nested Builder. Each Page stores a fragment class, a title, an argument bundle and an optional
 * callback, and writes its position into the fragment's arguments under ARG_INDEX. After a
 * restore, build() can then bind fragments the FragmentManager already holds back to their
 * positions instead of creating duplicates. getItem returns that bound fragment while the manager
 * still holds it, and otherwise returns an instance from the page's pre-creation cache. findBy
 * walks the pages of a class family and may create fragments as it goes.
 */
package de.belmeza.yellowfleetapp.views;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "ViewPagerAdapter";

    /**
     * Per-position state. mPage is the fragment given to the pager. mPreCreation is an instance
     * made ahead of getItem, for example by findBy, and kept until getItem adopts it, so both
     * paths hand out the same object.
     */
    @SuppressWarnings("rawtypes")
    private static class Page<F extends Fragment> {
        /**
         * Key under which a page's position is stored in its fragment's arguments; init,
         * searchForMe and retrievePosition read it back.
         */
        private static final String          ARG_INDEX = Page.class.getName() + ".index";
        private final        Class<? extends Fragment> mPageClass;
        private              F              mPage      = null;
        /**
         * One bundle per page; this same Bundle object is set as the arguments of every instance
         * the page creates.
         */
        private final        Bundle         mArguments = new Bundle();
        private              F              mPreCreation = null;
        private final        CharSequence   mTitle;
        private final        Consumer<F> mOnInstantiate;

        private Page(@NonNull CharSequence title,
                @NonNull Class<F> pageClass, @Nullable Bundle arguments, @Nullable Consumer<F> onInstantiate) {
            mTitle = title;
            mPageClass = pageClass;
            // putAll copies the mappings, so later puts or removals on the caller's bundle do not
            // reach this page.
            if (arguments != null && ! arguments.isEmpty()) mArguments.putAll(arguments);
            mOnInstantiate = onInstantiate;
        }

        // Takes over a fragment restored by the fragment manager for this position.
        private void init(@NonNull List<Fragment> available, final int index) {

            // A page that is already bound keeps its fragment.
            if (mPage != null) return;
            if (available.isEmpty()) return;

            search_page:
            for (Fragment _page : available) {
                // Requiring equal class names on top of isAssignableFrom limits the match to the
                // exact class, so an instance of a subclass is never taken over.
                if (mPageClass.isAssignableFrom(_page.getClass()) && mPageClass.getName().equals(_page.getClass().getName())) {
                    Bundle args = _page.getArguments();
                    // Fragments without arguments, or with another position, are skipped; the
                    // default of -1 never equals a position assigned by build.
                    if (args != null && args.getInt(ARG_INDEX, -1) == index) {
                        Logger.get().d(TAG, "init(" + index + "): Fragment '" + mPageClass.getSimpleName() + "' found");
                        mPage = (F) _page;
                        // Removing the match binds each fragment to at most one page; the break
                        // right after it keeps the for-each loop from touching the modified list
                        // again.
                        available.remove(_page);
                        // The callback runs on a restored fragment just as on a new one; anything
                        // it throws is dropped so the restore goes on.
                        if (mOnInstantiate != null) {
                            try {
                                mOnInstantiate.consume(mPage);
                            } catch (Throwable ignore) {}
                        }
                        break search_page;
                    }
                }
            }

            // Diagnostic only: a miss is logged once, and only if some remaining fragment carries
            // a position key at all.
            if (Logger.get().isEnabled() && mPage == null) {
                search_log:
                for (Fragment _page : available) {
                    Bundle args = _page.getArguments();
                    if (args != null && args.containsKey(ARG_INDEX)) {
                        Logger.get().d(TAG, "init(" + index + ") Fragment could not be found for class " + mPageClass.getName());
                        break search_log;
                    }
                }
            }
        }

        /**
         * With selfInit, a bound fragment is reused only while the manager still holds that same
         * object at this position. In every other case, including every call without selfInit, the
         * bound fragment is dropped and the pre-created or a newly made instance takes its place.
         */
        private F getOrCreate(final int index, boolean selfInit, final FragmentManager fm) {

            if (mPage != null && ! selfInit) {
                Logger.get().d(TAG, "getOrCreate(" + index + ") Required a Fragment while there is one, class " + mPageClass.getSimpleName());
            }

            if (selfInit && mPage != null) {
                Fragment _page = searchForMe(mPageClass, fm.getFragments(), index);
                // Fragment equality is object identity, so a different instance restored at this
                // position counts as a removal.
                if (_page == null || ! _page.equals(mPage)) {
                    Logger.get().d(TAG, "getOrCreate(" + index + "): Fragment '" + mPageClass.getSimpleName() + "' has been removed by parent, state: " + mPage.getLifecycle().getCurrentState());
                } else {
                    Logger.get().d(TAG, "getOrCreate(" + index + "): Fragment '" + mPageClass.getSimpleName() + "' returned");
                    return mPage;
                }
            }

            // Clearing first is required: preCreation returns mPage whenever it is set, so without
            // this line the stale fragment would come back.
            mPage = null;
            mPage = preCreation(index);
            if (mPage == null) {
                throw new RuntimeException("getOrCreate(" + index + "): Fragment '" + mPageClass.getName() + "' could not be instantiated.");
            }

            // Emptying the cache makes a later recreation build a fresh instance instead of
            // returning the one adopted here again.
            mPreCreation = null;
            return mPage;
        }

        /**
         * Returns the bound fragment if there is one, otherwise the cached instance, creating it
         * on first need; it returns an instance or throws, never null.
         */
        private F preCreation(final int index) {
            if (mPage != null) {
                return mPage;
            } else if (mPreCreation == null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor; a failure
                    // there or in the callback surfaces as the RuntimeException below.
                    mPreCreation = (F) mPageClass.newInstance();
                    // The first position seen stays: a page first created at 2 keeps 2 in its
                    // bundle even if later asked with another index.
                    if (! mArguments.containsKey(ARG_INDEX)) {
                        mArguments.putInt(ARG_INDEX, index);
                    }
                    mPreCreation.setArguments(mArguments);
                    if (mOnInstantiate != null) mOnInstantiate.consume(mPreCreation);
                    Logger.get().d(TAG, "preCreation(" + index + "): Fragment '" + mPageClass.getSimpleName() + "' instantiated");
                } catch (Throwable e) {
                    throw new RuntimeException("preCreation(" + index + "): Fragment '" + mPageClass.getName() + "' could not be instantiated.");
                }
            } else {
                Logger.get().d(TAG, "preCreation(" + index + "): Fragment '" + mPageClass.getSimpleName() + "' returned");
            }
            return mPreCreation;
        }
    }

    private final List<Page<?>> mPages;
    private final FragmentManager mFm;
    private final boolean         mSelfInit;


    private ViewPagerAdapter(FragmentManager fm, List<Page<?>> pages, boolean selfInit) {
        // With this behaviour only the page currently shown reaches the resumed state.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPages = pages;
        mSelfInit = selfInit;
        mFm = fm;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Fragment getItem(int position) {
        // The pager calls this when it needs a fragment for a position; the page decides whether
        // to reuse one or create one.
        return mPages.get(position).getOrCreate(position, mSelfInit, mFm);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mPages.get(position).mTitle;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    /**
     * Returns the first fragment whose exact class is clazz and whose arguments hold position
     * index, or null.
     */
    @SuppressWarnings("unchecked")
    private static <G extends Fragment> G searchForMe(final Class<G> clazz, final List<Fragment> available, final int index) {
        search_page:
        for (Fragment _page : available) {
            if (clazz.isAssignableFrom(_page.getClass()) && clazz.getName().equals(_page.getClass().getName())) {
                Bundle args = _page.getArguments();
                if (args == null || args.getInt(Page.ARG_INDEX, -1) != index) continue search_page;
                return (G) _page;
            }
        }
        return null;
    }

    /**
     * Iterates over the fragments of every page whose class is clazz or a subclass of it. Order
     * of preference: bound page, then a fragment held by the manager, then a pre-created one.
     */
    @SuppressWarnings("rawtypes")
    private static class PageIterator<F extends Fragment> implements Iterator<F> {
        /**
         * List taken from the manager when the iterator is built; it is not refreshed afterwards.
         */
        private final List<Fragment> mAvailable;
        private final List<Page<?>>  mPages;
        private final Class<F>       mOrigin;
        /**
         * Index of the first page not yet returned by next().
         */
        private       int            mCurrentIdx = 0;

        @SuppressWarnings("unchecked")
        private PageIterator(final FragmentManager fm, final Class<F> clazz, final List<Page<?>> pages) {
            mPages = pages;
            mOrigin = clazz;
            mAvailable = fm.getFragments();
        }

        // Looks for the next matching page; advances the cursor only if requested.
        private F fetchNext(final boolean advance) {
            for (int checkIdx = mCurrentIdx; checkIdx < mPages.size(); checkIdx++) {
                Page<?> page = mPages.get(checkIdx);
                // Pages whose class equals or extends the requested one match, so
                // findBy(Fragment.class) visits every page.
                if (mOrigin.isAssignableFrom(page.mPageClass)) {
                    if (page.mPage != null) {
                        if (advance) mCurrentIdx = checkIdx + 1;
                        return (F) page.mPage;
                    } else {
                        F f = (F) ViewPagerAdapter.searchForMe(page.mPageClass, mAvailable, checkIdx);
                        if (f != null) {
                            if (advance) mCurrentIdx = checkIdx + 1;
                            return f;
                        }
                        // This branch always returns because preCreation gives an instance or
                        // throws, so each matching page yields exactly one element, possibly a
                        // fragment created just here.
                        if (advance) mCurrentIdx = checkIdx + 1;
                        return (F) page.preCreation(checkIdx);
                    }
                }
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            // Looks ahead without moving the cursor, but may still create the next page's
            // fragment; next() then gets that same instance from the cache.
            return fetchNext(false) != null;
        }

        @Override
        public F next() {
            F page = fetchNext(true);
            if (page == null) throw new NoSuchElementException();
            return page;
        }
    }


    /**
     * Each call returns a new lazy iterator starting at the first page.
     */
    public <G extends Fragment> Iterator<G> findBy(final Class<G> clazz) {
        return new PageIterator<>(mFm, clazz, mPages);
    }

    @SuppressWarnings("unchecked")
    public static <G extends Fragment> int retrievePosition(final G fragment) {
        Bundle args = fragment.getArguments();
        if (args != null) {
            return args.getInt(Page.ARG_INDEX, -1);
        } else {
            return -1;
        }
    }


    public static class Builder {
        private final List<Page<?>> mPages = new ArrayList<>();
        private final FragmentManager mFm;
        /**
         * When true, build binds restored fragments and getItem checks them against the manager;
         * doNotSelfInit turns off both.
         */
        private boolean mLookingForSaved = true;

        public Builder(final FragmentManager fm) {
            mFm = fm;
        }

        public <T extends Fragment> Builder addPage(final @StringRes int titleRes, @NonNull Class<T> pageClass) {
            // The resource is resolved right away, so the page keeps a fixed string as its title.
            return addPage(YellowFleetApp.getAppContext().getString(titleRes), pageClass);
        }

        public <T extends Fragment> Builder addPage(@NonNull final CharSequence title, @NonNull Class<T> pageClass) {
            mPages.add(new Page<>(title, pageClass, null, null));
            return this;
        }

        public <T extends Fragment> Builder addPage(final @StringRes int titleRes, @NonNull Class<T> pageClass, final Bundle arguments) {
            return addPage(YellowFleetApp.getAppContext().getString(titleRes), pageClass, arguments);
        }

        public <T extends Fragment> Builder addPage(@NonNull final CharSequence title, @NonNull Class<T> pageClass, final Bundle arguments) {
            mPages.add(new Page<>(title, pageClass, arguments, null));
            return this;
        }

        public <T extends Fragment> Builder addPage(final @StringRes int titleRes, @NonNull Class<T> pageClass, @NonNull final Consumer<T> consumer) {
            return addPage(YellowFleetApp.getAppContext().getString(titleRes), pageClass, consumer);
        }

        public <T extends Fragment> Builder addPage(@NonNull final CharSequence title, @NonNull Class<T> pageClass, @NonNull final Consumer<T> consumer) {
            mPages.add(new Page<>(title, pageClass, null, consumer));
            return this;
        }

        public <T extends Fragment> Builder addPage(final @StringRes int titleRes, @NonNull Class<T> pageClass, final Bundle arguments, @NonNull final Consumer<T> consumer) {
            return addPage(YellowFleetApp.getAppContext().getString(titleRes), pageClass, arguments, consumer);
        }

        public <T extends Fragment> Builder addPage(@NonNull final CharSequence title, @NonNull Class<T> pageClass, final Bundle arguments, @NonNull final Consumer<T> consumer) {
            mPages.add(new Page<>(title, pageClass, arguments, consumer));
            return this;
        }

        public Builder doNotSelfInit() {
            mLookingForSaved = false;
            return this;
        }

        public ViewPagerAdapter build() {
            if (mPages.isEmpty()) throw new IllegalArgumentException("No pages defined");

            if (mLookingForSaved) {
                // One list is shared by all pages, so a fragment claimed by an earlier page is
                // gone before the next page searches.
                List<Fragment> savedFragments = mFm.getFragments();
                for (int position = 0; position < mPages.size(); position++) {
                    mPages.get(position).init(savedFragments, position);
                }
            }
            return new ViewPagerAdapter(mFm, mPages, mLookingForSaved);
        }

        /**
         * Number of pages added so far, which is also the position the next addPage call will
         * take.
         */
        public int currentSize() {
            return mPages.size();
        }
    }
}
