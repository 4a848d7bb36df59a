/*
 * Checks CodeScanner.decode against frames made from codes that zxing encodes itself. frame draws
 * the BitMatrix as a luminance plane, 0 for dark modules and 255 for light. It then turns the
 * plane with CodeScanner.rotate by 360 minus the rotation, so decode, given that rotation, has to
 * turn it upright again. A frame with no code must yield null.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scanner reads codes from camera frames, which the camera delivers turned by its orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodeScannerDecodeTest {

    /** The luminance plane of a camera frame showing the code, turned back by rotation degrees. */
    private static byte[] frame(BarcodeFormat format, String text, int width, int height, int rotation) throws Exception {
        // The code is encoded at the requested pixel size, so each pixel maps to one byte of the
        // plane.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                upright[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
        // the camera's frame is the upright picture turned the other way
        return rotation == 0 ? upright : CodeScanner.rotate(upright, width, height, 360 - rotation);
    }

    @Test
    public void qrCodeAndBarcodeAreReadFromTurnedFrames() throws Exception {
        MultiFormatReader reader = new MultiFormatReader();

        // portrait display, back camera mounted at 90 degrees: the frame is 240 x 320
        Result qr = CodeScanner.decode(reader, frame(BarcodeFormat.QR_CODE, "YF-4711", 320, 240, 90), 240, 320, 90);
        assertEquals("YF-4711", qr.getText());
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());

        // With rotation 0 the frame is used as drawn, so its 400 x 160 size is passed unchanged.
        Result ean = CodeScanner.decode(reader, frame(BarcodeFormat.CODE_128, "PALLET-0815", 400, 160, 0), 400, 160, 0);
        assertEquals("PALLET-0815", ean.getText());
    }

    @Test
    public void aFrameWithoutCodeGivesNothing() {
        // An all-zero plane is a uniformly dark frame; decode must return null rather than throw.
        assertNull(CodeScanner.decode(new MultiFormatReader(), new byte[320 * 240], 320, 240, 0));
    }
}
