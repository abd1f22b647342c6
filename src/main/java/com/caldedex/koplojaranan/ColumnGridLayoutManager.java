package com.caldedex.koplojaranan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that chooses the column count from the RecyclerView width when auto-fit is
 * on.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Held weakly and cleared on detach, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Has no initializer, so the value stored by setSpanCount during the super constructor is not
     * overwritten afterwards.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, which every computation starts from.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * Determine the number of columns for the current width of the RecyclerView.
     *
     * If the RecyclerView has not been laid out yet, the span count is updated once the first
     * layout pass is complete.
     */
    protected final int computeSpanCount(int initialValue)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialValue;
        }
        // A width of 0 means no layout yet. The listener recomputes once layout is done.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return initialValue;
        }
        Context context = recyclerView.getContext();
        if (!GridSettings.isAutoFitEnabled(context)) {
            return initialValue;
        }

        // Try the initial span count and up to 8 more columns, keeping the one whose column
        // width is closest to the preferred column width.
        int recyclerViewWidth = recyclerView.getWidth();
        // For example, a preferred width of 1200 with an initial 3 gives 400 per column. On a
        // 2000-wide view, 3→666 (diff 266), 4→500 (100), 5→400 (0), 6→333 (67, growing), so the
        // loop stops and returns 5.
        int preferredColumnWidth = GridSettings.getPreferredGridWidth(context) / initialValue;
        int bestNumberOfColumns = initialValue;
        int columnWidthDiff = Integer.MAX_VALUE;
        int previousColumnWidthDiff = Integer.MAX_VALUE;
        int trialNumberOfColumns = initialValue;
        do {
            int trialColumnWidth = recyclerViewWidth / trialNumberOfColumns;
            int nextColumnWidthDiff =
                    Math.abs(trialColumnWidth - preferredColumnWidth);

            // Accept fewest columns that are as close as possible to the preferred column width.
            if (nextColumnWidthDiff < columnWidthDiff) {
                columnWidthDiff = nextColumnWidthDiff;
                bestNumberOfColumns = trialNumberOfColumns;
            } else if (nextColumnWidthDiff > previousColumnWidthDiff) {

                // Stop once the difference starts growing again.
                break;
            }
            previousColumnWidthDiff = nextColumnWidthDiff;
            trialNumberOfColumns += 1;

        } while (trialNumberOfColumns - initialValue < 9);

        return bestNumberOfColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The base is the initial count, so a reattach to the same width gives the same count.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count)
    {
        super.setSpanCount(count);
        spanCount = count;
    }
    /**
     * Update the span count for a newly created RecyclerView once it has been laid out.
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. The pre-Jelly Bean method is
            // needed because removeOnGlobalLayoutListener only exists from API 16.
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view's layout manager is a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
