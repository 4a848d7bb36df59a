/*
 * Names workflow events for Flow; event() prefixes the constant's name, so RELOAD_TOURS becomes
 * "yf.flow.workflows.RELOAD_TOURS".
 */
package de.belmeza.yellowfleetapp.workflows;

import de.belmeza.yellowfleetapp.async.Flow;

@SuppressWarnings("WeakerAccess")
public enum Distribution implements Flow.Occurrence
{
    RELOAD_TOURS,
    WHAT_STATE;

    @Override
    public String event()
    {
        return "yf.flow.workflows." + this.toString();
    }
}
