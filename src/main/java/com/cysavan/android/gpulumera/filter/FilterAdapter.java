/*
 * Feeds the filter strip's RecyclerView with one flat row list. When favourites exist, they fill
 * the first rows, a single splitter row follows at position favoriteList.size(), and the full
 * filter list comes after; without favourites the rows are just the filters. selectedPosition is
 * an adapter row in that layout, so each like, unlike and render step shifts it to stay on the
 * same filter. Taps and long presses reach touchCallback from FilterHolder, where a long press
 * toggles the like through the filter manager, inserts or removes rows and saves at once. The
 * manager's render listener moves the selection on swipes and tells changeListener.
 */
package com.cysavan.android.gpulumera.filter;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.cache.CategoryManager;
import com.elvaren.android.filter.ui.FilterItemListener;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class FilterAdapter extends com.elvaren.android.filter.ui.FilterAdapter {

    /**
     * Adapter row of the highlighted filter, counting favourite and splitter rows; it is shifted
     * on every row insert or removal so the highlight stays on the same filter.
     */
    private int selectedPosition = 0;
    /**
     * Applied to new splitter rows only when positive; opaque colours such as this default white
     * have the top bit set and are negative ints, so they are not applied.
     */
    private int splitterColor = Color.WHITE;
    /**
     * Picks the dark-dot splitter drawable when true and the light one otherwise, at bind time.
     */
    private boolean splitterLight = false;
    private int textColor;
    private SelectionListener changeListener;

    /**
     * Outer listener, told after this adapter has handled each touch event itself.
     */
    private com.elvaren.android.filter.ui.FilterAdapter.FilterClickListener itemClickListener;

    /**
     * Fetched once from the manager, category 0 as the full list and -2 as favourites; the row
     * math reads their sizes afresh on each call.
     */
    private ArrayList<FilterVo> filterList, favoriteList;

    /**
     * Aligns the selection with the manager's current filter right after the base constructor has
     * run.
     */
    public FilterAdapter(SharedFilterManager manager, ScreenScaler scaler, int nameIndex, boolean useSelectedAlpha) {
        super(manager, scaler, nameIndex, useSelectedAlpha);
        initialize();
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Besides the base setup, half-fades the selection drawable, fetches both lists and registers
     * a render listener. That listener steps the selection forward for a new render and back
     * otherwise, then redraws the old and new rows and notifies changeListener.
     */
    @Override
    public void initAdapter(FilterManager manager, ScreenScaler scaler, boolean useSelectedAlpha) {
        super.initAdapter(manager, scaler, useSelectedAlpha);
        selectionDrawable.setAlpha(127);

        filterList = filterManager.getItems(0);
        favoriteList = filterManager.getItems(-2);

        filterManager.addRenderListener(new FilterManager.RenderListener() {
            @Override
            public void onRender(CategoryManager.MoveResult moveResult, int previousIndex, int currentIndex, boolean isNew) {
                // Saved before the move so the previously highlighted row is redrawn without its
                // highlight.
                int oldPosition = selectedPosition;
                if(isNew){
                    moveNext(moveResult);
                } else {
                    movePrevious(moveResult);
                }

                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedPosition);
                notifyChangeListener();
            }
        });
    }

    public void initialize() {
        syncSelection();
    }

    public void setTextColor(@ColorInt int color) {
        this.textColor = color;
    }

    /**
     * Bridge between FilterHolder and this adapter: each callback updates adapter state and
     * forwards to itemClickListener when one is set.
     */
    private FilterItemListener touchCallback = new FilterItemListener() {

        @Override
        public void onItemClick(View view, int position) {
            // The highlight moves before the outer listener hears of the click, so that listener
            // already sees the new selection.
            setSelectedPosition(position);

            if(itemClickListener != null) {
                itemClickListener.onItemClick(view, position);
            }
        }

        @Override
        public FilterVo resolveFilter(View view, int position) {
            if(itemClickListener != null) {
                // The outer listener's result is ignored; the filter returned comes from this
                // adapter's own lookup.
                itemClickListener.resolveFilter(view, position);
            }

            FilterVo vo = getItem(position);
            if (vo != null) {
                boolean isLiking = !vo.isSelected();     // 좋아요 설정 상태 -> 해제가 아니면 설정해라
                // For a favourite row, filterIndex is the same filter's row in the main list, so
                // its heart can be redrawn, and index is the favourite row itself; a press from
                // the main list gives filterIndex -1 and index the filter's place among
                // favourites. With 2 favourites, a press on row 5 holding a liked filter at
                // favourites index 1 gives -1 and 1.
                int filterIndex = isFavoritePosition(position) ? indexInFilters(vo) : -1;
                int index = isFavoritePosition(position) ? position : indexInFavorites(vo);
                if (!isLiking) {
                    if (filterIndex >= 0) {
                        notifyItemChanged(filterIndex);
                    }

                    filterManager.removeFromFavorites(vo);

                    if (hasFavorites()) {
                        if (index >= 0) {
                            notifyItemRemoved(index);
                            // Removing a row at or above the selection moves the selection up one,
                            // stopping at 0.
                            if (index <= selectedPosition) {
                                selectedPosition--;

                                if (selectedPosition < 0) selectedPosition = 0;
                            }
                        }
                    } else {
                        // The last favourite is gone, so rows 0 and 1, that favourite and the
                        // splitter, vanish together and the selection moves up two, stopping at 0;
                        // a selection on row 4 becomes 2.
                        if (index <= selectedPosition) {
                            selectedPosition -= 2;

                            if (selectedPosition < 0) selectedPosition = 0;
                        }
                        notifyItemRangeRemoved(0, 2);
                    }
                } else {
                    if (hasFavorites()) {
                        filterManager.addToFavorites(vo);

                        // The new favourite becomes the last favourite row, and a selection at or
                        // past favoriteList.size(), read after the add, moves down one. With 2
                        // favourites, a third lands on row 2 and pushes a selection on row 3, the
                        // first filter, to row 4.
                        notifyItemInserted(favoriteList.size() - 1);

                        if (favoriteList.size() <= selectedPosition) {
                            selectedPosition++;
                        }
                    } else {
                        // First favourite: rows 0 and 1, the favourite and the splitter, appear,
                        // so every row below, the selection included, moves down two.
                        filterManager.addToFavorites(vo);
                        notifyItemRangeInserted(0, 2);
                        selectedPosition += 2;
                    }
                }
                onLikeChanged();
            }
            return vo;
        }

        @Override public int getColumnSpan(int position) {
            return 0;
        }

        // Favourite rows count as locked, and FilterHolder then skips the like animation for them;
        // the outer listener's answer is ignored.
        @Override public boolean isItemLocked(int position) {

            if(itemClickListener != null) {
                itemClickListener.isItemLocked(position);
            }

            return isFavoritePosition(position);
        }

        // Only the previous position is forwarded to the outer listener.
        @Override public void onSelectionChanged(Integer previousPosition, Integer newPosition) {

            if(itemClickListener != null) {
                itemClickListener.onSelectionChanged(previousPosition);
            }
        }

        @Override public int getPadding(int i) {
            return 0;
        }
    };


    public boolean isDefaultMode() {
        return false;
    }

    @Override protected FilterItemListener getItemListener() {
        return touchCallback;
    }

    /**
     * View type 1 is a filter row wired to touchCallback and 5 is the splitter; any other type
     * goes to the base adapter.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            holder = new FilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_zoo_item, parent, false), scaler, overshootInterpolator);
            ((FilterHolder)holder).setClickListener(getItemListener());

        } else if(viewType == 5) {
            holder = new SplitterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_splitter, parent, false));
            if(splitterColor > 0) {
                ((SplitterHolder)holder).applyColor(splitterColor);
            }
        } else {
            holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    public void setSplitterLight(boolean isLight) {
        splitterLight = isLight;
    }

    /**
     * Filter rows bind through bindFilterItem and splitter rows through bindSplitter; the base
     * adapter binds any other type.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder.getItemViewType() == 1) {
            if(holder instanceof  FilterHolder) {
                FilterVo vo = getItem(position);
                bindFilterItem((FilterHolder)holder, vo, position);
            }
        } else {
            if(holder.getItemViewType() == 5) {
                bindSplitter((SplitterHolder)holder);
            } else {
                super.onBindViewHolder(holder, position);
            }
        }
    }

    protected void bindSplitter(SplitterHolder holder) {
        holder.splitterImage.setImageResource((splitterLight ? R.drawable.draw_filter_splitter_dot_b : R.drawable.draw_filter_splitter_dot_w));
    }

    /**
     * A null filter, as for a row outside both lists, leaves the recycled holder as it was.
     */
    protected void bindFilterItem(FilterHolder holder, FilterVo vo, int position) {
        if (vo != null) {

            // The selected row takes the filter's own colour for the selection paint and its name;
            // other rows hide the marker and use textColor.
            if (selectedPosition == position) {
                paint.setColor(vo.getColor());
                holder.selectionView.setBackgroundDrawable(selectionDrawable);
                holder.selectionView.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(vo.getColor());
            } else {
                holder.selectionView.setVisibility(View.GONE);
                holder.nameText.setTextColor(textColor);
            }

            // isSelected on a filter marks it as liked, shown by the heart icon.
            if (vo.isSelected()) {
                holder.likeImage.setVisibility(View.VISIBLE);
            } else {
                holder.likeImage.setVisibility(View.GONE);
            }

            // The thumbnail is cropped to a circle; the transformed result is cached on disk only,
            // never in memory.
            Glide.with(holder.thumbImage.getContext())
                    .load(vo.getIndex())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .bitmapTransform(new CropCircleTransformation(holder.thumbImage.getContext()))
                    .into(holder.thumbImage);

            holder.nameText.setText(vo.getName());
        }
    }

    @Override public int getItemViewType(int position) {
        // Only the row right after the last favourite is the splitter; with 3 favourites that is
        // row 3, and every other row is a filter.
        boolean isSplitter = hasFavorites() && position == favoriteList.size();
        return isSplitter ? 5 : 1;
    }

    /**
     * Maps an adapter row to a filter: rows below favoriteList.size() are favourites, and later
     * rows skip the favourites and the splitter. With 3 favourites, row 3 gives index -1 and so
     * null, and row 5 gives filterList item 1; negative or out-of-range rows give null.
     */
    public FilterVo getItem(int position) {

        if(position >= 0) {

            int index = position - (hasFavorites() ? (favoriteList.size() + 1) : 0);
            if(position < favoriteList.size()) {
                return favoriteList.get(position);
            }

            if(index >= 0 && index < filterList.size()) {
                return filterList.get(position - (hasFavorites() ? (favoriteList.size() + 1) : 0));
            }
        }

        return null;
    }

    /**
     * Redraws the old and new rows so only the new one shows the highlight; changeListener is not
     * told.
     */
    public void setSelectedPosition(int newPosition) {
        int oldPosition = selectedPosition;
        selectedPosition = newPosition;

        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);

        Logger.mark();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * True only for rows inside the favourite block; the splitter and filter rows give false.
     */
    public boolean isFavoritePosition(int position) {
        return hasFavorites() && position >= 0 && position < favoriteList.size();
    }

    /**
     * Advances the selection for a forward render. A category move from the last favourite jumps
     * over the splitter to row favoriteList.size() + 1, and any other category move goes to row 0;
     * a plain step adds one and wraps to 0 past the end only when there are no favourites.
     */
    public void moveNext(CategoryManager.MoveResult result) {
        if (result != null && result == CategoryManager.MoveResult.MoveCategory) {
            if (hasFavorites() && selectedPosition == favoriteList.size() - 1) {
                selectedPosition = favoriteList.size() + 1;
            } else {
                selectedPosition = 0;
            }
        } else {
            selectedPosition++;

            if (!hasFavorites() && filterList != null && filterList.size() <= selectedPosition) {
                selectedPosition = 0;
            }
        }
    }

    /**
     * Mirror of moveNext: a category move from the first filter row goes to the last favourite and
     * any other to the last row; a plain step subtracts one and wraps to the last filter only when
     * there are no favourites.
     */
    public void movePrevious(CategoryManager.MoveResult result) {
        if (result != null && result == CategoryManager.MoveResult.MoveCategory) {
            if (hasFavorites() && selectedPosition == favoriteList.size() + 1) {
                selectedPosition = favoriteList.size() - 1;
            } else {
                selectedPosition = getItemCount() - 1;
            }
        } else {
            selectedPosition--;

            if (!hasFavorites() && filterList != null && selectedPosition < 0) {
                selectedPosition = filterList.size() - 1;
            }
        }
    }

    private boolean hasFavorites() {
        return favoriteList != null && favoriteList.size() > 0;
    }

    @Override
    public void setClickListener(com.elvaren.android.filter.ui.FilterAdapter.FilterClickListener listener) {
        itemClickListener = listener;
    }

    public void setSplitterColor(int color) {
        this.splitterColor = color;
    }

    /**
     * Filters plus favourites plus one splitter row when favourites exist; 10 filters and 3
     * favourites give 14 rows.
     */
    @Override
    public int getItemCount() {
        return (filterList != null ? filterList.size() : 0) + (favoriteList != null ? favoriteList.size() : 0) + (hasFavorites() ? 1 : 0);
    }

    /**
     * Row of a filter in the main list: its list index plus favoriteList.size() + 1 when
     * favourites exist, so with 3 favourites list index 2 is row 6.
     */
    private int indexInFilters(FilterVo vo) {
        int realIndex = -1;

        if (filterList != null) {
            int index = filterList.indexOf(vo);
            realIndex = (hasFavorites() ? (favoriteList.size() + 1) : 0) + index;
        }

        return realIndex;
    }

    /**
     * Index among favourites, which is also its row since favourites come first; -1 when absent or
     * when the list is null.
     */
    private int indexInFavorites(FilterVo vo) {
        return favoriteList != null ? favoriteList.indexOf(vo) : -1;
    }

    public void notifyChangeListener() {
        if(changeListener != null) {
            changeListener.onSelectionChanged();
        }
    }

    /**
     * Key -2 is the favourites category, so a current favourite selects its favourite row; any
     * other key maps the filter to its main-list row.
     */
    private void syncSelection() {
        if(filterManager != null) {
            FilterVo vo = filterManager.getCurrentItem();
            if (filterManager.getCurrentKey().equals(-2)) {
                selectedPosition = indexInFavorites(vo);
            } else {
                selectedPosition = indexInFilters(vo);
            }
        }
    }

    // Likes are saved at once, so a like survives a restart even if the panel is never closed.
    protected void onLikeChanged() {
        filterManager.persist();
    }

    public void setChangeListener(SelectionListener listener) {
        this.changeListener = listener;
    }
}
