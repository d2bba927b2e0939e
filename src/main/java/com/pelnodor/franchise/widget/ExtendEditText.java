/*
 * Extends EditText and keeps its own list of every TextWatcher added through
 * addTextChangedListener, mirroring each add and remove. This lets clearTextChangedListeners
 * detach them all at once. The list is created on the first add.
 */
package com.pelnodor.franchise.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that remembers its text watchers, so a recycled row can drop them all.
 */
public class ExtendEditText extends EditText {
    private List<TextWatcher> mWatchers;

    public ExtendEditText(Context context) {
        super(context);
    }

    public ExtendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mWatchers == null) {
            mWatchers = new ArrayList<>();
        }
        // Duplicates are kept. A watcher added twice is stored twice, and each remove drops only
        // one copy from both this list and the EditText.
        mWatchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mWatchers != null) {
            mWatchers.remove(watcher);
        }
        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        if (mWatchers != null) {
            for (TextWatcher watcher : mWatchers) {
                // This calls super directly rather than the override, so the list is not changed
                // while it is iterated, which would throw ConcurrentModificationException.
                super.removeTextChangedListener(watcher);
            }
            // The list is emptied only after every watcher has been detached from the EditText.
            mWatchers.clear();
        }
    }
}
