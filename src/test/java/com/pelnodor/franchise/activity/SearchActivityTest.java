/*
 * Checks the search screen. It waits for eight hot words from the server, rejects an empty search,
 * and every search opens CategoryListActivity, whether the word was typed, tapped as a hot word or
 * tapped in the history; searchedFor checks each one. A second SearchActivity shows the words the
 * first one kept, and clearing them hides the history view.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapText;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

/** The search screen: the server's hot words, a typed search opening the goods list, and the kept history. */
public class SearchActivityTest extends ShopScreenBase {

    /**
     * Consumes the next started intent and checks its target, keyword and mode; getIntExtra falls
     * back to 0, so a missing mode extra fails the check for 1.
     */
    private static void searchedFor(SearchActivity a, String keyword) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(keyword, next.getStringExtra("keyword"));
        assertEquals(1, next.getIntExtra("mode", 0));
    }

    @Test
    public void searchesAndKeepsTheHistory() throws Exception {
        logIn();
        SearchActivity a = start(SearchActivity.class);
        ViewGroup hot = a.findViewById(R.id.hotView);
        until(() -> hot.getChildCount() == 8);
        tap(a, R.id.searchTv);
        assertEquals("请输入搜索内容", toast());
        type(a, R.id.searchInput, "龙井");
        tap(a, R.id.searchTv);
        searchedFor(a, "龙井");
        tapText(hot, "金骏眉");
        searchedFor(a, "金骏眉");

        SearchActivity again = start(SearchActivity.class);
        ViewGroup history = again.findViewById(R.id.historyView);
        assertEquals(View.VISIBLE, history.getVisibility());
        // Two entries: the typed word and the tapped hot word from the first screen.
        assertEquals(2, history.getChildCount());
        tapText(history, "龙井");
        searchedFor(again, "龙井");
        tap(again, R.id.clearHistory);
        // Clearing hides the whole history view, not only its entries.
        assertEquals(View.GONE, history.getVisibility());
    }
}
