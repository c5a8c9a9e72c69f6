/*
 * Picks the grid's column count from the RecyclerView's width. On large screens it searches counts
 * from the given base upward for the one whose column width is closest to the screen width divided
 * by that base. On other screens it keeps the base count. When the view has no width yet, the work
 * is put off through a one-time global layout listener.
 */
package com.bramerex.mohmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which updates its span count with respect to the screen width and a target number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Updated by the setSpanCount override, which keeps it equal to the count given to the
     * superclass; computeSpanCount uses it as the base count.
     */
    protected int spanCount;
    /**
     * Weak, and emptied on detach, so a detached RecyclerView is not held by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int defaultValue){
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultValue;
        // A width of 0 means layout has not happened yet, so the base count is used for now and
        // recomputed once a layout pass finishes.
        if (recyclerView.getWidth() == 0) {
            recyclerView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultValue;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int idealColumns = defaultValue;
                int smallestDelta = Integer.MAX_VALUE;
                int previousDelta = Integer.MAX_VALUE;
                int recyclerWidth = recyclerView.getWidth();
                int availableSpace = DisplayUtils.getScreenWidth(context);
                // For example, with a screen width of 1000, a RecyclerView width of 1500 and a
                // base of 2, the target is 500. Two columns give 750 (delta 250), three give 500
                // (delta 0, best), and four give 375 (delta 125, larger than the previous delta),
                // so the loop stops and returns 3.
                int targetColumnWidth = availableSpace / defaultValue;

                // try up to 8 extra columns, stopping once the width difference grows again
                for(int extraColumns = 0; extraColumns< 9; extraColumns++){
                    int columns = defaultValue+extraColumns;
                    int columnWidth = recyclerWidth/columns;
                    int delta = Math.abs(columnWidth-targetColumnWidth);
                    if(delta<smallestDelta){
                        idealColumns = columns;
                        smallestDelta = delta;
                    }else if(delta>previousDelta){
                        break;
                    }
                    previousDelta = delta;
                }
                return idealColumns;
            } else {
                return defaultValue;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        spanCount = count;
    }
    
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView listenedView;
        public SpanCountLayoutListener(RecyclerView view){
            listenedView = view;
        }
        
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once. Earlier API levels only
            // have the older name for the removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                listenedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                listenedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) listenedView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
