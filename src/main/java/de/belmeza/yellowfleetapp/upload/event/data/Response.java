/*
 * Parses upload replies into one immutable value: an upload id, a result code, one field read as
 * either chunk size or fragment id, and an optional checksum. One factory reads a raw message
 * split by Helper.getValues and accepts identifiers 364 and 363 in field 4. The other reads a
 * PngEventData and accepts 361 and 363 in field 1. Any other identifier raises
 * UploadException.Fatal, and a wrong field count raises IllegalArgumentException or
 * IllegalStateException.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.communication.event.PngEventData;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.Helper;
import de.belmeza.yellowfleetapp.upload.UploadException;

public class Response {
    private static final String TAG = "UploadManager";

    private final String mUploadId;
    private final int mResult;
    /**
     * Holds the chunk size or the fragment id, depending on the message; chunkSize() and
     * fragmentId() both return this value.
     */
    private final int mDepend;
    private final String mCheckSum;

    @Override
    public String toString() {
        return new StringBuilder("UploadID ").append(mUploadId)
                .append(", fragment? ").append(mDepend)
                .append(", cs ").append(mCheckSum == null ? "N/A" : mCheckSum)
                .toString();
    }

    public static Response makeEmpty() {
        // Empty id, -1 in both numbers and no checksum.
        return new Response("", -1, -1, null);
    }

    public static Response makeFor(String YF) throws Throwable {
        String checkSum = null, uploadId;
        int chunk = 0, fragment = 0;
        String[] values;
        int png;

        values = Helper.getValues(YF);
        // Fields 4 and 5 are read before any length check, so a message with fewer than six fields
        // throws an index exception here.
        uploadId = values[5];
        png = Integer.parseInt(values[4]);

        switch (png) {
            /** Verification packet. */
            case 364: {
                // Exactly eight fields are required; seven or nine are rejected.
                if (values.length != 8)
                    throw new IllegalArgumentException("Incorrect length of PNA 364 message.");
                checkSum = values[6];

                Logger.get().d(TAG, "[PNA 364 <-] Verification with upload-ID: " + uploadId + ", checksum: " + checkSum);

                break;
            }

            /** Ack packet. */
            case 363: {
                if (values.length != 9)
                    throw new IllegalStateException("Incorrect length of PNA 363 message.");
                // Example: fields 6 and 7 holding 3 and 512 give fragmentId() 3 and result() 512;
                // for 364 both numbers stay 0.
                fragment = Integer.parseInt(values[6]);
                chunk = Integer.parseInt(values[7]);

                Logger.get().d(TAG, "[PNA 363 <-] ACK for upload-ID " + uploadId + ", fragment: " + fragment);
                break;
            }
            default:
                throw new UploadException.Fatal(new IllegalStateException("Unknown PNG: " + png));
        }

        return new Response(uploadId, chunk, fragment, checkSum);
    }

    /**
     * Reads an answer of the ABox, split into its fields: PNG 361 "PNG|361|uploadId|result|chunkSize|*"
     * answers PNG 360, PNG 363 "PNG|363|uploadId|fragmentId|result|*" answers PNG 362.
     */
    public static Response makeFor(PngEventData event) throws Throwable {
        final String[] values = event.values();
        final int png = Integer.parseInt(values[1]);

        switch (png) {
            case 361: {
                // Only a minimum of five fields is checked; extra fields are ignored.
                if (values.length < 5)
                    throw new IllegalArgumentException("Incorrect length of PNG 361 message.");
                Logger.get().d(TAG, "[ABOX PNG 361 <-] Prerequisite for upload-ID " + values[2] + ", result: " + values[3] + ", chunk: " + values[4]);
                return new Response(values[2], Integer.parseInt(values[3]), Integer.parseInt(values[4]), null);
            }
            case 363: {
                if (values.length < 5)
                    throw new IllegalArgumentException("Incorrect length of PNG 363 message.");
                Logger.get().d(TAG, "[ABOX PNG 363 <-] ACK for upload-ID " + values[2] + ", fragment: " + values[3] + ", result: " + values[4]);
                // Field order differs from 361: field 3 is the fragment id and field 4 the result,
                // so values u1, 7, 0 in fields 2 to 4 give fragmentId() 7 and result() 0.
                return new Response(values[2], Integer.parseInt(values[4]), Integer.parseInt(values[3]), null);
            }
            default:
                throw new UploadException.Fatal(new IllegalStateException("Unknown PNG: " + png));
        }
    }

    private Response(String uploadId, int result, int chunkOrFragment, String checkSum) {
        mUploadId = uploadId;
        mResult = result;
        mDepend = chunkOrFragment;
        mCheckSum = checkSum;
    }

    public String uploadId() {
        return mUploadId;
    }

    public int result() {
        return mResult;
    }

    public int chunkSize() {
        return mDepend;
    }

    public int fragmentId() {
        return mDepend;
    }

    public String checkSum() {
        return mCheckSum;
    }
}
