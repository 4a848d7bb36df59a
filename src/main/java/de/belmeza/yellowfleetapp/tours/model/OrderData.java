/*
 * Carries the count text, plural label and vibration flag from background work to the UI.
 */
package de.belmeza.yellowfleetapp.tours.model;

record OrderData(String value, String info, boolean force) {
}
