package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.base.BaseFragment;
import com.cysavan.android.gpulumera.config.MediaLoader;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.teacorp.foodcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The album grid: every photo and video of the device, newest first, three to a row. MediaLoader
 * fills it page by page (the next page when the grid is scrolled to its end); a tap hands the item
 * to the {@link AlbumListener}.
 */
public class AlbumGridFragment extends BaseFragment {

	/** On while the grid picks several items: each cell then shows whether it is picked. */
	public static boolean selectMode = false;

	public interface AlbumListener {
		void onItemTap(MediaItem item);

		/** A load of the grid has finished and the grid shows it. */
		void onAlbumLoaded();
	}

	private RecyclerView recyclerView;
	private FlexibleAdapter<MediaItem> adapter;
	/** The loader's list, filled on its worker thread; the adapter gets a copy once a load ends. */
	private final ArrayList<MediaItem> loadedItems = new ArrayList<>();
	private MediaLoader loader;
	private MediaLoader.LoadMode loadMode = MediaLoader.LoadMode.INIT;
	private AlbumListener albumListener;

	public void setAlbumListener(AlbumListener listener) {
		this.albumListener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_album_grid, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_album_grid);
		recyclerView.setLayoutManager(new SmoothScrollGridLayoutManager(getActivity(), 3));
		// The adapter starts empty; showLoaded fills it when each load ends.
		adapter = new FlexibleAdapter<>(new ArrayList<MediaItem>(), this);
		recyclerView.setAdapter(adapter);

		// Reports true only for a single tap, so drags and flings over a cell never count as taps.
		final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				if (tapDetector.onTouchEvent(e)) {
					View child = rv.findChildViewUnder(e.getX(), e.getY());
					int position = child != null ? rv.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
					MediaItem item = adapter.getItem(position);
					// Nothing is handed on for a tap between cells (no item) or for an item whose
					// mediaId is -1.
					if (item != null && item.mediaId != -1 && albumListener != null) {
						albumListener.onItemTap(item);
					}
				}
				// Always false: the grid keeps the touch stream, so it still scrolls after a tap.
				return false;
			}
		});
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// Only a downward scroll that has reached the bottom asks for the next page, and
				// only while the loader reports more pages.
				if (dy > 0 && !rv.canScrollVertically(1) && loader != null && loader.hasMore()) {
					load(MediaLoader.LoadMode.CONTINUE);
				}
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		load(MediaLoader.LoadMode.INIT);
	}

	@Override
	public void onDestroyView() {
		// The loader lives as long as the view; the next view makes a new one in load().
		if (loader != null) {
			loader.release();
			loader = null;
		}
		super.onDestroyView();
	}

	/** Loads the grid again from the first page (after an item was saved or deleted). */
	public void reload() {
		load(MediaLoader.LoadMode.INIT);
	}

	private void load(MediaLoader.LoadMode mode) {
		// Without an activity there is no context to build a loader from, so the call is dropped.
		if (getActivity() == null) return;
		if (loader == null) {
			// Made once per view. It always writes into loadedItems, which showLoaded reads.
			loader = new MediaLoader(getActivity().getApplicationContext())
					.setDataList(loadedItems)
					.setItemClass(MediaItem.class)
					.setMediaType(MediaLoader.MediaType.IMAGE_AND_VIDEO)
					.setLoadListener(new MediaLoader.LoadListener() {
						@Override
						public void onLoadFinished() {
							showLoaded();
						}

						@Override
						public void onFirstItem() {
							// runs on the loader's worker thread: nothing to show yet
						}
					});
		}
		// Remembered so that showLoaded knows whether to replace the grid or append to it.
		loadMode = mode;
		loader.setLoadMode(mode).loadMedia();
	}

	private void showLoaded() {
		// A load can finish after the view is gone or the fragment is detached.
		if (adapter == null || !isAdded()) return;
		// A copy, so the adapter never shares the list the loader writes into.
		ArrayList<MediaItem> items = new ArrayList<>(loadedItems);
		// INIT replaces every cell with the loaded list.
		if (loadMode == MediaLoader.LoadMode.INIT) {
			adapter.removeRange(0, adapter.getItemCount());
			adapter.addItems(0, items);
		} else if (items.size() > adapter.getItemCount()) {
			adapter.addItems(adapter.getItemCount(), items.subList(adapter.getItemCount(), items.size()));
		}
		if (albumListener != null) {
			albumListener.onAlbumLoaded();
		}
	}

	/** Ends select mode and unpicks every item. */
	public void clearSelection() {
		// selectMode is static and shared by every grid; it is cleared even when there is no
		// adapter.
		selectMode = false;
		if (adapter == null) return;
		for (MediaItem item : adapter.getCurrentItems()) {
			item.highlighted = false;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The items the detail view pages through: the picked ones, or every item of the grid when
	 * none is picked.
	 */
	public List<MediaItem> getSelectedItems() {
		ArrayList<MediaItem> selected = new ArrayList<>();
		if (adapter == null) return selected;
		for (MediaItem item : adapter.getCurrentItems()) {
			if (item.highlighted) selected.add(item);
		}
		// The fallback is a copy, so the caller cannot change the adapter's list.
		return selected.isEmpty() ? new ArrayList<>(adapter.getCurrentItems()) : selected;
	}
}
