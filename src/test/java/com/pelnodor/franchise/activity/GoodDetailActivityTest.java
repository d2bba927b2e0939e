/*
 * Works the ordinary good detail screen against the server. Setup logs in and opens good 1 with
 * spec 1. Each test presses the screen's buttons and reads the result back both from the screen
 * and through post. The spec dialog opened by add-to-cart or buy carries the spec buttons, the
 * amount field and confirm. The stock tests depend on what the cart holds when they start.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A good's detail with its specs, comments and recommendations; add to cart, favourite, buy now. */
public class GoodDetailActivityTest extends ShopScreenBase {
    /**
     * Replaced each time open runs, so the helpers always act on the good opened last.
     */
    private GoodDetailActivity detail;

    @Before
    public void openTheFirst() throws Exception {
        logIn();
        open("1", "1", "特级西湖龙井");
    }

    /** As the goods lists open it. */
    private void open(String good, String attr, String name) throws Exception {
        // Good and spec ids travel as strings under good_id and attr_id.
        Intent intent = new Intent(app, GoodDetailActivity.class);
        intent.putExtra("good_id", good);
        intent.putExtra("attr_id", attr);
        detail = start(GoodDetailActivity.class, intent);
        // the name follows a "hot" mark
        until(() -> text(R.id.act_detail_good_name) != null && text(R.id.act_detail_good_name).endsWith(name));
    }

    /**
     * Returns null while the view is absent, so the wait in open can keep checking without
     * throwing.
     */
    private String text(int id) {
        TextView tv = detail.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /**
     * Either button opens the spec dialog. It must be showing, and its decor view is returned so
     * the fields are looked up inside the dialog rather than in the activity.
     */
    private View sizeDialog(int button) {
        detail.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void showsCommentsAndRecommendationsAndAddsTheChosenSpecToTheCart() throws Exception {
        // The header counts fourteen comments while the list on the screen holds only two rows.
        assertEquals("用户评论(14)", text(R.id.mCommentCount));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.mCommentRecyclerView)).getAdapter().getItemCount());
        ((ViewPager) detail.findViewById(R.id.mViewPager)).setCurrentItem(2);
        // Recommendations sit on a later page of the pager; a related good named with its spec
        // appears once that page is selected.
        until(() -> ViewTaps.byText(detail.getWindow().getDecorView(), "一级西湖龙井 250g/罐") != null);

        // The cart count lives on the application object, so it is read before and compared after.
        int before = app.mCartCount;
        View dialog = sizeDialog(R.id.add_to_cart);
        ViewGroup specs = dialog.findViewById(R.id.size_view);
        assertEquals("250g/罐", ((TextView) specs.getChildAt(0)).getText().toString());
        // Spec buttons follow the server's order: child 0 is the 250g tin, child 1 the 500g gift
        // box.
        specs.getChildAt(1).performClick();
        assertEquals("已选择:500g/礼盒", ((TextView) dialog.findViewById(R.id.tv_current_spec)).getText().toString());
        // The plus button raises the amount from 1 to 2, which is why the cart count grows by two.
        dialog.findViewById(R.id.add_img).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 2, app.mCartCount);
        assertEquals(String.valueOf(before + 2), text(R.id.mCartCountTv));
        // The server's cart must now hold good 1 with spec id 2 and amount 2, as chosen in the
        // dialog.
        String cart = post("/index.php/Api/FranchiseGood/cart_list", "user_id=1");
        assertTrue(cart.contains("\"id\":\"1\",\"name\":\"特级西湖龙井\""));
        assertTrue(cart.contains("\"good_number\":2,\"good_attr_name\":\"500g/礼盒\",\"good_attr_id\":\"2\""));
    }

    @Test
    public void anotherSpecOfAPointsGoodKeepsItsPointsPrice() throws Exception {
        // Good 4 is priced in points; switching to its second spec must keep the price in points,
        // here 530.
        open("4", "7", "明前西湖龙井");
        View dialog = sizeDialog(R.id.add_to_cart);
        ((ViewGroup) dialog.findViewById(R.id.size_view)).getChildAt(1).performClick();
        assertEquals("530积分", ((TextView) dialog.findViewById(R.id.good_price)).getText().toString());
    }

    @Test
    public void theFootprintsOfTheMoreMenuPageOn() throws Exception {
        // The footprints entry sits in the more menu's popup and fills a list on the same screen.
        detail.findViewById(R.id.mMoreView).performClick();
        ViewTaps.popup().findViewById(R.id.view_mode2).performClick();
        RecyclerView footprints = detail.findViewById(R.id.mRecordRecyclerView);
        // a page of 100 and the footer
        until(() -> footprints.getAdapter().getItemCount() == 101);
        // opening this good made it the 102nd
        nextPage(footprints, 103);
    }

    @Test
    public void favouriteIsTakenOffAndPutBack() throws Exception {
        String favourites = "/index.php/Api/FranchiseGood/get_collection_data";
        assertTrue(post(favourites, "user_id=1").contains("\"name\":\"特级西湖龙井\""));
        // The first tap removes the favourite. The server is checked until the name is gone, and
        // its checked exception is wrapped so the lambda can throw.
        detail.findViewById(R.id.mViewCollection).performClick();
        until(() -> {
            try {
                return !post(favourites, "user_id=1").contains("\"name\":\"特级西湖龙井\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The second tap puts it back; a fixed 500 ms idle is given before the server is read.
        detail.findViewById(R.id.mViewCollection).performClick();
        idle(500);
        assertTrue(post(favourites, "user_id=1").contains("\"name\":\"特级西湖龙井\""));
    }

    @Test
    public void buyNowChecksTheStockThenOpensTheCheckOrder() throws Exception {
        View dialog = sizeDialog(R.id.buy);
        ((EditText) dialog.findViewById(R.id.number_etv)).setText("51");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // The dialog is opened again with its default amount.
        dialog = sizeDialog(R.id.buy);
        dialog.findViewById(R.id.confirm).performClick();
        Intent check = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckOrderActivity.class.getName(), check.getComponent().getClassName());
        // good_ids packs good id, spec id and amount as 1,1,1 followed by a bar, so no separate
        // attr_id extra is sent.
        assertEquals("1,1,1|", check.getStringExtra("good_ids"));
        assertFalse(check.hasExtra("attr_id"));
    }

    @Test
    public void theServerRefusesMoreThanTheStockAndTheScreenTheBuyingLimit() throws Exception {
        int before = app.mCartCount;
        View dialog = sizeDialog(R.id.add_to_cart);
        // the cart holds two of this spec, the stock is fifty
        ((EditText) dialog.findViewById(R.id.number_etv)).setText("49");
        dialog.findViewById(R.id.confirm).performClick();
        until(() -> "库存不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, app.mCartCount);
        assertTrue(post("/index.php/Api/FranchiseGood/cart_list", "user_id=1").contains("\"good_number\":2,\"good_attr_name\":\"250g/罐\""));

        // Good 3 allows at most five per purchase, checked on the screen, so the toast is there
        // without waiting.
        open("3", "5", "二级西湖龙井");
        dialog = sizeDialog(R.id.add_to_cart);
        ((EditText) dialog.findViewById(R.id.number_etv)).setText("6");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("该商品最多只能购买5件", ShadowToast.getTextOfLatestToast());
    }
}
