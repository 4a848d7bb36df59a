package de.belmeza.lib.common.virtual;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PDF writer class that builds a minimal but valid PDF 1.4 document from a series of Bitmap objects
 * and writes the result directly into an {@link OutputStream}.
 * Each bitmap becomes one A4 page; images are JPEG-compressed and centered with configurable padding.
 * This implementation filters images by providing raw JPEG DCT data to the PDF {@code /DCTDecode} filter,
 * avoiding uncompressed pixel buffers at any point in the pipeline.
 * Use the class fluently, e.g:
 *     new ImageInPdfCreator(pictures.size(), position -> pictures.get(position))
 *                .setQuality(98)
 *                .setTargetSize(4036, 0)
 *                .create(cbyteos);
 */
public class ImageInPdfCreator {
    /**
     * A4 is 210 x 297 mm. 210 / 25.4 * 72 = 595.28 points.
     */
    private static final float PAGE_WIDTH = 595.28f;   // A4 width  in points (1/72 inch)
    private static final float PAGE_HEIGHT = 841.89f;   // A4 height in points

    /**
     * Resizing only happens when both target values are above 0.
     */
    private int mTargetWidth = 0;
    private int mTargetHeight = 0;
    /**
     * setQuality clamps to 30..100, e.g. 10 becomes 30.
     */
    private int mQuality = 80;
    private float mPadding = 20.0f;
    private boolean mRecycleImages = false;
    /**
     * Set by create and never reset, so an instance makes one PDF. Afterwards the guarded setters
     * silently do nothing.
     */
    private final AtomicBoolean mProcessing = new AtomicBoolean(false);

    private final int mCountOfImages;
    private final Supplier<Integer, Bitmap> mSupplier;

    /**
     * Initialize a new instance of the class.
     * @param count Number of images (= pages) in the PDF.
     * @param generator A loader {@link Supplier} that converts an image position to its corresponding {@link Bitmap} instance.
     */
    public ImageInPdfCreator(int count, Supplier<Integer, Bitmap> generator) {
        this.mCountOfImages = count;
        this.mSupplier = generator;
    }

    /**
     * <b>Must be called before</b> {@link #create(OutputStream)}, setting the JPEG compression quality.
     * @param val New quality in the range [30...100].
     */
    public ImageInPdfCreator setQuality(int val) {
        if (!mProcessing.get())
            this.mQuality = NumberCommon.clamp(val, 30, 100);
        return this;
    }

    /**
     * <b>Must be called before</b> {@link #create(OutputStream)}, setting the target size before saving the image.
     * The target size is only applied if both values are greater than {@code 0}.
     * @param width  Defines the target image width.
     * @param height Defines the target image height.
     */
    public ImageInPdfCreator setTargetSize(int width, int height) {
        if (!mProcessing.get()) {
            this.mTargetWidth = width;
            this.mTargetHeight = height;
        }

        return this;
    }

    /**
     * <b>Must be called before</b> {@link #create(OutputStream)}, this is the padding from the page borders in points.
     * @param points A point unit to set
     */
    public ImageInPdfCreator setPadding(float points) {
        if (!mProcessing.get())
            this.mPadding = points;
        return this;
    }

    /**
     * If enabled, all bitmaps will be {@link Bitmap#recycle()} after writing to PDF.
     * Note: for any own created bitmaps necessary to call this call explicitly!
     * @param val A new state for silent {@link Bitmap} garbage collection
     * @return {@code this}
     */
    public ImageInPdfCreator setRecycle(boolean val) {
        // Not guarded by mProcessing and read once per page, so a change during create affects the
        // later pages.
        this.mRecycleImages = val;
        return this;
    }

