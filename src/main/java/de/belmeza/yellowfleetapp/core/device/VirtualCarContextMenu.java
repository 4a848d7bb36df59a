/*
 * Adds a QR-scan entry and a connect/disconnect entry to a fragment's options menu and handles
 * their selection. advanceMenu registers the barcode contract with the fragment lifecycle once,
 * adds any missing items, then updates their titles and visibility once the current virtual car is
 * known. A scanned barcode is parsed into an imei/hash pair, passed to VirtualCar.establish, and
 * the outcome is reported through ActionManager and toasts. After connecting, failing or
 * disconnecting, menuRefresh invalidates the activity menu so advanceMenu runs again.
 */
package de.belmeza.yellowfleetapp.core.device;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import java.lang.ref.WeakReference;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;

import org.json.JSONObject;

public class VirtualCarContextMenu {

    /** WeakReference auf den Kontext */
    private final WeakReference<Fragment> mParent;
    /**
     * Set on the first menu build; selectMenu only launches the scanner once the contract is
     * registered as a lifecycle observer.
     */
    private boolean mScanAdded = false;

    // ===== Scan der Barodes
    private final Contracts.Registration<Pair<String, String>, String> mGetBarCode
            = new Contracts.Registration<>(Contracts.PickBarCode::new, res -> {
                // A null scan result is ignored, so nothing is connected or reported.
                if (res != null)
                    onBarCode(res);
    });

    // ==============================================

    /** Erzeugt eine neue Instanz
     *
     * @param parent    Fragment-Kontext
     */
    public VirtualCarContextMenu(Fragment parent) {
        mParent = new WeakReference<>(parent);
    }

    // ==============================================
    /** Baut das Menu, wenn es im Kontext angezeigt wird */
    public void advanceMenu(Menu menu) {
        final Fragment frag = mParent.get();
        // Outside single-module mode no items are added and mScanAdded stays false, so the scan
        // branch in selectMenu is never taken.
        if (frag == null || !ModuleManager.get().isSingleModule())
            return;

        // advanceMenu runs on every menu rebuild, so this flag keeps the observer registration to
        // a single call.
        if (!mScanAdded) {
            mScanAdded = true;
            frag.getLifecycle().addObserver(mGetBarCode);
        }

        // -- Anzeige des QR-Code Scans
        MenuItem scan = menu.findItem(R.id.action_qr_virtual_binding);
        // An existing item is reused so repeated builds add no duplicates; orders 1001 and 1002
        // place scan before the connection entry.
        if (scan == null)
            scan = menu.add(0, R.id.action_qr_virtual_binding, 1001, R.string.virtual_car_do_connect);

        // -- Anzeige der Verbindung
        MenuItem info = menu.findItem(R.id.action_car_connect_disconnect);
        if (info == null)
            info = menu.add(0, R.id.action_car_connect_disconnect, 1002, R.string.wait_collect_data);

        final MenuItem scanFin = scan;
        final MenuItem infoFin = info;

        // The items first show their placeholder titles, which are changed once the future
        // completes on the UI thread.
        VirtualCar.current(false, VirtualCar.easyDisconnect(ApiUtils.CacheDefines.NORMAL))
                .thenAcceptUI(vCar ->
        {
            GraphicHelper.ensureActivityBy(mParent.get());
            if (vCar.hasVehicle())
                scanFin.setTitle(R.string.virtual_car_do_reconnect);

            // Example: hasVehicle true and parameter false gives a hidden connection entry, while
            // the scan title still reads as reconnect.
            infoFin.setVisible(vCar.hasVehicle() && vCar.parameter());

            if (vCar.hasVehicle() && vCar.parameter())
                infoFin.setTitle(R.string.virtual_car_do_disconnect_short);
        });
    }

    /** Aktionswahl des Nutzers
     *
     * @param menu  Menu-Item
     *
     * @return  True, wenn die Nutzeraktion ausgewertet wurde
     */
    public boolean selectMenu(MenuItem menu) {
        final Fragment frag = mParent.get();
        if (frag == null)
            return false;

        if (menu.getItemId() == R.id.action_qr_virtual_binding && mScanAdded) {
            mGetBarCode.launch(Pair.create(
                    frag.getString(R.string.virtual_car_qr_scan_title),
                    frag.getString(R.string.virtual_car_qr_scan_action)));
            return true;
        }

        if (menu.getItemId() == R.id.action_car_connect_disconnect) {
            // The menu is refreshed after the disconnect dialog whatever value it passes back.
            VirtualCar.askDisconnect(frag, ignored -> menuRefresh());
            return true;
        }

        return false;
    }

    // ==============================================

    /** Ein Barcode wurde gescannt */
    private void onBarCode(String barcode) {
        // The action is begun before parsing, so every outcome below ends in makeSuccess or
        // makeFailed.
        final ActionManager.Completer completer
                = ActionManager.instance().begin(ModuleIdentifiers.VIRTUAL_CAR_CONNECTION);

        VirtualCar.establish(ChainableFuture.produceAsync(() -> {
            // The barcode must be a JSON object with string fields imei and hash; JSONObject
            // throws if either is missing or the text is not JSON.
            JSONObject scan = new JSONObject(barcode);
            return Pair.create(scan.getString("imei"), scan.getString("hash"));
        }, ChainableFuture.de())).whenCompleteUI(
                VirtualCar.onComplete(vCar -> {
            completer.makeSuccess();

            // An existing connection gets a plain toast; a new one gets a success toast formatted
            // from the car in the ok colour.
            if (vCar.reconnected())
                AppUtils.toast(R.string.virtual_car_already_connected, true);
            else
                AppUtils.successToast(
                        VirtualCar.formatFor(vCar, R.string.virtual_car_connected, R.color.ok),
                        true);

            menuRefresh();
        }, failure -> {
            completer.makeFailed(failure);
            menuRefresh();
        }));
    }

    /** Frischt das Menu auf, sofern es nicht entfernt wurde */
    private void menuRefresh() {
        final Fragment fragment = mParent.get();
        // requireActivity throws on a detached fragment, so a collected or removed fragment is
        // skipped.
        if (fragment == null || !fragment.isAdded())
            return;

        fragment.requireActivity().invalidateMenu();
    }
}
