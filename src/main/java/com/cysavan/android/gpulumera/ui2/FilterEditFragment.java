/*
 * Camera fragment for the filter editor, in which the seek bar sets skin-smoothing intensity and a
 * filter-name label briefly appears whenever the filter changes. setupEngine creates a
 * FilterEngines and registers the change listener, and onDestroy unregisters it and releases the
 * engines. The filter listener shows the label and the fade animation's end callback hides it,
 * with the shared labelShowing flag deciding whether the hide may happen. updateLabelLayout
 * reorients the label on rotation. The seek bar is hidden while the original filter is selected.
 */
package com.cysavan.android.gpulumera.ui2;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.fragment.BaseCameraFragment;
import com.teacorp.foodcam.R;

public class FilterEditFragment extends BaseCameraFragment {
	protected LetterSpacingTextView label;

	/**
	 * Set when a filter change shows the label and cleared when the fade starts. The end callback
	 * hides the label only if no newer change has set it again.
	 */
	private boolean labelShowing = false;
	private Animation fadeAnimation;
	private int pendingIndex = -1;
	private int currentIndex = -1;
    float strengthMarginBottom = 0.0f;
	private OnSeekEndListener seekListener;

	private FilterManager.FilterChangeListener filterListener = new FilterManager.FilterChangeListener() {

		@Override
		public void onUpdated() {
		}

		@Override
		public void onFilterChanged(CameraEngineView view, FilterVo filterVo, boolean init) {
			// Initial filter setup shows no label. Cancelling and clearing before starting
			// restarts the fade from its beginning, so rapid filter switches keep the newest name
			// on screen.
			if(filterVo != null && !init && label != null) {
				label.setText(filterVo.getName());
				label.setAlpha(1f);
				label.setVisibility(View.VISIBLE);
				labelShowing = true;

				fadeAnimation.cancel();
				label.clearAnimation();
				label.startAnimation(fadeAnimation);
			}
		}
	};

	@Override
	protected int getDefaultColor() {
		return AppState.defaultColor;
	}

	@Override
	protected void applyScreenInset() {
		// Uses bottomHeight minus bottomTopHeight; for example, 300 and 100 give an offset of 200.
		setBottomOffset(AppState.bottomHeight - AppState.bottomTopHeight);
	}

	@Override
	protected boolean hasOverlay() {
		return true;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener first stops later filter changes from touching this fragment's
        // label. The engines are then released and dropped so they are not reused.
        if(getFilterManager() != null) {
            getFilterManager().removeChangeListener(filterListener);
            getFilterManager().setFilterEngines(null);
        }

        if(getFilterEngines() != null) {
            getFilterEngines().releaseAll();
            setFilterEngines(null);
        }
    }

	@Override
	public int getLayoutId() {
		return R.layout.fragment_filter_edit;
	}

	@Override
	protected void setupEngine(Context context) {
		// The engines are created before the base setup runs, and the listener is registered only
		// when a context was supplied.
		setFilterEngines(new FilterEngines());
		super.setupEngine(context);

		if(context != null) {
			getFilterManager().addChangeListener(filterListener);
		}
	}

	@Override
	protected boolean isAnimating() {
		return false;
	}

	@Override
	protected int getAnimationDuration() {
		return 250;
	}

