/*
 * Gives items laid out by a GridLayoutManager offsets so that the outer edges and the gaps between
 * items are all one spacing wide, in both vertical and horizontal orientation.
 */
package org.valneno.tang300;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing= spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The parent's layout manager and the child's layout params must be the grid types, or
        // these casts throw.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int position = parent.getChildAdapterPosition(view);
        int spanCount = gridLayoutManager.getSpanCount();
        int itemViewType = parent.getAdapter().getItemViewType(position);
        if(gridLayoutManager.getOrientation()==GridLayoutManager.VERTICAL) {
            // Only the first span group gets leading spacing, while every item gets trailing
            // spacing, so consecutive groups are separated by exactly one spacing.
            if(gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(position,spanCount)==0){
                outRect.top= spacing;
            }
            outRect.bottom= spacing;
            if(lp.getSpanSize()==spanCount) {//如果全局spancount和spansize相同，则自占一行，分散对半边距
                outRect.left= spacing;
                outRect.right= spacing;
            }else {//自占几分之一行，跟列数有关,对半分配
                // The two side offsets of an item add up to (spanCount+1)/spanCount spacing. With
                // 3 spans and spacing 30, index 0 gets 30 and 10, index 1 gets 20 and 20, and
                // index 2 gets 10 and 30, giving 30 at both edges and in each gap. The int casts
                // drop fractional pixels.
                outRect.left=(int) ((spanCount-lp.getSpanIndex())*1f/spanCount* spacing);
                outRect.right=(int) ((spanCount+1)*1f/spanCount* spacing-outRect.left);
            }
        }else {
            if(gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(position,spanCount)==0){
                outRect.left= spacing;
            }
            outRect.right= spacing;
            if(lp.getSpanSize()==spanCount) {//如果全局spancount和spansize相同，则自占一行，分散对半边距
                outRect.top= spacing;
                outRect.bottom= spacing;
            }else {//自占几分之一行，跟列数有关,对半分配
                // The same split as in the vertical case, applied to top and bottom.
                outRect.top=(int) ((spanCount-lp.getSpanIndex())*1f/spanCount* spacing);
                outRect.bottom=(int) ((spanCount+1)*1f/spanCount* spacing-outRect.top);
            }
        }
    }
}
