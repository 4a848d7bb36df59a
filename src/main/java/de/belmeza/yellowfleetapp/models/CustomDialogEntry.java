/*
 * Deprecated, serializable holder for one custom dialog entry: its position, a type code, a
 * mandatory flag, a title and its list of option strings.
 */
package de.belmeza.yellowfleetapp.models;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

@Deprecated
public class CustomDialogEntry implements Serializable {

    private static final long serialVersionUID = -2416170846148140651L;

    public int Postion;

    public int Type;

    public boolean Mandatory;

    public String Title;

    public ArrayList<String> Entries = new ArrayList<>();

    @NonNull
    @Override
    public String toString() {
        // Logs only the number of Entries, not the strings themselves.
        return "[" +
                "Postion=" + Postion +
                ",Type=" + Type +
                ",Mandatory=" + Mandatory +
                ",Title=" + Title +
                ",Entries=" + Entries.size() +
                "]";
    }
}
