/*
 * Holds one form entry together with its raw answer bytes in a direct ByteBuffer, loaded either
 * from a file or from a byte array. DialogManager.save reads the length and content, writes the
 * bytes to a file, and then calls setUploadEntry. That call replaces the entry's Value with the
 * file path. An empty file or empty array leaves the content null, which getDataLength reports as
 * 0.
 */
package de.belmeza.yellowfleetapp.dialog;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DialogResult
{
    private final CustomDialogTable.CustomDialogEntry mDialogEntry;
    /**
     * Null for memory results. DialogManager uses a non-null file as the target instead of
     * creating a new one.
     */
    private final File                                mFile;
    private final ByteBuffer                          mContent;
    /**
     * Stays null until setUploadEntry is called. DialogManager only adds upload entries that are
     * non-null.
     */
    private       PnfTable.UploadEntry                mUploadEntry = null;

    /***********************************************************************************************
     * File constructor
     *
     * @param dialogEntry Dialog entry.
     * @param file        Result to file.
     * @throws Exception Anything.
     **********************************************************************************************/
    public DialogResult(CustomDialogTable.CustomDialogEntry dialogEntry,
                        File file) throws Exception
    {
        mDialogEntry = dialogEntry;
        mFile        = file;

        // A missing path, a directory or an empty file gives null content rather than an
        // exception.
        if (file.isFile() && (file.length() > 0L))
        {
            try (FileInputStream stream = new FileInputStream(file))
            {
                FileChannel channel = stream.getChannel();

                int size = (int) channel.size();

                mContent = ByteBuffer.allocateDirect(size);
                // Throws when a single read leaves the buffer not fully filled.
                if ((channel.read(mContent) != size) && (mContent.remaining() != 0))
                {
                    throw new IOException("File '" + file.getName() + "' could not be read.");
                }

                // After flip, position is 0 and limit equals the file size, which getDataLength
                // reports.
                mContent.flip();
            }
        }
        else
        {
            mContent = null;
        }
    }

    /***********************************************************************************************
     * Memory constructor
     *
     * @param dialogEntry Dialog entry.
     * @param content     Result to file.
     **********************************************************************************************/
    public DialogResult(CustomDialogTable.CustomDialogEntry dialogEntry,
                        byte[] content)
    {
        mDialogEntry = dialogEntry;
        mFile        = null;

        // The array must not be null. A zero-length array gives null content, the same as an empty
        // file.
        if (content.length > 0L)
        {
            mContent = ByteBuffer.allocateDirect(content.length);
            mContent.put(content);
            // Flips the buffer so the limit equals content.length and the next read starts at 0.
            mContent.flip();
        }
        else
        {
            mContent = null;
        }
    }

    /***********************************************************************************************
     * Gwt dialog entry.
     *
     * @return Dialog entry.
     **********************************************************************************************/
    CustomDialogTable.CustomDialogEntry getEntry()
    {
        return mDialogEntry;
    }

    /***********************************************************************************************
     * Get file.
     *
     * @return File.
     **********************************************************************************************/
    File getFile()
    {
        return mFile;
    }

    /***********************************************************************************************
     * Write content to file.
     *
     * @param file File to write into.
     * @throws IOException IO Exception.
     **********************************************************************************************/
    void writeToFile(File file) throws IOException
    {
        // Requires non-null content. save only calls this for entries with a data length above 0.
        // The rewind makes the whole buffer get written, whatever position an earlier read left.
        mContent.rewind();

        StorageUtils.writeFile(file,
                               mContent);
    }

    /***********************************************************************************************
     * Get data as string in the default charset.
     *
     * @return Data string.
     **********************************************************************************************/
    String getDataAsString()
    {
        // For NULL return ""
        if (mContent == null)
            return "";

        // Get all data
        mContent.rewind();
        // Copies exactly limit bytes and decodes them with the platform default charset. For
        // example, 5 bytes produce a string built from those 5 bytes.
        byte[] result = new byte[mContent.limit()];
        mContent.get(result);
        // Rewinds again, so later reads and writeToFile start from the beginning.
        mContent.rewind();

        // Convert to string
        return new String(result);
    }

    /***********************************************************************************************
     * Get length of data.
     *
     * @return Length.
     **********************************************************************************************/
    int getDataLength()
    {
        // Zero for null content. save uses this both for the storage sum and to skip empty
        // entries.
        return (mContent == null) ? 0 : mContent.limit();
    }

    /***********************************************************************************************
     * Set upload entry
     *
     * @param file File to set as upload entry.
     **********************************************************************************************/
    void setUploadEntry(File file)
    {
        // Overwrites the entry's Value with the absolute path, so the serialised entry points at
        // the file instead of holding its data.
        mDialogEntry.Value = file.getAbsolutePath();
        mUploadEntry       = new PnfTable.UploadEntry(file.getAbsolutePath());
    }

    /***********************************************************************************************
     * get Upload entry
     *
     * @return Upload entry.
     **********************************************************************************************/
    PnfTable.UploadEntry getUploadEntry()
    {
        return mUploadEntry;
    }
}
