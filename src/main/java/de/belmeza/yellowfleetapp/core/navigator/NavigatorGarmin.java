/*
 * Adapter for the GARMIN type that does nothing: every launch method returns false and getEta()
 * returns null, so refreshEta() through it can only clear an ETA.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.navigator.Eta;

class NavigatorGarmin extends Navigator
{
    protected NavigatorGarmin()
    {
        // Fixed name and version 0.0, never updated by this class.
        super(Type.GARMIN, "Garmin", 0.0f);
    }

    @Override
    public void start()
    {

    }

    @Override
    public void stop()
    {

    }

    @Override
    public boolean open(AppCompatActivity activity) throws Exception
    {
        return false;
    }

    @Override
    public boolean navigation(AppCompatActivity activity, double latitude, double longitude, String name) throws Exception
    {
        return false;
    }

    @Override
    public boolean location(AppCompatActivity activity, double latitude, double longitude, String name) throws Exception
    {
        return false;
    }

    @Override
    public Eta getEta()
    {
        return null;
    }
}
