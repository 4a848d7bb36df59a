// Stand-in for com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult of ML Kit's document
// scanner (play-services-mlkit-document-scanner, not served by any registry). Only what
// forms/ui/FormFragment calls: the scanned pages are read from the result intent as a list of image
// Uris under EXTRA_PAGES.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The result of a document scan: its pages. */
public class GmsDocumentScanningResult {
    static final String EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.extra.PAGES";

    private final List<Page> mPages;

    private GmsDocumentScanningResult(List<Page> pages) {
        mPages = pages;
    }

    /** The result that a scan returned in its intent, or null if the intent holds none. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PAGES))
            return null;
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(EXTRA_PAGES);
        if (uris == null)
            return new GmsDocumentScanningResult(null);
        List<Page> pages = new ArrayList<>();
        for (Uri uri : uris)
            pages.add(new Page(uri));
        return new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return mPages;
    }

    /** One scanned page, stored as an image. */
    public static class Page {
        private final Uri mImageUri;

        Page(Uri imageUri) {
            mImageUri = imageUri;
        }

        public Uri getImageUri() {
            return mImageUri;
        }
    }
}
