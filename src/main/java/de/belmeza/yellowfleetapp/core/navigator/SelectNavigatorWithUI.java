package de.belmeza.yellowfleetapp.core.navigator;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;

/**
 * Lets the user select or restart the navigator by dialogs
 */
@SuppressWarnings("WeakerAccess")
public class SelectNavigatorWithUI
{
    /**
     * Names are gathered off the UI thread, then a single-choice dialog is shown. With fewer than
     * two navigators available, the UI step ends early through availableCount.
     */
    static public <T extends Fragment> void show(final T fragment, final BiConsumer<T, String> sync)
    {
        // In first step collect the names of the available navigators
        ChainableFuture.produceAsync(SelectNavigatorWithUI::gatherNames)

        // In the second step compose a dialog with all available navigators and let the user choose
        .thenAcceptUI(names ->
        {
            GraphicHelper.ensureActivityBy(fragment);

            // Throws when count is at most 1, which ends the UI step; with exactly one navigator
            // the restart dialog has already been offered.
            Pair<Integer, Integer> rc = availableCount(names, fragment, sync);
            // dlg.first maps a list position to a Navigator.Type ordinal, and dlg.second holds the
            // labels in the same order.
            Pair<Integer[], String[]> dlg = references(rc.first, names);

            BaseDialogInline.advance(fragment, 1,
                                     new BaseDialog.Builder(fragment)
                                             .setTitle(R.string.navigator_selector_title)
                                             .setCancelable(false)
                                             .setSingleChoiceList(false, dlg.second, rc.second)
                                             .setNegativeButton(android.R.string.cancel),

                // In the third step display and act on the user selection
                (context, dia) ->
                {
                    // choice is a position in the compacted list, not a Type ordinal; always map
                    // it through dlg.first.
                    int choice = dia.result();

                    // 7: an entry of the list has been selected
                    if (dia.action() == BaseDialog.ACTION_INPUT && choice>=0 && choice < rc.first)
                    {
                        // At last trigger start of the navigator API object
                        if (Navigator.Type.values()[dlg.first[choice]] != Navigator.get().type())
                        {
                            // Persists the Type ordinal, not the list position. apply() writes to
                            // disk asynchronously, but the in-memory value is visible at once.
                            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                    .edit().putInt(Navigator.PREF_KEY_NAVIGATOR_SELECTION, dlg.first[choice]).apply();

                            Navigator.get().start();
                            // sync receives the label of the newly chosen navigator, looked up by
                            // its ordinal in names.
                            sync.consume(context, names[dlg.first[choice]]);
                        }
                        else
                        {
                            // Picking the navigator that is already active offers a restart
                            // instead of a switch.
                            reconnectWithUI(fragment, names[dlg.first[choice]], sync);
                        }
                    }
                })
                .showForResult(fragment, 1);
        });
    }


    /* Collect the names of all navigator apis, null for those not available */
    public static String[] gatherNames() throws Exception
    {
        // Indexed by Type ordinal; each slot holds a display name, or null when that navigator is
        // not available on this device.
        String[] serviceNames = new String[Navigator.Type.values().length];

        for (Navigator.Type type : Navigator.Type.values())
        {
            Navigator navigator = null;

            // Instantiate only the navigators which are available on this device
            switch (type)
            {
                case GENERIC:
                    // The generic navigator is offered only on devices that are neither Garmin nor
                    // TomTom.
                    if (!Device.get().isGarmin() && !Device.get().isTomTom())
                        navigator = new NavigatorGeneric();
                    break;

                case GARMIN:
                    if (Device.get().isGarmin())
                        navigator = new NavigatorGarmin();
                    break;

                case BRILABEX:
                    // Brilabex is checked before Brilabex Pro; both fill the single BRILABEX slot, so at
                    // most one of them appears.
                    if (NavigatorBrilabex.isBrilabexNavigator())
                        navigator = new NavigatorBrilabex();
                    else if (NavigatorBrilabexPro.isBrilabexNavigator())
                        navigator = new NavigatorBrilabexPro();
                    break;

                case PTV:
                    if (NavigatorPtv.isPtvNavigator())
                        navigator = new NavigatorPtv();
                    break;

                case PTV_G2:
                    if (NavigatorPtvG2.isAvailable())
                        navigator = new NavigatorPtvG2();
                    break;

                case TOMTOM:
                    if (NavigatorTomTomGo.isAvailable())
                        navigator = new NavigatorTomTomGo();
                    break;

                case MAP_TRIP:
                    if (NavigatorMapTrip.isAvailable())
                        navigator = new NavigatorMapTrip();
                    break;

                case LOGIBALL:
                    if (NavigatorLogiBall.isLogiBallNavigator())
                        navigator = new NavigatorLogiBall();
                    break;
            }

            if (navigator != null)
            {
                // Prefer the acquired name, fall back to the navigator's own name
                final ChainableFuture<Navigator.NavData> future = navigator.acquireName();
                // future.get() blocks, which is why this runs in the async producer; an exception
                // from get() propagates out of gatherNames.
                serviceNames[type.ordinal()] = (future != null) ? future.get().name()
                                                                : navigator.navigatorName();
            }
            else
            {
                // An explicit null marks the type as unavailable for availableCount and
                // references.
                serviceNames[type.ordinal()] = null;
            }
        }

        return serviceNames;
    }

