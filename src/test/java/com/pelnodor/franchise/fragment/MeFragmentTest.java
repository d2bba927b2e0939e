/*
 * Checks the me tab of MainActivity: the user's figures and unread marker once they load, and then
 * the screen that each link opens. The figures arrive after the tab is shown, so the test waits on
 * today's commission before reading the rest. Links are checked in a loop over parallel arrays of
 * view ids and expected activity classes. The order grid is checked the same way through
 * performItemClick, with its item count tied to the expected list. next reads and consumes the
 * most recent started Intent, so each click is checked right after it.
 */
package com.pelnodor.franchise.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.activity.AddressListActivity;
import com.pelnodor.franchise.activity.BalanceActivity;
import com.pelnodor.franchise.activity.CenterListActivity;
import com.pelnodor.franchise.activity.CollectionActivity;
import com.pelnodor.franchise.activity.CommentListActivity;
import com.pelnodor.franchise.activity.CommissionActivity;
import com.pelnodor.franchise.activity.CouponActivity;
import com.pelnodor.franchise.activity.MyCode2Activity;
import com.pelnodor.franchise.activity.OrderActivity;
import com.pelnodor.franchise.activity.ServiceMainActivity;
import com.pelnodor.franchise.activity.SettingActivity;
import com.pelnodor.franchise.activity.RecommendActivity;
import com.pelnodor.franchise.activity.ShopListActivity;
import com.pelnodor.franchise.activity.TeamBOrderActivity;
import com.pelnodor.franchise.activity.UserInfoActivity;
import com.pelnodor.franchise.activity.WebActivity;

import org.junit.Test;

/** The me tab: the user's figures from the server, the unread dot, and the screens it links to. */
public class MeFragmentTest extends ShopScreenBase {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheUsersFiguresAndOpensEachLinkedScreen() throws Exception {
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_me).performClick();
        // Polling on this one field guards the following assertions, which read fields filled at
        // the same time.
        until(() -> text(main, R.id.mTodayCommTv).equals("10.15"));
        assertEquals("店主小王", text(main, R.id.mNicknameTv));
        assertEquals("1280.50", text(main, R.id.mBalanceTv));
        assertEquals("3200", text(main, R.id.mIntegralTv));
        assertEquals("3", text(main, R.id.mTvWaitPayNum));
        until(() -> main.findViewById(R.id.mNoReadView).getVisibility() == View.VISIBLE); // the seed's unread messages

        // views and opened are parallel arrays of eight; clicking views[i] must start opened[i],
        // so adding a link means adding to both at the same index.
        int[] views = {R.id.mAvatarImg, R.id.mSettingImg, R.id.mOrder4, R.id.mViewEvaluation, R.id.mCommissionView,
                R.id.mBalanceView, R.id.mIntegralView, R.id.mCouponView};
        Class<?>[] opened = {UserInfoActivity.class, SettingActivity.class, ServiceMainActivity.class,
                CommentListActivity.class, CommissionActivity.class, BalanceActivity.class, WebActivity.class, CouponActivity.class};
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            assertEquals(opened[i].getName(), next(main).getComponent().getClassName());
        }
        // The second order shortcut opens OrderActivity on tab index 2.
        main.findViewById(R.id.mOrder2).performClick();
        Intent orders = next(main);
        assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(2, orders.getIntExtra("index", -1));

        // the grid of a store owner who is a super salesman
        GridView grid = main.findViewById(R.id.mGridView);
        Class<?>[] tools = {TeamBOrderActivity.class, ShopListActivity.class, RecommendActivity.class, CenterListActivity.class, WebActivity.class,
                CollectionActivity.class, AddressListActivity.class, MyCode2Activity.class, WebActivity.class};
        // Matching the adapter count to the nine expected tools means no grid item goes unchecked;
        // WebActivity appears twice.
        assertEquals(tools.length, grid.getAdapter().getCount());
        for (int i = 0; i < tools.length; i++) {
            // performItemClick with a null view, position i and id i calls the grid's item click
            // listener just as a tap would.
            grid.performItemClick(null, i, i);
            assertEquals(tools[i].getName(), next(main).getComponent().getClassName());
        }
    }
}