    /**
     * Starts the PDF creation, that must only be called once.
     * @param os {@link OutputStream} to use. Remark: the stream will <b>not</b> be closed automatically.
     */
    @WorkerThread
    public void create(@NonNull OutputStream os) throws Throwable {
        // A second call throws, even after the first one has finished.
        if (!mProcessing.compareAndSet(false, true))
            throw new IllegalStateException("Reentrant calling is not supported.");

        // With the default padding of 20 the usable area is 555.28 x 801.89 points.
        final float availW = PAGE_WIDTH - 2 * mPadding;
        final float availH = PAGE_HEIGHT - 2 * mPadding;

        createPdfWithBmp(availW, availH, os);
    }

    // -------------------------------------------------------------------------
    // Core PDF builder (from Bitmap supplier → OutputStream)
    // -------------------------------------------------------------------------

    /**
     * Minimum growth of extendable direct buffers and chunk size for copying the buffered data.
     */
    private static final int SMALL_PART_SIZE = 32768;

    /**
     * Growable direct ByteBuffer: position marks the end of the data, so size() is the position.
     * Not for concurrent use; mTransport is shared scratch space.
     */
    private static class DirectByteStream extends OutputStream {
        private final byte[] mTransport = new byte[8];
        private ByteBuffer mNativeBuffer = null;
        private final int mExtendSize;

        /**
         * Consturcts a native byte steam
         * @param extendable If {@code true}, the buffer is allocated with at least {@code SMALL_PART_SIZE} bytes (for unknown size),
         *                   otherwise only as much as required.
         */
        private DirectByteStream(boolean extendable) { this.mExtendSize = extendable ? SMALL_PART_SIZE : 0; }

        /**
         * Constructs a native byte steam initialized with the given contents
         */
        private DirectByteStream(@NonNull byte[] contents) {
            // mExtendSize is 0, so the buffer holds exactly 2 * len, e.g. 80 bytes for a 40-byte
            // dictionary.
            this.mExtendSize = 0;
            write(contents);
        }

        @Override
        public void write(@NonNull byte[] b) { write(b, 0, b.length); }

        @Override
        public void write(@NonNull byte[] b, int off, int len) {
            if (len <= 0)
                return;

            // New capacity is max(mExtendSize, old capacity + 2 * len). For example, an extendable
            // stream first writing 100 bytes gets 32768. If 50 bytes then remain and 1000 more are
            // written, it grows to 34768. The old contents are copied via flip.
            if (((this.mNativeBuffer == null) ? 0 : this.mNativeBuffer.remaining()) < len) {
                int lastCapacity = (this.mNativeBuffer != null) ? this.mNativeBuffer.capacity() : 0;
                ByteBuffer newBuf = ByteBuffer.allocateDirect(Math.max(this.mExtendSize, lastCapacity + 2 * len));
                if (this.mNativeBuffer != null) {
                    ((Buffer) this.mNativeBuffer).flip();
                    newBuf.put(this.mNativeBuffer);
                }

                this.mNativeBuffer = newBuf;
            }

            this.mNativeBuffer.put(b, off, len);
        }

        @Override
        public void write(int b) {
            this.mTransport[0] = (byte) b;
            write(this.mTransport, 0, 1);
        }

        /**
         * @return Accumulated stream size
         */
        private int size() { return (this.mNativeBuffer == null) ? 0 : this.mNativeBuffer.position(); }

        /**
         * Moves the entire contents of the specified stream to the current stream, clearing the source stream.
         */
        private void move(@NonNull DirectByteStream src) {
            // A null or empty source is a no-op. Otherwise the source buffer is dropped
            // afterwards, so src reports size 0.
            if (src.mNativeBuffer == null || (src.mNativeBuffer.position() == 0))
                return;

            ((Buffer) src.mNativeBuffer).flip();
            if (this.mNativeBuffer == null || (this.mNativeBuffer.remaining() < src.mNativeBuffer.limit())) {
                // Grows to old capacity + source length + mExtendSize.
                ByteBuffer newBuf = ByteBuffer.allocateDirect(((this.mNativeBuffer == null) ? 0 : this.mNativeBuffer.capacity()) + src.mNativeBuffer.limit() + this.mExtendSize);
                if (this.mNativeBuffer != null) {
                    ((Buffer) this.mNativeBuffer).flip();
                    newBuf.put(this.mNativeBuffer);
                }

                this.mNativeBuffer = newBuf;
            }

            this.mNativeBuffer.put(src.mNativeBuffer);
            src.mNativeBuffer = null;
        }

