/*
 * Pages a list of media items sideways, one per screen, in a horizontal RecyclerView that snaps to
 * whole pages, and tracks the page in view in `current`. setItems copies a new list and clamps
 * `current`; refresh then rebinds the adapter, and scrollTo jumps to a page. Whenever the page
 * changes, whether by a settled swipe, refresh or scrollTo, showCurrent publishes that item's file
 * as AppState.lastImageUri. If a fragment tagged "fragment_edit" is an EditFragment, showCurrent
 * also hands it a downsampled bitmap. setItems does not notify the adapter, so refresh must follow
 * it before the pager shows the new list.
 */
package com.cysavan.android.gpulumera.gallery;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.cysavan.android.gpulumera.base.BaseFragment;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui.InfoDialog;
import com.cysavan.android.gpulumera.ui2.EditFragment;
import com.teacorp.foodcam.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The album's detail view: the items of the grid one page each, paged sideways. The page in view
 * is the picture the editor works on (AppState.lastImageUri) and the one the info dialog describes.
 */
public class AlbumDetailFragment extends BaseFragment {

	/**
	 * Holds a copy made in setItems, so later changes to the caller's list do not reach the pager
	 * until setItems runs again.
	 */
	private final ArrayList<MediaItem> items = new ArrayList<>();
	/**
	 * Index of the page in view. It stays 0 on an empty list, which is why getCurrentItem
	 * bounds-checks it. It outlives the view, and onCreateView scrolls back to it.
	 */
	private int current = 0;
	private RecyclerView pager;
	private LinearLayoutManager layoutManager;
	private PageAdapter adapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_album_detail, container, false);
		pager = (RecyclerView) v.findViewById(R.id.rv_album_detail);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		pager.setLayoutManager(layoutManager);
		// The snap helper makes a fling settle on exactly one page, so once scrolling is idle the
		// first completely visible item is the page in view.
		new PagerSnapHelper().attachToRecyclerView(pager);
		adapter = new PageAdapter();
		pager.setAdapter(adapter);
		pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int newState) {
				// Acts only when scrolling settles, not on every drag step. NO_POSITION (no page
				// wholly visible) is ignored, and an unchanged position skips showCurrent so the
				// bitmap is not decoded again.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int position = layoutManager.findFirstCompletelyVisibleItemPosition();
					if (position != RecyclerView.NO_POSITION && position != current) {
						current = position;
						showCurrent();
					}
				}
			}
		});
		// Restores the page chosen before the view existed or before it was recreated.
		pager.scrollToPosition(current);
		return v;
	}

	/**
	 * Clamps `current` into the new list. For example, current 5 with a new list of 3 items
	 * becomes 2, and an empty list gives 0, for which getCurrentItem returns null.
	 */
	public void setItems(ArrayList<MediaItem> items) {
		this.items.clear();
		this.items.addAll(items);
		if (current >= this.items.size()) {
			current = Math.max(0, this.items.size() - 1);
		}
	}

	/**
	 * The adapter is null before onCreateView, but showCurrent still runs so AppState follows the
	 * new list.
	 */
	public void refresh() {
		if (adapter != null) adapter.notifyDataSetChanged();
		showCurrent();
	}

	/**
	 * The position is not checked: one outside the list makes getCurrentItem return null, and
	 * showCurrent then clears lastImageUri.
	 */
	public void scrollTo(int position) {
		current = position;
		if (pager != null) pager.scrollToPosition(position);
		showCurrent();
	}

	/** Shows the info dialog of the item in view. */
	public void showInfo() {
		MediaItem item = getCurrentItem();
		if (item != null && getActivity() != null) {
			// The last argument is true for items with a duration above -1, the same test that
			// shows the play icon on a page.
			new InfoDialog(getActivity(), item.getFilePath(), item.duration > -1).show();
		}
	}

	private MediaItem getCurrentItem() {
		return current >= 0 && current < items.size() ? items.get(current) : null;
	}

	/** The item in view becomes the picture the editor opens. */
	private void showCurrent() {
		MediaItem item = getCurrentItem();
		// A null item clears the URI, while an item with a null path leaves the previous URI in
		// place.
		if (item == null) AppState.lastImageUri = null;
		if (item != null && item.getFilePath() != null) {
			AppState.lastImageUri = Uri.fromFile(new File(item.getFilePath()));
			// the editor over the detail view drops the last picture and takes this one
			Fragment editor = getFragmentManager() != null ? getFragmentManager().findFragmentByTag("fragment_edit") : null;
			if (editor instanceof EditFragment) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 8 decodes 1/8 of the width and height, so 4000x3000 becomes
				// 500x375. If the file cannot be decoded, decodeFile returns null and that null is
				// passed on.
				options.inSampleSize = 8;
				((EditFragment) editor).onBitmapChanged(BitmapFactory.decodeFile(item.getFilePath(), options));
			}
		}
	}

	private class PageAdapter extends RecyclerView.Adapter<PageHolder> {

		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_album_detail, parent, false));
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position) {
			MediaItem item = items.get(position);
			holder.playIcon.setVisibility(item.duration > -1 ? View.VISIBLE : View.GONE);
			// The signature string is part of Glide's cache key, so a changed item.signature makes
			// Glide load the file again instead of reusing the cached image.
			Glide.with(holder.itemView.getContext()).load("file://" + item.getFilePath())
					.signature(new StringSignature(item.signature))
					.fitCenter()
					.placeholder(R.drawable.transparent)
					.into(holder.image);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	private static class PageHolder extends RecyclerView.ViewHolder {
		final ImageView image;
		final ImageView playIcon;

		PageHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.iv_album_detail);
			playIcon = (ImageView) v.findViewById(R.id.iv_album_detail_play);
		}
	}
}
