/*
 * Holds one form entry's answer: a copy of the dialog entry plus optional raw content in direct
 * byte buffers, loaded from a byte array, a single file, or every regular file in a directory.
 * DialogManager.save first sums getDataLength to check storage, then either writes the first
 * buffer to a file and builds an upload entry, or turns all buffers into the entry's string value.
 * Each buffer is flipped after filling, so its limit is its byte count.
 */
package de.belmeza.yellowfleetapp.forms.model;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DialogResult
{
    private final CustomDialogTable.CustomDialogEntry   mDialogEntry;

    private final List<ByteBuffer>                      mContents;
    private final List<File>                            mFiles;

    private PnfTable.UploadEntry mUploadEntry = null;


    public DialogResult(@NonNull CustomDialogTable.CustomDialogEntry entry)
    {
        mDialogEntry = new CustomDialogTable.CustomDialogEntry(entry);
        mContents    = null;
        mFiles       = null;
    }


    public DialogResult(@NonNull CustomDialogTable.CustomDialogEntry entry, @NonNull File file) throws Exception
    {
        mDialogEntry = new CustomDialogTable.CustomDialogEntry(entry);
        mContents    = new ArrayList<>();

        if ( file.isDirectory() )
        {
            // Throws when listFiles returns null, for example when the directory cannot be read.
            mFiles = Arrays.asList(Objects.requireNonNull(file.listFiles(f -> f.isFile())));
        }
        else
        {
            mFiles = new ArrayList<>( List.of(file) );
        }

        // Empty files add no buffer, so mFiles can hold more entries than mContents.
        for (File f : mFiles) writeToContent(f);
    }


    public DialogResult(@NonNull CustomDialogTable.CustomDialogEntry entry, @NonNull byte[] data)
    {
        mDialogEntry = new CustomDialogTable.CustomDialogEntry(entry);
        mFiles       = null;

        // An empty array leaves mContents null, so getDataLength returns 0 and save stores an
        // empty value.
        if (data.length > 0)
        {
            mContents = new ArrayList<>();
            mContents.add(ByteBuffer.allocateDirect(data.length));
            mContents.get(0).put(data);
            mContents.get(0).flip();
        }
        else
        {
            mContents = null;
        }
    }


    private void writeToContent(File file) throws Exception
    {
        // Missing, non-regular or zero-length files are skipped without error.
        if (file == null || !file.isFile() || file.length() <= 0L) return;

        try (FileInputStream input = new FileInputStream(file))
        {
            FileChannel channel = input.getChannel();

            int len = (int) channel.size();
            mContents.add(ByteBuffer.allocateDirect(len));

            // Throws only when a single read returns fewer bytes than the channel size and the
            // buffer still has room.
            if (channel.read(mContents.get(mContents.size()-1)) != len &&
                mContents.get(mContents.size()-1).remaining() != 0)
            {
                throw new IOException("File '" + file.getName() + "' could not be read.");
            }

            mContents.get(mContents.size()-1).flip();
        }
    }


    CustomDialogTable.CustomDialogEntry getEntry()
    {
        return mDialogEntry;
    }


    public File getFile()
    {
        if (mFiles == null || mFiles.isEmpty()) return null;
        return mFiles.get(0);
    }

    public List<File> getFiles()
    {
        return mFiles;
    }


    void writeToFile(File file) throws IOException
    {
        // Rewinding makes the write start at byte 0, whatever position an earlier read left.
        mContents.get(0).rewind();

        StorageUtils.writeFile(file, mContents.get(0));

        // A value that is still empty becomes the absolute path, which setUploadEntry then copies
        // into the upload entry.
        if (mDialogEntry.getValue().isEmpty()) mDialogEntry.setValue(file.getAbsolutePath());
    }


    String getDataAsString()
    {
        final StringBuilder builder = new StringBuilder();

        for (ByteBuffer buffer : mContents)
        {
            if(buffer == null) return "";

            buffer.rewind();
            // After the flip, the limit equals the stored byte count, so the whole content is
            // copied.
            byte[] data = new byte[buffer.limit()];
            buffer.get(data);
            buffer.rewind();

            // Decodes with the platform default charset and joins buffers with no separator.
            builder.append(new String(data));
        }

        return builder.toString();
    }


    public int getDataLength()
    {
        int length = 0;

        if (mContents != null)
        {
            for (ByteBuffer buffer : mContents)
            {
                length += buffer.limit();
            }
        }

        return length;
    }


    void setUploadEntry(File file)
    {
        // Built from the entry value, not from the file argument.
        mUploadEntry = new PnfTable.UploadEntry(mDialogEntry.getValue());
    }


    PnfTable.UploadEntry getUploadEntry()
    {
        return mUploadEntry;
    }
}
