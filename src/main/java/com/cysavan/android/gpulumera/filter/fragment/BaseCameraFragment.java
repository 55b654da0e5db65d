/*
 * Builds a filter panel on top of BaseFilterFragment and connects its views to the filter manager.
 * onCreateView lets the base class inflate the view, hands the beauty engines to the manager, then
 * initViews wires the adapter, list, shutter and strength bar. A tap on a row goes through
 * clickListener to the manager and then to the onFilterChanged hook. Moving the strength bar
 * applies the intensity and reports it to seekListener. The shared flag locked is set while the
 * panel slides in or out; during that time it makes the adapter refuse taps and makes back presses
 * count as handled. Engines and listeners must be set before the view is created, or setupEngine
 * and the first onExpand miss them.
 */
package com.cysavan.android.gpulumera.filter.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.camera.CameraBaseActivity;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FilterAdapter;
import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.elvaren.android.filter.fragment.BaseFilterFragment;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

/**
 * Filter panel shared by the camera and the editor: a strip of favourites, a splitter and all
 * filters (a tap applies, a long press likes), and a strength bar. Subclasses set the layout and
 * tune the hooks.
 */
public abstract class BaseCameraFragment extends BaseFilterFragment {

    /** WHITE: light text and marks over the preview; GRAY: dark ones on the white bottom bar. */
    public enum UiTheme { WHITE, GRAY }

    /**
     * Called from remove(), after the fragment's removal is committed and before onCollapseEnd.
     */
    public interface FilterCloseListener {
        void onClose();
    }

    /**
     * Called when the panel has finished opening, right after onExpandEnd.
     */
    public interface FilterAppliedListener {
        void onApplied();
    }

    /**
     * Receives the bar's double progress cut down to an int on every move, so 42.7 arrives as 42.
     */
    public interface FilterSeekListener {
        void onSeek(int level);
    }

    /**
     * The expand and collapse pairs wrap the slide animation. The slide pair follows the list's
     * scroll states: dragging starts a slide and idle ends it.
     */
    public interface FilterActionListener {
        void onCollapse();
        void onCollapseEnd();
        void onExpand();
        void onExpandEnd();
        void onSlideStart();
        void onSlideEnd();
    }

    /** The panel's shutter: tinted and switched per picture ratio. */
    public static class ShutterButton {
        private final ImageView view;

        ShutterButton(ImageView view) {
            this.view = view;
        }

        /**
         * SRC_ATOP tints only the icon's drawn pixels, so its transparent parts stay transparent.
         */
        public void setColor(int color) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        public void setEnabled(boolean enabled) {
            view.setEnabled(enabled);
        }
    }

    protected ScreenScaler uiHelper;
    protected StartPointSeekBar seekBar;
    protected RecyclerView filterList;
    protected FilterAdapter adapter;
    /**
     * The last angle given to animateRotation, in degrees.
     */
    protected float rotation = 0f;

    private View contentView;
    private View bottomLayout;
    private ShutterButton shutterButton;
    /**
     * Read by setupEngine during onCreateView, so it only takes effect if set before the view is
     * created.
     */
    private FilterEngines filterEngines;
    /**
     * The last ratio passed to onPictureSizeChanged; it stays null until then, and resetPicRatio
     * does nothing while it is null.
     */
    private CameraBaseActivity.PicRatio picRatio;
    /**
     * True only while the slide animation runs. isItemLocked and handleBackPress both report it.
     */
    private boolean locked = false;

    private FilterCloseListener closeListener;
    private FilterActionListener actionListener;
    private FilterAppliedListener appliedListener;
    private FilterSeekListener seekListener;

