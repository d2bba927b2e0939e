/*
 * Tests the commission screens against the test server. The first test follows commission to the
 * monthly settlements, to one settlement's orders, and to one order's commission goods, starting
 * each screen from the intent the previous one recorded. The second filters the team orders
 * through the sort popup, compares the result with the server's own filtered log, and opens a
 * commission's detail dialog. Expected figures are read from the server, so the checks follow its
 * data rather than fixed numbers, except for the balance label. The last test shows the error view
 * for a user the server rejects.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.confirm;
import static com.pelnodor.franchise.ViewTaps.data;
import static com.pelnodor.franchise.ViewTaps.popup;
import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapRow;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Commission, the monthly settlements, a settlement's orders, an order's commission; the team orders' filters. */
public class CommissionActivityTest extends ShopScreenBase {

    @Test
    public void commissionSettlementsAndAnOrdersCommissionDetail() throws Exception {
        logIn();
        // The expected labels are built from these server figures.
        JsonObject figures = data(post("/index.php/Api/FranchiseFinance/commission_detail", "uid=1")).getAsJsonObject();
        CommissionActivity commission = start(CommissionActivity.class);
        // The balance label filling in marks the end of the load.
        until(() -> text(root(commission), R.id.mBalanceTv).equals("¥1280.50"));
        assertEquals("累计结算收益: ¥" + figures.get("settlement_total").getAsString(), text(root(commission), R.id.mTotalIncomeTv));
        assertEquals("¥" + figures.get("this_month_commission").getAsString(), text(root(commission), R.id.mMonthCommTv));

        tap(root(commission), "月结账单");
        SettleMonthBActivity months = start(SettleMonthBActivity.class, shadowOf(commission).getNextStartedActivity());
        RecyclerView monthRows = months.findViewById(R.id.mRecyclerView);
        // Ten settlements plus the footer.
        until(() -> monthRows.getAdapter().getItemCount() == 11);
        nextPage(monthRows, 13);
        tapRow(monthRows, 0);

        SettleDetailBActivity orders = start(SettleDetailBActivity.class, shadowOf(months).getNextStartedActivity());
        RecyclerView orderRows = orders.findViewById(R.id.mRecyclerView);
        // More than one child means a row besides the footer has been laid out.
        until(() -> orderRows.getChildCount() > 1);
        String firstOrder = texts(root(orders), R.id.tv_no).get(0);
        tapRow(orderRows, 0);

        OrderCommissionDetailActivity goods = start(OrderCommissionDetailActivity.class, shadowOf(orders).getNextStartedActivity());
        // The tapped order's number reaches the detail as its "no" extra.
        assertEquals(firstOrder, goods.getIntent().getStringExtra("no"));
        until(() -> !texts(root(goods), R.id.tv_name).isEmpty());
        assertNotNull(root(goods).findViewById(R.id.img_goods_cover));
        assertTrue(texts(root(goods), R.id.tv_spec_and_number).get(0).startsWith("规格:"));
    }

    @Test
    public void teamOrdersChangeWithTheSortDialogAndShowACommissionsDetail() throws Exception {
        logIn();
        CommissionActivity commission = start(CommissionActivity.class);
        tap(root(commission), "团队订单");
        TeamBOrderActivity team = start(TeamBOrderActivity.class, shadowOf(commission).getNextStartedActivity());
        RecyclerView rows = team.findViewById(R.id.mRecyclerView);
        // The total label must be filled as well as the first page.
        until(() -> rows.getAdapter().getItemCount() == 11 && !text(root(team), R.id.mTvTotal).isEmpty());
        nextPage(rows, 21);

        // the dialog opens once the user's flags are there
        until(() -> {
            team.findViewById(R.id.mViewSort).performClick();
            return popup() != null;
        });
        tap(popup(), "已取消");
        tap(popup(), "确定");
        // Two cancelled orders plus the footer, and the total for them is 0.00.
        until(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() > 1);
        for (String status : texts(root(team), R.id.tv_status)) assertEquals("已取消", status);
        assertEquals("0.00", text(root(team), R.id.mTvTotal));

        team.findViewById(R.id.mViewSort).performClick();
        tap(popup(), "重置");
        tap(popup(), "城市中心奖金");
        popup().findViewById(R.id.tv_start_date).performClick();
        // Accepts the date picker, which the next line shows to be set to today.
        confirm();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, text(popup(), R.id.tv_start_date));
        tap(popup(), "确定");
        // The expected rows come from the server with the same type and start date the popup sent.
        String expected = data(post("/index.php/Api/franchise_order/get_commission_log",
                "user_id=1&type=4&start_date=" + today + "&page=1&limit=10")).getAsJsonArray().toString();
        // The test holds the server's answer as text so the lambda can use it; the row count it
        // waits for is that array's size plus the footer.
        until(() -> rows.getAdapter().getItemCount() == countOf(expected) + 1);

        // a tap (a second after the dialog) shows the commission's goods
        idle(1100);
        // The first entry of the unfiltered log gives the amount the detail dialog must show.
        JsonObject first = data(post("/index.php/Api/franchise_order/get_commission_log", "user_id=1&page=1&limit=10"))
                .getAsJsonArray().get(0).getAsJsonObject();
        team.findViewById(R.id.mViewSort).performClick();
        tap(popup(), "重置");
        tap(popup(), "确定");
        until(() -> rows.getAdapter().getItemCount() == 11);
        idle(1100);
        tapRow(rows, 0);
        // Waits for a dialog that shows and holds the goods list, so an older dialog is not read.
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.rv) != null);
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> !texts(detail, R.id.tv_cat).isEmpty());
        assertEquals("¥" + first.get("amount").getAsString(), texts(detail, R.id.tv_amount).get(0));
    }

    private static int countOf(String jsonArray) {
        // Parses the array text and returns its element count.
        return new com.google.gson.JsonParser().parse(jsonArray).getAsJsonArray().size();
    }

    @Test
    public void commissionScreenShowsTheErrorViewWhenTheServerRefuses() throws Exception {
        logIn();
        app.getLoginInfo().id = "999";   // a user the server does not know: error_code 1
        CommissionActivity commission = start(CommissionActivity.class);
        until(() -> commission.findViewById(R.id.mErrorView).getVisibility() == View.VISIBLE);
        // The loading view is hidden once the error view shows.
        assertEquals(View.GONE, commission.findViewById(R.id.mLoadingView).getVisibility());
    }
}
