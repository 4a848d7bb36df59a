/*
 * Holds a numeric ID paired with a CHECK_TYPE tag, and toString prints both, for example "[ID: 5;
 * CheckType: pna]".
 */
package de.belmeza.yellowfleetapp.workflows.process;

public class FinalTourStateData {

    public FinalTourStateData(long id, CHECK_TYPE type) {
        ID = id;
        CheckType = type;
    }

    @Override
    public String toString() {
        return "[ID: " + ID + "; CheckType: " + CheckType + "]";
    }

    public long ID;
    public CHECK_TYPE CheckType;

    public enum CHECK_TYPE { pnf_id, pnf_ackId, pna };
}
