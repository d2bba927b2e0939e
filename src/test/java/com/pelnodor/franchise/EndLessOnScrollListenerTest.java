/*
 * A Robolectric test of EndLessOnScrollListener on a vertical RecyclerView of 30 rows of 100 px
 * inside a 480×800 viewport. The content is 3000 px tall, so the end is reached at a scroll offset
 * of 2200. The test checks three things: reaching the end calls onLoadMore once, it is not called
 * again while setLoadding(true) is in force, and it is called again after setLoadding(false) and a
 * new scroll to the end.
 */
package com.pelnodor.franchise;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Scrolling down to the last row asks for more once, and again only after the load is over.
 */
@RunWith(RobolectricTestRunner.class)
public class EndLessOnScrollListenerTest {

    @Test
    public void asksForMoreOnceAtTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        rv.setLayoutManager(manager);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        };
        rv.setAdapter(adapter);
        // One-element arrays let the anonymous listener change the count and reach itself while
        // the locals stay final.
        final int[] asked = {0};
        // A local variable cannot refer to itself in its own initializer, so onLoadMore reaches
        // the listener through this array.
        final EndLessOnScrollListener[] listener = new EndLessOnScrollListener[1];
        listener[0] = new EndLessOnScrollListener(manager, adapter) {
            @Override
            public void onLoadMore() {
                asked[0]++;
                // Marking the load as running inside onLoadMore is what keeps the third assertion
                // at 1.
                listener[0].setLoadding(true);
            }
        };
        rv.addOnScrollListener(listener[0]);
        activity.setContentView(rv);
        // Measuring and laying out by hand gives the RecyclerView a real 800 px viewport, because
        // no frame is drawn in the test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);

        // At a scroll of 1000 the bottom edge is at 1800, so the last row (2900 to 3000) is still
        // off screen.
        rv.scrollBy(0, 1000);
        assertEquals(0, asked[0]);

        // Asking for 1500 more would reach 2500, but scrolling stops at 2200, where the last row
        // becomes visible.
        rv.scrollBy(0, 1500);   // 3000 - 800 is the end
        assertEquals(1, asked[0]);

        // Scrolling away and back produces new scroll events at the end while loading is still
        // true.
        rv.scrollBy(0, -300);
        rv.scrollBy(0, 300);    // at the end again while loading
        assertEquals(1, asked[0]);

        // Clearing the flag lets the next arrival at the end ask for more again.
        listener[0].setLoadding(false);
        rv.scrollBy(0, -300);
        rv.scrollBy(0, 300);
        assertEquals(2, asked[0]);
    }
}
