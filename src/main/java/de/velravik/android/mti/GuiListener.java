/*
 * Marker interface with no methods; any class can implement it in order to register with Gui.
 */
package de.velravik.android.mti;

public interface GuiListener
{
}
