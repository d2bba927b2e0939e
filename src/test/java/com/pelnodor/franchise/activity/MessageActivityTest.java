/*
 * Opens the message list for user 1 and taps the first, unread message. It checks the web screen
 * that starts and that both the row and the server mark the message read. It then lays the list
 * out and scrolls so the remaining messages load. The helpers let rows be read by adapter
 * position.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

/** The messages the home tab opens, page by page; a tapped unread message is marked read and opened. */
public class MessageActivityTest extends ShopScreenBase {

    /**
     * Null while no holder is bound at that position, such as before layout or after the row
     * scrolls away.
     */
    private static View row(RecyclerView list, int n) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Measures and lays out the list at 360 by 560 pixels by hand so that scrolling and binding
     * have a size to work with.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 560);
    }

    @Test
    public void listsPagesAndMarksATappedMessageRead() throws Exception {
        logIn();
        MessageActivity a = start(MessageActivity.class);
        RecyclerView list = a.findViewById(R.id.mRecyclerView);
        until(() -> row(list, 0) != null && row(list, 0).findViewById(R.id.item_msg_title) != null);
        assertEquals("消息通知 13", ((TextView) row(list, 0).findViewById(R.id.item_msg_title)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.no_read_view).getVisibility());

        row(list, 0).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The message opens as an article page by its id, 13 for the newest.
        assertTrue(web.getStringExtra("url").endsWith("article.html?id=13"));
        until(() -> row(list, 0).findViewById(R.id.no_read_view).getVisibility() == View.GONE);
        // Asking for one message per page gives only the newest, which must now be read.
        String page1 = post("/index.php/Api/FranchiseUser/get_message_list", "uid=1&page=1&limit=1");
        assertTrue(page1, page1.contains("\"read\":\"1\""));

        // the last rows come when the list is scrolled to its end; the oldest ones were read already
        layout(list);
        // Scrolling far past the end makes the list load the rest, thirteen messages in all.
        list.scrollBy(0, 5000);
        until(() -> list.getAdapter().getItemCount() >= 13);
        // Row 12 is scrolled into view and laid out again so its holder is bound before it is
        // read.
        list.scrollToPosition(12);
        layout(list);
        assertEquals("消息通知 1", ((TextView) row(list, 12).findViewById(R.id.item_msg_title)).getText().toString());
        assertEquals(View.GONE, row(list, 12).findViewById(R.id.no_read_view).getVisibility());
    }
}
