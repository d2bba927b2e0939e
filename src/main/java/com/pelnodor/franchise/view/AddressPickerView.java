/*
 * Builds a tab row above a RecyclerView entirely in code. initData stores four item lists as
 * levels 0 to 3 and resets the path. mChosen holds the picked items, and its size is the level
 * whose children mShown holds. Tapping a row calls choose, which either shows the next level or,
 * when the pick has no children there, reports the joined ids and names to the listener. Tapping a
 * tab trims the path back to that level and redraws.
 */
package com.pelnodor.franchise.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.franchise.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks province, city, district and (where the district has any) street in turn. The tabs on
 * top show the chosen names and go back to a level when tapped; a level with no children under
 * the last choice ends the pick.
 */
public class AddressPickerView extends LinearLayout {
    private final LinearLayout mTabs;
    /**
     * Rows the adapter binds. showLevel refills this list in place, so the adapter always reads
     * the same list object.
     */
    private final List<AddressBean.AddressItemBean> mShown = new ArrayList<>();
    /**
     * Picked items, one per level from province down; its size is the level currently being
     * picked.
     */
    private final List<AddressBean.AddressItemBean> mChosen = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    /**
     * Four lists indexed by level. An entry may be null, which children treats as a level with no
     * items.
     */
    private List<List<AddressBean.AddressItemBean>> mLevels = new ArrayList<>();
    private ConfirmListener mListener;

    public AddressPickerView(Context context) {
        this(context, null);
    }

    public AddressPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView tv = createText();
                tv.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(tv) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The bound item is captured per row, so a click picks exactly what the row shows.
                final AddressBean.AddressItemBean item = mShown.get(position);
                ((TextView) holder.itemView).setText(item.name);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choose(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mShown.size();
            }
        };
        list.setAdapter(mAdapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void initData(AddressBean bean) {
        // A new list on each call, so levels from an earlier bean do not linger.
        mLevels = new ArrayList<>();
        mLevels.add(bean.province);
        mLevels.add(bean.city);
        mLevels.add(bean.district);
        mLevels.add(bean.street);
        mChosen.clear();
        showLevel();
    }

    public void setConfirmListener(ConfirmListener listener) {
        mListener = listener;
    }

    private void choose(AddressBean.AddressItemBean item) {
        // When the last pick already ended the path, a new tap on that same final list replaces it
        // instead of going deeper. For example, with a province, city and district chosen and no
        // streets, tapping another district swaps the district.
        if (!mChosen.isEmpty() && children(mChosen.size()).isEmpty()) {
            mChosen.remove(mChosen.size() - 1);
        }
        mChosen.add(item);
        // children filters by the new pick's id; an empty result means nothing lies below it, so
        // the pick is complete.
        if (children(mChosen.size()).isEmpty()) {
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (AddressBean.AddressItemBean chosen : mChosen) {
                ids.add(chosen.id);
                names.add(chosen.name);
            }
            if (mListener != null) {
                // Ids are joined by commas and names by spaces; three picks give "id1,id2,id3" and
                // "name1 name2 name3".
                mListener.confirmOver(TextUtils.join(",", ids), TextUtils.join(" ", names));
            }
        } else {
            showLevel();
        }
    }

    /**
     * Items of the level whose parent is the last choice (the provinces for level 0).
     */
    private List<AddressBean.AddressItemBean> children(int level) {
        List<AddressBean.AddressItemBean> result = new ArrayList<>();
        // Past the last level, or a null list, yields no children, which callers take as the end
        // of the path.
        if (level >= mLevels.size() || mLevels.get(level) == null) {
            return result;
        }
        for (AddressBean.AddressItemBean item : mLevels.get(level)) {
            // Level 0 has no parent; deeper items match when pid equals the previous pick's id.
            // TextUtils.equals treats two nulls as equal.
            if (level == 0 || TextUtils.equals(item.pid, mChosen.get(level - 1).id)) {
                result.add(item);
            }
        }
        return result;
    }

    private void showLevel() {
        mShown.clear();
        mShown.addAll(children(mChosen.size()));
        mAdapter.notifyDataSetChanged();
        mTabs.removeAllViews();
        // Draws one tab per pick plus a final prompt tab for the level now shown, so two picks
        // give two named tabs and the prompt.
        for (int i = 0; i <= mChosen.size(); i++) {
            TextView tab = createText();
            // Copied into a final local so each click listener captures its own tab's level rather
            // than the loop variable.
            final int level = i;
            if (i < mChosen.size()) {
                tab.setText(mChosen.get(i).name);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the pick at this level and every pick below it, so this level's
                        // list is offered again.
                        mChosen.subList(level, mChosen.size()).clear();
                        showLevel();
                    }
                });
            } else {
                tab.setText("请选择");
                tab.setTextColor(Color.parseColor("#B21E1B"));
            }
            mTabs.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView createText() {
        TextView tv = new TextView(getContext());
        tv.setTextColor(Color.parseColor("#333333"));
        // Padding values are raw pixels, not dp.
        tv.setPadding(30, 24, 30, 24);
        return tv;
    }

    /**
     * Called each time a pick completes, with the comma-joined ids and the space-joined names.
     */
    public interface ConfirmListener {
        void confirmOver(String ids, String text);
    }
}
