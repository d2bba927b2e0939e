/*
 * Checks the user info screens, then reads the server's own record back to confirm what was saved.
 * A nickname edit goes through EditNicknameActivity, whose finish returns to the info screen with
 * the new name shown. The avatar test plays the album and the cropper itself: it feeds a small PNG
 * back as the picked picture and hands the crop screen's result to the info screen. It then
 * downloads the uploaded icon. The QR test waits for the code image to be drawn.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The user info screen shows the stored user, saves a new nickname and uploads an avatar; my QR code. */
public class UserInfoActivityTest extends ShopScreenBase {

    private String finance() throws Exception {
        // Posts for user 1 and answers the raw response body, which holds the nickname and icon
        // the server stored.
        return post("/index.php/Api/FranchiseUser/get_finance_data", "uid=1");
    }

    @Test
    public void showsTheUserAndSavesANewNickname() throws Exception {
        logIn();
        UserInfoActivity info = start(UserInfoActivity.class);
        assertEquals("店主小王", text(info, R.id.mNicknameTv));
        tap(info, R.id.mNickNameView);
        EditNicknameActivity edit = start(EditNicknameActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals("店主小王", text(edit, R.id.mNicknameEtv));
        type(edit, R.id.mNicknameEtv, "茶友小王");
        tap(edit, R.id.mConfirmTv);
        // The info screen's nickname is read only after the edit screen has finished.
        until(edit::isFinishing);
        assertEquals("茶友小王", text(info, R.id.mNicknameTv));
        assertTrue(finance().contains("\"nickname\":\"茶友小王\""));
    }

    @Test
    public void anEmptyOrUnchangedNicknameIsNotSent() throws Exception {
        logIn();
        EditNicknameActivity edit = start(EditNicknameActivity.class);
        // With the text left as the stored nickname, confirm is refused as unchanged; only an
        // emptied field gives the second toast.
        tap(edit, R.id.mConfirmTv);
        assertEquals("您未修改昵称", toast());
        type(edit, R.id.mNicknameEtv, "");
        tap(edit, R.id.mConfirmTv);
        assertEquals("请输入昵称", toast());
    }

    @Test
    public void uploadsThePickedAvatar() throws Exception {
        logIn();
        // The storage permission is granted before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserInfoActivity info = start(UserInfoActivity.class);
        tap(info, R.id.mAvatarView);
        // The dialog's second item is the album choice, which starts an ACTION_GET_CONTENT picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // the album's part, as a device's would be: it hands back the picked picture
        File picture = new File(app.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the picked file's Uri back as the picker's result; the screen then starts the crop
        // screen with it.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        UCropActivity cropper = start(UCropActivity.class, crop);
        // The cropper's result code and Intent go back to the info screen as the picker's did, and
        // the upload follows.
        shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        until(() -> "设置成功".equals(toast()));

        String icon = app.getLoginInfo().icon;
        // The new icon is a URL under /uploads/, and the finance record holds the same URL.
        assertTrue(icon, icon.contains("/uploads/"));
        assertTrue(finance().contains(icon));
        // Downloading the icon gives as many bytes as the 8x8 PNG written above.
        try (InputStream in = new URL(icon).openStream()) {
            assertEquals(picture.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void myQrCodeIsDrawn() throws Exception {
        logIn();
        UserInfoActivity info = start(UserInfoActivity.class);
        tap(info, R.id.mCodeView);
        MyCode2Activity code = start(MyCode2Activity.class, shadowOf(info).getNextStartedActivity());
        ImageView qr = code.findViewById(R.id.img_qrcode);
        // The test waits until the QR image has a drawable.
        until(() -> qr.getDrawable() != null);
        assertNotNull(qr.getDrawable());
    }
}