    // Count the available services and determine the list index of the current selection
    private static <T extends Fragment> Pair<Integer, Integer> availableCount(String[] names, T fragment, BiConsumer<T, String> sync) throws Exception
    {
        // The ordinal of the active navigator; it is compared against indexes of names.
        final int selection = Navigator.get().type().ordinal();

        int count = 0;
        int select = -1;

        for (int i = 0; i<names.length; i++)
            if (names[i] != null)
            {
                // select becomes the list position among the non-null entries, or stays -1 when
                // the active navigator is unavailable. Example: names [A, null, C] with active
                // ordinal 2 gives count 2 and select 1.
                if (i == selection)
                    select = count;

                ++count;
            }

        if (count > 1)
        {
            return Pair.create(count, select);
        }
        else
        {
            // Do not process further, no need for selection
            if (count == 1)
            {
                for (String name : names)
                {
                    if (name != null)
                    {
                        // With a single navigator there is nothing to choose, so only its restart
                        // is offered.
                        reconnectWithUI(fragment, name, sync);
                        break;
                    }
                }
            }

            // Always thrown when count is 0 or 1 to stop the future chain; with 0 nothing is shown
            // at all.
            throw new InterruptedException("No further processing necessary.");
        }
    }

    // Build the reference lists for the resulting indices
    private static Pair<Integer[], String[]> references(int count, String[] names)
    {
        // Both arrays are compacted to the available entries. Example: names [A, null, C] gives
        // entries [A, C] and refs [0, 2].
        String[] entries = new String[count];
        Integer[] refs = new Integer[count];

        for (int i=0, c=0; i<names.length; i++)
        {
            if (names[i] != null)
            {
                entries[c] = names[i];
                refs[c++] = i;
            }
        }

        return Pair.create(refs, entries);
    }


    // Ask the user to restart the given navigator and restart it on confirmation
    @SuppressWarnings("unchecked")
    static public <T extends Fragment> void reconnectWithUI(T fragment, String name, BiConsumer<T, String> sync)
    {
        // sync is called only when the user confirms with OK; cancel leaves the navigator
        // untouched.
        BaseDialogInline.advance(fragment, 1,
                                 new BaseDialog.Builder(fragment)
                                         .setTitle(R.string.navigator_selector_title)
                                         .setMessage(fragment.getString(R.string.navigator_selector_restart, name))
                                         .setCancelable(false)
                                         .setPositiveButton(android.R.string.ok)
                                         .setNegativeButton(android.R.string.cancel),
                (context, dia) ->
                {
                    // 6: the positive button has been pressed
                    if (dia.action() == BaseDialog.ACTION_POSITIVE)
                    {
                        // At last trigger start of the navigator API object
                        restartNavi();
                        // sync runs right after the restart is scheduled, about 500 ms before
                        // start() is actually called.
                        sync.consume(context, name);
                    }
                })
                .showForResult(fragment, 1);
    }

    // Handle a restart of the navigator with a timeout between the transitions
    private static void restartNavi()
    {
        Navigator.get().stop();
        // start() is posted 500 ms after stop() on the main looper, so restartNavi returns
        // immediately.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Navigator.get().start(), 500);
    }
}
