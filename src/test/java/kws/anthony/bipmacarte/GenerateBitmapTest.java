/*
 * Checks GenerateBitmap on its own. A valid EAN-13 must draw at the requested size with a white
 * margin and then a black bar. An unknown format name, a null format, data EAN-13 can't hold and a
 * format with no writer must each give null.
 */
package kws.anthony.bipmacarte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenerateBitmapTest {

    @Test
    public void drawsBlackOnWhiteAtTheGivenSize() {
        // Height is passed before width, so this asks for 200 wide and 50 high.
        Bitmap bitmap = GenerateBitmap.generateBarCode("5901234123457", GenerateBitmap.stringToBarcodeFormat("EAN_13"), 50, 200);
        assertEquals(200, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals(Color.WHITE, bitmap.getPixel(0, 25));
        // EAN-13 starts with the guard bar 1-0-1 after its quiet zone.
        int x = 0;
        // Walks right along the middle row until the first non-white pixel.
        while (bitmap.getPixel(x, 25) == Color.WHITE) {
            x++;
        }
        assertEquals(Color.BLACK, bitmap.getPixel(x, 25));
    }

    @Test
    public void givesNoBitmapWhereNoFormatOrEncodingFits() {
        assertNull(GenerateBitmap.stringToBarcodeFormat("NOT_A_FORMAT"));
        assertNull(GenerateBitmap.generateBarCode("hello", null, 50, 200));
        assertNull(GenerateBitmap.generateBarCode("hello", BarcodeFormat.EAN_13, 50, 200));
        // MultiFormatWriter has no encoder for RSS_14 and throws IllegalArgumentException, which
        // generateBarCode turns into null.
        assertNull(GenerateBitmap.generateBarCode("hello", BarcodeFormat.RSS_14, 50, 200));
    }
}
