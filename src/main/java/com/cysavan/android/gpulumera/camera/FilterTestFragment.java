/*
 * Fragment with two test panels. One lets a tester pick a user from a spinner and refresh; the
 * other shares or deletes cached filter test images. The mode flags set in initPreferences choose
 * which panel is shown. The spinner position is saved under "test_user" and the chosen name is
 * kept in a static field. Actions reach a registered FilterTestListener as the clicked view id, or
 * 999 for a spinner change. Images are found by matching the current SharedFilterManager item id
 * against the static cachedFiles list, and on Android N and later they are shared through a
 * FileProvider content URI.
 */
package com.cysavan.android.gpulumera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.elvaren.base.util.log.Logger;
import com.elvaren.base.util.ScreenScaler;
import com.cysavan.android.gpulumera.base.BaseFragment;
import com.cysavan.android.gpulumera.config.BeautyFilterManager;
import com.cysavan.android.gpulumera.config.PathUtils;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.teacorp.foodcam.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilterTestFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Static list of key and path pairs filled from outside; getPathForKey treats a null list as
	 * empty.
	 */
	public static ArrayList<CachedFile> cachedFiles;
	/**
	 * Static, so the chosen user name outlives this fragment instance; it starts as an empty
	 * string.
	 */
	protected static String selectedUser = "";
	private RelativeLayout container;
	private RelativeLayout filterTestLayout, filterTest2Layout;
	private Button refreshButton, shareButton, deleteButton, deleteAllButton;
	private Spinner userSpinner;

	/**
	 * Receives the id of the clicked button, or 999 when the spinner selection changes.
	 */
	public interface FilterTestListener {
		void onFilterTestAction(int action);
	}
	private FilterTestListener listener;
	private boolean isFilterTestMode, isFilterTest2Mode;
	private SharedFilterManager filterTestManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded here because initViews, called later from onCreateView, reads
		// them.
		initPreferences();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_filter_test, container, false);
		initViews(v);
		return v;
	}

	private void initPreferences() {
		if ("sub9".equals("filtertest")) {
			isFilterTestMode = true;
			isFilterTest2Mode = false;
		} else if ("sub9".equals("filtertest2")) {
			isFilterTestMode = false;
			isFilterTest2Mode = true;
		}
		prefs = getActivity().getSharedPreferences(AppState.PREFS_NAME, 0);
		prefsEditor = prefs.edit();
	}

	private void initViews(View v) {
		container = (RelativeLayout) v.findViewById(R.id.container);
		RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
		containerParams.bottomMargin = ScreenScaler.getInstance(getActivity()).getBottomOffset();
		container.setLayoutParams(containerParams);

		filterTestLayout = (RelativeLayout) container.findViewById(R.id.layout_filtertest);
		RelativeLayout.LayoutParams testParams = (RelativeLayout.LayoutParams) filterTestLayout.getLayoutParams();
		// Both panels get the same left and right margins, 70 units scaled by ScreenScaler.
		testParams.leftMargin = ScreenScaler.getInstance(getActivity()).scale(70);
		testParams.rightMargin = ScreenScaler.getInstance(getActivity()).scale(70);
		filterTestLayout.setLayoutParams(testParams);

		refreshButton = (Button) filterTestLayout.findViewById(R.id.btn_filtertest_refresh);
		refreshButton.setOnClickListener(this);
		userSpinner = (Spinner) filterTestLayout.findViewById(R.id.sp_filtertest);
		userSpinner.setOnItemSelectedListener(this);

		filterTest2Layout = (RelativeLayout) container.findViewById(R.id.layout_filtertest2);
		RelativeLayout.LayoutParams test2Params = (RelativeLayout.LayoutParams) filterTest2Layout.getLayoutParams();
		test2Params.leftMargin = ScreenScaler.getInstance(getActivity()).scale(70);
		test2Params.rightMargin = ScreenScaler.getInstance(getActivity()).scale(70);
		filterTest2Layout.setLayoutParams(test2Params);

		shareButton = (Button) filterTest2Layout.findViewById(R.id.btn_filtertest2_share);
		shareButton.setOnClickListener(this);
		deleteButton = (Button) filterTest2Layout.findViewById(R.id.btn_filtertest2_delete);
		deleteButton.setOnClickListener(this);
		deleteAllButton = (Button) filterTest2Layout.findViewById(R.id.btn_filtertest2_delete_all);
		deleteAllButton.setOnClickListener(this);

		// Only the active mode's panel is shown; when neither flag is set, both keep the
		// visibility from the layout.
		if (isFilterTestMode) {
			filterTestLayout.setVisibility(View.VISIBLE);
			filterTest2Layout.setVisibility(View.GONE);
		} else if (isFilterTest2Mode) {
			filterTestLayout.setVisibility(View.GONE);
			filterTest2Layout.setVisibility(View.VISIBLE);
		}

		if (isFilterTestMode) {
			// Restores the saved spinner position, 0 by default, and publishes the matching user
			// name.
			int savedUserPosition = prefs.getInt("test_user", 0);
			userSpinner.setSelection(savedUserPosition);
			setSelectedUser((String) userSpinner.getItemAtPosition(savedUserPosition));
			if (refreshButton != null)
				refreshButton.setText("\ub85c\ub529\uc911");
		}
	}

	@Override
	protected void onClickView(View v) {
		super.onClickView(v);
		switch (v.getId()) {
			case R.id.btn_filtertest_refresh:
				if (refreshButton != null)
					refreshButton.setText("\ub85c\ub529\uc911");
				if (listener != null)
					listener.onFilterTestAction(v.getId());
				break;
			case R.id.btn_filtertest2_share:
				if (filterTestManager != null) {
					// Share and delete act on the manager's current item. An empty path means no
					// cached file matches its id, and the click is ignored.
					String path = getPathForKey(filterTestManager.getCurrentItem().getId());
					if (path.isEmpty())
						return;

					shareImage(path);
				}
				break;
			case R.id.btn_filtertest2_delete:
				if (filterTestManager != null) {
					String path = getPathForKey(filterTestManager.getCurrentItem().getId());
					if (path.isEmpty())
						return;

					File f = new File(path);
					// The listener is told only when the file existed and a delete was attempted.
					if (f.exists()) {
						f.delete();
						if (listener != null)
							listener.onFilterTestAction(v.getId());
					}
				}
				break;
			case R.id.btn_filtertest2_delete_all:
				if (filterTestManager != null) {
					// Delete-all works on the filterTest folder under the cache directory, not on
					// cachedFiles. listFiles returns null for a missing folder, and the listener
					// is told only when the folder held at least one entry.
					File folder = new File(getContext().getCacheDir().getPath(), "filterTest/");
					File[] list = folder.listFiles();
					Logger.e("robin : " +(list == null ? "null" : list.length));
					if (list != null && list.length > 0) {
						for (int i = 0; i < list.length; i++) {
							String path = list[i].getPath();
							if (path.isEmpty())
								continue;

							File f = new File(path);
							if (f.exists()) {
								f.delete();
							}
						}
						if (listener != null)
							listener.onFilterTestAction(v.getId());
					}
				}
				break;
		}
	}

	public static void setSelectedUser(String user) {
		selectedUser = user;
	}

	public void setFilterTestManager(SharedFilterManager manager) {
		// Installs an empty RatioMode on the manager, so the argument must not be null.
		filterTestManager = manager;
		filterTestManager.setRatioMode(new BeautyFilterManager.RatioMode() {

		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (refreshButton != null)
			refreshButton.setText("\ub85c\ub529\uc911");
		// The position is saved, not the name, so if the spinner's items change, the saved index
		// maps to a different user.
		prefsEditor.putInt("test_user", position).apply();
		setSelectedUser((String) parent.getItemAtPosition(position));
		if (listener != null)
			listener.onFilterTestAction(999);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void shareImage(String path) {
		if (getActivity() == null)
			return;

		// fromFile always yields a file URI, so it always passes through convertUriForShare, which
		// changes it only on N and later.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("image/*");
		Uri uri = Uri.fromFile(new File(path));
		Logger.e("robin uri : " + uri.toString());
		if (!(uri.toString().contains("content://")))
			uri = convertUriForShare(uri);

		it.putExtra(Intent.EXTRA_STREAM, uri);
		// If no app can handle the share, this app's store listing is opened instead.
		try {
			startActivity(it);
			Logger.e("robin");
		} catch (Exception e) {
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.setData(Uri.parse("market://details?id=" + "..."));
			startActivity(storeIntent);
			Logger.e("robin");
		}
	}

	private Uri convertUriForShare(Uri uri) {
		// Below Android N the file URI is returned unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String sdPath = PathUtils.getExternalStoragePath(getActivity());
			// Files on the external storage path are copied into the cache and shared from there;
			// if the copy fails, the original file URI is kept.
			boolean isSaveToSD = uri.toString().contains(sdPath);
			Logger.e("robin Nougat file share, is from Sd ? " + isSaveToSD);
			if (isSaveToSD) {
				String ext = ".jpg";
				// The extension is ".png" only for names ending in .png; anything else, e.g.
				// photo.jpeg, is copied as ".jpg".
				if (uri.toString().endsWith(".png"))
					ext = ".png";
				else
					ext = ".jpg";

				boolean isSaved = copyToCache(getActivity(), uri, ext);
				if (isSaved)
					uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
							new File(getActivity().getCacheDir(), "/sharedPicture" + ext));
				else
					Logger.e("robin fail to create file");
			} else {
				// Splits on the external storage path and keeps the relative remainder; the path
				// string is used as a regular expression. A file elsewhere (the app's cache) leaves
				// the URI whole and is shared by its own path.
				String[] path = uri.toString().split(Environment.getExternalStorageDirectory().toString());
				if (path != null && path.length  > 0) {
					uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
							path.length > 1 ? new File(Environment.getExternalStorageDirectory(), path[path.length - 1]) : new File(uri.getPath()));
				} else {
					Logger.e("robin fail to make content uri");
				}
			}
			Logger.e("robin converted uri : " + uri);
		}
		return uri;
	}

	@TargetApi(24)
	private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String fileExtension) {
		String srcPath = uri.getPath();
		String newPath = context.getCacheDir() + "/sharedPicture" + fileExtension;

		// clear cache
		File targetFile = new File(context.getCacheDir(), "sharedPicture" + fileExtension);
		if (targetFile != null && targetFile.exists()) {
			Logger.e("robin delete old shared file");
			targetFile.delete();
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(srcPath));
			out = new BufferedOutputStream(new FileOutputStream(newPath, false));

			// Copies 1 KB at a time until read returns -1 at end of file.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}

		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Linear search that returns the path of the first entry whose key equals the given key, or ""
	 * when the list is null or nothing matches.
	 */
	public String getPathForKey(String key) {
		if (cachedFiles != null) {
			for (int i = 0; i < cachedFiles.size(); i++) {
				if (cachedFiles.get(i).key.equals(key)) {
					return cachedFiles.get(i).path;
				}
			}
		}
		return "";
	}

	public void setListener(FilterTestListener listener) {
		this.listener = listener;
	}

	/**
	 * Plain holder pairing a lookup key with a file path.
	 */
	public static class CachedFile {
		public String key;
		public String path;
	}
}
