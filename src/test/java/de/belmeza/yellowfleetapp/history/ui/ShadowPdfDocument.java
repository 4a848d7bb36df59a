/*
 * Replaces PdfDocument's page and output calls so PDFs can be produced under Robolectric.
 * startPage gives each page a white bitmap and returns a real Page whose Canvas draws into it, so
 * the drawing happens during the caller's own calls, and finishPage has nothing left to do.
 * writeTo then writes every bitmap collected so far, in start order, as a minimal PDF 1.4: a
 * catalog, a page tree, then per page a page object, a content stream and a JPEG image. The pages
 * list is the only state; it grows with every startPage and is never cleared.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's PdfDocument (a stand-in in the test code): Robolectric's has no native document and
 * writes no page ("document is closed!"). Here each page is drawn on a white bitmap of its size,
 * and writeTo writes a PDF that shows each page as one JPEG image.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Index i holds the page written as objects 3+3i to 5+3i.
     */
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The PageInfo size is taken as pixels, and the MediaBox written later uses the same
        // numbers, so one pixel covers one unit.
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        pages.add(page);
        // Built by reflection with the canvas and info, so the caller's drawing lands in the
        // bitmap kept in pages.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {}

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Buffered in memory so pdf.size() gives each object's byte offset for the xref table and
        // startxref.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Object 1 is the catalog and 2 the page tree, then three objects per page; with two pages
        // the list is "3 0 R 6 0 R ".
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (Bitmap page : pages) { // page, its content (the image over the whole page), the image
            // n is the number this page's object will get, for example 3 for the first page, with
            // its content at 4 and its image at 5.
            int w = page.getWidth(), h = page.getHeight(), n = offsets.size() + 1;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG has no alpha, which is harmless since every page started white; the DCTDecode
            // filter below lets readers use these bytes as they are.
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // Saves state, scales the unit image square to w by h at the origin, paints image /P,
            // and restores state.
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                    + " 0 R /Resources << /XObject << /P " + (n + 2) + " 0 R >> >> >>", null);
            object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        // Entry 0 is the required free-list head; Size counts it as well, so two pages (8 objects)
        // give Size 9.
        StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) xref.append(String.format("%010d 00000 n \n", offset));
        // startxref is read before the table is written, so it points at the "xref" keyword.
        xref.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(pdf.size()).append("\n%%EOF\n");
        pdf.write(xref.toString().getBytes(StandardCharsets.US_ASCII));
        // The whole file is copied into out, which is left open.
        pdf.writeTo(out);
    }

    /**
     * Numbers objects implicitly as their position in offsets, so callers must write them in
     * number order. The offset is recorded before the header is written, which puts it where the
     * object starts.
     */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + dictionary + (stream == null ? "" : "\nstream\n")).getBytes(StandardCharsets.US_ASCII));
        if (stream != null) pdf.write(stream);
        pdf.write(((stream == null ? "" : "\nendstream") + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
    }
}
