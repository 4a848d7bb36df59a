package de.belmeza.yellowfleetapp.core.logging;

/**
 * Interface for Saving and Restore of log
 */
public interface ModuleLogItem {

    /**
     * Serialized Object
     *
     * @return Serialized object as string
     */
    @Override
    String toString();

}
