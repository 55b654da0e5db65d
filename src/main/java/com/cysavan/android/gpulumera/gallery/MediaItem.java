/*
 * Shows one photo or video from the device gallery as a square cell in a three-column
 * FlexibleAdapter grid. A duration above -1 marks a video: getLayoutRes and createViewHolder then
 * pick the video layout and VideoViewHolder, and bindViewHolder shows the play icon and the
 * formatted length. A mediaId of -1 marks a placeholder that shows a loading spinner and no
 * picture. Any other id loads the file's thumbnail through Glide at the size its holder computed.
 * Callers fill the public fields before binding, and bind reads them back on every rebind of a
 * recycled view.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.teacorp.foodcam.R;

import java.util.List;

public class MediaItem extends AbstractFlexibleItem<FlexibleViewHolder> {
    /**
     * Identity of the item, and the only field equals compares; bindViewHolder treats -1 as an
     * entry that is still loading.
     */
    public int mediaId = 0;
    /**
     * Controls only the "new" badge in bindViewHolder, separate from the adapter's own selection
     * state that is applied to the cell.
     */
    public boolean selected = false;
    public boolean highlighted = false;
    /**
     * Length in seconds; -1 means no duration, so the item is laid out and bound as an image.
     */
    public long duration = -1;
    public String filePath;
    public int width;
    public String title;
    /**
     * Passed to Glide as the cache signature, so a changed value makes Glide decode the file again
     * instead of reusing the cached thumbnail for the same path.
     */
    public String signature;
    /** DATE_MODIFIED of the media row, in seconds, as text. */
    public String dateModify;
    /** The "yyyy.MM" month the item was modified in. */
    private String sectionName;
    private String bucket;
    private int count;
    public String mimeType;
    public int height;
    public int rotation;

    public MediaItem(int mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public boolean equals(Object obj) {

        // Two items are equal whenever their mediaId matches, whatever their path, title or other
        // fields hold.
        if (obj instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) obj;
            return mediaId == mediaItem.mediaId;
        }

        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int getLayoutRes() {
        // The same duration test is used in createViewHolder and bindViewHolder, so layout, holder type
        // and duration display always agree for one item.
        if (duration > -1) {
            return R.layout.select_album_video;
        } else {
            return R.layout.select_album_image;
        }
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (duration > -1) {
            return new VideoViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        } else {
            return new ImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }
    }

    public int getMediaId() {
        return mediaId;
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, FlexibleViewHolder holder, final int position, List payloads) {

        RotateImageView thumbnail = null;
        View selectBox = null;
        // Taken from the holder, because the holder computed it from the display width.
        int thumbnailSize = 0;

        // Both branches call applySelection, so a recycled cell that was selected at another
        // position is reset as well as set.
        if (adapter.isSelected(position)) {
            adapter.applySelection(holder.itemView, position, true);
        } else {
            adapter.applySelection(holder.itemView, position, false);
        }

        // Every cell takes the adapter's current rotation, so the items of the grid turn together.
        holder.itemView.setRotation(adapter.getItemRotation());

        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            thumbnailSize = videoHolder.thumbnailSize;
            thumbnail = videoHolder.thumbnail;

            if (this.selected) {
                videoHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                videoHolder.newBadge.setVisibility(View.GONE);
            }

            if (mediaId == -1) {
                videoHolder.loadingProgress.setVisibility(View.VISIBLE);
            } else {
                videoHolder.loadingProgress.setVisibility(View.GONE);
            }
        } else {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            thumbnailSize = imageHolder.thumbnailSize;
            thumbnail = imageHolder.thumbnail;

            if (this.selected) {
                imageHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                imageHolder.newBadge.setVisibility(View.GONE);
            }

            if (mediaId == -1) {
                imageHolder.loadingProgress.setVisibility(View.VISIBLE);
            } else {
                imageHolder.loadingProgress.setVisibility(View.GONE);
            }
        }

        // Decodes the file center-cropped to a thumbnailSize square, keeps only that resized
        // result in the disk cache and bypasses the memory cache. A transparent placeholder shows
        // until the image fades in.
        if (mediaId != -1) {
            Glide.with(holder.itemView.getContext()).load("file://" + getFilePath())
                    .signature(new StringSignature(signature))
                    .override(thumbnailSize, thumbnailSize).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.transparent).animate(R.anim.fade_in)
                    .into(thumbnail);
        } else {
            // Clears the picture so a recycled view does not keep showing an earlier item's
            // thumbnail behind the spinner.
            thumbnail.setImageBitmap(null);
        }

        if (selectBox != null) {

            if (AlbumGridFragment.selectMode) {
                if (highlighted) {
                    selectBox.setVisibility(View.VISIBLE);
                } else {
                    selectBox.setVisibility(View.INVISIBLE);
                }
            } else {
                selectBox.setVisibility(View.INVISIBLE);
            }
        }

        // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 1, 1 and 5,
        // shown as "01:01:05". A value of 125 gives 0, 2 and 5, shown as "02:05" without an hours
        // field.
        if ((duration > -1) && (holder instanceof VideoViewHolder)) {
            ((VideoViewHolder) holder).playIcon.setVisibility(View.VISIBLE);
            long hours = duration / 3600;
            long mins = (duration - hours * 3600) / 60;
            long secs = duration - (hours * 3600 + mins * 60);
            if (hours == 0) {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d", mins, secs));
            } else {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
            }
            ((VideoViewHolder) holder).durationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holder for image cells: on creation it sizes the cell and its thumbnail to a third of the
     * screen width, and it keeps the badge and spinner views for bindViewHolder.
     */
    static final class ImageViewHolder extends FlexibleViewHolder {
        public RotateImageView thumbnail;
        public ImageView newBadge;
        public CandyCircleProgress loadingProgress;
        public int thumbnailSize = 0;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.initView(view);
        }

        private void initView(View v) {

            Context context = v.getContext();
            // Three columns with two gaps between them. A screen 1080 px wide with a spacing of 6
            // gives (1080 - 12) / 3 = 356 px per side. The value is kept so bindViewHolder can
            // request decodes of exactly this size.
            this.thumbnailSize = (AppState.screenSize.x - (context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2)) / 3;

            // Forces the cell to a square of the computed size, whatever size the layout XML gives
            // it.
            v.setLayoutParams(new ViewGroup.LayoutParams(this.thumbnailSize, this.thumbnailSize));

            v.setPadding(0, 0, 0, ScreenLayout.getInstance(v.getContext()).scale(1));

            this.thumbnail = (RotateImageView) v.findViewById(R.id.image_view);

            // Edits the thumbnail's existing layout params in place so the image fills the cell,
            // and the max sizes cap it at the same size.
            ViewGroup.LayoutParams imageLp = this.thumbnail.getLayoutParams();
            imageLp.width = this.thumbnailSize;
            imageLp.height = this.thumbnailSize;
            this.thumbnail.setMaxHeight(this.thumbnailSize);
            this.thumbnail.setMaxWidth(this.thumbnailSize);

            this.newBadge = (ImageView) v.findViewById(R.id.iv_new);
            this.loadingProgress = (CandyCircleProgress) v.findViewById(R.id.pb_loading);
        }
    }

    /**
     * Holder for video cells: it uses the same square sizing as ImageViewHolder and also keeps the
     * play icon and the duration text.
     */
    static final class VideoViewHolder extends FlexibleViewHolder {
        public Context context;
        public RotateImageView thumbnail;
        public ImageView newBadge;
        public ImageView playIcon;
        public TextView durationText;
        public CandyCircleProgress loadingProgress;
        public int thumbnailSize = 0;

        public VideoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.initView(view);
        }

        private void initView(View v) {

            context = v.getContext();
            this.thumbnailSize = (AppState.screenSize.x - (context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2)) / 3;

            v.setLayoutParams(new ViewGroup.LayoutParams(this.thumbnailSize, this.thumbnailSize));

            v.setPadding(0, 0, 0, ScreenLayout.getInstance(v.getContext()).scale(1));

            this.thumbnail = (RotateImageView) v.findViewById(R.id.image_view);

            ViewGroup.LayoutParams imageLp = this.thumbnail.getLayoutParams();
            imageLp.width = this.thumbnailSize;
            imageLp.height = this.thumbnailSize;
            this.thumbnail.setMaxHeight(this.thumbnailSize);
            this.thumbnail.setMaxWidth(this.thumbnailSize);

            this.newBadge = (ImageView) v.findViewById(R.id.iv_new);
            this.playIcon = (ImageView) v.findViewById(R.id.iv_video_play);
            this.loadingProgress = (CandyCircleProgress) v.findViewById(R.id.pb_loading);
            this.durationText = (TextView) v.findViewById(R.id.tv_video_duration);
            // The duration text takes the shared FontHolder typeface and a text size that
            // ScreenLayout sets from a dimension resource.
            this.durationText.setTypeface(FontHolder.typeface);
            // Starts hidden and becomes visible only once bindViewHolder has set a duration text.
            this.durationText.setVisibility(View.INVISIBLE);

            ScreenLayout.getInstance(v.getContext()).setTextSize(this.durationText, R.dimen.album_grid_content_font_size);
        }
    }
}
