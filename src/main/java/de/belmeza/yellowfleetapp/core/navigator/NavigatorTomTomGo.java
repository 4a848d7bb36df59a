/*
 * Placeholder Navigator: isAvailable always reports false, and every action returns false or null
 * while start and stop do nothing, so it never opens or routes anything.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.navigator.Eta;

public class NavigatorTomTomGo extends Navigator
{
    public NavigatorTomTomGo()
    {
        // An empty name and a zero version are passed because no installed app is inspected.
        super(Type.TOMTOM, "", 0.0f);
    }

    public static boolean isAvailable()
    {
        return false;
    }

    @Override
    public void start()
    {
        // Ignore for now
    }

    @Override
    public void stop()
    {
    }

    @Override
    public boolean navigation(AppCompatActivity activity, double latitude2, double longitude2, String alias)
    {
        return false;
    }

    @Override
    public boolean location(AppCompatActivity activity, double latitude, double longitude, String alias)
    {
        return false;
    }

    @Override
    public Eta getEta()
    {
        return null;
    }

    @Override
    public boolean open(AppCompatActivity activity)
    {
        return false;
    }
}
