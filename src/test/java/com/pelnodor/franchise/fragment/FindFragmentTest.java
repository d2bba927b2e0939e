/*
 * Checks the find tab's class pages and InformationActivity's list, both of which load page by
 * page. articles searches the find tab's child fragments for the FindInnerFragment whose class_id
 * argument matches and whose view exists. It returns null until that page is created, which is why
 * the callers poll with until and test for null first. Each test waits for the first page's item
 * count, checks a title, then asks nextPage for the larger count.
 */
package com.pelnodor.franchise.fragment;

import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.activity.InformationActivity;

import org.junit.Test;

/** The find tab's classes and their articles page by page; the information list. */
public class FindFragmentTest extends ShopScreenBase {

    /** The list of the find tab's page for the class. */
    private static RecyclerView articles(MainActivity main, String classId) {
        // The find tab is the fragment tagged "tab2"; each class has its own child fragment there.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("tab2").getChildFragmentManager().getFragments()) {
            if (f instanceof FindInnerFragment && classId.equals(f.getArguments().getString("class_id")) && f.getView() != null) {
                return f.getView().findViewById(R.id.mRecyclerView);
            }
        }
        return null;
    }

    @Test
    public void findTabClassesAndTheirArticlesPageByPage() throws Exception {
        logIn();
        MainActivity main = start(MainActivity.class);
        tap(root(main), "发现");
        // Class "1"'s list must reach 11 adapter items before any titles are read.
        until(() -> articles(main, "1") != null && articles(main, "1").getAdapter().getItemCount() == 11);
        assertTrue(texts(root(main), R.id.itm_title).contains("绿茶为何要低温冲泡"));
        // Loading the next page must bring class "1" to 12 items.
        nextPage(articles(main, "1"), 12);

        // Tapping the class's tab label creates or shows the page for class "3".
        tap(root(main), "茶人故事");
        until(() -> articles(main, "3") != null && articles(main, "3").getAdapter().getItemCount() == 3
                && texts(articles(main, "3"), R.id.itm_title).contains("茶山行记"));
        // The adapter counts three items, but only two of them carry an itm_title view.
        assertEquals(2, texts(articles(main, "3"), R.id.itm_title).size());
    }

    @Test
    public void informationPageByPage() throws Exception {
        logIn();
        InformationActivity information = start(InformationActivity.class);
        RecyclerView list = information.findViewById(R.id.mRecyclerView);
        until(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("春节期间发货安排", texts(root(information), R.id.item_title).get(0));
        // The information list grows from 11 to 14 items after the next page.
        nextPage(list, 14);
    }
}
