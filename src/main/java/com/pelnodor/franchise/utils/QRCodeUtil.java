/*
 * Encodes text as a QR code with ZXing's QRCodeWriter, then paints the resulting module matrix
 * into an ARGB bitmap pixel by pixel. Encoding failures are printed and yield null.
 */
package com.pelnodor.franchise.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {
    /**
     * A black on white QR code of the content; characterSet defaults to UTF-8. Null for empty
     * content.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String characterSet) {
        // Non-positive sizes also return null, since they cannot form a pixel array or bitmap.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, characterSet == null ? "UTF-8" : characterSet);
        // Sets a quiet zone of one module instead of ZXing's default of four, leaving more of the
        // bitmap for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // The writer scales the matrix up to at least the requested width and height, so every
            // (x, y) read below lies inside it.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row-major, so (x, y) sits at y * width + x; x 3, y 2 in a
                    // 200-wide bitmap is index 403.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
