/*
 * Runs the cart against the test server. The test waits for the pay button's count and the total,
 * then deletes the first line in edit mode and checks that the server no longer lists it. It then
 * pays and checks the good_ids extra handed to the checkout. Deleting has three effects that are
 * each checked: the cart is read again, the new count shows, and the screen leaves edit mode.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The cart screen a good's detail opens: the lines at the member price, delete, check order. */
public class CartActivityTest extends ShopScreenBase {

    @Test
    public void listsDeletesAndGoesToTheCheckOrder() throws Exception {
        logIn();
        CartActivity cart = start(CartActivity.class);
        TextView pay = cart.findViewById(R.id.act_pay);
        // The bracketed number is the count of items; it drops from 7 to 5 below, so the deleted
        // line held 2 of them.
        until(() -> "结算(7)".equals(pay.getText().toString()));
        assertEquals("¥1310.76", ((TextView) cart.findViewById(R.id.act_total)).getText().toString());

        ViewTaps.tap(cart.getWindow().getDecorView(), "编辑");
        idle(50);
        RecyclerView rows = cart.findViewById(R.id.recyclerView);
        // Ticks the first line's select box; the edit-mode tap above is what makes these boxes
        // usable.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_select_img).performClick();
        cart.findViewById(R.id.act_delete).performClick();
        until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The deleted first line is identified by its name in the server's own list.
        assertFalse(post("/index.php/Api/FranchiseGood/cart_list", "user_id=1").contains("\"name\":\"特级西湖龙井\""));
        // the cart is read again, all lines selected
        until(() -> "结算(5)".equals(pay.getText().toString()));
        // and shown as out of edit mode
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.act_delete).getVisibility());

        pay.performClick();
        idle(50);
        Intent check = Shadows.shadowOf(cart).getNextStartedActivity();
        assertEquals(CheckOrderActivity.class.getName(), check.getComponent().getClassName());
        // Each remaining line is good,sku,count followed by "|"; the counts 1, 3 and 1 make the 5
        // shown on the button.
        assertEquals("17,34,1|28,55,3|21,41,1|", check.getStringExtra("good_ids"));
    }
}
