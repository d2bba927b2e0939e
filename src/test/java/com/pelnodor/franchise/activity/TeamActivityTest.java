/*
 * Covers the team screens: the recommend summary, its pushers and each pusher's shops, the shop
 * and center lists, the bonus order lists, fans, client orders and the shared-stock classes. Each
 * list is checked for its server total, its first page and the next one through nextPage. It is
 * then narrowed through the 筛选 popup by name, state or area and reset. Area filters are checked
 * against the address of every shown row.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.confirm;
import static com.pelnodor.franchise.ViewTaps.popup;
import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapRow;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Team, fans and shops, with their filters and paging; the shared-stock screen. */
public class TeamActivityTest extends ShopScreenBase {

    /**
     * Assumes the screen has a RecyclerView with that id and an adapter set; the count includes
     * any header or footer rows the adapter adds.
     */
    private static int count(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount();
    }

    /** Picks an area in the sort dialog's picker (its first choice) and answers the area's text. */
    private static String pickArea() {
        // Opens the area picker and confirm takes its first choice; the popup's tv_area then shows
        // the chosen area, which must not be empty.
        popup().findViewById(R.id.tv_area).performClick();
        confirm();
        String area = text(popup(), R.id.tv_area);
        assertFalse(area.isEmpty());
        return area;
    }

    /** Every shown row's address lies in the area (and some row is shown). */
    private static boolean inArea(Activity a, String area) {
        List<String> addresses = texts(root(a), R.id.tv_address);
        // The non-empty check matters: allMatch is true on an empty list, so without it a filter
        // that showed nothing would pass.
        return !addresses.isEmpty() && addresses.stream().allMatch(address -> address.contains(area));
    }

    @Test
    public void recommendedPushersTheirShopsWithFiltersAndTheIndirectBonus() throws Exception {
        logIn();
        RecommendActivity recommend = start(RecommendActivity.class);
        // Waiting on the shop count lets the summary load; both counts then read 101.
        until(() -> text(root(recommend), R.id.mTvShopCount).equals("101 >"));
        assertEquals("101 >", text(root(recommend), R.id.mTvRecommendCount));

        recommend.findViewById(R.id.mViewRecommend).performClick();
        RecommendListActivity pushers = start(RecommendListActivity.class, shadowOf(recommend).getNextStartedActivity());
        // 101 pushers with 100 rows shown means the first page holds 100; nextPage checks that the
        // 101st arrives.
        until(() -> text(root(pushers), R.id.mtvTotal).equals("数量(101)") && count(pushers) == 100);
        nextPage(pushers.findViewById(R.id.mRecyclerView), 101);
        tap(root(pushers), "筛选");
        ((EditText) popup().findViewById(R.id.etv_name)).setText("张三");
        tap(popup(), "确定");
        // No pusher is named 张三, so the total drops to 0 and no nickname row remains.
        until(() -> text(root(pushers), R.id.mtvTotal).equals("数量(0)") && texts(root(pushers), R.id.tv_nickname).isEmpty());
        tap(root(pushers), "筛选");
        tap(popup(), "重置");
        tap(popup(), "确定");
        // After 重置 and 确定 the full first page is back, with 茶友李姐 as its first row, which tapRow
        // then opens.
        until(() -> count(pushers) == 100 && texts(root(pushers), R.id.tv_nickname).get(0).equals("茶友李姐"));
        tapRow(pushers.findViewById(R.id.mRecyclerView), 0);

        IndirectShopActivity shops = start(IndirectShopActivity.class, shadowOf(pushers).getNextStartedActivity());
        assertEquals("茶友李姐", text(root(shops), R.id.mTvNickname));
        // The shops screen shows the tapped pusher's nickname and 101 shops, again 100 on the
        // first page.
        until(() -> text(root(shops), R.id.mtvTotal).equals("101") && count(shops) == 100);
        nextPage(shops.findViewById(R.id.mRecyclerView), 101);
        tap(root(shops), "筛选");
        tap(popup(), "已经到期");
        tap(popup(), "确定");
        // The 已经到期 state leaves 3 shops.
        until(() -> text(root(shops), R.id.mtvTotal).equals("3") && count(shops) == 3);
        // The area picker needs the area list, so the test waits for it before opening the popup.
        until(() -> !shops.getMAreaList().isEmpty());
        tap(root(shops), "筛选");
        tap(popup(), "重置");
        String area = pickArea();
        tap(popup(), "确定");
        // The area filter must leave every shown address in the area and fewer rows than a full
        // page of 100.
        until(() -> inArea(shops, area));
        assertTrue(count(shops) < 100);

        // the indirect bonus: the team orders of type 2
        recommend.findViewById(R.id.mViewJiangjing).performClick();
        Intent bonus = shadowOf(recommend).getNextStartedActivity();
        // The indirect-bonus entry opens TeamBOrderActivity with mode 2; a row of the shop list
        // opens it with mode 1.
        assertEquals(2, bonus.getIntExtra("mode", 0));
        TeamBOrderActivity orders = start(TeamBOrderActivity.class, bonus);
        assertEquals("间接推荐奖金", text(root(orders), R.id.mTv));
        // The first page shows 11 rows and the next page brings the count to 14.
        until(() -> count(orders) == 11);
        nextPage(orders.findViewById(R.id.mRecyclerView), 14);
    }