        /**
         * Writes all available bytes from the internal byte buffer to the provided OutputStream.
         * This method flips the internal byte buffer to make it ready for reading, then reads and
         * writes chunks of bytes to the OutputStream until all bytes are written.
         * Afterwards the limit is restored to the capacity of the buffer.
         * @param out The OutputStream to which the bytes will be written
         * @throws IOException If there is an issue writing bytes to the provided OutputStream
         */
        private void putAll(@NonNull OutputStream out) throws IOException {
            if (this.mNativeBuffer != null && (this.mNativeBuffer.position() != 0)) {
                // A direct buffer has no accessible array, so data is copied out through a 32 KiB
                // heap chunk.
                byte[] buf = new byte[SMALL_PART_SIZE];
                ((Buffer) this.mNativeBuffer).flip();
                while (this.mNativeBuffer.remaining() > 0) {
                    int readLen = Math.min(this.mNativeBuffer.remaining(), SMALL_PART_SIZE);
                    this.mNativeBuffer.get(buf, 0, readLen);
                    try {
                        out.write(buf, 0, readLen);
                    } catch (Throwable th) {
                        int lastPos = this.mNativeBuffer.capacity();
                        ((Buffer) this.mNativeBuffer).limit(this.mNativeBuffer.capacity());
                        ((Buffer) this.mNativeBuffer).position(lastPos);
                        throw th;
                    }
                }

                // Return the buffer to its regular condition
                ((Buffer) this.mNativeBuffer).limit(this.mNativeBuffer.capacity());
            }
        }
    }

