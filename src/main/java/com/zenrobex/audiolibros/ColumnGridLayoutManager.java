package com.zenrobex.audiolibros;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can replace the requested span count with one whose column width in the
 * RecyclerView best matches the width that count would give across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int columnCount;
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

  protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public LayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Below API 16 only the deprecated removeGlobalOnLayoutListener exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // noinspection deprecation
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ColumnGridLayoutManager.super.setSpanCount(fitSpanCount(columnCount));
    }
  }

  /**
   * Create a ColumnGridLayoutManager with a desired number of columns. The resulting number may be
   * different if the available width allows a better fitting column width.
   *
   * @param context The current context.
   * @param spanCount The desired number of columns.
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Try to optimize the number of spans. The column width the suggestion would give on the whole
   * screen is taken as target, and up to 9 span counts starting at the suggestion are tried to find
   * the one whose column width in the view comes closest to it.
   *
   * @param initialSuggestion the initial number of spans to fit.
   * @return the optimized number of spans we found.
   */
  protected final int fitSpanCount(int initialSuggestion) {
    int result = initialSuggestion;
    RecyclerView rv = recyclerRef.get();
    if (rv != null) {
      if (rv.getWidth() == 0) {
        // Not laid out yet, try again once the width is known
        rv.getViewTreeObserver()
                .addOnGlobalLayoutListener(new LayoutListener(rv));
      } else {
        Context context = rv.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
          int width = rv.getWidth();
          // Worked example: screen 1080 px with a suggestion of 3 gives a target of 360 px. In a
          // 1500 px view, counts 3, 4, 5 give widths 500, 375, 300, diffs 140, 15, 60, so the
          // result is 4 and the search stops at 5. A suggestion of 0 would divide by zero here.
          int targetColumnWidth = ScreenUtils.getScreenWidth(context) / initialSuggestion;
          int bestDiff = Integer.MAX_VALUE;
          int previousDiff = Integer.MAX_VALUE;
          for (int n = 0; n < 9; n++) {
            int count = initialSuggestion + n;
            // Integer division, so count × column width may fall a few pixels short of the view
            // width.
            int diff = Math.abs(width / count - targetColumnWidth);
            if (diff < bestDiff) {
              result = count;
              bestDiff = diff;
            } else if (diff > previousDiff) {
              // Moving away from the target, stop searching
              break;
            }
            previousDiff = diff;
          }
        }
      }
    }
    return result;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly so the layout manager does not keep a detached view alive; onDetachedFromWindow
    // clears it.
    recyclerRef = new WeakReference<RecyclerView>(view);
    super.setSpanCount(fitSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The requested count is remembered so that a later fit after layout starts again from it;
    // the fits themselves set the count through super and leave it.
    columnCount = spanCount;
  }

}
