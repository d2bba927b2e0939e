/*
 * Drives the category list for class 101. The first two tests use the test server: one sorts by
 * price both ways and loads a page, the other searches from the list's own box. The third points
 * the app at an address nothing answers and checks the error view. open() logs in, starts the
 * screen and keeps its list in a field, so price() can read each row's shown price as a number for
 * the order checks.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.view.ErrorView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A category's goods, sorted by price both ways and paged; a search from the list's own box; no server. */
public class CategoryListActivityTest extends ShopScreenBase {
    /**
     * Filled in by open(); price() reads rows from it.
     */
    private RecyclerView list;

    private CategoryListActivity open() throws Exception {
        logIn();
        Intent intent = new Intent(app, CategoryListActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("class_id", "101");
        CategoryListActivity screen = start(CategoryListActivity.class, intent);
        list = screen.findViewById(R.id.act_recycler_view);
        return screen;
    }

    private double price(int row) {
        String text = ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_good_price))
                .getText().toString();
        // Keeps only digits and dots, then drops one dot at the end; e.g. "¥12.50" becomes 12.50,
        // and text left as "128." parses as 128.
        return Double.parseDouble(text.replaceAll("[^0-9.]", "").replaceAll("\\.$", ""));
    }

    @Test
    public void sortsByPriceUpThenDownAndLoadsTheNextPage() throws Exception {
        CategoryListActivity screen = open();
        // ten of the 45 Longjing goods and the footer
        until(() -> list.getAdapter().getItemCount() == 11);
        screen.findViewById(R.id.act_order_price).performClick();
        // The first tap sorts prices upward; 300 ms lets the reloaded list lay out before its rows
        // are read.
        idle(300);
        double first = price(0);
        assertTrue(first <= price(1));
        screen.findViewById(R.id.act_order_price).performClick();
        // The second tap reverses the order, so the test waits for a first price above the old
        // lowest one and then checks the first two rows are falling.
        until(() -> price(0) > first);
        assertTrue(price(0) >= price(1));

        nextPage(list, 21);
    }

    @Test
    public void searchesFromItsBoxAndRefusesAnEmptyOne() throws Exception {
        CategoryListActivity screen = open();
        until(() -> list.getAdapter().getItemCount() == 11);
        EditText box = screen.findViewById(R.id.searchInput);
        box.setText("");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // An empty box is refused before any request, so the toast is read at once.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        box.setText("金骏眉");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // One matching good plus the footer.
        until(() -> list.getAdapter().getItemCount() == 2);
        // the keyboard's search key sends no key event
        box.setText("龙井");
        // This is the path the keyboard's search key takes, which the Enter key events above do
        // not cover.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aServerThatCantBeReachedShowsTheErrorView() throws Exception {
        logIn();
        // a port where nothing listens
        System.setProperty("franchise.server", "http://127.0.0.1:1");
        Intent intent = new Intent(app, CategoryListActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("class_id", "101");
        CategoryListActivity screen = start(CategoryListActivity.class, intent);
        ErrorView error = screen.findViewById(R.id.act_error_view);
        until(error::isShown);
        // A connection failure shows the generic unknown-error text and hides the loading view.
        assertEquals(screen.getString(R.string.unknown_error), error.getErrorText());
        assertEquals(View.GONE, screen.findViewById(R.id.act_loading_view).getVisibility());
    }
}