    @Override
	protected void initViews(View content) {
		super.initViews(content);
		// In the editor the bar drives the beauty filters instead of the filter strength.
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		label = (LetterSpacingTextView) content.findViewById(R.id.tv_filter_label);
        label.setCustomLetterSpacing(0.01f);
        ScreenScaler.setHeight(AppState.screenSize.y - AppState.bottomHeight, content.findViewById(R.id.ly_view));
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();

		// The label margin needs a measured seek bar; if it has no height yet, the margin is
		// applied on the first global layout pass. Example: a screen height of 1920 and
		// bottomHeight of 320 give 1600 / 7 = 228 with integer division, minus the label height.
		if(seekBar.getHeight() > 0) {
            params.bottomMargin = (AppState.screenSize.y - AppState.bottomHeight) / 7 - params.height;
            label.setLayoutParams(params);
		} else {
			seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if(seekBar != null) {
                        params.bottomMargin = (AppState.screenSize.y - AppState.bottomHeight) / 7 - params.height;
                        label.setLayoutParams(params);

						// The listener removes itself after one pass. API levels below 16 only
						// offer the older, misspelled removal method.
						if (Build.VERSION.SDK_INT >= 16) {
							seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		}

        uiHelper.applyFont(FontHolder.typeface, R.dimen.di_23, new TextView[]{label});
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                labelShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

			@Override
            public void onAnimationEnd(Animation animation) {
                // Hiding only while labelShowing is still false keeps the label up if another
                // filter change arrived during the fade. On hiding, the label is also reoriented
                // for the current rotation.
                if (label != null && !labelShowing) {
                    label.setVisibility(View.INVISIBLE);
					updateLabelLayout();
                }
            }
        });
	}

	@Override
	protected void applySeekBarPadding() {
		// Only large screens get the beauty padding and strength margin; other sizes keep the
		// layout's values.
		if(uiHelper.isLargeScreen()) {
			int padding = (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_lr);
			if (seekBar != null) {
				seekBar.setPadding(
						padding,
						(int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_top),
						padding,
						seekBar.getPaddingBottom());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
                strengthMarginBottom = uiHelper.getDimension(R.dimen.activity_camera_seekbar_strength_margin_bottom);
                params.bottomMargin = (int) strengthMarginBottom;
				seekBar.setLayoutParams(params);
			}
		}
	}

	@Override
	protected float getPivotOffset() {
		return getControlSize() / 2;
	}

	@Override
	public boolean isPreviewVisible() {
		return false;
	}

	@Override
    public void animateRotation(int rotation, int duration) {
		super.animateRotation(rotation, duration);
		updateLabelLayout();
    }

	@Override
    public void onFilterChanged(FilterVo filterVo, boolean init) {
        // The original filter hides the seek bar. An initial change fades it over 300 ms, and
        // later changes switch at once.
        float alpha = filterVo.isOriginal() ? 0f : 1f;
		if(init) {
            if(seekBar != null) {
                seekBar.animate().setDuration(300).alpha(alpha).start();
            }
		} else {
            if(seekBar != null) {
                seekBar.setAlpha(alpha);
            }
		}
    }

	// A sideways rotation centers the label vertically instead of pinning it to the bottom.
	private void updateLabelLayout() {
		// Does nothing when the label already has the current rotation. Rotation 90 or -270 gives
		// 90 after abs and modulo, so it is sideways; 0 or 180 gives 0, so the label stays
		// bottom-aligned. addRule with 0 removes that rule.
		if(label != null && label.getRotation() != rotation) {
			label.setRotation(rotation);
			boolean sideways = (Math.abs(rotation) % 180) != 0;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
			if(sideways) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				label.setLayoutParams(params);
			} else {
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				label.setLayoutParams(params);
			}
		}
	}

	private StartPointSeekBar.OnSeekBarChangeListener seekBarListener = new StartPointSeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(StartPointSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(StartPointSeekBar seekBar) {
			// Reports only the end of a drag, and only when a listener has been set.
			if(seekListener != null) {
				seekListener.onSeekEnd();
			}
		}

		@Override
		public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
			if (getFilterEngines() != null) {
				// Zero turns skin smoothing off instead of applying zero intensity. Other values
				// go through mapProgress with bounds 0 and 1, and listeners are notified in either
				// case.
				if (progress == 0) {
					getFilterEngines().setSkinEnabled(false);
				} else {
					getFilterEngines().setSkinEnabled(true);
					getFilterEngines().setIntensity(mapProgress((int) progress, 0f, 1f));
				}
			}

			if (getFilterManager() != null) {
				getFilterManager().notifyChangeListeners();
			}
		}
	};

	public void setSeekListener(OnSeekEndListener seekListener) {
		this.seekListener = seekListener;
	}

	public interface OnSeekEndListener {
		void onSeekEnd();
	}

}
