package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.cysavan.android.gpulumera.ui2.EditFragment;
import com.teacorp.foodcam.R;

import java.util.ArrayList;

/**
 * The album, opened from the camera's gallery button (request 56): the grid of the device's photos
 * and videos; a tap opens the item in the detail view with the editor over it. Extras
 * "isFromCamera" / "isFromVideo" tell which camera mode opened it and go on to the editor.
 */
public class ActivityAlbum extends StorageRemoteConfigActivity implements AlbumGridFragment.AlbumListener {

	public interface AlbumActionCallback {
		void onAction();
	}

	private boolean fromCamera;
	private boolean fromVideo;
	private AlbumGridFragment gridFragment;
	private AlbumDetailFragment detailFragment;
	private EditFragment editFragment;
	private AlbumActionCallback actionCallback;
	private boolean detailRefreshPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		setBackEnabled(true);

		fromCamera = getIntent().getBooleanExtra("isFromCamera", false);
		fromVideo = getIntent().getBooleanExtra("isFromVideo", false);

		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragments are found by tag, not added again. Only a missing grid
		// is created, and commitNow attaches it at once.
		gridFragment = (AlbumGridFragment) fm.findFragmentByTag("frag_grid_album");
		detailFragment = (AlbumDetailFragment) fm.findFragmentByTag("frag_album_detail");
		editFragment = (EditFragment) fm.findFragmentByTag("fragment_edit");
		if (gridFragment == null) {
			gridFragment = new AlbumGridFragment();
			fm.beginTransaction().replace(R.id.ly_album_grid, gridFragment, "frag_grid_album").commitNow();
		}
		gridFragment.setAlbumListener(this);
	}

	/** A tapped grid item opens in the detail view, with the editor over it. */
	@Override
	public void onItemTap(MediaItem item) {
		// A copy, so later changes to the grid's list do not reach the detail view.
		ArrayList<MediaItem> items = new ArrayList<>(gridFragment.getSelectedItems());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (detailFragment == null) {
			detailFragment = new AlbumDetailFragment();
			ft.add(R.id.ly_album_detail, detailFragment, "frag_album_detail");
		} else {
			ft.show(detailFragment);
		}
		detailFragment.setItems(items);
		// An item not in the list (index -1) opens the first one.
		detailFragment.scrollTo(Math.max(0, items.indexOf(item)));
		if (editFragment == null) {
			editFragment = new EditFragment();
			Bundle args = new Bundle();
			args.putBoolean("isFromAlbum", true);
			args.putBoolean("isFromCamera", fromCamera);
			args.putBoolean("isFromVideo", fromVideo);
			editFragment.setArguments(args);
			ft.add(R.id.ly_album_edit, editFragment, "fragment_edit");
		} else {
			ft.show(editFragment);
		}
		// Committed now, so the detail fragment is attached before refresh.
		ft.commitNow();
		detailFragment.refresh();
	}

	@Override
	public void onAlbumLoaded() {
		// Set by refreshDetail. When the reloaded grid is empty, the detail view closes.
		if (detailRefreshPending && detailFragment != null) {
			detailRefreshPending = false;
			detailFragment.setItems(new ArrayList<>(gridFragment.getSelectedItems()));
			detailFragment.refresh();
			if (gridFragment.getSelectedItems().isEmpty()) closeDetail();
		}
		if (actionCallback != null) {
			// Cleared before the call, so it runs once and a callback set inside it is kept for
			// the next load.
			AlbumActionCallback callback = actionCallback;
			actionCallback = null;
			callback.onAction();
		}
	}

	/** The editor saved a picture (at the given time): the grid is loaded again, the new one first. */
	public void notifySaved(Long savedTime) {
		gridFragment.reload();
	}

	public void refreshAlbums() {
		gridFragment.reload();
	}

	/** The detail view takes the grid's items once the grid's reload has ended. */
	public void refreshDetail() {
		detailRefreshPending = true;
	}

	/** Runs once, when the grid's next load has ended. */
	public void setActionCallback(AlbumActionCallback callback) {
		this.actionCallback = callback;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while it is locked.
		if (isBackLocked()) return;
		if (detailFragment != null && detailFragment.isVisible()) {
			// the editor takes the back press first; when it is done the detail view closes
			if (editFragment != null && editFragment.isVisible() && editFragment.handleBack()) return;
			closeDetail();
			return;
		}
		super.onBackPressed();
	}

	/** Hides the detail view and the editor over it, back on the grid. */
	private void closeDetail() {
		// Both callers make sure detailFragment is set.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().hide(detailFragment);
		if (editFragment != null) ft.hide(editFragment);
		ft.commitNow();
	}
}
