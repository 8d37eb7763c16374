/*
 * Sets and paints the gaps between cells of a RecyclerView laid out by a grid or staggered grid
 * manager. getItemOffsets shares each row's width out so every cell is the same width and
 * neighbouring cells leave dividerWidth between them. It also puts dividerHeight below every row
 * but the last, which gets bottomEdge. onDraw then fills those gaps with the divider drawable, in
 * one pass for strips below cells and one for strips beside them. Row and column come only from
 * the adapter position and span count: column is position % spanCount, and each row holds
 * spanCount items.
 */
package screenrecord;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Raw share of the parent's inner width per column. Zero means not yet measured, and the first
     * getItemOffsets call fills it and itemWidth.
     */
    public int spanWidth;
    /**
     * Gap between neighbouring columns, taken from the constructor's vSize.
     */
    public int dividerWidth;
    /**
     * Gap below each row except the last, taken from hSize.
     */
    public int dividerHeight;
    /**
     * Width each cell keeps once edges and inner gaps are shared out.
     */
    public int itemWidth;
    /**
     * Outer margins of the grid, zero until set. leftEdge and rightEdge must be set before the
     * first layout, since itemWidth is fixed then.
     */
    public int leftEdge;
    public int rightEdge;
    public int topEdge;
    public int bottomEdge;
    public Drawable divider;
    
    public GridSpacingItemDecoration(int vSize, int hSize) {
        this(new ColorDrawable(), vSize, hSize);
    }
    
    
    /**
     * vSize becomes the column gap and hSize the row gap.
     */
    public GridSpacingItemDecoration(Drawable divider, int vSize, int hSize) {
        this.divider = divider;
        dividerHeight = hSize;
        dividerWidth = vSize;
    }
    
    
    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        int spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();
        // Measured only once. For example, an inner width of 300, 3 spans, dividerWidth 6 and zero
        // edges give spanWidth 100 and itemWidth (300 - 12) / 3 = 96.
        if (spanWidth == 0) {
            int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            spanWidth = parentWidth / spanCount;
            int totalDividerWidth = (spanCount - 1) * dividerWidth;
            itemWidth = (parentWidth - leftEdge - rightEdge - totalDividerWidth) / spanCount;
        }
        int top = 0;
        int left, right, bottom;
        if (isFirstRow(parent, position, spanCount, childCount)) {
            top = topEdge;
        }
        bottom = isLastRow(parent, position, spanCount, childCount) ? bottomEdge : dividerHeight;
        
        // Insets shift by column so each cell stays itemWidth wide. With the numbers above, column
        // 0 gets left 0 and right 6 + 1 * (100 - 96 - 6) = 4, column 1 gets left 2 and right 6 + 2
        // * (-2) = 2, and column 2 gets left 4 and right 0, so each inner gap is 4 + 2 = 6.
        if (isFirstColumn(parent, position, spanCount, childCount)) {
            left = leftEdge;
        } else {
            left = leftEdge + position % spanCount * (itemWidth + dividerWidth - spanWidth);
        }
        if (isLastColumn(parent, position, spanCount, childCount)) {
            right = rightEdge;
        } else {
            right = dividerWidth + (position % spanCount + 1) * (spanWidth - itemWidth - dividerWidth) - leftEdge;
        }
        outRect.set(left, top, right, bottom);
    }
    
    
    /**
     * Runs on every draw, so the strips are repainted whenever the list redraws.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        // 绘制水平和垂直分割线
        drawVertical(c, parent, spanCount);
        drawHorizontal(c, parent, spanCount);
    }
    
    
    /**
     * For each attached child, paints the strip below it, from its left side (pushed out by
     * leftEdge in the first column) to dividerWidth past its right side, or rightEdge in the last
     * column. The strip is dividerHeight tall, or bottomEdge on the last row. First-row cells also
     * get a strip from the parent's top down to the cell when topEdge is set.
     */
    public final void drawVertical(Canvas c, RecyclerView parent, int spanCount) {
        final int childCount = parent.getChildCount();
        // Rows and columns follow the adapter position and item count, as in getItemOffsets.
        final int itemCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            if (isFirstColumn(parent, position, spanCount, itemCount)) {
                left -= leftEdge;
            }
            int dividerRight = dividerWidth;
            if (isLastColumn(parent, position, spanCount, itemCount)) {
                dividerRight = rightEdge;
            }
            final int right = child.getRight() + params.rightMargin + dividerRight;
            final int top = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerHeight;
            if (isLastRow(parent, position, spanCount, itemCount)) {
                dividerBottom = bottomEdge;
            }
            final int bottom = top + dividerBottom;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            if (topEdge > 0 && isFirstRow(parent, position, spanCount, itemCount)) {
                divider.setBounds(left, 0, right, child.getTop() - params.topMargin);
                divider.draw(c);
            }
        }
    }
    
    
    /**
     * For each attached child, paints a strip to its right, as tall as the child with margins and
     * dividerWidth wide, or rightEdge wide in the last column. First-column cells also get a strip
     * from the parent's left edge to the cell.
     */
    public final void drawHorizontal(Canvas c, RecyclerView parent, int spanCount) {
        final int childCount = parent.getChildCount();
        final int itemCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            final int left = child.getRight() + params.rightMargin;
            int dividerRight = dividerWidth;
            if (isLastColumn(parent, position, spanCount, itemCount)) {
                dividerRight = rightEdge;
            }
            final int right = left + dividerRight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            if (isFirstColumn(parent, position, spanCount, itemCount)) {
                divider.setBounds(0, top, child.getLeft() - params.leftMargin, bottom);
                divider.draw(c);
            }
        }
    }
    
    
    /**
     * Returns -1 when the layout manager is neither grid type.
     */
    public final int getSpanCount(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }
    
    
    /**
     * With 3 spans, positions 0, 3 and 6 are first in their row, and 2, 5 and 8 are last.
     */
    public final boolean isFirstColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        return pos % spanCount == 0;
    }
    
    
    public final boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        return (pos + 1) % spanCount == 0;
    }
    
    
    public final boolean isFirstRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        return pos < spanCount;
    }
    
    
    public final boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        // childCount is reused as the index of the last row. For example, 7 items in 3 spans give
        // row 2, so positions 6 and up are last. 6 items give row 1, so positions 3 to 5 are last.
        childCount = childCount % spanCount == 0 ? childCount / spanCount - 1 : childCount / spanCount;
        return pos >= childCount * spanCount;
    }
}
