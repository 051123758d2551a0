/*
 * A RecyclerView that holds a scroll target, a position plus pixel offset, until its next draw.
 * Callers set it with setInitialScroll; onDraw then applies it through the LinearLayoutManager and
 * clears the flag.
 */
package com.mobile.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;

public class FilterSimpleList extends RecyclerView {

    protected boolean initialScrollPending;
    protected int initialScrollPosition;
    protected int initialScrollOffset;

    public FilterSimpleList(Context context) {
        super(context);
    }

    public FilterSimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterSimpleList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing false cancels a pending scroll, and a second call before any draw replaces the
     * earlier target.
     */
    public void setInitialScroll(boolean initialScrollPending, int initialScrollPosition, int initialScrollOffset) {
        this.initialScrollPending = initialScrollPending;
        this.initialScrollPosition = initialScrollPosition;
        this.initialScrollOffset = initialScrollOffset;
    }

    // Applies the pending initial scroll once, on the next draw.
    @Override
    public void onDraw(Canvas c) {
        if (initialScrollPending) {
            // A missing layout manager, or one that is not a LinearLayoutManager, ends up in the
            // catch and is only logged.
            try {
                ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(initialScrollPosition, initialScrollOffset);
            } catch(Exception e) {
                Log.e("FilterSimpleList", "Filters initial scrolling exception: ", e);
            }

            // The flag is cleared even after a failure, so each setInitialScroll call leads to at
            // most one attempt.
            initialScrollPending = false;
        }

        super.onDraw(c);
    }
}
