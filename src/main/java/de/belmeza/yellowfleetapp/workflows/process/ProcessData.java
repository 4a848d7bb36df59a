/*
 * Bundles a UI State with the Level.Info it belongs to. State and ProcessLevelData are fixed at
 * construction, while ViewLevel, the coordinates and Trailers stay public and can be changed
 * later.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.uidata.State;

public class ProcessData {

    public ProcessData(State state, Level.Info levelInfo) {
        State = state;
        ProcessLevelData = levelInfo;
    }

    public ProcessData(State state, Level.Info levelInfo, Level.WHERE viewLevel) {
        State = state;
        ProcessLevelData = levelInfo;
        ViewLevel = viewLevel;
    }

    public ProcessData(State state, Level.Info levelInfo, Level.WHERE viewLevel, double latitude, double longitude, String trailers) {
        State = state;
        ProcessLevelData = levelInfo;
        ViewLevel = viewLevel;
        Latitude = latitude;
        Longitude = longitude;
        Trailers = trailers;
    }

    public final State State;
    public final Level.Info ProcessLevelData;
    public Level.WHERE ViewLevel;
    /**
     * With the shorter constructors, the coordinates stay 0.0, Trailers stays an empty string and
     * ViewLevel stays null.
     */
    public double Latitude = 0.0;
    public double Longitude = 0.0;
    public String Trailers = "";
}
