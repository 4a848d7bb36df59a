/*
 * Keeps GuiListener registrations in a copy-on-write set and runs the native initGuiCallbacks hook
 * on each addListener call. It declares no requests of its own.
 */
package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

public final class Gui
{
	private static native void initGuiCallbacks();
	
	//--- Listener administration ------------------------------------------------------------------
		
	private static CopyOnWriteArraySet<GuiListener> guiListeners = new CopyOnWriteArraySet<GuiListener>();
	
	public static void addListener(GuiListener listener)
	{		
		guiListeners.add(listener);
		
		Gui.initGuiCallbacks();
	}
	
	public static void removeListener(GuiListener listener)
	{
		guiListeners.remove(listener);
	}
	
	public static void removeAllListeners()
	{
		guiListeners.clear();
	}
}
