package de.belmeza.yellowfleetapp.utils.impl;

import de.belmeza.lib.common.virtual.IFileStorage;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;

/**
 * A File storage class
 */
public class FileStorageImpl implements IFileStorage {

    /**
     * The Data storage path
     *
     * @return File The root data storage
     * @throws Exception Throws an Exception if the data storage path does not exist
     */
    @Override
    public File getRootDataPath() throws Exception {
        // Any exception from ensureExist reaches the caller unchanged; this method adds no
        // fallback path.
        return StorageUtils.StoragePath.ORIGIN.ensureExist();
    }

    /**
     * Has the App external storage support
     *
     * @return Boolean TRUE if external storage support, FALSE if not
     */
    @Override
    public boolean useExternalStorage() {
        // Evaluated on every call, nothing is cached here.
        return StorageUtils.useExternalStorage(YellowFleetApp.getAppContext());
    }
}
