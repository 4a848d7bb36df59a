/*
 * Pairs the keys found by a driver lookup with the strict-authentication flag read alongside them.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import de.belmeza.yellowfleetapp.core.driver.Driver;

import java.util.List;

record PersonPayload(List<Driver.Storage> allKeys, boolean strictAuth) {}
