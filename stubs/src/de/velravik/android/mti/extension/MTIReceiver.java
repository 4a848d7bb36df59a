/*
 * Stand-in for the MapTrip MTI SDK's MTIReceiver (navigation-app SDK, served by no registry),
 * written from its caller MTIHelper: it receives the MapTrip app's messages.
 */
package de.velravik.android.mti.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts "de.velravik.MTI.listener" of the MapTrip app, which carry an MTI
 * message as JSON in the extra "json" (the same form MTIHelper sends its commands in), stops the
 * pending timeout answer and hands the message to the MTI library.
 */
public class MTIReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String json = intent == null ? null : intent.getStringExtra("json");
        if (json == null)
            return;

        MTIHelper.resetTimeout();
        MTIHelper.receiveMTIMessage(json);
    }
}