    private void createPdfWithBmp(float availW, float availH, @NonNull OutputStream os) throws Throwable {
        final int pageCount = mCountOfImages;
        // With no pages nothing is written, not even the header.
        if (pageCount <= 0)
            return;

        List<DirectByteStream> objs = new ArrayList<>();
        // The output loop numbers objects by list index + 1, so the Catalog must be first and
        // Pages second, followed by three objects per page.
        objs.add(new DirectByteStream(ascii("<< /Type /Catalog /Pages 2 0 R >>"))); // 1 0 obj, Catalog - references Pages obj 2

        // Object layout (1-based):
        //   obj 1          : Catalog
        //   obj 2          : Pages
        //   obj 3+i*3      : Page[i]
        //   obj 4+i*3      : Image XObject [i]
        //   obj 5+i*3      : Content stream [i]
        StringBuilder kids = new StringBuilder();

        for (int i = 0; i < pageCount; i++) {
            // For example, page i=2 is object 9, its image 10 and its content 11. The total is 2 +
            // 3n objects.
            int pageObjNum = 3 + i * 3;
            if (i > 0)
                kids.append(' ');

            kids.append(pageObjNum).append(" 0 R");
        }
        // For two pages: /Kids [3 0 R 6 0 R] /Count 2.
        objs.add(new DirectByteStream(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>"))); // 2 0 obj, Pages

        final Rect rcTargetSize = new Rect(0, 0, mTargetWidth, mTargetHeight);
        for (int i = 0; i < pageCount; i++) {
            // Everything is built before anything reaches os, so an exception here leaves os
            // untouched. All JPEG data stays in memory until the end.
            Bitmap srcBmp = mSupplier.supply(i);
            if (srcBmp == null)
                throw new IllegalArgumentException("Bitmap at index " + i + " is null");

            Bitmap bmp = srcBmp;
            // A height of 0, as in setTargetSize(4036, 0), disables resizing here.
            if ((mTargetWidth > 0) && (mTargetHeight > 0)) {
                // Resize the bitmap to the desired output dimensions before JPEG compression
                if (srcBmp.getWidth() != mTargetWidth || srcBmp.getHeight() != mTargetHeight)
                    bmp = compressForTarget(srcBmp, rcTargetSize);
            }

            // 1. JPEG-compress the bitmap (raw JPEG stream goes straight into PDF as /DCTDecode)
            DirectByteStream baos = new DirectByteStream(true);
            int imgObjNum = 4 + i * 3;
            int contentObjNum = 5 + i * 3;

            if (!bmp.compress(Bitmap.CompressFormat.JPEG, mQuality, baos))
                throw new IOException("Could not compress bitmap at index " + i + " to JPEG");

            // Dimensions are read before recycling, because a recycled bitmap must not be used.
            // srcBmp is recycled separately only when it is a distinct object, and supplier
            // bitmaps are recycled too.
            int imgW = bmp.getWidth();
            int imgH = bmp.getHeight();
            if (mRecycleImages) {
                if (srcBmp != bmp)
                    srcBmp.recycle();

                bmp.recycle();
            }

            // 2. Compute fit-to-page scale
            float scale = Math.min(availW / imgW, availH / imgH);
            float pdfW = imgW * scale;
            float pdfH = imgH * scale;

            // 3. Page dict (references obj 2 as parent)
            objs.add(new DirectByteStream(ascii(
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "] "
                            + "/Resources << /XObject << /Im0 " + imgObjNum + " 0 R >> >> "
                            + "/Contents " + contentObjNum + " 0 R >>"
            )));

            // 4. Image XObject – store JPEG stream directly with /DCTDecode
            DirectByteStream sbO = new DirectByteStream(true);
            // /Length must be the exact JPEG byte count. It is read here, before move() empties
            // baos.
            writeAscii(sbO, "<< /Type /XObject /Subtype /Image /Width " + imgW + " /Height " + imgH + " "
                    + "/ColorSpace /DeviceRGB /BitsPerComponent 8 "
                    + "/Filter /DCTDecode /Length " + baos.size() + " >>\n");
            writeAscii(sbO, "stream\n");
            sbO.move(baos);
            writeAscii(sbO, "\nendstream\n");
            objs.add(sbO);

            // 5. Content stream: centers the image on the page
            //    cm sets CTM: [scaleX 0 0 scaleY offsetX offsetY]
            float offX = (PAGE_WIDTH - pdfW) / 2f;
            float offY = (PAGE_HEIGHT - pdfH) / 2f;
            // An image XObject is drawn into the unit square, so cm scales it to pdfW x pdfH. q/Q
            // keep the transform local.
            byte[] contentData = ascii("q\n" + format(pdfW) + " 0 0 " + format(pdfH) + " " + format(offX) + " " + format(offY)
                    + " cm\n/Im0 Do\nQ");

            // The size is known, so no extra growth space is needed.
            DirectByteStream sbC = new DirectByteStream(false);
            writeAscii(sbC, "<< /Length " + contentData.length + " >>\n");
            writeAscii(sbC, "stream\n");
            sbC.write(contentData);
            writeAscii(sbC, "\nendstream\n");
            objs.add(sbC);
        }

        // ---- Write PDF structure --------------------------------------------
        CountingOutputStream out = new CountingOutputStream(os);
        writeAscii(out, "%PDF-1.4\n");
        out.write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});

        // Collect byte offsets for the cross-reference table
        List<Long> offsets = new ArrayList<>();
        // Placeholder so the list index equals the object number.
        offsets.add(0L); // object 0 is always free
        for (int i = 0; i < objs.size(); i++) {
            // The xref entry must point at the "N 0 obj" line, so the offset is taken before it.
            offsets.add((long) out.size());
            writeAscii(out, (i + 1) + " 0 obj\n");
            objs.get(i).putAll(out);
            writeAscii(out, "\nendobj\n");
        }

        // ---- Cross-reference table ------------------------------------------
        long xrefOffset = out.size();
        writeAscii(out, "xref\n");
        // One subsection from 0 covering all objects plus the free entry 0, e.g. "0 6" for one
        // page.
        writeAscii(out, "0 " + (objs.size() + 1) + "\n");
        writeAscii(out, "0000000000 65535 f \n");
        for (int i = 1; i < offsets.size(); i++)
            writeAscii(out, String.format(Locale.US, "%010d 00000 n \n", offsets.get(i)));

        writeAscii(out, "trailer\n");
        writeAscii(out, "<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\n");
        writeAscii(out, "startxref\n");
        writeAscii(out, String.valueOf(xrefOffset));
        writeAscii(out, "\n%%EOF\n");

        // Needed to push the last buffered bytes (up to 32 KiB). os itself is not closed.
        out.flush();
    }


