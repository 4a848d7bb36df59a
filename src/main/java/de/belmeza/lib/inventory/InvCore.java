/*
 * Public entry point of the inventory library: static methods that forward to the InvCoreImpl
 * singleton, to SyncManager, to the Storage singleton and to Entity's profile factories, together
 * with the enums and the record that callers exchange with them. init stores the host's
 * collaborators and feature flags in InvCoreImpl, and code that reads them later, such as logging
 * or context lookup, depends on it having run first. Every storage_ method hands its arguments
 * unchanged to Storage.instance(), and the prf_ methods do the same with Entity.Profile or
 * Entity.ProfileDetailValue. BeaconState values are distinct single bits, so several states can
 * travel as one int mask.
 */
package de.belmeza.lib.inventory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.IBackgroundNotify;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IFileStorage;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class InvCore {

    public enum InventoryStatus {
        SYNCED,
        MODIFIED;

        /**
         * SYNCED is stored as 0 and MODIFIED as the epoch milliseconds at the moment of the call,
         * so a non-zero value both marks a change and tells when asDB was called.
         */
        long asDB() {
            return this == SYNCED ? 0 : System.currentTimeMillis();
        }
    }

    /**
     * Each constant owns one distinct bit (1, 2, 4), which is what lets combine, separate and
     * toggleBy treat an int as a set of states.
     */
    public enum BeaconState {
        NEW(0x01),
        LINKED(0x02),
        DECOUPLED(0x04);

        private final int mState;

        BeaconState(int state) {
            mState = state;
        }

        int raw() {
            return mState;
        }

        /**
         * Only an exact single-bit value matches; an unknown value or a combined mask such as 0x03
         * falls back to NEW.
         */
        static BeaconState from(int state) {
            for (BeaconState q : values()) if (q.mState == state) return q;
            return NEW;
        }

        /**
         * Maps the textual form to a state; "new" and any unrecognised text both give NEW.
         */
        static BeaconState from(String state) {
            switch (state) {
                case "unlinked":
                    return DECOUPLED;
                case "linked":
                    return LINKED;
                case "new":
                default:
                    return NEW;
            }
        }

        /**
         * Collects every state whose bit is set, e.g. 0x06 gives LINKED and DECOUPLED, 0 gives an
         * empty array, and bits above 0x04 are ignored; the array order follows HashSet iteration
         * and is not fixed.
         */
        public static BeaconState[] separate(int state) {
            Set<BeaconState> states = new HashSet<>();

            for (BeaconState q : values()) {
                if ((q.mState & state) != 0) {
                    states.add(q);
                }
            }

            return states.toArray(new BeaconState[0]);
        }

        /**
         * ORs the bits together, so duplicates are harmless: (NEW, NEW, LINKED) gives 0x03, and no
         * arguments give 0.
         */
        public static int combine(BeaconState... states) {
            int ret = 0;
            for (BeaconState q : states) {
                ret |= q.mState;
            }

            return ret;
        }

        /**
         * Yields 0x07, the mask that matches every state.
         */
        public static int any() {
            return combine(values());
        }

        /**
         * Clears the state's bit when it is set and sets it otherwise: mask 0x03 toggled by LINKED
         * gives 0x01, mask 0x01 toggled by DECOUPLED gives 0x05.
         */
        public static int toggleBy(int mask, BeaconState state) {
            int raw = state.raw();

            if ((mask & raw) != 0) {
                return (mask & ~raw);
            } else {
                return mask | raw;
            }
        }
    }

    /**
     * One beacon as the library reports it: its BLE tag, a single state, the time it is valid
     * from, the inventory it belongs to (may be null) and how local and remote link state compare.
     */
    public record OneBeacon(String tag, BeaconState state, long validSince, UUID inventory, BeaconStateMisalignment misalignment) {
        @Override
        public int hashCode() {
            // The hash leaves inventory out when it is null; equals stays the record-generated
            // comparison of all five components, so equal beacons still produce equal hashes.
            if (inventory == null) {
                return Objects.hash(tag, state, validSince, misalignment);
            }
            return Objects.hash(tag, state, validSince, inventory, misalignment);
        }

        @NonNull
        @Override
        public String toString() {
            // validSince is rendered through DateTimeUtils.fromUnix, and the inventory part is
            // left out entirely when there is none.
            return "Beacon[" + tag + ", state: " + state
                    + ", since: " + DateTimeUtils.fromUnix(validSince)
                    + (inventory == null ? "" : (", inv: " + inventory))
                    + ", cons: " + misalignment
                    + "]";
        }
    }

    public enum BeaconStateMisalignment {
        UNKNOWN,
        SYNCED,
        LOCAL_LINKED,
        REMOTE_LINKED
    }

    public enum InventoryManagedFields {
        IMF_TITLE,
        IMF_BEACON,
        IMF_NFC,
        IMF_MONTAGE
    }

    /**
     * Stores the collaborators and flags on the InvCoreImpl singleton and registers a fresh
     * SyncManager event holder with Graph; a second call replaces the stored references and
     * registers another holder.
     */
    public static void init(@Nullable IApiPreCreator apiHostCreator,
                            @Nullable IBackgroundNotify uiNotify,
                            @Nullable IExLogger logger,
                            @Nullable IFileStorage fs,
                            @NonNull Producer<Context> fetchContext,
                            boolean useReTry, boolean useBeacons, boolean useFullProfiles) {
        InvCoreImpl.instance().attach(apiHostCreator, uiNotify, logger, fs, fetchContext, useReTry, useBeacons, useFullProfiles);
    }

    /**
     * Returns SyncManager's future unchanged, so completion and failure of the sync are observed
     * through it.
     */
    public static ChainableFuture<Void> syncInventory(@NonNull Context context, boolean withDelayedRemove, boolean deleteBackup) {
        return SyncManager.syncInventory(context, withDelayedRemove, deleteBackup);
    }

    /**
     * Returns null when no stored entity carries this NFC value.
     */
    @Nullable
    public static Entity storage_findForNfc(@NonNull String nfc) {
        return Storage.instance().findForNfc(nfc);
    }

    /**
     * Returns null when no stored entity carries this BLE value.
     */
    @Nullable
    public static Entity storage_findForBle(@NonNull String ble) {
        return Storage.instance().findForBle(ble);
    }

    @Nullable
    public static Entity storage_findInventoryByUuid(@NonNull UUID uuid) {
        return Storage.instance().findInventoryByUuid(uuid);
    }

    @Nullable
    public static Entity storage_findInventoryByTitle(@NonNull String title, boolean ignoreCase) {
        return Storage.instance().findInventoryByTitle(title, ignoreCase);
    }

    @Nullable
    public static Entity storage_findInventoryByBeacon(@NonNull OneBeacon beacon) {
        return Storage.instance().findInventoryByBeacon(beacon);
    }

    /**
     * The three counters are out-parameters that Storage fills in; the caller creates them and
     * reads them after the call returns.
     */
    public static void storage_getStatistics(@NonNull AtomicLong syncedEntities, @NonNull AtomicLong notSync, @NonNull AtomicLong errors) {
        Storage.instance().getStatistics(syncedEntities, notSync, errors);
    }

    public static void storage_erase(boolean alsoDeleteBackup) {
        Storage.instance().erase(alsoDeleteBackup);
    }

    public static void storage_iterateOver(@NonNull Consumer<Entity> iterator) {
        Storage.instance().iterateOver(iterator);
    }

    /**
     * The observer creates a container with createEmptyContainer, adds each matching entity with
     * insertEntity, reorders it with the optional sorter and hands it to performDelivery on the UI
     * thread; selection limits it to the given inventory UUIDs, and with no UUIDs there is no row
     * filter.
     */
    @Nullable
    public static <T> InventoryObserver<T> storage_obtainSingleObserver(@NonNull String clientTag,
                                                                        @NonNull Supplier<Object, T> createEmptyContainer,
                                                                        @NonNull BiConsumer<T, Entity> insertEntity,
                                                                        @Nullable Supplier<T, T> sorter,
                                                                        @NonNull BiConsumer<T, Boolean> performDelivery,
                                                                        @NonNull UUID... selection) {
        return Storage.instance().obtainSingleObserver(clientTag, createEmptyContainer, insertEntity, sorter, performDelivery, selection);
    }

    /**
     * Same container pipeline without a UUID selection; the profile-description flag is given here
     * instead of taken from the init setting.
     */
    @Nullable
    public static <T> InventoryObserver<T> storage_obtainAnyObserver(@NonNull String clientTag,
                                                                     boolean withProfileDescription,
                                                                     @NonNull Supplier<Object, T> createEmptyContainer,
                                                                     @NonNull BiConsumer<T, Entity> insertEntity,
                                                                     @Nullable Supplier<T, T> sorter,
                                                                     @NonNull BiConsumer<T, Boolean> performDelivery) {
        return Storage.instance().obtainAnyObserver(clientTag, withProfileDescription, createEmptyContainer, insertEntity, sorter, performDelivery);
    }

    public static void storage_saveInventory(@NonNull Entity inventory) {
        Storage.instance().saveInventory(inventory);
    }

    /**
     * Returns null when Storage does not create the inventory; the Optional arguments carry values
     * that may be absent.
     */
    @Nullable
    public static Entity storage_createNew(@NonNull UUID uuid, @NonNull String title,
                                           double gpsLat, double gpsLon,
                                           @Nullable Optional<String> description,
                                           @Nullable Optional<String> nfc,
                                           @Nullable Optional<String> ble) {
        return Storage.instance().createNewInventory(uuid, title, gpsLat, gpsLon, description, nfc, ble);
    }

    /**
     * Changes title, description, tags and position of an existing entity through Storage.
     */
    public static void storage_alternateInventory(@NonNull Entity entity, @NonNull String title,
                                                  @NonNull Optional<String> description,
                                                  @NonNull Optional<String> nfc,
                                                  @NonNull Optional<String> ble,
                                                  double gpsLat, double gpsLon) {
        Storage.instance().alternateInventory(entity, title, description, nfc, ble, gpsLat, gpsLon);
    }

    public static void storage_deleteInventory(@NonNull Entity entity) {
        Storage.instance().deleteInventory(entity);
    }

    public static UUID storage_concatenateRemoveResult(@NonNull UUID uuidIn, @NonNull JSONObject ret) {
        return Storage.instance().concatenateRemoveResult(uuidIn, ret);
    }

    public static long storage_hasDesynchronizedEntities() {
        return Storage.instance().hasDesynchronizedEntities();
    }

    /**
     * Returns, per requested tag, whether Storage considers the beacon this device's own,
     * considering only beacons valid after validAfter.
     */
    @NonNull
    public static Map<String, Boolean> storage_areOwnBeacons(long validAfter, @NonNull String... tags) {
        return Storage.instance().areOwnBeacons(validAfter, tags);
    }

    @NonNull
    public static Map<String, OneBeacon> storage_retrieveBeaconByBLE(boolean all, @NonNull String... tags) {
        return Storage.instance().retrieveBeaconByBLE(all, tags);
    }

    /**
     * The state is passed as an int, so it can carry more than one BeaconState bit.
     */
    @NonNull
    public static Set<OneBeacon> storage_retrieveBeaconsOf(long validAfter, int state, boolean onlyWithInventoryRef) {
        return Storage.instance().retrieveBeaconsOf(validAfter, state, onlyWithInventoryRef);
    }

    @Nullable
    public static File storage_createBackup(@NonNull Context context) {
        return Storage.instance().createBackup(context);
    }

    /**
     * Builds a virtual profile branch holding a single feature; fixedGroupTag may be null.
     */
    public static Entity.Profile prf_createSingleVirtual(@NonNull Entity.Profile originalBranch,
                                                         @NonNull Entity.ProfileDetailValue feature,
                                                         @Nullable String fixedGroupTag) {
        return Entity.Profile.createSingleVirtual(originalBranch, feature, fixedGroupTag);
    }

    public static Entity.Profile prf_createEmptyVirtual(@NonNull Entity.Profile originalBranch) {
        return Entity.Profile.createEmptyVirtual(originalBranch);
    }

    public static Entity.Profile prf_createEmptyVirtual(int profileId, @NonNull UUID uuid, @NonNull String groupTag) {
        return Entity.Profile.createEmptyVirtual(profileId, uuid, groupTag);
    }
    /**
     * Virtual profile builders and editors; each forwards directly to the Entity profile classes
     * without touching Storage.
     */
    public static Entity.ProfileDetailValue prf_val_createEmptyVirtual(@NonNull Entity.ProfileDetailValue originalBranch) {
        return Entity.ProfileDetailValue.createEmptyVirtual(originalBranch);
    }

    public static void prf_addFeature(@NonNull Entity.Profile profile, @NonNull Entity.ProfileDetailValue value) {
        profile.addFeature(value);
    }

    public static void prf_val_addDefaultRawValue(@NonNull Entity.ProfileDetailValue profile, @Nullable String value) {
        profile.addDefaultRawValue(value);
    }

    public static void prf_val_setDefaultRawValues(@NonNull Entity.ProfileDetailValue profile, @Nullable Collection<String> values) {
        profile.setDefaultRawValues(values);
    }
}
