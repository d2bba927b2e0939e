/*
 * Feeds ScanActivity a picture instead of the camera. qrPicture draws a QR code to a PNG in the
 * cache dir. The test picks the album entry from the dialog and returns the file's Uri as the pick
 * result, then checks that the decoded text reaches CodeResultActivity by way of MainActivity. The
 * activities are started one by one, so result intents are handed back by hand with receiveResult.
 * A picture without a code must leave the scanner open with an error toast.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The category tab's scan: a code picked from the album (no camera here) opens the result screen. */
public class ScanActivityTest extends ShopScreenBase {

    /** A picture of a QR code holding text, as a photo in the album would be. */
    private File qrPicture(String text) throws Exception {
        // Encodes the text as a 200 by 200 matrix, the same size as the image below, so each cell
        // maps to exactly one pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Set cells become black (0) and clear ones white (0xFFFFFF); for example, a set cell at
        // (3, 5) paints pixel (3, 5) black.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File file = new File(app.getCacheDir(), "qr.png");
        ImageIO.write(img, "png", file);
        return file;
    }

    @Test
    public void aScannedCodeOpensTheResultScreen() throws Exception {
        logIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        tap(main, R.id.tab_category);
        // Gives the category tab 500 ms to show before its scan view is tapped.
        idle(500);
        tap(main, R.id.mScanView);
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        ScanActivity scan = start(ScanActivity.class, scanIntent);
        tap(scan, R.id.mMoreView);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns RESULT_OK with the file Uri as data, as an album pick would; the scanner decodes
        // it and finishes.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPicture("TEA-2024-0001"))));
        assertEquals(true, scan.isFinishing());

        // Hands the scanner's result code and intent to MainActivity as the answer to the scan it
        // started; MainActivity then starts the result screen, which the next line waits for.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        CodeResultActivity result = start(CodeResultActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("TEA-2024-0001", text(result, R.id.mResultTv));
    }

    @Test
    public void aPictureWithoutACodeKeepsTheScanner() throws Exception {
        logIn();
        ScanActivity scan = start(ScanActivity.class);
        tap(scan, R.id.mMoreView);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        File blank = new File(app.getCacheDir(), "blank.png");
        // A new TYPE_INT_RGB image has all pixels zero, so this is a plain black 50 by 50 square
        // with no code in it.
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", blank);
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        assertEquals("解析二维码失败", toast());
        assertEquals(false, scan.isFinishing());
    }
}