    /**
     * Rows come from the app adapter: a tap applies the filter through the manager, whose change
     * listeners receive the new chain. Likes are toggled and saved by the adapter itself.
     */
    private com.elvaren.android.filter.ui.FilterAdapter.FilterClickListener clickListener =
            new com.elvaren.android.filter.ui.FilterAdapter.FilterClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            FilterManager manager = getFilterManager();
            FilterVo vo = adapter.getItem(position);
            if (manager == null || vo == null) {
                return;
            }
            // The key -2 marks the favourites strip; otherwise the filter's category is the key.
            // Tapping a category-3 filter in favourites sets -2, not 3. selectFilter reads this
            // same key back.
            manager.setCurrentKey(Integer.valueOf(adapter.isFavoritePosition(position) ? -2 : vo.getCategory()));
            manager.select(vo);
            manager.setMode(FilterManager.FilterTrigger.SELECT);
            // The filter is selected and the mode is set before the switch runs.
            manager.switchFilter(false, true);
            // The bar jumps to the strength stored for the chosen filter.
            seekBar.setValue(vo.getStrength());
            onFilterChanged(vo, false);
        }

        @Override
        public FilterVo resolveFilter(View view, int position) {
            return adapter.getItem(position);
        }

        @Override
        public boolean isItemLocked(int position) {
            // Lets the adapter ignore taps while the panel is sliding.
            return locked;
        }

        @Override
        public void onSelectionChanged(Integer position) {
        }
    };

    /**
     * Moves apply the strength at once; the value is saved for the filter when the touch ends.
     */
    private StartPointSeekBar.OnSeekBarChangeListener strengthListener = new StartPointSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar bar, double progress) {
            if (getFilterManager() != null) {
                // Passes false on each move, so the value is only applied here; saving happens in
                // onStopTrackingTouch below.
                getFilterManager().applyIntensity((int) progress, false);
            }
            if (seekListener != null) {
                seekListener.onSeek((int) progress);
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar bar) {
            if (getFilterManager() != null) {
                // Applies the bar's integer progress once more, now with the save flag set.
                getFilterManager().applyIntensity(bar.getProgress(), true);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // contentView is stored before initViews, because later hooks such as getControlSize read
        // it.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The engines reach the manager before initViews builds the adapter and makes the first
        // onFilterChanged call.
        setupEngine(getContext());
        initViews(contentView);
        return contentView;
    }

    /**
     * Without an opening animation the panel counts as expanded and applied as soon as it is laid
     * out.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (actionListener != null) {
            actionListener.onExpand();
        }
        // The view starts one full screen height below its place and slides up to 0, and locked
        // blocks input until the slide ends.
        if (isAnimating()) {
            locked = true;
            // uiHelper is not null here, because initViews ran in onCreateView before this method.
            view.setTranslationY(uiHelper.getScreenSize().y);
            view.animate().translationY(0f).setDuration(getAnimationDuration()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    locked = false;
                    onExpanded();
                }
            }).start();
        } else {
            // Posting the call runs onExpandEnd and onApplied after the view is laid out, not
            // inside onViewCreated.
            view.post(new Runnable() {
                @Override
                public void run() {
                    onExpanded();
                }
            });
        }
    }

    private void onExpanded() {
        if (actionListener != null) {
            actionListener.onExpandEnd();
        }
        if (appliedListener != null) {
            appliedListener.onApplied();
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before the base class tears the view down.
        release();
        super.onDestroyView();
    }

    /** Hands the panel's beauty filters to the manager, so every chain it builds carries them. */
    protected void setupEngine(Context context) {
        if (getFilterManager() != null && getFilterEngines() != null) {
            getFilterManager().setFilterEngines(getFilterEngines());
        }
    }

    protected void initViews(View content) {
        uiHelper = ScreenScaler.getInstance(content.getContext());
        bottomLayout = content.findViewById(R.id.ly_filter_bottom);

        // The manager must be a SharedFilterManager, or this cast throws.
        adapter = new FilterAdapter((SharedFilterManager) getFilterManager(), uiHelper, 0, false);
        adapter.setClickListener(clickListener);
        filterList = (RecyclerView) content.findViewById(R.id.rv_filter);
        filterList.setLayoutManager(new LinearLayoutManager(content.getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(adapter);
        // The selected position can be negative when nothing is selected, so it is clamped to the
        // first row.
        filterList.scrollToPosition(Math.max(0, adapter.getSelectedPosition()));
        filterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (actionListener == null) {
                    return;
                }
                // The settling state is ignored, so a fling reports onSlideEnd only once the list
                // comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    actionListener.onSlideStart();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    actionListener.onSlideEnd();
                }
            }
        });

        ImageView shutter = (ImageView) content.findViewById(R.id.iv_filter_shutter);
        if (shutter != null) {
            shutterButton = new ShutterButton(shutter);
            // The subclass hook decides whether the shutter shows. Its tint comes from
            // getDefaultColor, which is white unless a subclass overrides it.
            shutter.setVisibility(isShutterEnabled() ? View.VISIBLE : View.GONE);
            shutterButton.setColor(getDefaultColor());
        }

        seekBar = (StartPointSeekBar) content.findViewById(R.id.sb_filter_strength);
        // The value is set before strengthListener is attached, so restoring the current strength
        // does not apply or report it again.
        FilterVo current = getFilterManager() != null ? getFilterManager().getCurrentItem() : null;
        if (current != null) {
            seekBar.setValue(current.getStrength());
        }
        seekBar.setOnSeekBarChangeListener(strengthListener);
        // The three layout hooks run after the bar is found and before the first onFilterChanged
        // call.
        applySeekBarPadding();
        updateSeekbarPosition();
        applyScreenInset();
        if (current != null) {
            // animate is true here because the panel has just opened.
            onFilterChanged(current, true);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public FilterEngines getFilterEngines() {
        return filterEngines;
    }

    public void setFilterEngines(FilterEngines filterEngines) {
        this.filterEngines = filterEngines;
    }

    public ShutterButton getShutterButton() {
        return shutterButton;
    }

    /** Hook: a filter was applied (animate: the panel has just opened). */
    protected void onFilterChanged(FilterVo filterVo, boolean animate) {
    }

    public void setSeekbarVisible(boolean visible, boolean animate) {
        if (seekBar == null) {
            return;
        }
        // The bar shows only if both the caller and the subclass hook allow it. For example,
        // visible true with isSeekbarVisible false gives alpha 0. The bar is disabled at once,
        // even while it fades out.
        float alpha = visible && isSeekbarVisible() ? 1f : 0f;
        seekBar.setEnabled(alpha > 0f);
        if (animate) {
            seekBar.animate().alpha(alpha).setDuration(getAnimationDuration()).start();
        } else {
            seekBar.setAlpha(alpha);
        }
    }

    public void setOverlayVisible(boolean visible, boolean animate) {
        // The only overlay this class controls is the strength bar.
        setSeekbarVisible(visible, animate);
    }

    /** Places the strength bar with its bottom edge this many pixels above the panel's bottom. */
    public void setSeekbarPosition(int position) {
        if (seekBar != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
            lp.bottomMargin = position;
            seekBar.setLayoutParams(lp);
        }
    }

    public void setBottomOffset(int offset) {
        if (contentView != null) {
            // Only the bottom padding changes; the other three sides keep their values.
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), offset);
        }
    }

    /** Highlights and scrolls to the row of the filter whose thumbnail index is given. */
    public void selectFilter(int index, boolean smooth) {
        if (adapter == null || filterList == null || getFilterManager() == null) {
            return;
        }
        // The same filter can appear both in favourites and in the full list, so the current key
        // picks which copy to highlight. The first row matching both the index and the section is
        // used.
        boolean inFavorites = getFilterManager().isCurrentKey(Integer.valueOf(-2));
        for (int position = 0; position < adapter.getItemCount(); position++) {
            FilterVo vo = adapter.getItem(position);
            if (vo != null && vo.getIndex() == index && adapter.isFavoritePosition(position) == inFavorites) {
                adapter.setSelectedPosition(position);
                if (smooth) {
                    filterList.smoothScrollToPosition(position);
                } else {
                    filterList.scrollToPosition(position);
                }
                return;
            }
        }
    }

    public void onPictureSizeChanged(CameraBaseActivity.PicRatio ratio) {
        picRatio = ratio;
        // PIC_FULL gets the WHITE theme for drawing over the preview; every other ratio gets GRAY.
        applyTheme(ratio == CameraBaseActivity.PicRatio.PIC_FULL ? UiTheme.WHITE : UiTheme.GRAY);
    }

    public void resetPicRatio() {
        if (picRatio != null) {
            onPictureSizeChanged(picRatio);
        }
    }

    private void applyTheme(UiTheme theme) {
        if (bottomLayout != null) {
            bottomLayout.setBackgroundColor(theme == UiTheme.WHITE ? Color.TRANSPARENT : Color.WHITE);
        }
        if (adapter != null) {
            adapter.setTextColor(theme == UiTheme.WHITE ? Color.WHITE : AppState.defaultColor);
            adapter.setSplitterLight(theme == UiTheme.GRAY);
            // Rebinds every row so the new text and splitter colours show at once.
            adapter.notifyDataSetChanged();
        }
    }

    public void animateRotation(int rotation, int duration) {
        this.rotation = rotation;
        if (filterList != null) {
            // Only rows attached at this moment are turned; the int angle is stored as a float.
            for (int i = 0; i < filterList.getChildCount(); i++) {
                filterList.getChildAt(i).animate().rotation(rotation).setDuration(duration).start();
            }
        }
    }

    /** Back is swallowed while the panel is still opening or closing. */
    public boolean handleBackPress() {
        // Returning true tells the host the back press was consumed.
        return locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Closes the panel: collapse callbacks around the removal of the fragment. */
    public void hide() {
        if (actionListener != null) {
            actionListener.onCollapse();
        }
        // The panel slides down by its own height and locked stays set until the slide ends;
        // without animation it is removed at once.
        if (isAnimating() && contentView != null) {
            locked = true;
            contentView.animate().translationY(contentView.getHeight()).setDuration(getAnimationDuration()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    locked = false;
                    remove();
                }
            }).start();
        } else {
            remove();
        }
    }

    private void remove() {
        if (getFragmentManager() != null) {
            // commitAllowingStateLoss lets the removal go through even after the host has saved
            // its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // The close callback runs before onCollapseEnd.
        if (closeListener != null) {
            closeListener.onClose();
        }
        if (actionListener != null) {
            actionListener.onCollapseEnd();
        }
    }

    public void release() {
        if (adapter != null) {
            adapter.release();
        }
    }

    protected float mapProgress(int progress, float min, float max) {
        // Maps progress linearly onto the range. For example, progress 50 with a bar max of 100,
        // min 0.2 and max 1.0 gives 0.2 + 0.8 × 50 / 100 = 0.6. seekBar must already be set, which
        // happens in initViews.
        return min + (max - min) * progress / seekBar.getMax();
    }

    public void setCloseListener(FilterCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setActionListener(FilterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setAppliedListener(FilterAppliedListener appliedListener) {
        this.appliedListener = appliedListener;
    }

    public void setFilterSeekListener(FilterSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    // Hooks the panels tune.

    /** Picture scale handed in by the host; 0 unless a subclass keeps one. */
    protected int getScale() {
        return 0;
    }

    protected int getDefaultColor() {
        return Color.WHITE;
    }

    public boolean isShutterEnabled() {
        return false;
    }

    public boolean isPreviewVisible() {
        return true;
    }

    protected boolean isSeekbarVisible() {
        return true;
    }

    protected boolean hasOverlay() {
        return false;
    }

    /** Whether the panel slides in and out. */
    protected boolean isAnimating() {
        return true;
    }

    protected int getAnimationDuration() {
        // In milliseconds; the same duration is used for the panel slide and the bar fade.
        return 300;
    }

    protected void applySeekBarPadding() {
    }

    protected void applyScreenInset() {
    }

    protected void updateSeekbarPosition() {
    }

    protected int getControlSize() {
        // Gives 0 before the view exists and also before it has been laid out.
        return contentView != null ? contentView.getWidth() : 0;
    }

    protected float getPivotOffset() {
        return 0f;
    }
}