    @Test
    public void shopListAndCenterListFilteredAndAShopsBonusRecords() throws Exception {
        logIn();
        ShopListActivity shops = start(ShopListActivity.class);
        until(() -> text(root(shops), R.id.mtvTotal).equals("数量(101)") && count(shops) == 100);
        nextPage(shops.findViewById(R.id.mRecyclerView), 101);
        tap(root(shops), "筛选");
        ((EditText) popup().findViewById(R.id.etv_name)).setText("鄞州");
        tap(popup(), "确定");
        // Filtering by the name part 鄞州 leaves exactly one shop.
        until(() -> text(root(shops), R.id.mtvTotal).equals("数量(1)")
                && texts(root(shops), R.id.tv_name).equals(Arrays.asList("鄞州茶香阁")));
        tapRow(shops.findViewById(R.id.mRecyclerView), 0);

        Intent shopBonus = shadowOf(shops).getNextStartedActivity();
        assertEquals(1, shopBonus.getIntExtra("mode", 0));
        TeamBOrderActivity orders = start(TeamBOrderActivity.class, shopBonus);
        until(() -> !texts(root(orders), R.id.tv_experance).isEmpty());
        assertEquals("鄞州茶香阁", text(root(orders), R.id.mTvNickname));
        // In mode 1 every shown order's buyer field names the shop itself.
        for (String buyer : texts(root(orders), R.id.tv_experance)) assertEquals("鄞州茶香阁", buyer);

        CenterListActivity centers = start(CenterListActivity.class);
        // The centers total reads 102 while the list shows 101 rows; the area list must also be
        // loaded before the filter is used.
        until(() -> text(root(centers), R.id.mtvTotal).equals("易购点总数(102)") && count(centers) == 101
                && !centers.getMAreaList().isEmpty());
        nextPage(centers.findViewById(R.id.mRecyclerView), 103);
        tap(root(centers), "筛选");
        String area = pickArea();
        tap(popup(), "确定");
        // The filtered list must be shorter, all in the area, and its total must no longer read
        // 102.
        until(() -> count(centers) < 101 && inArea(centers, area)
                && !text(root(centers), R.id.mtvTotal).equals("易购点总数(102)"));
    }

    @Test
    public void fansClientOrdersPageByPageAndTheSharedStockClasses() throws Exception {
        logIn();
        TeamActivity team = start(TeamActivity.class);
        // The fans list shows 11 rows including 茶友李姐, and the next page brings it to 21.
        until(() -> count(team) == 11 && texts(root(team), R.id.item_fans_nickname).contains("茶友李姐"));
        nextPage(team.findViewById(R.id.mRecyclerView), 21);

        TeamCOrderActivity clients = start(TeamCOrderActivity.class);
        until(() -> count(clients) == 11);
        // Client orders show 11 rows, then 20 after the next page.
        nextPage(clients.findViewById(R.id.mRecyclerView), 20);

        ShareYunCangActivity stock = start(ShareYunCangActivity.class);
        // The shared-stock screen lists two top classes; the right-hand list first shows the
        // subclasses of 茶叶, among them 绿茶.
        until(() -> texts(root(stock), R.id.item_name).equals(Arrays.asList("茶叶", "茶具")));
        List<String> first = texts(stock.findViewById(R.id.frag_cate_right_recyc), R.id.item_title_tv);
        assertTrue(first.toString(), first.contains("绿茶"));
        tap(root(stock), "茶具");
        tap(root(stock), "茶具");
        assertTrue(texts(stock.findViewById(R.id.frag_cate_right_recyc), R.id.item_title_tv).contains("茶壶"));
    }
}
