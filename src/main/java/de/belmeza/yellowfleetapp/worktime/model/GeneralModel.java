package de.belmeza.yellowfleetapp.worktime.model;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * General interface for accessing working-time data
 *
 */
public interface GeneralModel {

    /**
     * Returns the available keys (person-data) of the given persons.
     *
     * @param persons Persons to fetch the keys for
     * @param onlyOnline Online flag of the request
     * @return result map, each entry has the person-storage key as key and the
     *          associated person-data as value
     */
    ChainableFuture<Map<String, List<Driver.Storage>>> fetchAllKeysFor(final List<Driver.Storage> persons, final boolean onlyOnline);


    /**
     * Returns the possible cost center for the addressed persons
     *
     * @param persons address for which person to fetch
     * @param onlyOnline Online flag of the request
     * @return List of possible cost centers
     */
    ChainableFuture<List<CostCenter>> fetchCcFor(final List<Driver.Storage> persons, final boolean onlyOnline);

    /**
     * Returns possible booking activities to given
     * cost center
     *
     * @param cc Cost-center to address
     * @param onlyOnline Online flag of the request
     * @return List of all possible activities
     */
    ChainableFuture<Collection<Activity>> fetchActFor(final CostCenter cc, final boolean onlyOnline);


    /**
     * Fetches the booking settings
     *
     * @param onlyOnline Online flag of the request
     * @return state for bookings without cost-center and whether a new
     *          cost-center may be created
     */
    ChainableFuture<Pair<Utils.WithoutCCState, Boolean>> settings(final boolean onlyOnline);

    /**
     * Fetch last bookings of the given persons
     *
     * @return the last bookings
     */
    ChainableFuture<Utils.LastBookings> fetchLastBookingsFor(final List<Driver.Storage> persons);


    /**
     * Create a new cost-center
     *
     * @param costCenter The name of the new cost-center
     * @param persons The persons to add the cost-center for
     * @return the id of the new cost-center
     */
    ChainableFuture<String> createCostCenter(final String costCenter, List<Driver.Storage> persons);


    /**
     * Book the given activity of the given cost-center
     *
     * @param persons Persons to book
     * @param cc cost center
     * @param act activity
     * @param lastRequest booking flag
     * @return empty completion on success, or exception
     */
    ChainableFuture<Void> bookFor(final List<Driver.Storage> persons, final CostCenter cc, final Activity act, final boolean lastRequest);
}
