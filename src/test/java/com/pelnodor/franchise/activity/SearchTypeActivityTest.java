/*
 * Searches brands (type 1) and suppliers (type 2) on SearchTypeActivity, taps the first result and
 * checks where it leads. A brand opens CategoryActivity with its id; a supplier opens
 * CategoryListActivity with supplier_id, and that goods list then fills. open passes mode 1, as
 * the search screen does, and one test leaves mode out to show that the search still runs. A
 * reopened brand screen lists the searched word in its history.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searching brands and suppliers, as the search screen opens it; the words are kept as history. */
public class SearchTypeActivityTest extends ShopScreenBase {

    /**
     * Builds the same extras the search screen sends: mode 1 and the type, either brand or
     * supplier.
     */
    private SearchTypeActivity open(int type) {
        Intent intent = new Intent(app, SearchTypeActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("type", type);
        return start(SearchTypeActivity.class, intent);
    }

    /**
     * Sets the text directly and clicks mModeView to submit; with an empty string this gives the
     * empty-input toast.
     */
    private static void search(SearchTypeActivity screen, String words) {
        ((EditText) screen.findViewById(R.id.searchInput)).setText(words);
        screen.findViewById(R.id.mModeView).performClick();
    }

    /**
     * Waits for exactly two results and then 50 ms more, because findViewHolderForAdapterPosition
     * returns null for a row that is not yet laid out.
     */
    private static Intent tapFirst(SearchTypeActivity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.act_recycler_view);
        until(() -> list.getAdapter().getItemCount() == 2);
        idle(50);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aBrandFoundOpensItsGoodsAndTheWordIsKept() throws Exception {
        logIn();
        SearchTypeActivity brands = open(1);
        search(brands, "");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search(brands, "狮峰");
        Intent brand = tapFirst(brands);
        assertEquals(CategoryActivity.class.getName(), brand.getComponent().getClassName());
        assertEquals("2", brand.getStringExtra("id"));

        SearchTypeActivity again = open(1);
        // Gives the new screen 100 ms to fill its history view before it is searched for the word.
        idle(100);
        assertNotNull(ViewTaps.byText(again.findViewById(R.id.historyView), "狮峰"));
    }

    @Test
    public void aScreenOpenedWithoutAModeSearchesTheWordToo() throws Exception {
        logIn();
        Intent intent = new Intent(app, SearchTypeActivity.class);
        intent.putExtra("type", 1);
        SearchTypeActivity brands = start(SearchTypeActivity.class, intent);
        search(brands, "狮峰");
        assertEquals("2", tapFirst(brands).getStringExtra("id"));
    }

    @Test
    public void aSupplierFoundListsItsGoods() throws Exception {
        logIn();
        SearchTypeActivity suppliers = open(2);
        search(suppliers, "宜兴");
        Intent goods = tapFirst(suppliers);
        assertEquals(CategoryListActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("12", goods.getStringExtra("supplier_id"));

        CategoryListActivity list = start(CategoryListActivity.class, goods);
        RecyclerView rows = list.findViewById(R.id.act_recycler_view);
        // The supplier's goods list must grow past one item, which shows supplier_id 12 was used
        // to load goods.
        until(() -> rows.getAdapter().getItemCount() > 1);
    }
}
