/*
 * Holds one filter row of the strip: thumbnail, name, like heart and selection marker, sized once
 * in the constructor from the screen width and bottom panel height. A tap reports the adapter
 * position to the FilterItemListener set by the adapter. A long press asks whether the row is
 * locked, lets the listener toggle the like, then plays a heart animation before reporting through
 * onSelectionChanged. Both gestures do nothing until setClickListener has been called.
 */
package com.cysavan.android.gpulumera.filter;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.ui.FilterItemListener;
import com.elvaren.android.filter.ui.LikeableFilterViewHolder;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

public class FilterHolder extends RecyclerView.ViewHolder {

    public int thumbSize = 0;
    public RelativeLayout itemLayout;
    public TextView nameText;
    public View rootView, selectionView;
    public ImageView thumbImage;
    public ImageView badgeImage, likeImage;

    private FilterItemListener clickListener = null;

    public FilterHolder(View itemView, ScreenScaler scaler, AnticipateOvershootInterpolator interpolator) {
        super(itemView);
        rootView = itemView;

        itemLayout = (RelativeLayout)itemView.findViewById(R.id.line_filter_item);
        // Haptic feedback is turned off for the whole row.
        itemLayout.setHapticFeedbackEnabled(false);
        thumbImage = (ImageView)itemView.findViewById(R.id.img_filter);
        nameText = (TextView)itemView.findViewById(R.id.tv_filter);
        nameText.setTypeface(FontHolder.typeface);

        badgeImage = (ImageView)itemView.findViewById(R.id.iv_badge);
        // The badge starts hidden, and nothing in this holder shows it.
        badgeImage.setVisibility(View.GONE);

        likeImage = (ImageView)itemView.findViewById(R.id.img_liked);
        selectionView = itemView.findViewById(R.id.v_sel);

        Animation inAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.out_like);
        inAnimation.setDuration(300L);

        thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(clickListener != null) {
                    // getAdapterPosition gives the row's current place, which can differ from the
                    // one it was bound at after rows were inserted or removed.
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            }
        });
        // Whether the row is locked is read before resolveFilter, since that call changes
        // favourite state and item positions.
        thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if(clickListener != null) {
                    final int position = getAdapterPosition();
                    final boolean isLocked = clickListener.isItemLocked(position);
                    final FilterVo vo = clickListener.resolveFilter(view, position);
                    if(vo != null) {
                        // Locked rows, the favourite rows in FilterAdapter, report the change at
                        // once with no animation.
                        if(isLocked){
                            clickListener.onSelectionChanged(position, position);
                            return true;
                        }
                        // isSelected is read after resolveFilter; when false, the exit animation
                        // plays on the heart and, once it ends, the row reports itself as both old
                        // and new position.
                        if(!vo.isSelected()) {
                            Logger.log("QZ", "Call2");
                            AnimationBuilder.with(LikeableFilterViewHolder.exitAnimation).duration(400L).interpolator(interpolator).listener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    likeImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    clickListener.onSelectionChanged(position, position);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            }).start(likeImage);
                            return true;
                        }
                        Logger.log("QZ", "Call3");
                        // Otherwise the enter animation plays on the heart and onSelectionChanged
                        // receives null for both positions once it ends.
                        AnimationBuilder.with(LikeableFilterViewHolder.enterAnimation).duration(300L).interpolator(interpolator).listener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                likeImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                clickListener.onSelectionChanged(null, null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }).start(likeImage);
                        return true;
                    }
                }
                // Reached with no listener or no filter, so the long press is left unconsumed;
                // every handled path above returns true.
                return false;
            }
        });

        // Each row is one sixth of the screen width wide and half the bottom panel tall.
        ScreenScaler.setViewSize(AppState.screenSize.x / 6, AppState.bottomHeight / 2, this.rootView);

        if(scaler == null) {
            // Falls back to the shared scaler when the adapter passed none.
            scaler = ScreenScaler.getInstance(itemView.getContext());
        }

        // thumbSize starts at 0 on each holder, so this sizing runs in every constructor.
        if(thumbSize <= 0) {
            // Label height from the font metrics, or a fixed fallback when they are unavailable
            int textHeight = nameText != null && nameText.getPaint() != null && nameText.getPaint().getFontMetricsInt() != null
                    ? nameText.getPaint().getFontMetricsInt().descent - nameText.getPaint().getFontMetricsInt().ascent
                    : scaler.scale(8);

            int textMargin = (int) scaler.getDimension(R.dimen.filter_thumb_margin);
            int maxThumbWidth = (int) scaler.getDimension(R.dimen.filter_thumb_size);
            // The square thumbnail fills half the bottom panel less the label and its margin,
            // capped at filter_thumb_size; a 400 px panel with a 30 px label and 10 px margin
            // gives 200 - 40 = 160, and a 150 px cap makes it 150.
            thumbSize = Math.min((AppState.bottomHeight / 2) - (textHeight + textMargin), maxThumbWidth);

            itemLayout.getLayoutParams().width = thumbSize;
            itemLayout.getLayoutParams().height = thumbSize;

            // On screens scaled below 1, the label's top margin is set to the scaled
            // filter_thumb_margin.
            if (scaler.getScaleRatio() < 1.0f) {
                View labelLayout = itemView.findViewById(R.id.ly_filter_name);
                if(labelLayout != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)labelLayout.getLayoutParams();
                    params.topMargin = (int)scaler.getDimension(R.dimen.filter_thumb_margin);
                    labelLayout.setLayoutParams(params);
                }
            }
        }
    }

    public void setClickListener(FilterItemListener listener) {
        this.clickListener = listener;
    }
}
