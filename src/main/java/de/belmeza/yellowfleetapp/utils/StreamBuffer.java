/*
 * Splits a byte stream into String records at delimiter bytes. The caller reads into toFill(),
 * then passes the number of bytes read to consume(), which forwards each finished record and keeps
 * an unfinished tail across calls.
 */
package de.belmeza.yellowfleetapp.utils;

import de.belmeza.lib.common.virtual.fun.Consumer;

import java.nio.ByteBuffer;

public class StreamBuffer {

    private final byte[] mDelimiters;
    private final byte[] mBuffer;

    private ByteBuffer mAccumulated;

    public StreamBuffer(int bufferSize, char ... delimiters) throws IllegalArgumentException {
        if(delimiters == null || delimiters.length == 0)
            throw new IllegalArgumentException("Delimiters must not be empty.");
        // Delimiters are turned into bytes with the default charset, and each input byte is
        // compared with them one at a time.
        mDelimiters = new String(delimiters).getBytes();
        mBuffer = new byte[bufferSize];
        mAccumulated = ByteBuffer.allocateDirect(bufferSize);
    }

    public byte[] toFill() {
        return mBuffer;
    }

    /**
     * len must not exceed the buffer size. Runs of delimiters emit nothing, because empty records
     * are skipped.
     */
    public void consume(int len, Consumer<String> consumer) throws Throwable {
        for(int i = 0; i < len; ++i) {
            boolean isDelimiter = false;
            for(byte c : mDelimiters) {
                isDelimiter = mBuffer[i] == c;
                if(isDelimiter) break;
            }

            if(isDelimiter) {
                if(mAccumulated.position() > 0) {
                    mAccumulated.flip();
                    byte[] consumed = new byte[mAccumulated.remaining()];
                    mAccumulated.get(consumed);
                    // Records are decoded with the default charset, and the accumulator is then
                    // reset to its full capacity.
                    consumer.consume(new String(consumed));

                    mAccumulated.position(0);
                    mAccumulated.limit(mAccumulated.capacity());
                }
            }
            else {
                // When the accumulator is full it is copied into one of double capacity, so a
                // record may be longer than bufferSize.
                if (mAccumulated.remaining() == 0) {
                    ByteBuffer replacement = ByteBuffer.allocateDirect(mAccumulated.capacity() * 2);
                    mAccumulated.flip();
                    replacement.put(mAccumulated);
                    mAccumulated = replacement;
                }
                mAccumulated.put(mBuffer[i]);
            }
        }
    }
}
