/*
 * Satisfies every GeneralModel operation for the case the message calls the wrong flavor: each of
 * the seven methods ignores its arguments and returns a future that has already failed with an
 * IllegalStateException. No fetching, booking or cost-center creation ever happens. The error is
 * not thrown to the caller; it arrives through the future's failure path, so code chaining on
 * these results must handle failure.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * WorkTime impl class for v3 cdt which does nothing except throwing bad state exceptions
 */
@SuppressWarnings({"unused", "EmptyMethod", "SameReturnValue"})
public class WTv3CdtImpl implements GeneralModel {

    @Override
    public ChainableFuture<Map<String, List<Driver.Storage>>> fetchAllKeysFor(List<Driver.Storage> drivers, boolean onlyOnline) {
        // The exception is wrapped rather than thrown, so this call returns normally even for null
        // or empty driver lists.
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    @Override
    public ChainableFuture<Pair<Utils.WithoutCCState, Boolean>> settings(boolean onlyOnline) {
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    @Override
    public ChainableFuture<List<CostCenter>> fetchCcFor(List<Driver.Storage> drivers, boolean onlyOnline) {
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    @Override
    public ChainableFuture<Utils.LastBookings> fetchLastBookingsFor(List<Driver.Storage> drivers) {
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    @Override
    public ChainableFuture<Collection<Activity>> fetchActFor(CostCenter costCenter, boolean onlyOnline) {
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    // Nothing is booked whatever allInOne is; a caller waiting for this Void future sees the
    // failure instead of completion.
    @Override
    public ChainableFuture<Void> bookFor(List<Driver.Storage> forDrivers, CostCenter costCenter, Activity activity, boolean allInOne) {
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }

    @Override
    public ChainableFuture<String> createCostCenter(String costCenterName, List<Driver.Storage> forDrivers) {
        // No cost-center name is ever produced; this future never completes with a String.
        return ChainableFuture.failedFuture(new IllegalStateException("Wrong flavor!"));
    }
}
