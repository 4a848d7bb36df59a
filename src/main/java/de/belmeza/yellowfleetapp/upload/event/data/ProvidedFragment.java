/*
 * Identifies one fragment of an upload by its upload id and fragment number.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

public class ProvidedFragment {
    public final String mUploadId;
    public final int mFragmentId;

    public ProvidedFragment(String uploadId, int fragmentId) {
        mUploadId = uploadId;
        mFragmentId = fragmentId;
    }
}
