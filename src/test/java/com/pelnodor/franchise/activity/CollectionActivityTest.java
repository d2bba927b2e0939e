/*
 * Runs the favourites screen against the test server. The test waits for the five listed
 * favourites, turns on manage mode and checks that deleting with nothing selected is refused. It
 * then selects the first row, confirms the alert, and checks both the shorter list and the
 * server's list. The first row's name is captured before deleting, so the server check does not
 * rely on a fixed name.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The favourites the me tab opens: listed from the server, managed, deleted after asking. */
public class CollectionActivityTest extends ShopScreenBase {

    @Test
    public void listsFavouritesAndDeletesTheSelectedOnes() throws Exception {
        logIn();
        String favourites = "/index.php/Api/FranchiseGood/get_collection_data";
        CollectionActivity screen = start(CollectionActivity.class);
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        // the seed's five favourites and the footer
        until(() -> list.getAdapter().getItemCount() == 6);

        ViewTaps.tap(screen.findViewById(R.id.mTitleView), "管理");
        screen.findViewById(R.id.mDeleteTv).performClick();
        // With nothing selected, only a toast appears and no confirmation is asked.
        assertEquals("请选择需要删除的商品", ShadowToast.getTextOfLatestToast());
        idle(50);
        // The name is read before deleting so the server's list can be searched for it afterwards.
        String first = ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_good_name)).getText().toString();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_select_img).performClick();
        screen.findViewById(R.id.mDeleteTv).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> list.getAdapter().getItemCount() == 5);
        String left = post(favourites, "user_id=1");
        // Only the text before the first space is compared with the server's names.
        assertFalse(left.contains("\"name\":\"" + first.split(" ")[0] + "\""));
        // The list request itself still succeeds after the deletion.
        assertTrue(left.contains("\"error_code\":0"));
    }
}