    private static class CountingOutputStream extends BufferedOutputStream {
        private int mWritten = 0;

        private CountingOutputStream(@NonNull OutputStream os) {
            super(os, SMALL_PART_SIZE);
        }

        @Override
        public synchronized void write(@NonNull byte[] b, int off, int len) throws IOException {
            // Counted only after the write returns. write(byte[]) of FilterOutputStream routes
            // here, so each byte is counted once.
            super.write(b, off, len);
            mWritten += len;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            super.write(b);
            mWritten++;
        }

        private int size() { return mWritten; }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static String format(float v) { return String.format(Locale.US, "%.4f", v); }

    @NonNull
    private static byte[] ascii(@NonNull String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /**
     * Non-ASCII characters would become '?'. All text written here is ASCII.
     */
    private static void writeAscii(@NonNull OutputStream out, @NonNull String s) throws IOException { out.write(s.getBytes(StandardCharsets.US_ASCII)); }

    /**
     * Compresses the given bitmap to fit within a target pixel count, maintaining proportions.
     *
     * @param src          The source Bitmap to compress.
     * @param targetRect   A {@link Rect} variable in which the target width and height of the resulting Bitmap is specified. If both values are 0, the source is returned.
     *                     If one of these values is 0, the size is calculated using the aspect ratio of the original image.
     * @return A new scaled Bitmap, or the source if it is not larger than the target.
     */
    private static Bitmap compressForTarget(@NonNull Bitmap src, @NonNull Rect targetRect) {
        // Only shrinks, matching the target pixel count while keeping the aspect ratio. The result
        // need not match the target width and height.
        if (targetRect.width() == 0 && targetRect.height() == 0)
            return src;

        double targetWidthInPt = targetRect.width();
        double targetHeightInPt = targetRect.height();

        // Calculate the missing dimension if necessary
        if (targetWidthInPt == 0 && targetHeightInPt != 0)
            targetWidthInPt = targetHeightInPt * src.getWidth() / src.getHeight();
        else if (targetWidthInPt != 0 && targetHeightInPt == 0)
            targetHeightInPt = targetWidthInPt * src.getHeight() / src.getWidth();

        double srcPixel = src.getWidth() * src.getHeight();
        double tgtPixel = targetWidthInPt * targetHeightInPt;
        if (srcPixel > tgtPixel) {
            // Example: 4000x3000 (12 MP) against 2000x1500 (3 MP) gives sqrt(0.25) = 0.5, so 2000
            // x 1500.
            double scaleTo = Math.sqrt(tgtPixel / srcPixel);
            int targetW = (int) Math.round(src.getWidth() * scaleTo);
            // For example, 1001 becomes 1008, so the result may slightly exceed the pixel target.
            targetW = (targetW + 7) & ~7; // Round up to a multiple of 8

            // Height follows from the rounded width, e.g. width 1008 at 4:3 gives 756.
            double correctedH = targetW / ((double) src.getWidth() / src.getHeight());
            src = Bitmap.createScaledBitmap(src, targetW, (int) Math.round(correctedH), true);
        }

        return src;
    }
}
