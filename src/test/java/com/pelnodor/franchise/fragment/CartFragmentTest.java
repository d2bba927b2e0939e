/*
 * Drives the cart tab of MainActivity under Robolectric and checks it against the app's cart
 * endpoint. open logs in, starts the activity, switches to the cart tab and waits until the pay
 * button counts seven pieces, so every test starts from the same four selected lines. text and row
 * read views inside the cart fragment; row first idles so that a changed list has its holders laid
 * out. The tests click the quantity, selection, edit-mode and delete controls. They then check the
 * pay label, the total, the started Intent and what cartOnServer returns.
 */
package com.pelnodor.franchise.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.activity.CheckOrderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart tab lists the server's lines, changes quantities, deletes lines and goes to the check order. */
public class CartFragmentTest extends ShopScreenBase {
    /**
     * Set by open and shared by every helper and test, so open must run before anything else
     * touches the screen.
     */
    private MainActivity main;
    /**
     * Root view of the fragment tagged "tab3"; text and row only search under it, so they work
     * only after open has set it.
     */
    private View cart;

    private void open() throws Exception {
        logIn();
        main = start(MainActivity.class);
        main.findViewById(R.id.tab_cart).performClick();
        // The fragment's view is read right after the tab click, so the click has to show the
        // fragment before this line runs.
        cart = main.getSupportFragmentManager().findFragmentByTag("tab3").getView();
        // the seed's four lines, all selected: 2 + 1 + 3 + 1
        until(() -> "结算(7)".equals(text(R.id.act_pay)));
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private String text(int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so asking
     * for a row off screen fails with a NullPointerException.
     */
    private View row(int n, int id) throws Exception {
        // a changed list is laid out again first
        idle(50);
        RecyclerView rows = cart.findViewById(R.id.mRecyclerView);
        return rows.findViewHolderForAdapterPosition(n).itemView.findViewById(id);
    }

    private String cartOnServer() throws Exception {
        return post("/index.php/Api/FranchiseGood/cart_list", "user_id=1");
    }

    @Test
    public void changesQuantitiesAndSelectionThenChecksOut() throws Exception {
        open();
        // Adding one to the first line raises its quantity from 2 to 3 and the selected count from
        // 7 to 8.
        row(0, R.id.add_img).performClick();
        assertEquals("结算(8)", text(R.id.act_pay));
        assertEquals("3", ((TextView) row(0, R.id.number_etv)).getText().toString());
        // Deselecting the second line, whose quantity is 1, brings the count from 8 back to 7.
        row(1, R.id.item_select_img).performClick();
        assertEquals("结算(7)", text(R.id.act_pay));
        // the rows' prices (vip_price), as the check order charges them: 3 x 79.20 + 3 x 142.20 + 421.20
        assertEquals("¥1085.40", text(R.id.act_total));

        cart.findViewById(R.id.act_pay).performClick();
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckOrderActivity.class.getName(), check.getComponent().getClassName());
        // Each selected line is three comma-separated values followed by '|'. The last value is
        // the quantity: 3, 3 and 1, which sum to 7. The deselected second line is absent.
        assertEquals("1,1,3|28,55,3|21,41,1|", check.getStringExtra("good_ids"));
    }

    @Test
    public void deletesTheMarkedLineAfterAsking() throws Exception {
        open();
        // The mode button switches the screen into editing, where the bottom button deletes
        // instead of paying.
        cart.findViewById(R.id.mode_tv).performClick();
        assertEquals("完成", text(R.id.mode_tv));
        // With no line marked, delete only shows a toast and opens no dialog.
        cart.findViewById(R.id.act_delete).performClick();
        assertEquals("您还没有选择商品哦", ShadowToast.getTextOfLatestToast());

        row(0, R.id.item_select_img).performClick();
        cart.findViewById(R.id.act_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming sends the delete; the result comes back later, so the test polls for the
        // toast.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // cartOnServer posts again on each call, so both checks read the cart after the deletion.
        assertFalse(cartOnServer().contains("\"name\":\"特级西湖龙井\""));
        assertTrue(cartOnServer().contains("\"name\":\"金骏眉\""));
        assertEquals(3, ((RecyclerView) cart.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());
        // The deleted first line had quantity 2 in this test, so the cart count goes from 7 to 5.
        assertEquals(5, app.mCartCount);
        // back to checking out: nothing is selected, and the total says so
        cart.findViewById(R.id.mode_tv).performClick();
        assertEquals("¥0.00", text(R.id.act_total));
        assertEquals("结算(0)", text(R.id.act_pay));
    }

    @Test
    public void nothingSelectedGoesNowhere() throws Exception {
        open();
        // With all four lines already selected, the select-all control clears every selection, so
        // the count drops to 0.
        cart.findViewById(R.id.act_all_select).performClick();
        assertEquals("结算(0)", text(R.id.act_pay));
        cart.findViewById(R.id.act_pay).performClick();
        assertEquals("您还没有选择商品哦", ShadowToast.getTextOfLatestToast());
        // A null next Intent means the click started no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
