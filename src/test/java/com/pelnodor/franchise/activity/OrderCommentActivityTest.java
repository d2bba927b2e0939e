/*
 * Drives the comment flow from an order. The order's goods start the comment editor. A picture is
 * added through a dialog whose second item opens the Album picker and whose first opens the system
 * camera. The posted comment is then read back from the order, the comment detail, the good's
 * comments and the server. The helpers stand in for a phone with mounted storage, granted
 * permissions and a camera that writes a small PNG where the app asked.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.inRow;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.touch;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;
import com.yanzhenjie.album.ui.AlbumActivity;
import com.yanzhenjie.album.ui.CameraActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;

/** An order's goods are commented with a picture; the comment is shown and listed with the good's comments. */
public class OrderCommentActivityTest extends ShopScreenBase {

    /**
     * Every screen here keeps its list under the same id.
     */
    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.mRecyclerView);
    }

    /** Row n's view of that id, once shown. */
    private static View row(Activity a, int n, int id) throws Exception {
        // The wait only proves the view exists; the second lookup returns it.
        until(() -> inRow(list(a), n, id) != null);
        return inRow(list(a), n, id);
    }

    private static String rowText(Activity a, int n, int id) {
        return ViewTaps.rowText(list(a), n, id);
    }

    private OrderCommentActivity orderComments(String orderId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCommentActivity.class).putExtra("order_id", orderId);
        return start(OrderCommentActivity.class, intent);
    }

    /** As on a phone: storage is mounted, its public folders (DCIM ...) lie in it, and the user allows what is asked. */
    private void phoneStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public folders are pointed at the storage root, so a picture saved to DCIM lands in the
        // mounted storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Granted on the application, so permission checks made by any screen pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system camera the activity opened: it writes a picture where the app asked, and answers OK. */
    private static void takePicture(Activity asker) throws Exception {
        Intent camera = shadowOf(asker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app names where the picture must go through EXTRA_OUTPUT; writing through the
        // content resolver serves both content and file Uris.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = asker.getContentResolver().openOutputStream(output)) {
            // An 8 by 8 PNG is enough to be a readable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data because the picture is already at the output Uri.
        shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void postsACommentWithAPictureAndShowsIt() throws Exception {
        logIn();
        OrderCommentActivity order = orderComments("10");
        // Row 0's comment button starts the editor; the intent is kept so the result can be sent
        // back later.
        row(order, 0, R.id.item_comment).performClick();
        Intent started = shadowOf(order).getNextStartedActivity();
        PubCommentActivity pub = start(PubCommentActivity.class, started);
        row(pub, 0, R.id.item_upload_pic_img).performClick();
        // Storage and permissions are set before a source is chosen from the dialog.
        phoneStorage();
        // Item 1 of the source dialog is the album; item 0, used in the next test, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Album's picker opens on an empty album; its camera adds a picture, which goes back checked
        AlbumActivity album = start(AlbumActivity.class, shadowOf(pub).getNextStartedActivity());
        until(() -> album.findViewById(R.id.btn_camera_image) != null);
        tap(album, R.id.btn_camera_image);
        // Album's own camera screen is started from the album and answered as the system camera
        // would be.
        takePicture(start(CameraActivity.class, shadowOf(album).getNextStartedActivity()));
        until(() -> album.findViewById(R.id.iv_album_content_image) != null);
        tap(album, R.id.album_menu_finish);
        // The editor's picture list grows from one row to two once the picked picture comes back.
        until(() -> list(pub).getAdapter().getItemCount() == 2);
        type(pub, R.id.mContentEtv, "汤色红亮，好喝");
        tap(pub, R.id.mStar4);
        tap(pub, R.id.mConfirm);
        until(pub::isFinishing);
        assertEquals("评论成功", toast());
        // The result is handed back to the order screen by hand; the row's button then turns to
        // the view-comment label.
        shadowOf(order).receiveResult(started, shadowOf(pub).getResultCode(), shadowOf(pub).getResultIntent());

        until(() -> "查看评论".equals(rowText(order, 0, R.id.item_comment)));
        row(order, 0, R.id.item_comment).performClick();
        CommentDetailActivity detail = start(CommentDetailActivity.class, shadowOf(order).getNextStartedActivity());
        until(() -> "汤色红亮，好喝".equals(text(detail, R.id.mContentEtv)));
        // The comment detail shows the text and a list of one row.
        assertEquals(1, list(detail).getAdapter().getItemCount());

        // Good 17 is the one commented in order 10; its comment list shows the new comment first.
        CommentActivity all = start(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("good_id", "17"));
        until(() -> "汤色红亮，好喝".equals(rowText(all, 0, R.id.item_content)));
        String comments = post("/index.php/Api/FranchiseGood/good_evaluation", "id=17");
        // The server stored grade 4 from the fourth star and a picture path under uploads.
        assertTrue(comments, comments.contains("\"grade\":\"4\"") && comments.contains("/uploads/"));
    }

    @Test
    public void aPhotoFromTheCameraIsUploaded() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PubCommentActivity.class)
                .putExtra("order_id", "10").putExtra("good_id", "17");
        PubCommentActivity pub = start(PubCommentActivity.class, intent);
        row(pub, 0, R.id.item_upload_pic_img).performClick();
        phoneStorage();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        takePicture(pub);
        until(() -> list(pub).getAdapter().getItemCount() == 2);
    }

    @Test
    public void theListOfGoodsToCommentOpensTheCommentScreen() throws Exception {
        logIn();
        CommentListActivity waiting = start(CommentListActivity.class);
        until(() -> list(waiting).getAdapter().getItemCount() >= 2);
        row(waiting, 0, R.id.tv_name);
        // Opening the first row passes its order id 11 and good id 27 on to the editor.
        touch(list(waiting).findViewHolderForAdapterPosition(0).itemView);
        Intent pub = shadowOf(waiting).getNextStartedActivity();
        assertEquals(PubCommentActivity.class.getName(), pub.getComponent().getClassName());
        assertEquals("11", pub.getStringExtra("order_id"));
        assertEquals("27", pub.getStringExtra("good_id"));
        // a page of 100 of the 102 lines, then the rest
        until(() -> list(waiting).getAdapter().getItemCount() == 100);
        nextPage(list(waiting), 102);
    }

    @Test
    public void needsTextAndAReceivedOrder() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PubCommentActivity.class)
                .putExtra("order_id", "6").putExtra("good_id", "2").putExtra("good_attr_id", "4");
        PubCommentActivity pub = start(PubCommentActivity.class, intent);
        // With no text the editor refuses on the screen, so the toast is read without waiting.
        tap(pub, R.id.mConfirm);
        assertEquals("请输入评论内容", toast());
        type(pub, R.id.mContentEtv, "还没收到");
        tap(pub, R.id.mConfirm);
        // Order 6 has not been received, so the server refuses and the editor stays open.
        until(() -> "确认收货后才能评价".equals(toast()));
        assertFalse(pub.isFinishing());
    }
}
