// Stand-in for com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions of ML Kit's document
// scanner (play-services-mlkit-document-scanner, not served by any registry). Only what
// core/utils/DocumentScannerUtils calls.
package com.google.mlkit.vision.documentscanner;

/** The options of a document scan: gallery import, page limit, result formats, scanner mode. */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;

    private final boolean mGalleryImportAllowed;
    private final int mPageLimit;
    private final int[] mResultFormats;
    private final int mScannerMode;

    private GmsDocumentScannerOptions(Builder builder) {
        mGalleryImportAllowed = builder.mGalleryImportAllowed;
        mPageLimit = builder.mPageLimit;
        mResultFormats = builder.mResultFormats;
        mScannerMode = builder.mScannerMode;
    }

    public static class Builder {
        private boolean mGalleryImportAllowed = false;
        private int mPageLimit = 0;
        private int[] mResultFormats = {RESULT_FORMAT_JPEG};
        private int mScannerMode = SCANNER_MODE_BASE_WITH_FILTER;

        public Builder setGalleryImportAllowed(boolean allowed) {
            mGalleryImportAllowed = allowed;
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            mPageLimit = pageLimit;
            return this;
        }

        public Builder setResultFormats(int format, int... more) {
            mResultFormats = new int[1 + more.length];
            mResultFormats[0] = format;
            System.arraycopy(more, 0, mResultFormats, 1, more.length);
            return this;
        }

        public Builder setScannerMode(int scannerMode) {
            mScannerMode = scannerMode;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
