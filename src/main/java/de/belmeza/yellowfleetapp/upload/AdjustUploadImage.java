/*
 * Prepares a local file for upload and measures it. For document-type items it renders a single
 * image, or every scanned image in a directory, into a temporary PDF; other items use their
 * original file unchanged. The chosen file is then read once to get its exact byte length and an
 * uppercase hex SHA-256 hash. UploadContent owns the temporary PDF and deletes it in close(), so
 * for document items the output file no longer exists after closing.
 */
package de.belmeza.yellowfleetapp.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.ImageInPdfCreator;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.DocumentScannerUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

class AdjustUploadImage
{

  // - C O N S T A N T S ---------------------------------------------------------------------------------------------

  /** Maximum content dimension */
  private static final int MAX_RESOLUTION_WIDTH = 3000;
  /**
   * Together with the width, the target size passed to the PDF creator for each page image.
   */
  private static final int MAX_RESOLUTION_HEIGHT = 2000;
  /**
   * JPEG quality used for the page images inside the PDF.
   */
  private static final int PDF_CONTENT_JPEG_QUALITY = 60;


  static class UploadContent implements AutoCloseable
  {

    /**
     * Non-null only for document items; it is the only file close() deletes, so the original image
     * is left in place.
     */
    private final @Nullable File mAdjustedFile;
    private final @NonNull File mUsedFile;
    private final @NonNull String mHash;
    private final long mAdjustedLength;

    UploadContent(@NonNull UploadHelper.UploadImage img) throws Throwable
    {
      mAdjustedFile = img.itemType() == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_DOCUMENT ? preparePDF(img) : null;
      // Without a generated PDF, the original file is hashed and uploaded.
      mUsedFile = Objects.requireNonNullElse(mAdjustedFile, img.origin());
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");


      // Read file and generate digest
      long length = 0;
      int bytesRead;
      byte[] dataBuffer = new byte[4096];
      try (FileInputStream in = new FileInputStream(mUsedFile))
      {
        // Reads in 4 KB chunks and sums the bytes actually read, so the length matches exactly the
        // bytes that were hashed.
        while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1)
        {
          sha256.update(dataBuffer, 0, bytesRead);
          length += bytesRead;
        }
      }

      byte[] bytes = sha256.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte aByte : bytes)
        hexString.append(String.format(Locale.ENGLISH, "%02X", (0xFF & aByte)).toUpperCase(Locale.ENGLISH));

      mHash = hexString.toString();
      mAdjustedLength = length;
    }


    /**
     * Get final output as one file. For documents, it is the created PDF
     *
     * @return finally using file
     */
    @NonNull File getOutputFile()
    {
      return mUsedFile;
    }


    /**
     * Get the accurate length of the file
     *
     * @return file length
     */
    long getContentLength()
    {
      return mAdjustedLength;
    }


    /**
     * Calculated hash
     *
     * @return hash
     */
    @NonNull String getContentHash()
    {
      return mHash;
    }


    @Override
    public void close() throws IOException
    {
      // Errors while deleting the temporary PDF are ignored, so close() does not throw for them.
      if (mAdjustedFile != null)
      {
        try
        {
          if (mAdjustedFile.isFile())
            mAdjustedFile.delete();
        }
        catch (Throwable ignored)
        {
        }
      }
    }


  }


  /**
   * Create a PDF file out of the given image source
   *
   * @param img source image data
   *
   * @return file the encoded PDF
   *
   * @throws Throwable on missing images, wrong image content, file creation or reading
   */
  private static File preparePDF(@NonNull UploadHelper.UploadImage img) throws Throwable
  {
    // Determine files
    List<File> files = new ArrayList<>();
    // A directory stands for a multi-page document; only files with the scanner's ending are used.
    if (img.origin().isDirectory())
    {
      @Nullable
      final File[] arr = img.origin().listFiles((dir, name) -> name.endsWith(DocumentScannerUtils.instance().getEnding()));
      // listFiles returns null when the directory cannot be read, and that case fails just like an
      // empty match.
      if (arr == null || arr.length <= 0)
        throw new IllegalArgumentException("No files found in " + img.origin());

      // Sort by name
      Arrays.sort(arr, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
      // Pages follow a case-insensitive name order, which is lexicographic, so "scan10" comes
      // before "scan2".
      files.addAll(Arrays.asList(arr));
    }
    else
      files.add(img.origin());

    Logger.get().d("AdjustUploadImage", "files for PDF: " + files);

    Context ctx = YellowFleetApp.getAppContext();
    // The temporary PDF goes into the external cache when external storage is in use, otherwise
    // into the internal cache.
    File outputFile = File.createTempFile("yf_fleet_app_doc", ".pdf", StorageUtils.useExternalStorage(ctx) ? ctx.getExternalCacheDir() : ctx.getCacheDir());
    try (FileOutputStream out = new FileOutputStream(outputFile))
    {
      new ImageInPdfCreator(files.size(), (index) ->
      {
        // Each page bitmap is decoded only when the creator asks for its index, in ARGB_8888.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(files.get(index).getCanonicalPath(), options);
      })
          .setPadding(10)
          .setRecycle(true)
          .setTargetSize(MAX_RESOLUTION_WIDTH, MAX_RESOLUTION_HEIGHT)
          .setQuality(PDF_CONTENT_JPEG_QUALITY)
          .create(out);
    }

    return outputFile;
  }


}
