/*
 * Checks the home tab of MainActivity. The test waits for the goods list and the banner pager to
 * fill. It then clicks a banner and two shortcuts and checks the screen or tab each one leads to.
 * Finally it returns to the home tab and scrolls to the end, so that load-more fetches the last
 * page. started reads and consumes the next Intent recorded on the activity.
 */
package com.pelnodor.franchise.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.activity.GoodDetailActivity;
import com.pelnodor.franchise.activity.NewerActivity;

import org.junit.Test;

/** The home tab's banners, shortcuts and recommended goods with load-more; the unread count. */
public class HomeFragmentTest extends ShopScreenBase {

    /**
     * Throws a NullPointerException if no activity was started since the last read.
     */
    private String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeShowsBannersShortcutsAndGoodsAndLoadsTheNextPage() throws Exception {
        logIn();
        MainActivity main = start(MainActivity.class);
        RecyclerView goods = main.findViewById(R.id.frag_home_recycler_view);
        // the header, ten goods of the first page and the footer
        until(() -> goods.getAdapter().getItemCount() == 12);
        ViewPager banners = main.findViewById(R.id.frag_home_ad2_viewpager);
        // The banner pager must hold at least three pages before one is clicked.
        until(() -> banners.getAdapter().getCount() >= 3);

        // The first banner opens the goods detail screen.
        banners.getChildAt(0).performClick();
        assertEquals(GoodDetailActivity.class.getName(), started(main));
        main.findViewById(R.id.home_tab3).performClick();
        assertEquals(NewerActivity.class.getName(), started(main));
        // This shortcut opens no activity; it switches MainActivity to the find tab, index 2.
        main.findViewById(R.id.home_tab1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_find).getVisibility());
        assertEquals(2, app.mMainTabIndex);

        main.findViewById(R.id.tab_home).performClick();
        // The idle lets the list lay itself out again after the tab switch, before the scroll is
        // applied.
        idle(100);
        // Scrolling far past the end reaches the footer, which triggers loading the next page.
        goods.scrollBy(0, 100000);
        // the second and last page: the other six recommended goods of the seed
        until(() -> goods.getAdapter().getItemCount() == 18);
    }
}
