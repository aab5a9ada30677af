package kws.anthony.bipmacarte;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws barcodes with ZXing as black-on-white bitmaps.
 */
public class GenerateBitmap {

    /**
     * Returns null when ZXing can't write this format or the data doesn't fit it.
     */
    public static Bitmap generateBarCode(String data, BarcodeFormat format, int height, int width) {
        if (format == null) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(data, format, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * Maps a scanner format name such as "QR_CODE" to its BarcodeFormat, or null when none has it.
     */
    public static BarcodeFormat stringToBarcodeFormat(String format) {
        try {
            return BarcodeFormat.valueOf(format);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
