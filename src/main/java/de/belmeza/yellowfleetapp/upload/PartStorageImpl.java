/*
 * Keeps, for each upload id parsed as a UUID, the highest fragment number acknowledged in unbroken
 * order from 1, so a restarted upload can skip fragments already sent. Tracking is active only
 * while the connection type last set by checkConsistency is TCPIP; otherwise begin, markAsUploaded
 * and complete do nothing and hasBeenUploaded returns false. Progress and last-access times are
 * written to a binary file per connection type, reloaded when the type changes, and entries older
 * than 90 days are dropped on load. All state is guarded by synchronizing on mStorage.
 * checkConsistency must run first, then begin sets the replay cursor that hasBeenUploaded advances
 * fragment by fragment.
 */
package de.belmeza.yellowfleetapp.upload;

import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PartStorageImpl implements IPartStorage {
    private static final String TAG = "UploadManager";

    /**
     * Each saved record is 28 bytes: last-access long (8), UUID high and low longs (16) and
     * fragment int (4); the header is one int holding the record count.
     */
    private static final int BLOCK_SIZE_BIN = 28; // L+L+L+I
    private static final int HEAD_SIZE_BIN = 4; // I

    /**
     * Records whose saved last-access time is 90 days old or older are skipped by load.
     */
    private static final long LIFESPAN = TimeUnit.DAYS.toMillis(90);

    private final File mSavedDir;
    /**
     * Stays null until checkConsistency runs, and is reset to null by clear, which switches
     * tracking off.
     */
    private ConfigurationManager.Connection.Type mLastConnectionType = null;
    /**
     * Highest fragment number acknowledged in order from 1 for each upload id; this is the part
     * that is persisted.
     */
    private final Map<UUID, AtomicInteger> mStorage = new HashMap<>();
    private final Map<UUID, AtomicLong> mLastAccess = new HashMap<>();
    /**
     * Next fragment number hasBeenUploaded will accept for an id; set to 1 by begin and moved up
     * by one on each true answer. It is never saved, and checkConsistency does not clear it.
     */
    private final Map<UUID, AtomicInteger> mLastRequest = new HashMap<>();

    public PartStorageImpl(final File savedDir) {
        mSavedDir = savedDir;
    }

    @Override
    public void begin(final String sId) {
        final UUID id;

        // Keys that are not valid UUID strings are ignored without logging.
        try {
            id = UUID.fromString(sId);
        } catch(Throwable thr) { return; }

        synchronized(mStorage) {
            if( mLastConnectionType != null && mLastConnectionType == ConfigurationManager.Connection.Type.TCPIP )
                mLastRequest.put(id, new AtomicInteger(1));
        }
    }

    @Override
    public boolean hasBeenUploaded(final String sId, final int count) {
        final UUID id;

        try {
            id = UUID.fromString(sId);
        } catch(Throwable thr) { return false; }

        synchronized(mStorage) {
            if( mLastConnectionType == null || mLastConnectionType != ConfigurationManager.Connection.Type.TCPIP )
                return false;

            final AtomicInteger uploaded = mStorage.get(id);
            final AtomicInteger lastRequest = mLastRequest.get(id);

            // True only when count is within 1..stored and equals the replay cursor, which then
            // moves to count+1. Example: stored 3 and cursor 1, calls for 1, 2 and 3 return true
            // and leave the cursor at 4; fragment 4 returns false and gets sent. A call for 2
            // while the cursor is 1 fails the compareAndSet and returns false.
            if( uploaded != null && lastRequest != null && count >= 1 && count <= uploaded.get() && lastRequest.compareAndSet(count, count + 1) ) {
                Logger.get().d(TAG, "Fragment " + count + " was already uploaded, key " + id);
                return true;
            }

            Logger.get().d(TAG, "Fragment " + count + " should be uploaded, key " + id);
            return false;
        }
    }

    @Override
    public void markAsUploaded(final String sId, final int count) {
        final UUID id;

        try {
            id = UUID.fromString(sId);
        } catch(Throwable thr) { return; }

        synchronized(mStorage) {
            if( mLastConnectionType == null || mLastConnectionType != ConfigurationManager.Connection.Type.TCPIP )
                return;

            // markTcp also returns true when it dropped the entry, so that removal is saved too;
            // the last-access time and file change only when markTcp accepted the call.
            if( markTcp(id, count) ) {
                final AtomicLong when = mLastAccess.get(id);

                if( when == null )
                    mLastAccess.put(id, new AtomicLong(System.currentTimeMillis()));
                else
                    when.set(System.currentTimeMillis());

                save();
            }
        }
    }

    /**
     * Accepts count as the new high mark only when it is exactly one above the stored value;
     * fragment 1 with no entry starts one. Example: stored 2 and count 3 gives 3; stored 2 and
     * count 5 removes the entry but still returns true; no entry and count 4 returns false and
     * stores nothing.
     */
    private boolean markTcp(final UUID id, final int count) {
        final AtomicInteger last = mStorage.get(id);
        boolean acceptable = true;

        if( last == null && count == 1 ) {
            mStorage.put(id, new AtomicInteger(1));

            Logger.get().d(TAG, "First fragment added for " + id);
        }
        else if( last != null ) {
            if( last.compareAndSet(count - 1, count) )
                Logger.get().d(TAG, "Next fragment " + count + " added for " + id);
            else {
                // A gap or repeat discards all progress for this id, so only a later fragment 1
                // starts tracking again.
                mStorage.remove(id);

                Logger.get().d(TAG, "Wrong fragment " + count + ". Expect 1:" + (last.get() + 1));
            }
        }
        else acceptable = false;

        return acceptable;
    }

    @Override
    public void complete(final String sId) {
        final UUID id;

        try {
            id = UUID.fromString(sId);
        } catch(Throwable thr) { return; }

        synchronized(mStorage) {
            if( mLastConnectionType == null || mLastConnectionType != ConfigurationManager.Connection.Type.TCPIP )
                return;

            // The file is rewritten only if a progress entry actually existed for this id.
            mLastAccess.remove(id);
            if( mStorage.remove(id) != null ) {
                Logger.get().d(TAG, "Upload completed: " + id);
                save();
            }
        }
    }

    @Override
    public void clear() {
        // Resets everything, including the connection type, so tracking stays off until
        // checkConsistency runs again.
        synchronized(mStorage) {
            mLastConnectionType = null;
            mLastAccess.clear();
            mStorage.clear();
            mLastRequest.clear();

            // Deletes the saved file of every connection type, not just the current one.
            for( ConfigurationManager.Connection.Type ct : ConfigurationManager.Connection.Type.values() ) {
                final File dest = getSavedPath(ct);

                if( dest != null && dest.isFile() )
                    IGNORE_RESULT(dest.delete());
            }
        }
    }

    /**
     * Reloads only when no type was set or the type differs; calling it again with the same type
     * keeps the in-memory state.
     */
    public void checkConsistency(final ConfigurationManager.Connection.Type connectionType) {
        synchronized(mStorage) {
            if( mLastConnectionType == null || connectionType != mLastConnectionType ) {
                Logger.get().d(TAG, "Connection type changed -> reload storage for " + connectionType);

                mLastConnectionType = connectionType;
                mLastAccess.clear();
                mStorage.clear();

                load();
            }
        }
    }

    /**
     * Files live in a "_ps" subdirectory of the saved dir, created on demand; null is returned
     * when that directory cannot be made.
     */
    private File getSavedPath(final ConfigurationManager.Connection.Type connectionType) {
        File savedPath = new File(mSavedDir, "_ps");

        if( !savedPath.isDirectory() && !savedPath.mkdir() )
            return null;

        return new File(savedPath, "parts_" + connectionType + ".data");
    }

    /**
     * Reads the big-endian layout written by save; any failure, including a null type, bad size or
     * zero count, ends in the catch below.
     */
    private void load() {
        File dest = null;

        try {
            dest = getSavedPath(Objects.requireNonNull(mLastConnectionType));
            if( dest == null) return;
            if( !dest.isFile() || !dest.canRead() ) return;

            // Anything shorter than the header plus one record (32 bytes) counts as corrupt; save
            // never writes an empty table, so a valid file holds at least one record.
            final int size = (int)dest.length();

            if (size < HEAD_SIZE_BIN + BLOCK_SIZE_BIN)
                throw new FileNotFoundException("Wrong file size");

            final ByteBuffer source = ByteBuffer.allocateDirect(size);

            try(FileChannel channel = new FileInputStream(dest).getChannel()) {
                // One read call must fill the whole buffer; bytes still remaining afterwards mean
                // a short read and the file is rejected.
                channel.read(source);
            }

            if( source.remaining() != 0 )
                throw new FileNotFoundException("Wrong file");

            source.rewind();

            int count = source.getInt();
            if( count <= 0 )
                throw new IllegalStateException("Entry counter corrupt");

            // Too few bytes for count records is rejected, extra trailing bytes are tolerated.
            // Example: count 2 needs at least 56 bytes after the header.
            if (source.remaining() < count * BLOCK_SIZE_BIN)
                throw new FileNotFoundException("Wrong file size");

            while(count-- > 0) {
                final long lastAccess = source.getLong();
                final UUID id = new UUID(source.getLong(), source.getLong());
                final int part = source.getInt();

                // Expired records are left out silently and disappear from the file on the next
                // save.
                if( System.currentTimeMillis() - lastAccess < LIFESPAN ) {
                    mLastAccess.put(id, new AtomicLong(lastAccess));
                    mStorage.put(id, new AtomicInteger(part));
                }
            }

            Logger.get().d(TAG, "Saved state loaded for " + mStorage.size() + " entries.");
        }
        catch(Throwable thr) {
            // A file that cannot be parsed is deleted, so progress for this connection type starts
            // again from nothing.
            if( dest != null )
                IGNORE_RESULT(dest.delete());
        }
    }

    /**
     * Rewrites the whole file from mStorage: the old file is deleted first and, if that fails,
     * nothing is written; an empty map leaves no file at all.
     */
    private void save() {
        File dest = null;

        try {
            dest = getSavedPath(Objects.requireNonNull(mLastConnectionType));
            if( dest == null ) throw new FileNotFoundException("I/O error");
            if( dest.isFile() && !dest.delete() ) return;

            if(mStorage.isEmpty()) {
                Logger.get().d(TAG, "All states are completed -> no saved states any more.");
                return;
            }

            // Example: 3 entries give a 4 + 3 * 28 = 88 byte buffer.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(HEAD_SIZE_BIN + mStorage.size() * BLOCK_SIZE_BIN);
            buffer.putInt(mStorage.size());

            for( Map.Entry<UUID, AtomicInteger> entry : mStorage.entrySet() ) {
                // An id without a last-access time is written with 0, which load treats as
                // expired.
                buffer
                    .putLong(mLastAccess.containsKey(entry.getKey()) ? Objects.requireNonNull(mLastAccess.get(entry.getKey())).get() : 0)
                    .putLong(entry.getKey().getMostSignificantBits())
                    .putLong(entry.getKey().getLeastSignificantBits())
                    .putInt(entry.getValue().get());
            }

            // Flip sets the limit to the bytes written so the channel writes exactly the encoded
            // table.
            buffer.flip();

            try(FileChannel channel = new FileOutputStream(dest).getChannel()) {
                channel.write(buffer);
            }

            // Bytes left after the single write mean a short write; the catch then deletes the
            // partial file.
            if( buffer.remaining() != 0 )
                throw new IllegalStateException("Wrong file");

            Logger.get().d(TAG, "States saved for " + mStorage.size() + " entries.");
        }
        catch(Throwable thr) {
            if( dest != null )
                IGNORE_RESULT(dest.delete());
        }
    }

    public ConfigurationManager.Connection.Type getType() {
        return mLastConnectionType;
    }

    public Map<UUID, AtomicInteger> getStorage() {
        // Returns the live map, which is also the lock object, not a copy.
        return mStorage;
    }

    public Map<UUID, AtomicInteger> getRequests() {
        return mLastRequest;
    }

    public Map<UUID, AtomicLong> getAccess() {
        return mLastAccess;
    }

    /**
     * Swallows the boolean result of File.delete calls.
     */
    @SuppressWarnings("unused")
    private static void IGNORE_RESULT(boolean ignore) {}
}
