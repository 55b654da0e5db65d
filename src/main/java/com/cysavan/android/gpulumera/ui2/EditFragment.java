/*
 * Shows one picture on a GL shader view and lets the user run a filter over it, save it, share it
 * or delete it. Its behaviour depends on origin flags read from the fragment arguments (album,
 * camera, video) and on whether it sits in a pager. Pictures are decoded off the main thread
 * through RxJava observers into the shared AppState.lastBitmap, downsampled, trimmed to even sides
 * and turned upright by EXIF. Each picture is pushed to the view once both the bitmap and the GL
 * surface are ready, whichever comes second. A MessageHandler takes codes from the GL view and
 * from ImageSaver, and ImageSaver's callbacks on this class decide what follows a save: a toast,
 * an album refresh, a pending share or leaving the screen. Back presses, taps, flings and clicks
 * all pass through a shared set of boolean flags that decide whether an action runs, waits or is
 * ignored.
 */
package com.cysavan.android.gpulumera.ui2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.BaseFragment;
import com.cysavan.android.gpulumera.camera.CameraBaseActivity;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.config.PathUtils;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.filter.fragment.BaseCameraFragment;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.AlbumDetailFragment;
import com.cysavan.android.gpulumera.gallery.AlbumGridFragment;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.engine.view.ShaderView;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ViewUnbinder;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as ImageSaver's SaveCallback: saveImage passes this instance to
 * ImageSaver.saveImage, so onUriAndBitmapReady, onUriSaved and onUriReady arrive here, while the
 * handler given to the ImageSaver constructor receives its messages.
 */
public class EditFragment extends BaseFragment implements ImageSaver.SaveCallback {
	/**
	 * Created on first use by initFilterManager when the filter panel is opened, so it stays null
	 * until the panel has been shown once; its change listener is removed again in onDestroy and
	 * releaseEdit.
	 */
	protected SharedFilterManager filterManager;
	public ReadyListener readyListener;
	/**
	 * Set by GestureHandler.onShowPress while a press is held on the picture. The touch listener
	 * checks it on ACTION_UP to restore the filter through switchFilter(false, false), and
	 * onSingleTapConfirmed checks it so that lifting a held press does not also count as a tap
	 * that goes back.
	 */
	public boolean longPressed = false;
	/**
	 * Found in initViews as a GLTextureBase and held through the ShaderView type; casts to View
	 * and GLTextureBase reach its view and reset methods. releaseViews nulls it, so later uses
	 * test it first.
	 */
	protected ShaderView gpuImageView;
	private LetterSpacingTextView filterLabel;
	private LetterSpacingTextView deleteLabel;
	private LetterSpacingTextView shareLabel;
	private ScaleRotateImageView contentInfoButton;
	private View rootView;
	/**
	 * Minimum finger travel, in pixels, along the dominant axis for onFling to act. The 120
	 * default holds only until initViews replaces it with the dp_swipe_distance dimension.
	 */
	private int swipeDistance = 120;
	private View touchView;
	private RelativeLayout bottomLayout;
	private RelativeLayout confirmDeleteLayout;
	private RelativeLayout okCancelLayout;
	private RelativeLayout filterExperienceLayout;
	private LetterSpacingTextView deleteCheckText;
	private LetterSpacingTextView filterExperienceText;
	private GestureDetector gestureDetector;
	private ProgressBar progressBar;
	private RelativeLayout rootLayout;
	private FilterEditFragment filterFragment = null;
	private GuideFragment guideFragment = null;
	private ScaleRelativeLayout cancelButton;
	private ScaleRelativeLayout okButton;
	private ScaleRelativeLayout filterButton;
	private ScaleRelativeLayout deleteButton;
	private ScaleRelativeLayout shareButton;
	private ImageView okIcon;
	/**
	 * Records that editor setup is still owed. prepareEditor sets it back to true when the view is
	 * missing or hidden, so onViewCreated or onHiddenChanged calls it again later.
	 */
	private boolean firstShow = true;
	/**
	 * True by default and changed only by setPagerMode. Outside the pager a save keeps the spinner
	 * up, cancel and back may finish the activity, and returning from a share triggers handleBack.
	 */
	private boolean inPager = true;
	/**
	 * Set by applyEdit(true) and saveWithProgress, cleared by onBitmapChanged. In album mode
	 * onSaveResult tests it to register an album callback and refresh the albums.
	 */
	private boolean reloadRequested = false;
	/**
	 * A share waiting for a save to finish. Message 4000 and onSaveResult run shareImage and clear
	 * it; onUriAndBitmapReady also reports the save result while it is set, even outside the
	 * pager. onResume drops it when the user comes back.
	 */
	private boolean sharePending;
	/**
	 * Set after a share activity is started outside the pager, so that onResume on return runs
	 * handleBack instead of resuming the editor.
	 */
	private boolean returningFromShare = false;
	private boolean filterExperience = false;
	/**
	 * The picture that shareImage sends and deleteImage removes. It is set from a loaded URI, from
	 * a save result, from onUriReady, or, for video, from the MediaStore row of
	 * AppState.videoPath.
	 */
	private Uri lastSavedUri;
	/**
	 * Receives messages by code from the GL view, through setHandler, and from the ImageSaver
	 * built in initViews. releaseViews nulls it, after which posts guarded by a null test are
	 * skipped.
	 */
	private MessageHandler handler = new MessageHandler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 806:
					// Message 806: in pager mode the spinner is hidden and showGpuImage runs 100
					// ms later, which shows the view in album mode only.
					if (inPager) hideProgressAndRefresh();
					break;
				// Message 4000 carries a Long in obj. It becomes AppState.sourceName and goes to
				// the album activity's notifySaved; the editor is then marked saved and
				// unfiltered, and the GL view is hidden.
				case 4000:
					if (listener != null) listener.onEnd();
					if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
						((ActivityAlbum) getActivity()).notifySaved((Long) message.obj);
					}
					AppState.sourceName = String.valueOf(((Long) message.obj));
					filterApplied = false;
					saved = true;
					AppState.isResized = true;
					savingFlag = false;
					hideGpuImage();
					showToast(getString(R.string.saved), 700, true);
					if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
					}

					// A share that was waiting for this save now has a file to send.
					if (sharePending) {
						shareImage();
						sharePending = false;
					}
					break;
				// Message 5859 marks the GL surface as ready. If the shared bitmap is alive, not
				// yet uploaded and a reload was asked for, it is uploaded now. When the surface
				// was ready first, showBitmap and the loaders upload instead, and shaderDataSet
				// stops a second upload.
				case 5859: {
					Logger.debug("gpuimage surface changed");
					surfaceReady = true;
					if (gpuImageView != null && !shaderDataSet && needReload) {
						Logger.debug("gpuimage set data " + (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()));
						if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
							shaderDataSet = true;
							gpuImageView.setImageFull(AppState.lastBitmap, handler, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);

							// Outside the album the view fades in at once; in album mode it stays
							// at alpha 0 until showGpuImage.
							if (!fromAlbum) {
								((View) gpuImageView).setAlpha(1f);
								((View) gpuImageView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
							}
						}

						// Outside the pager, or on first use, the nav function is applied as soon
						// as the picture is on screen.
						if (!inPager || isFirstUse) {
							applyEditMode();
						}
					}
				}
				break;
				// Message 5863 only runs AppCleaner.clean.
				case 5863:
					AppCleaner.clean();
					break;

			}
		}
	};
	/**
	 * Set by message 5859 and never cleared here; upload paths test it to know whether the surface
	 * can take a bitmap yet.
	 */
	private boolean surfaceReady;
	/**
	 * Guards against uploading the same bitmap twice. hideGpuImage and releaseGpuImage clear it so
	 * the next load uploads again.
	 */
	private boolean shaderDataSet;
	private Animation fadeOutAnimation;
	/**
	 * True while the bottom-bar fade-out runs. In pager mode it makes onClickView ignore clicks
	 * and handleBack skip its main branch; finishShowAnimation also clears it.
	 */
	private boolean animating;
	private boolean savingFlag;
	private EditListener listener;
	/**
	 * Set after an album-mode load and cleared by releaseGpuImage; together with needReload and a
	 * live view it forms one of applyEditMode's readiness tests.
	 */
	private boolean bitmapLoaded;
	/**
	 * Once true, applyEditMode returns at once, so the nav function is acted on only until
	 * readiness is reached. releaseEdit and finishEdit clear it.
	 */
	private boolean readyToShow;
	/**
	 * False while loadImageUri decodes. It becomes true once a picture or video is in place:
	 * onImageLoaded, onBitmapChanged, setVideoUri, or a video start in onViewCreated. In the
	 * pager, clicks are ignored while it is false unless this is a first use.
	 */
	private boolean needReload;
	/**
	 * True between a filter being baked into the bitmap and that result being saved or dropped;
	 * handleBack and restoreAfterFilter branch on it.
	 */
	private boolean filterApplied;
	/**
	 * False means unsaved work: the first back press only sets it to true and is consumed, so a
	 * second press is needed to leave. resetFlags starts it true for album pictures.
	 */
	private boolean saved;
	/**
	 * Set when the filter panel reports onApplied; it keeps isFilterShowing true even while the
	 * panel fragment is not visible.
	 */
	private boolean filterReady;
	private boolean guideShown;
	/**
	 * Degrees that rotateButtons applies without animation when the edit view appears or a new
	 * bitmap arrives.
	 */
	private float initialRotation;
	/**
	 * Read from the arguments. The value "filter" or "filter_experience" opens the filter panel in
	 * applyEditMode, and any non-null value outside the pager makes cancel and back finish the
	 * activity.
	 */
	private String navFunction;
	private int layoutWidth;
	private boolean fromAlbum;
	private boolean fromCamera;
	private boolean fromVideo;
	private Uri videoUri;
	private boolean videoReady;
	/**
	 * A save result that arrived while the view was gone. onUriAndBitmapReady stores these three
	 * fields, and finishShowAnimation replays them through onSaveResult.
	 */
	private Uri pendingResultUri;
	private boolean pendingResult;
	private boolean pendingResultHasBitmap;
	/**
	 * Run by cancel and by back instead of normal navigation while filter-experience mode is on.
	 */
	private Runnable backAction;
	private TextView toastView;
	private ScreenLayout layoutScaler;
	/**
	 * A URI passed to loadImageUri before the view existed; onViewCreated loads it then.
	 */
	private Uri requestPreLoadingUri;
	/**
	 * One observer per loader. Starting a new load disposes the previous one, and decodeIntoEditor
	 * checks for disposal between its steps, so a superseded decode stops early and its result is
	 * never delivered.
	 */
	private DisposableObserver externalLoadTask;
	private DisposableObserver imageLoadTask;
	private ImageSaver imageSaver;
	private boolean filterPending;
	private boolean resultFlag;
	/**
	 * Updated only when the confirm animation ends or is cancelled, so it reflects the last
	 * finished state. It decides whether OK deletes and whether back closes the confirmation.
	 */
	private boolean deleteConfirmShown;
	private boolean smallImage;
	/**
	 * Set when a delete starts outside album mode; the next handleBack in the pager tears the
	 * editor down and returns false.
	 */
	private boolean exitAfterDelete;
	/**
	 * Size of the first live bitmap loaded; each loader fills it only while it is still null.
	 */
	private int[]   editBitmapSize;
	private int[]   imageSize;
	/**
	 * Lets showEditView run once until resetFlags clears it.
	 */
	private boolean layoutDone;
	/**
	 * Listener on the filter manager: onUpdated recycles the GL view, and onFilterChanged hands
	 * the new shader to setShaderFromFilter.
	 */
	private FilterManager.FilterChangeListener filterCallback = new FilterManager.FilterChangeListener() {
		@Override
		public void onUpdated() {
			if (gpuImageView != null) {
				gpuImageView.recycle();
			}
		}

		@Override
		public void onFilterChanged(CameraEngineView shader, FilterVo filterVo, boolean isBackground) {
			setShaderFromFilter(shader, filterVo, isBackground);
		}
	};
	private BitmapDrawable randomIcon = null;
	/**
	 * Set when back leaves filter mode and cleared when the panel's collapse ends.
	 */
	boolean filterSwitching = false;
	/**
	 * True from opening the filter panel until its expand animation ends.
	 */
	private boolean filterLoading = false;
	/** The fragment's view exists: from onViewCreated to onDestroyView. */
	protected boolean isViewReady;

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		Logger.debug("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			fromAlbum = getArguments().getBoolean("isFromAlbum", false);
			navFunction = getArguments().getString("navFunction", null);
			fromCamera = getArguments().getBoolean("isFromCamera", false);
			fromVideo = getArguments().getBoolean("isFromVideo", false);
			if (navFunction != null) {
				isFirstUse = getArguments().getBoolean("isFirstUse");
			}
		}

		resetFlags();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_edit_fragment, container, false);

		layoutScaler = ScreenLayout.getInstance(getContext());
		layoutWidth = AppState.screenSize.x;
		int layoutHeight = (int) (AppState.screenSize.x * 1.33333333333333);
		if (layoutHeight % 2 == 1) {
			layoutHeight += 1;
		}
		// initViews returns early without an activity and leaves the view fields null, which is
		// why updateLayoutParams and the visibility step below test them.
		initViews(v);

		updateLayoutParams();

		// The root stays invisible until showEditView, which prepareEditor reaches only with a
		// visible view.
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must be set before prepareEditor, which otherwise defers by raising firstShow again.
		isViewReady = true;
		Logger.debug("testt 5 " + firstShow);
		if (firstShow) {
			prepareEditor();
			firstShow = false;
		}
		// A video that did not come from the camera counts as already loaded, so onClickView will
		// not ignore clicks.
		if (!fromCamera && fromVideo) {
			needReload = true;
		}

		// Replays a load that was asked for before the view existed.
		if (requestPreLoadingUri != null) {
			Logger.debug("mRequestPreLoadingUri setImage!!");
			loadImageUri(requestPreLoadingUri);
		}

		Logger.debug("testt 6");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug("");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug("");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("");
		// After a share launched outside the pager, returning here acts as a back press. Otherwise
		// any share still marked pending is dropped, so a later save will not start it.
		if (returningFromShare) {
			handleBack();
		} else {
			if (sharePending) {
				sharePending = false;
			}
			onResumeEditor();
		}
	}

	/** Hook: the editor is back on screen (not from a share). */
	protected void onResumeEditor() {
	}

	@Override
	public void onPause() {
		Logger.debug("");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.debug("");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.debug("");
		// Unregisters from the shared filter manager so it stops calling into this fragment.
		if (filterManager != null) {
			filterManager.removeChangeListener(filterCallback);
			filterManager.clearReadyCallback();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.debug("");
		// Cleared first so that load observers finishing after this point ignore their results.
		isViewReady = false;
		releaseViews();
		super.onDestroyView();
	}

	/**
	 * With the handler nulled, later posts from hideProgressAndRefresh and saveImage, which test
	 * it, do nothing; with the GL view nulled, later calls skip it.
	 */
	private void releaseViews() {
		handler = null;
		gpuImageView = null;
		ViewUnbinder.unbind(rootView);
		AppCleaner.clean();
	}

	@Override
	public void onDetach() {
		Logger.debug("");
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.debug("" + hidden + " " + (AppState.lastBitmap != null) + " " + (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()));
		// On showing, the root is hidden until showEditView runs. Album mode prepares the editor
		// on every show, other modes only on the first.
		if (!hidden) {
			if (rootView != null) {
				rootView.setVisibility(View.INVISIBLE);
			}

			if (firstShow || fromAlbum) {
				prepareEditor();
				firstShow = false;
			}
		} else {
			// On hiding, non-album views reinitialise the GL view, and the bottom bar fades out.
			if (!fromAlbum && gpuImageView != null) {
				gpuImageView.init();
			}
			fadeOutBottomBar();
		}
	}

	/**
	 * Does the real work only when the view exists and is not hidden; otherwise it raises
	 * firstShow so that onViewCreated or onHiddenChanged calls it again. In album mode with a nav
	 * function it also starts loading the picture, with no callback.
	 */
	public void prepareEditor() {
		if (!isViewReady) {
			firstShow = true;
		} else if (isHidden()) {
			firstShow = true;

		} else {
			resetFlags();
			Logger.debug("mLayoutWidth : mLayoutWidth : " + layoutWidth + " " + (AppState.lastBitmap != null) + " " + (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()));

			if (fromAlbum && navFunction != null) {
				loadWithoutCallback();
			}
			showEditView();
		}
	}

	/**
	 * Album pictures start as saved; others start unsaved, so the first back press is absorbed.
	 * layoutDone is cleared so that showEditView can run again.
	 */
	private void resetFlags() {
		sharePending = false;
		layoutDone = false;
		if (fromAlbum) {
			saved = true;
		} else {
			saved = false;
		}
		resultFlag = false;

	}

	private void hideProgressAndRefresh() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (handler != null) {
			// showGpuImage runs 100 ms after the spinner is hidden, and only while the handler
			// still exists.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showGpuImage();
				}
			}, 100);
		}
	}

	public void setInitialRotation(float targetRotation) {
		initialRotation = targetRotation;
	}

	private void initViews(View v) {
		if (getActivity() == null) {
			Logger.debug("start get acitivity is null");
			return;
		}

		Logger.debug("start");
		// The saver shares the handler, so save progress comes back as handler messages.
		imageSaver = new ImageSaver(getActivity(), handler);
		rootView = v;

		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_save);
		progressBar.setVisibility(View.GONE);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.ly_root);
		gpuImageView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
		((View) gpuImageView).setVisibility(View.VISIBLE);
		((View) gpuImageView).setAlpha(0f);
		((GLTextureBase) gpuImageView).setHandler(handler);

		touchView = rootView.findViewById(R.id.layout_touch);
		// While the spinner is up, touches pass through unhandled. In album mode the event is
		// consumed only when the GL view is fully shown (alpha 1 and visible); otherwise the
		// detector's result decides, so views below may get it. Other modes consume every touch.
		// Lifting after a long press restores the filter.
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
					return false;
				}

				boolean handled = false;
				try {
					handled = gestureDetector.onTouchEvent(event);
					Logger.debug("reval " + handled + " " + event.getAction());
					if (fromAlbum) {
						if (longPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
							if (filterManager != null) {
								filterManager.switchFilter(false, false);
							}
							longPressed = false;
						}
						return gpuImageView != null && ((View) gpuImageView).getAlpha() == 1f && ((View) gpuImageView).getVisibility() == View.VISIBLE ? true : handled;
					} else {
						if (longPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
							if (filterManager != null) {
								filterManager.switchFilter(false, false);
							}
							longPressed = false;
						}
						return true;
					}
				} catch (Exception e) {}
				// Any exception in gesture handling leaves the event unconsumed.
				return false;
			}
		});
		// The detector is built after the listener is set; the listener reads this field only when
		// a touch arrives.
		gestureDetector = new GestureDetector(getActivity(), new GestureHandler());
		swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

		bottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);

		contentInfoButton = (ScaleRotateImageView) rootView.findViewById(R.id.btn_content_info);
		contentInfoButton.setOnClickListener(this);

		okCancelLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom_ox);
		cancelButton = (ScaleRelativeLayout) okCancelLayout.findViewById(R.id.btn_edit_cancel);
		okButton = (ScaleRelativeLayout) okCancelLayout.findViewById(R.id.btn_edit_ok);
		okIcon = (ImageView) okButton.findViewById(R.id.iv_edit_ok);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		randomIcon = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pic_icon_random);
		randomIcon.setGravity(Gravity.CENTER);

		filterButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_filter);
		filterButton.setOnClickListener(this);
		deleteButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_delete);
		deleteButton.setOnClickListener(this);
		shareButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_share);
		shareButton.setOnClickListener(this);

		filterLabel = (LetterSpacingTextView) filterButton.findViewById(R.id.ro_edit_filter);
		deleteLabel = (LetterSpacingTextView) deleteButton.findViewById(R.id.ro_edit_delete);
		shareLabel = (LetterSpacingTextView) shareButton.findViewById(R.id.ro_edit_share);

		confirmDeleteLayout = (RelativeLayout) rootView.findViewById(R.id.layout_confirm_delete);

		deleteCheckText = (LetterSpacingTextView) confirmDeleteLayout.findViewById(R.id.tv_edit_delete_check);
		layoutScaler.applyFont(FontHolder.typeface, R.dimen.di_12, deleteCheckText);

		filterExperienceLayout = (RelativeLayout) rootView.findViewById(R.id.ly_edit_filter_fragment);
		filterExperienceText = (LetterSpacingTextView) rootView.findViewById(R.id.tv_filter_experience);
		layoutScaler.applyFont(FontHolder.typeface, R.dimen.di_11, filterExperienceText);

		// Depends on fromCamera and layoutScaler, both set before this call.
		layoutBottomButtons();

		toastView = (TextView) rootView.findViewById(R.id.tv_edit_toast);
		layoutScaler.applyToastStyle(toastView);

		layoutScaler.applyFont(FontHolder.typeface, R.dimen.bottom_menu_default_font_size, deleteLabel, filterLabel, shareLabel);

		// Drawable padding is rescaled only when the screen layout needs adjusting.
		if (layoutScaler.shouldAdjustLayout()) {
			deleteLabel.setCompoundDrawablePadding((int) layoutScaler.getDimension(R.dimen.bottom_btn_drawable_padding));
			filterLabel.setCompoundDrawablePadding((int) layoutScaler.getDimension(R.dimen.bottom_btn_drawable_padding));
			shareLabel.setCompoundDrawablePadding((int) layoutScaler.getDimension(R.dimen.bottom_btn_drawable_padding));
		}
	}

	/**
	 * Sizes the bottom area and the delete confirmation to the screen height minus the bottom bar;
	 * for example, 1920 minus 300 gives 1620. The OK button gets half the screen width but stays
	 * hidden until an animation shows it.
	 */
	private void updateLayoutParams() {
		if (bottomLayout != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
			params.height = AppState.screenSize.y - AppState.bottomHeight;
			bottomLayout.setLayoutParams(params);
		}

		if (okCancelLayout != null) {
			okCancelLayout.getLayoutParams().height = AppState.bottomHeight;
		}

		if (okButton != null) {
			okButton.getLayoutParams().width = AppState.screenSize.x / 2;
			okButton.setAlpha(0f);
			okButton.setVisibility(View.GONE);
		}

		if (confirmDeleteLayout != null) {
			ViewGroup.LayoutParams params = confirmDeleteLayout.getLayoutParams();
			params.height = AppState.screenSize.y - AppState.bottomHeight;
			confirmDeleteLayout.setLayoutParams(params);

			int navbarOffset = !canShowBottomBar() ? (int) ScreenLayout.getInstance(getActivity()).scale(50f) : 0;

			// Parks the confirmation just below that area, from where animateDeleteConfirm slides
			// it up. When canShowBottomBar is false, a further 50 scaled units are subtracted.
			confirmDeleteLayout.setY(AppState.screenSize.y - AppState.bottomHeight - navbarOffset);
		}

	}

	private void shareImage() {
		if (getActivity() != null) {
			Logger.debug("jayden : " + lastSavedUri);
			if (lastSavedUri != null) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("image/*");
				Uri media = lastSavedUri;
				if (!lastSavedUri.toString().contains("content://")) {
					media = toShareUri(lastSavedUri);
				}
				i.putExtra(Intent.EXTRA_STREAM, media);
				try {
					// Uses request code 1001. returningFromShare is set only outside the pager, so
					// onResume knows to leave on return.
					startActivityForResult(i, 1001);
					returningFromShare = !inPager;
				} catch (Exception e) {
					// If no share target can be started, a view intent is started instead.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + "..."));
					startActivityForResult(intent, 1001);
				}
			}
		}
	}

	/**
	 * Routes through the activity, so the activity, not this fragment, receives the result.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (getActivity() != null) {
			getActivity().startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	private void shareUri(Uri uri) {
		if (getActivity() != null) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/*");

			// Unlike shareImage, this always converts the URI.
			i.putExtra(Intent.EXTRA_STREAM, toShareUri(uri));
			try {
				startActivityForResult(i, 1001);
				returningFromShare = !inPager;
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + "..."));
				startActivityForResult(intent, 1001);
			}
		}
	}

	private void shareVideo() {
		// Runs only after setVideoUri has supplied a URI marked ready.
		if (getActivity() != null && videoUri != null && videoReady) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("video/*");

			i.putExtra(Intent.EXTRA_STREAM, videoUri);
			try {
				startActivityForResult(i, 1001);
				returningFromShare = !inPager;
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + "..."));
				startActivityForResult(intent, 1001);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	private boolean copyToSharedCache(Context context, @NonNull Uri sourceUri, @NonNull String fileExt) {
		boolean result = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String originalFilePath = sourceUri.getPath();
		String destinationPath = context.getCacheDir() + "/sharedPicture" + fileExt;
		File destinationFile = new File(context.getCacheDir(), "sharedPicture" + fileExt);
		if (destinationFile != null && destinationFile.exists()) {
			Logger.debug("jayden delete old shared file");
			destinationFile.delete();
		}
		try {
			bis = new BufferedInputStream(new FileInputStream(originalFilePath));
			bos = new BufferedOutputStream(new FileOutputStream(destinationPath, false));
			byte[] buf = new byte[1024];
			int length;
			while ((length = bis.read(buf)) != -1) {
				bos.write(buf, 0, length);
			}
		} catch (IOException exception) {
			try {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
				return result;
			} catch (IOException exception2) {
				return result;
			}
		} catch (Throwable t) {
			try {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
				return result;
			} catch (IOException exception2) {
				return result;
			}
		}
		try {
			if (bis != null) bis.close();
			if (bos != null) bos.close();
			result = true;
		} catch (IOException exception2) {
		}
		return result;
	}

	private Uri toShareUri(Uri uri) {
		Uri result = uri;
		if (Build.VERSION.SDK_INT >= 24) {
			String externalPath = PathUtils.getExternalStoragePath(getActivity());
			boolean isSdCard = uri.toString().contains(externalPath);
			Logger.debug("jayden Nougat file share, is from Sd ? " + isSdCard);
			// Files whose URI contains the path PathUtils returns are first copied into the cache,
			// and the copy is what the provider exposes.
			if (isSdCard) {
				String extension = ".jpg";
				if (uri.toString().endsWith(".png")) {
					extension = ".png";
				}
				if (copyToSharedCache(getActivity(), uri, extension)) {
					File file = new File(getActivity().getCacheDir(), "/sharedPicture" + extension);
					result = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
				} else {
					Logger.debug("jayden fail to create file");
				}
			} else {
				String[] splitedString = uri.toString().split(Environment.getExternalStorageDirectory().toString());
				if (splitedString != null && splitedString.length > 0) {
					File imagePath = new File(Environment.getExternalStorageDirectory(), splitedString[splitedString.length - 1]);
					result = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", imagePath);
				} else {
					Logger.debug("jayden fail to make content uri");
				}
			}
			Logger.debug("jayden converted uri : " + result);
		}
		return result;
	}

	@Override
	@TargetApi(23)
	public void onClickView(View v) {
		// Guards run in order: a visible spinner blocks, and a running fade in the pager blocks.
		// An open guide is closed and the click goes on. In the pager, a click before any reload
		// is ignored unless this is a first use.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		if (animating && inPager) {
			return;
		}
		if (isGuideShowing()) {
			guideFragment.dismiss();
			guideFragment = null;
			guideShown = false;
		}
		if (!needReload && inPager && !isFirstUse) {
			Logger.debug("jayden : " + !needReload + " / " + inPager + " / " + (!isFirstUse));
			return;
		}

		switch (v.getId()) {
			// Delete toggles the confirmation strip.
			case R.id.btn_edit_delete:
				if (deleteConfirmShown) {
					animateDeleteConfirm(false);
				} else {
					animateDeleteConfirm(true);
				}
				break;
			// OK confirms a delete while the strip is shown; otherwise it bakes the filter, but
			// only when the panel is open and the shared bitmap is alive.
			case R.id.btn_edit_ok:
				if (deleteConfirmShown) {
					deleteImage();
				} else {
					if (isFilterShowing() && AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
						confirmEdit();
					}
				}
				break;
			case R.id.btn_edit_cancel:
				// Cancel runs backAction in filter-experience mode, finishes the activity outside
				// the pager when a nav function was given, and otherwise asks the activity to go
				// back.
				if (filterExperience && backAction != null) {
					backAction.run();
				} else {
					if (!inPager && navFunction != null && getActivity() != null) {
						getActivity().finish();
					} else if (getActivity() != null) {
						((BaseActivity) getActivity()).goBack();
					}
				}
				break;
			case R.id.btn_edit_filter:
				if (gpuImageView != null && !isFilterShowing()) {
					if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// With no live bitmap the picture is loaded first, and the panel opens from
					// onDone. loadExternalImage cancels at once outside album mode, so the panel
					// then stays closed and only the spinner is hidden.
					if (AppState.lastBitmap == null || AppState.lastBitmap.isRecycled()) {
						loadExternalImage(new LoadCallback() {
							@Override
							public void onDone() {
								showFragment("frag_filter", false);
								if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
							}

							@Override
							public void onCancel() {
								if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
									progressBar.setVisibility(View.GONE);
								}
							}
						});
					} else {
						showGpuImage();
						showFragment("frag_filter", false);
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}
				break;
			case R.id.btn_edit_share:
				shareCurrent();
				break;
			// Asks the album detail fragment, if one is present, to show its info.
			case R.id.btn_content_info:
				if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
					Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
					if (f != null && f instanceof AlbumDetailFragment) {
						((AlbumDetailFragment) f).showInfo();
					}
				}
				break;
		}
	}

	/**
	 * A new image is saved as a fresh file through saveImage; otherwise saveEditedFile writes to
	 * the album. Outside the pager the spinner stays up until the save callback hides it; in the
	 * pager hideLoading sets the saved state at once.
	 */
	private void applyEdit(boolean newImage) {
		reloadRequested = newImage;
		saved = true;
		AppCleaner.clean();
		if (newImage) {
			saveImageNow();
		} else {
			saveEditedFile();
		}
		if (!inPager) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			hideLoading();
		}
	}

	private void hideLoading() {
		onEditDone(true);
	}

	/**
	 * The parameter shadows the field: the field is always cleared, and the parameter only decides
	 * whether the spinner is hidden.
	 */
	private void onEditDone(boolean filterApplied) {
		this.filterApplied = false;
		saved = true;
		savingFlag = false;
		AppState.isResized = true;
		if (filterPending) {
			filterPending = false;
		}
		if (progressBar != null && filterApplied) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the bitmap as holding an unsaved filter. It also clears filterReady while the panel
	 * still counts as shown, or drops a pending filter otherwise.
	 */
	private void onFilterApplied() {
		Logger.debug("jayden after apply!!!!!! : " + filterPending + " / " + filterApplied + " / " + savingFlag);
		filterApplied = true;
		saved = false;
		savingFlag = false;
		AppState.isResized = false;

		if (isFilterShowing()) {
			if (isFilterShowing()) {
				filterReady = false;
			}
		} else if (filterPending) {
			filterPending = false;
		}
	}

	/**
	 * With the panel open and a shader set, the filter is baked and the panel hidden. Without the
	 * panel, the picture is saved and the activity goes back.
	 */
	private void confirmEdit() {
		if (isFilterShowing()) {
			if (gpuImageView != null && gpuImageView.getShader() != null) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				applyFilterToBitmap();
				filterFragment.hide();
			}
		} else {
			saveImageNow();
			if (getActivity() != null) {
				((BaseActivity) getActivity()).goBack();
			}
		}
	}

	public void setPagerMode(boolean pager) {
		this.inPager = pager;
	}

	/**
	 * Runs once per resetFlags. It rotates the labels to initialRotation without animation, shows
	 * the root and the bottom bar, and in the pager completes the show at once through
	 * finishShowAnimation.
	 */
	private void showEditView() {
		if (layoutDone) {
			return;
		}
		layoutDone = true;
		if (gpuImageView != null) {
			rotateButtons((int) initialRotation, false);
		}
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		if (bottomLayout != null) {
			bottomLayout.setVisibility(View.VISIBLE);
		}

		if (inPager) {
			finishShowAnimation();
		}
	}

	/**
	 * The listener is attached only when no fade is running, so a running fade keeps its listener;
	 * animating blocks a second start until onAnimationEnd clears it.
	 */
	public void fadeOutBottomBar() {
		if (!animating) {
			if (fadeOutAnimation == null) {
				fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			}
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (rootView != null) {
						rootView.clearAnimation();
					}
					animating = false;
				}
			});
		}
		if (bottomLayout != null) {
			if (!animating) {
				if (!animating) {
					bottomLayout.setVisibility(View.VISIBLE);
					bottomLayout.startAnimation(fadeOutAnimation);
				}
			}
		}
	}

	/**
	 * Renders AppState.lastBitmap through the current shader's filter, captured at call time. The
	 * result replaces the shared bitmap, and the old one is recycled. The view is then reset to a
	 * plain shader over the new pixels, so the filter is not applied twice, and the result is
	 * saved as a new image. A null or recycled result changes nothing.
	 */
	private void applyFilterToBitmap() {
		if (gpuImageView != null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}

			imageSaver.applyShader(AppState.lastBitmap, new ImageSaver.BitmapCallback() {
				@Override
				public void onBitmapResult(Bitmap bitmap) {
					if (bitmap != null && !bitmap.isRecycled()) {
						if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
							AppState.lastBitmap.recycle();
						}
						AppState.lastBitmap = bitmap;
						imageSaver.recycleAndPut(bitmap);
						gpuImageView.setImageWithShader(bitmap, new CameraEngineView(new Filter()));
						AppCleaner.clean();
						onFilterApplied();
						applyEdit(true);
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			}, gpuImageView.getShader().getFilter());

		}
	}

	protected void hideRoot() {
		rootView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Takes the shared instance, makes it non-square and disabled, and registers this fragment's
	 * listener.
	 */
	private void initFilterManager() {
		filterManager = SharedFilterManager.getInstance2(getContext());
		filterManager.setSquare(false);
		filterManager.setEnabled(false);
		filterManager.addChangeListener(filterCallback);
	}

	/**
	 * Hook for subclasses; here only the shader reaches the view.
	 */
	protected void setShaderFromFilter(CameraEngineView shader, FilterVo filterVo, boolean isBackground) {
		if (gpuImageView != null) {
			gpuImageView.setShader(shader);
		}
	}

	/**
	 * Each filter-panel call builds a new FilterEditFragment and selects the Original filter at
	 * key 0, then selects it again when the manager reports ready. The container is raised above
	 * its siblings, and the transaction may commit after state was saved.
	 */
	private void showFragment(String tag, boolean dim) {
		if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			switch (tag) {
				case "frag_filter":
					filterLoading = true;
					if (filterManager == null) {
						initFilterManager();
					}

					filterFragment = new FilterEditFragment();
					filterFragment.setFilterManager(filterManager);
					filterManager.setCurrentKey(0);
					filterManager.select(filterManager.findAcrossBuckets("Original", false));
					filterFragment.setAppliedListener(new BaseCameraFragment.FilterAppliedListener() {
						@Override
						public void onApplied() {
							// From this point isFilterShowing stays true. Filter-experience mode
							// uses a square picture ratio, other modes the full one.
							filterReady = true;

							if (filterExperience) {
								if (filterExperienceText != null) {
									filterExperienceText.setTextColor(0xff454545);
									filterExperienceText.setShadowLayer(0, 0, 0, 0);
								}
								filterFragment.onPictureSizeChanged(CameraBaseActivity.PicRatio.PIC_1X1);
							} else {
								filterFragment.onPictureSizeChanged(CameraBaseActivity.PicRatio.PIC_FULL);
							}
						}
					});
					if (filterManager != null) {
						filterManager.setReadyCallback(new FilterManager.ReadyCallback() {
							@Override
							public void onReady() {
								// Any mode except START is reset to NONE before Original is
								// selected again.
								if (filterManager.getMode() != FilterManager.FilterTrigger.START) {
									filterManager.setMode(FilterManager.FilterTrigger.NONE);
								}
								filterManager.setCurrentKey(0);
								filterManager.select(filterManager.findAcrossBuckets("Original", false));
								filterFragment.resetPicRatio();
							}
						});
					}

					filterFragment.setFilterSeekListener(new BaseCameraFragment.FilterSeekListener() {
						boolean seeking = false;

						@Override
						public void onSeek(int level) {
							if (!filterSwitching && !filterLoading) {
							}
						}
					});
					filterFragment.setActionListener(new BaseCameraFragment.FilterActionListener() {
						@Override
						public void onExpand() {
							animateOkButton(true);
						}

						@Override
						public void onExpandEnd() {
							filterLoading = false;
						}

						@Override
						public void onCollapse() {
							animateOkButton(false);
						}

						@Override
						public void onCollapseEnd() {
							filterSwitching = false;
						}

						@Override
						public void onSlideStart() {
						}

						@Override
						public void onSlideEnd() {
						}
					});
					filterFragment.setSeekListener(new FilterEditFragment.OnSeekEndListener() {
						@Override
						public void onSeekEnd() {
						}
					});
					filterFragment.setCloseListener(new BaseCameraFragment.FilterCloseListener() {
						@Override
						public void onClose() {
							if (filterManager != null) {
								// Exposure stays enabled from opening the panel until it is
								// closed.
								filterManager.setExposureEnabled(false);
							}
						}
					});
					if (filterManager != null) {
						filterManager.setExposureEnabled(true);
					}

					rootLayout.findViewById(R.id.ly_edit_filter_fragment).bringToFront();
					ft.replace(R.id.ly_edit_filter_fragment, filterFragment, tag);
					ft.commitAllowingStateLoss();
					break;
				case "frag_guide":
					// The guide is shown only once until it is dismissed, and any older guide is
					// dropped first. commitNowAllowingStateLoss attaches it before this method
					// returns.
					if (!guideShown) {
						guideShown = true;
						if (guideFragment != null && guideFragment.isAdded()) {
							guideFragment.dismiss(false);
							guideFragment = null;
						} else if (guideFragment != null) {
							guideFragment = null;
						}
						guideFragment = new GuideFragment();
						final RelativeLayout guideLayer = (RelativeLayout) rootLayout.findViewById(R.id.ly_fragment_guide);
						guideFragment.setDismissListener(new GuideFragment.GuideDismissListener() {
							@Override
							public void onDismiss(boolean touched) {
								if (guideLayer != null) {
									guideLayer.setVisibility(View.GONE);
								}
							}
						});

						guideLayer.setVisibility(View.VISIBLE);
						guideLayer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A tap on the layer closes the guide, and guideShown is cleared
								// only if dismiss reports success.
								if (guideFragment != null && guideFragment.dismiss()) {
									guideShown = false;
									guideLayer.setOnTouchListener(null);
								}
							}
						});
						ft.replace(R.id.ly_fragment_guide, guideFragment, tag);
						ft.commitNowAllowingStateLoss();
					}
					break;
			}
		}
	}

	public void rotateIcons(float targetRotation) {
		rotateButtons(targetRotation, true);
	}

	/**
	 * With anim false the duration is 0, so the rotation applies at once; otherwise it takes 250
	 * ms. The filter panel rotates too while it is shown.
	 */
	public void rotateButtons(float targetRotation, boolean anim) {
		int duration = 250;
		if (!anim) {
			duration = 0;
		}

		if (filterLabel != null) {
			filterLabel.animate().setDuration(duration).rotation(targetRotation);
		}
		if (deleteLabel != null) {
			deleteLabel.animate().setDuration(duration).rotation(targetRotation);
		}
		if (shareLabel != null) {
			shareLabel.animate().setDuration(duration).rotation(targetRotation);
		}
		if (contentInfoButton != null) {
			contentInfoButton.animate().setDuration(duration).rotation(targetRotation);
		}

		if (isFilterShowing()) {
			filterFragment.animateRotation((int) targetRotation, duration);
		}
	}

	/**
	 * Read from the arguments only when a nav function is given. It lets clicks through before a
	 * reload and makes message 5859 apply the nav function in pager mode.
	 */
	private boolean isFirstUse = false;

	/**
	 * In album mode only, makes the GL view visible and opaque.
	 */
	private void showGpuImage() {
		if (fromAlbum && gpuImageView != null) {
			Logger.debug("gpuimage visible");
			((View) gpuImageView).setVisibility(View.VISIBLE);
			((View) gpuImageView).setAlpha(1f);
		}
	}

	/**
	 * Clearing shaderDataSet lets the next surface message or load upload a bitmap again.
	 */
	public void hideGpuImage() {
		Logger.debug("jayden hide?");
		if (fromAlbum && gpuImageView != null) {
			shaderDataSet = false;
			((View) gpuImageView).setAlpha(0f);
		}
	}

	/**
	 * In album mode only, recycles the shared bitmap, clears the upload and load flags and resets
	 * the view's image. The AppState reference is left in place, and readers in this class test
	 * isRecycled before use.
	 */
	public void releaseGpuImage() {
		if (fromAlbum && gpuImageView != null) {
			Logger.debug("kang gpuimage gone");
			if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
				AppState.lastBitmap.recycle();
			}
			shaderDataSet = false;
			bitmapLoaded = false;
			((GLTextureBase) gpuImageView).resetImage();
			((View) gpuImageView).setAlpha(0f);
		}
	}

	public void releaseGpuView() {
		if (gpuImageView != null) {
			Logger.debug("kang gpuimage releaseGPUImage");
			gpuImageView.destroy();
		}
	}

	/**
	 * Returns true when the press was handled here and false when the caller should carry on with
	 * its own back handling. Filter-experience mode, finishing outside the pager and leaving after
	 * a delete are checked first. The rest runs only with no spinner and, in the pager, no fade
	 * running; otherwise the press is swallowed.
	 */
	public boolean handleBack() {
		boolean result = true;

		if (filterExperience && backAction != null) {
			backAction.run();
		} else if (!inPager && navFunction != null && getActivity() != null) {
			getActivity().finish();
		} else if (inPager && exitAfterDelete) {
			releaseFilterAndGuide();
			releaseEdit();
			exitAfterDelete = false;
			result = false;
		} else if ((progressBar == null || progressBar.getVisibility() != View.VISIBLE) && (!animating || !inPager)) {
			Logger.debug("kang ");
			// An open guide is closed, and nothing else happens.
			if (isGuideShowing()) {
				guideFragment.dismiss();
				guideFragment = null;
				guideShown = false;
			} else {
				boolean filterBack;
				if (isFilterShowing()) {
					// The panel may consume the press itself. If not, filter mode ends: the plain
					// shader is restored, the panel hidden, and restoreAfterFilter runs below.
					boolean consumed = filterFragment.handleBackPress();
					if (consumed) {
						return consumed;
					}
					Logger.debug("filter mode exit");
					filterSwitching = true;
					if (gpuImageView != null) {
						gpuImageView.setShader(new CameraEngineView(new Filter()));
					}
					filterReady = false;
					bottomLayout.setVisibility(View.VISIBLE);
					filterFragment.hide();
					filterPending = true;
					filterBack = true;
				} else {
					// Otherwise, in order: close the delete strip, absorb one press while unsaved,
					// leave after a baked filter (returning inPager), finish outside the pager,
					// or, in the pager, free everything and return false.
					if (deleteConfirmShown) {
						animateDeleteConfirm(false);
						return result;
					}
					Logger.debug("kang4 " + saved);
					if (!saved) {
						saved = true;
						return result;
					}
					if (filterApplied) {
						Logger.debug("jayden back to pager");
						if (listener != null) {
							listener.onEnd();
						}
						filterApplied = false;
						filterPending = false;
						releaseGpuImage();
						result = inPager;
						return result;
					}
					if (!inPager) {
						if (getActivity() != null) {
							getActivity().finish();
						}
						return result;
					}
					if (bottomLayout != null) {
						Logger.debug("kang5 ");
						rootView.setVisibility(View.INVISIBLE);
						bottomLayout.setVisibility(View.INVISIBLE);
						if (AppState.lastBitmap != null) {
							if (!AppState.lastBitmap.isRecycled()) {
								AppState.lastBitmap.recycle();
							}
							AppState.lastBitmap = null;
						}
						releaseGpuImage();
						releaseFilterAndGuide();
						finishEdit();
					}
					filterBack = false;
				}

				if (filterBack) {
					restoreAfterFilter();
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Settles the flags after leaving filter mode. If the panel still counts as shown and no
	 * filter was baked, the listener's onEnd runs and the view is released. A baked filter only
	 * clears filterPending. In album mode, a pending filter also ends editing.
	 */
	private void restoreAfterFilter() {
		Logger.debug("jayden back!!!!!! : " + filterPending + " / " + filterApplied + " / " + savingFlag);

		if (isFilterShowing()) {
			if (!filterApplied) {
				if (listener != null) {
					listener.onEnd();
				}
				releaseGpuImage();
			}
			if (isFilterShowing()) {
				filterReady = false;
			}

			filterPending = false;
		} else if (filterApplied) {
			if (filterPending) {
				filterPending = false;
			}
		} else if (fromAlbum && filterPending) {
			filterPending = false;
			if (listener != null) {
				listener.onEnd();
			}
			releaseGpuImage();
		}
	}

	/**
	 * Clears readiness so that the next applyEditMode tests again, drops the ready listener and
	 * unregisters from the filter manager, all before the base class runs.
	 */
	@Override
	public void releaseEdit() {
		readyToShow = false;
		filterApplied = false;
		AppState.isResized = false;
		readyListener = null;
		if (filterManager != null) {
			filterManager.removeChangeListener(filterCallback);
		}
		super.releaseEdit();
	}

	/**
	 * Does the same reset as releaseEdit, but the filter listener stays registered.
	 */
	@Override
	public void finishEdit() {
		readyToShow = false;
		filterApplied = false;
		AppState.isResized = false;
		readyListener = null;
		super.finishEdit();
	}

	/**
	 * Only fragments that are not detached are released.
	 */
	private void releaseFilterAndGuide() {
		if (filterFragment != null && !filterFragment.isDetached()) {
			filterFragment.release();
			filterFragment = null;
		}
		if (guideFragment != null && !guideFragment.isDetached()) {
			guideFragment.dismiss(false);
			guideFragment = null;
		}
	}

	/**
	 * Reads only the bounds. A side of exactly 512 marks the file as preview-sized, and callers
	 * refuse such files with releaseEdit. An unreadable file gives -1 sides and passes.
	 */
	protected boolean isPreviewSized(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth == 512 || o.outHeight == 512;
	}

	/**
	 * Shrinks a bitmap with a side over EngineConfig.maxImageSize (3000 when that is 0) to
	 * 1080/1536 of the limit, scaling by width when width is over, else by height. With limit 3000
	 * the target is 2109; 4000x3000 then scales by about 0.527, and each side is truncated and
	 * made even, ending at 2108x1580. The input is recycled after the native library takes it.
	 */
	private Bitmap resizeBitmap(Bitmap b) {
		if (b != null) {
			int MAX_DIM = EngineConfig.maxImageSize;
			if (MAX_DIM == 0) {
				MAX_DIM = 3000;
			}
			int originalW = b.getWidth();
			int originalH = b.getHeight();

			if (originalW > MAX_DIM || originalH > MAX_DIM) {
				int cropSize = (int) (MAX_DIM * (float) 1080 / 1536);

				float scale;
				if (originalW > MAX_DIM) {
					scale = (float) cropSize / originalW;
				} else {
					scale = (float) cropSize / originalH;
				}
				Logger.debug("GGGG checkNResizeBitmap resized bitmap before " + originalW + " " + originalH + " after : " + originalW * scale + " " + originalH * scale);
				ImageNativeLibrary nativeLibrary = new ImageNativeLibrary(b);
				b.recycle();
				AppCleaner.clean();
				int requiredW = (int) (originalW * scale);
				if (requiredW % 2 == 1) {
					requiredW -= 1;
				}
				int requiredH = (int) (scale * originalH);
				if (requiredH % 2 == 1) {
					requiredH -= 1;
				}
				nativeLibrary.scaleBitmap(requiredW, requiredH, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);

				b = nativeLibrary.getBitmap();
				Logger.debug("GGGG checkNResizeBitmap resized bitmap result " + (b != null));
			}
		}
		return b;
	}

	/**
	 * Only the three plain rotations map to degrees; normal, flipped, transposed or missing
	 * orientation all give 0.
	 */
	private int getRotationDegrees(ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotation = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
		}
		return rotation;
	}

	/**
	 * A null or recycled bitmap, a missing URI or a preview-sized file goes to releaseEdit.
	 * Otherwise the size is recorded and a reload is asked for; when the view exists, the labels
	 * are rotated back and the delete strip closes. The shared bitmap is dropped so that the next
	 * load decodes it from the URI again.
	 */
	public void onBitmapChanged(Bitmap editBitmap) {
		if (editBitmap == null || editBitmap.isRecycled()) {
			releaseEdit();
			return;
		}

		if (AppState.lastImageUri == null) {
			releaseEdit();
		} else if (isPreviewSized(AppState.lastImageUri.getPath())) {
			releaseEdit();
		} else {
			imageSize = new int[2];
			imageSize[0] = editBitmap.getWidth();
			imageSize[1] = editBitmap.getHeight();
			needReload = true;

			Logger.debug("kang " + editBitmap.getWidth() + " " + editBitmap.getHeight() + " " + isViewReady);

			if (isViewReady) {
				rotateButtons((int) initialRotation, false);
				if (deleteConfirmShown) {
					animateDeleteConfirm(false);
				}
			}
			reloadRequested = false;

			if (AppState.lastBitmap != null) {
				if (!AppState.lastBitmap.isRecycled()) {
					AppState.lastBitmap.recycle();
				}
				AppState.lastBitmap = null;
			}
		}
	}

	private void loadWithoutCallback() {
		loadExternalImage(null);
	}

	private void loadExternalImage(final LoadCallback callback) {
		// Only album-mode callers load anything here. In any other mode, or with no picture or view
		// to load into, the callback is cancelled at once.
		if (fromAlbum) {
			// Album listeners learn that a load has started before any check can cancel it.
			if (listener != null) {
				listener.onStart();
			}

			if (AppState.lastImageUri != null && isViewReady) {
				// A load still running is disposed, which makes its decode stop at its next check.
				if (externalLoadTask != null && !externalLoadTask.isDisposed()) {
					Logger.debug("from extern exist task cancel try : ");
					externalLoadTask.dispose();
				}
				if (!isPreviewSized(AppState.lastImageUri.getPath())) {

					Logger.debug("from extern");

					// Results arrive on the main thread and are ignored once the view is gone.
					// Failure hides the root, shows a toast and cancels the callback. Success
					// uploads the bitmap when the surface is ready and nothing is uploaded,
					// records its size and applies the edit mode before onDone.
					externalLoadTask = new DisposableObserver() {
						@Override
						public void onNext(Object o) {
							handleResult((Boolean) o);
						}

						public void handleResult(Boolean loaded) {
							Logger.debug("roakkk interval onNext " + loaded + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
							if (isViewReady) {
								if (!loaded) {
									hideRoot();
									if (getActivity() != null) {
										showToast(getString(R.string.fail_load_external_picture), 700, false);
									}
									if (progressBar != null) {
										progressBar.setVisibility(View.INVISIBLE);
									}
									if (callback != null) {
										callback.onCancel();
									}
								} else {
									Logger.debug("");
									checkImageSize();
									if (!fromAlbum) {
										onImageLoaded(AppState.lastImageUri);
									} else {
										if (surfaceReady && !shaderDataSet) {
											gpuImageView.setImageFull(AppState.lastBitmap, handler, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);
										}
										if (editBitmapSize == null && AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
											editBitmapSize = new int[2];
											editBitmapSize[0] = AppState.lastBitmap.getWidth();
											editBitmapSize[1] = AppState.lastBitmap.getHeight();
										}

										bitmapLoaded = true;
										applyEditMode();
									}
									if (callback != null) {
										callback.onDone();
									}
								}
							}
						}

						@Override
						public void onError(Throwable e) {
						}

						@Override
						public void onComplete() {
							Logger.debug("roakkk interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
						}
					};
					if (callback != null && !fromAlbum && progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// Decoding runs on an io thread. The source emits only if its observer is
					// still live when subscribed, so a task disposed before it starts emits
					// nothing.
					Observable.create(new ObservableOnSubscribe<Boolean>() {
						@Override
						public void subscribe(ObservableEmitter<Boolean> emitter) {
							if (externalLoadTask != null && !externalLoadTask.isDisposed()) {
								emitter.onNext(decodeIntoEditor(externalLoadTask));
								emitter.onComplete();
							}
						}
					}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(externalLoadTask);
				} else {
					// Preview-sized files, and a missing URI or view, call releaseEdit and cancel
					// the callback.
					releaseEdit();
					if (callback != null) callback.onCancel();
				}
			} else {
				releaseEdit();
				if (callback != null) callback.onCancel();
			}

		} else if (callback != null) {
			callback.onCancel();
		}
	}

	/**
	 * Returns true once AppState.lastBitmap holds the new picture, and recycles the old shared
	 * bitmap first. The source is the file at AppState.videoPath when that is set, else the
	 * content at AppState.lastImageUri. The source is opened twice: once for bounds, once to
	 * decode.
	 */
	private boolean decodeIntoEditor(DisposableObserver task) {
		boolean result = false;
		try {
			if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
				AppState.lastBitmap.recycle();
			}
			Logger.debug("setEditImgFromUri pre : " + AppState.lastImageUri + " " + AppState.videoPath);
			InputStream inputStream = null;
			if (AppState.videoPath != null) {
				inputStream = new FileInputStream(AppState.videoPath);
			} else {
				inputStream = getActivity().getContentResolver().openInputStream(AppState.lastImageUri);
			}

			// Each disposal check releases what exists so far and returns false.
			if (task != null && task.isDisposed()) {
				if (inputStream != null) {
					inputStream.close();
				}
				return false;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			if (inputStream != null) {
				inputStream.close();
			}
			Logger.debug("setEditImgFromUri pre : " + options.outWidth + " " + options.outHeight + " " + EngineConfig.maxImageSize);

			if (AppState.videoPath != null) {
				inputStream = new FileInputStream(AppState.videoPath);
			} else {
				inputStream = getActivity().getContentResolver().openInputStream(AppState.lastImageUri);
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inMutable = true;
			decodeOptions.inPreferQualityOverSpeed = true;

			// A side at or over the limit (4000 when EngineConfig gives 0) halves both sides by
			// sampling; for example, 6000x4000 decodes as 3000x2000.
			int maxAllow = EngineConfig.maxImageSize;
			if (maxAllow == 0) {
				maxAllow = 4000;
			}

			if (options.outWidth >= maxAllow || options.outHeight >= maxAllow) {
				Logger.debug("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + EngineConfig.maxImageSize);
				decodeOptions.inSampleSize = 2;
			}

			Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, decodeOptions);

			if (inputStream != null) {
				inputStream.close();
			}

			if (task != null && task.isDisposed()) {
				if (decoded != null && !decoded.isRecycled()) {
					decoded.recycle();
				}
				return false;
			}

			// resizeBitmap may shrink the result further. Odd sides are then trimmed by one; for
			// example, a 1001x750 picture becomes 1000x750.
			Bitmap output = resizeBitmap(decoded);

			if (output.getWidth() % 2 != 0 || output.getHeight() % 2 != 0) {
				Logger.debug("setEditImgFromUri size % 2 is not , resizing");
				output = Bitmap.createScaledBitmap(output, output.getWidth() - (output.getWidth() % 2), output.getHeight() - (output.getHeight() % 2), false);
			}

			if (task != null && task.isDisposed()) {
				if (decoded != null && !decoded.isRecycled()) {
					decoded.recycle();
				}
				if (output != null && !output.isRecycled()) {
					output.recycle();
				}
				AppCleaner.clean();
				return false;
			}
			try {
				Logger.debug("setEditImgFromUri post : " + output.getWidth() + " " + output.getHeight());

				ExifInterface exifInterface = null;
				// EXIF is read from the same file, or from the URI's path. An IOException keeps
				// the unrotated bitmap; any other exception fails the whole decode.
				if (AppState.videoPath != null) {
					exifInterface = new ExifInterface(AppState.videoPath);
				} else {
					exifInterface = new ExifInterface(AppState.lastImageUri.getPath());
				}

				if (exifInterface != null) {
					int rotation = getRotationDegrees(exifInterface);
					// Rotation is done natively. `output` is recycled and nulled right after the
					// hand-off, and the rotated result becomes the shared bitmap.
					if (rotation != 0) {
						ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(output);

						output.recycle();
						output = null;
						AppCleaner.clean();

						switch (rotation) {
							case 90:
								imageNativeLibrary.rotateClockwise90();
								break;
							case 180:
								imageNativeLibrary.rotate180();
								break;
							case 270:
								imageNativeLibrary.rotateCounterClockwise90();
								break;
						}
						AppState.lastBitmap = imageNativeLibrary.getBitmap();
					} else {
						AppState.lastBitmap = output;
					}
				}
			} catch (IOException e) {
				AppState.lastBitmap = output;
			}
			result = true;
		} catch (Exception e) {
			Logger.debug("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
		}
		return result;
	}

	/**
	 * Returns false, after releaseEdit, for a null or preview-sized URI. Before the view exists
	 * the URI is only stored, and onViewCreated loads it. Otherwise the decode starts and true is
	 * returned at once; a later failure shows a toast instead.
	 */
	public boolean loadImageUri(Uri mediaUri) {
		if (mediaUri == null) {
			releaseEdit();
			return false;
		}
		if (!isViewReady) {
			requestPreLoadingUri = mediaUri;
		} else {
			if (isPreviewSized(mediaUri.getPath())) {
				releaseEdit();
				return false;
			} else {
				AppState.lastImageUri = mediaUri;
				// needReload stays false until onImageLoaded, so the pager ignores clicks in the
				// meantime.
				needReload = false;

				if (imageLoadTask != null && !imageLoadTask.isDisposed()) {
					Logger.debug("setImage cancel try : ");
					imageLoadTask.dispose();
				}
				imageLoadTask = new DisposableObserver() {
					@Override
					public void onNext(Object o) {
						handleResult((Boolean) o);
					}

					public void handleResult(Boolean loaded) {
						Logger.debug("roakkk setImage onNext " + loaded + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
						if (!isViewReady) {
							return;
						}
						if (!loaded) {
							hideRoot();
							if (getActivity() != null) {
								showToast(getString(R.string.fail_load_external_picture), 700, false);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.INVISIBLE);
							}
						} else {
							Logger.debug("");
							checkImageSize();
							// Non-album results go through onImageLoaded. Album results are
							// uploaded here when the surface is ready, then marked loaded.
							if (!fromAlbum) {
								onImageLoaded(AppState.lastImageUri);
							} else {
								if (surfaceReady && !shaderDataSet) {
									gpuImageView.setImageFull(AppState.lastBitmap, handler, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);
								}

								if (editBitmapSize == null && AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
									editBitmapSize = new int[2];
									editBitmapSize[0] = AppState.lastBitmap.getWidth();
									editBitmapSize[1] = AppState.lastBitmap.getHeight();
								}

								bitmapLoaded = true;

								applyEditMode();
							}
						}
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
						Logger.debug("roakkk setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
					}
				};

				Observable.create(new ObservableOnSubscribe<Boolean>() {
					@Override
					public void subscribe(ObservableEmitter<Boolean> emitter) {
						if (imageLoadTask != null && !imageLoadTask.isDisposed()) {
							emitter.onNext(decodeIntoEditor(imageLoadTask));
							emitter.onComplete();
						}
					}
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoadTask);
			}
		}
		return true;
	}

	/**
	 * The picture came from a stored file, so it counts as saved and shareable as is, and
	 * lastSavedUri points at it for share and delete.
	 */
	private void onImageLoaded(Uri imageUri) {
		lastSavedUri = imageUri;

		saved = true;
		AppState.isResized = true;
		sharePending = false;
		showBitmap(AppState.lastBitmap);
		if (editBitmapSize == null && AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
			editBitmapSize = new int[2];
			editBitmapSize[0] = AppState.lastBitmap.getWidth();
			editBitmapSize[1] = AppState.lastBitmap.getHeight();
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		needReload = true;

		AppCleaner.clean();
	}

	/**
	 * Setting needReload lets clicks through, and an open delete strip closes.
	 */
	public void setVideoUri(Uri outputUri, boolean ready) {
		videoUri = outputUri;
		videoReady = ready;
		needReload = true;

		if (deleteConfirmShown) {
			animateDeleteConfirm(false);
		}
		Logger.debug("jayden : " + videoUri + " / " + videoReady);
	}

	/**
	 * Uploads at once if the surface is ready and nothing is uploaded yet; otherwise message 5859
	 * does it later. A null or recycled bitmap leads to releaseEdit.
	 */
	private void showBitmap(Bitmap imgBitmap) {
		if (imgBitmap != null && !imgBitmap.isRecycled()) {
			if (surfaceReady && !shaderDataSet) {
				Logger.debug("gpuimage set data imme");
				if (gpuImageView != null) {
					shaderDataSet = true;
					gpuImageView.setImageFull(imgBitmap, handler, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);

					if (!fromAlbum) {
						((View) gpuImageView).setAlpha(1f);
						((View) gpuImageView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					}
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
			rotateButtons((int) initialRotation, false);

			if (!inPager && progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			applyEditMode();
		} else {
			releaseEdit();
		}
	}

	public boolean isResultFlagSet() {
		return resultFlag;
	}

	/**
	 * Also true after onApplied while filterReady holds, even when the fragment is not visible.
	 */
	protected boolean isFilterShowing() {
		return filterFragment != null && (filterFragment.isVisible() || filterReady);
	}

	protected boolean isGuideShowing() {
		return guideFragment != null && (guideFragment.isVisible() || guideShown);
	}

	/**
	 * Fades the toast in over 400 ms, holds it for the given milliseconds, then fades it out over
	 * 500 ms and hides it. Success and failure get different backgrounds. Any exception, such as a
	 * missing toast view, is only logged.
	 */
	public void showToast(String text, int millisecond, boolean isSuccess) {
		try {
			toastView.setText(text);
			toastView.bringToFront();

			if (isSuccess) {
				toastView.setBackgroundColor(0xccd2dd3c);
			} else {
				toastView.setBackgroundColor(0xccff2222);
			}

			AnimationBuilder.with(AnimationType.FadeIn).duration(400).listener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					toastView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					AnimationBuilder.with(AnimationType.FadeOut).duration(500).delay(millisecond).listener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							toastView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					}).start(toastView);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			}).start(toastView);
		} catch (Exception e) {
			Logger.debug("error : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Camera pictures split the width across three buttons, for example 1080 / 3 = 360 before
	 * scaling. Otherwise the filter button is hidden, and delete and share get 540 each.
	 */
	private void layoutBottomButtons() {
		if (fromCamera) {
			int buttonWidth = (int) layoutScaler.scale(AppState.screenSize.x / 3f);
			ScreenLayout.applyViewWidths(buttonWidth, filterButton, deleteButton, shareButton);
		} else {
			int buttonWidth = (int) layoutScaler.scale(AppState.screenSize.x / 2f);
			filterButton.setVisibility(View.GONE);
			ScreenLayout.applyViewWidths(buttonWidth, deleteButton, shareButton);
		}
	}

	/**
	 * Animates the cancel button from its current width to half the screen (show) or to the full
	 * width (hide) over 250 ms, with back disabled meanwhile.
	 */
	private void animateDeleteConfirm(final boolean show) {
		if (cancelButton != null) {
			final ValueAnimator animator;
			if (show) {
				animator = ValueAnimator.ofFloat(cancelButton.getWidth(), AppState.screenSize.x / 2);
			} else {
				animator = ValueAnimator.ofFloat(cancelButton.getWidth(), AppState.screenSize.x);
			}
			final int navbarOffset = !canShowBottomBar() ? (int) ScreenLayout.getInstance(getActivity()).scale(50f) : 0;

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					if (cancelButton != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
						lp.width = (int) value;
						cancelButton.setLayoutParams(lp);
					}
					if (okButton != null) {
						// OK's alpha is (W - value) / (W / 2): 1 when cancel is half as wide as
						// the screen, 0 at full width.
						float alphaValue = (AppState.screenSize.x - value) / (AppState.screenSize.x / 2);
						okButton.setAlpha(alphaValue);
					}
					if (confirmDeleteLayout != null) {
						// The strip rises by that same fraction of the area height. For example,
						// with W 1080 and an area of 1620, a value of 810 gives 0.5 and a rise of
						// 810.
						float range = (AppState.screenSize.x - value) / (AppState.screenSize.x / 2) * (AppState.screenSize.y - AppState.bottomHeight);
						confirmDeleteLayout.setY(AppState.screenSize.y - AppState.bottomHeight - navbarOffset - range);
					}
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					// A cancelled animator also calls onAnimationEnd; removing the listeners here
					// keeps the finishing code from running a second time.
					super.onAnimationCancel(animation);
					if (show) {
						deleteConfirmShown = true;
					} else {
						if (confirmDeleteLayout != null) {
							confirmDeleteLayout.setVisibility(View.GONE);
						}
						deleteConfirmShown = false;
					}
					deleteConfirmShown = show;
					setBackEnabled(true);
					animation.removeAllListeners();
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (show) {
						deleteConfirmShown = true;
					} else {
						if (confirmDeleteLayout != null) {
							confirmDeleteLayout.setVisibility(View.GONE);
						}
						deleteConfirmShown = false;
					}
					deleteConfirmShown = show;
					setBackEnabled(true);
					animation.removeAllListeners();
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (okButton != null) {
						if (okIcon != null) {
							okIcon.setImageResource(R.drawable.album_btn_ok);
						}
						if (show) {
							okButton.setVisibility(View.VISIBLE);
						} else {
							okButton.setVisibility(View.GONE);
						}
					}
					if (confirmDeleteLayout != null && show) {
						confirmDeleteLayout.setVisibility(View.VISIBLE);
					}
					setBackEnabled(false);
				}
			});
			animator.setDuration(250);
			animator.start();
		}
	}

	/**
	 * Runs the same width and alpha animation without the strip and with the save icon; it is
	 * skipped in filter-experience mode.
	 */
	private void animateOkButton(final boolean show) {
		if (filterExperience) {
			return;
		}

		if (cancelButton != null) {
			final ValueAnimator animator;
			if (show) {
				animator = ValueAnimator.ofFloat(cancelButton.getWidth(), AppState.screenSize.x / 2);
			} else {
				animator = ValueAnimator.ofFloat(cancelButton.getWidth(), AppState.screenSize.x);
			}

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					if (cancelButton != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
						lp.width = (int) value;
						cancelButton.setLayoutParams(lp);
					}
					if (okButton != null) {
						float alphaValue = (AppState.screenSize.x - value) / (AppState.screenSize.x / 2);
						okButton.setAlpha(alphaValue);
					}
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					setBackEnabled(true);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					setBackEnabled(true);
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (okButton != null) {
						if (okIcon != null) {
							okIcon.setImageResource(R.drawable.edit_btn_save);
						}

						if (show) {
							okButton.setVisibility(View.VISIBLE);
						} else {
							okButton.setVisibility(View.GONE);
						}
					}
					setBackEnabled(false);
				}
			});
			animator.setDuration(250);
			animator.start();
		}
	}

	/**
	 * In album mode the target is the picture in view, and without a target nothing happens. The
	 * delete runs on a new thread, while goBack is called at once.
	 */
	private void deleteImage() {
		if (getActivity() != null) {
			final ActivityAlbum album = getActivity() instanceof ActivityAlbum ? (ActivityAlbum) getActivity() : null;
			if (album != null) {
				// in the album the picture deleted is the one in view
				lastSavedUri = AppState.lastImageUri;
			}
			if (lastSavedUri == null) {
				Logger.debug("Error : Delete failed (mLastSavedUri is null");
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (lastSavedUri == null) {
						Logger.debug("Error : Delete failed (mLastSavedUri is null");
					} else {
						try {
							// A path that exists as a file is deleted through its MediaStore row
							// matching that path; otherwise the URI itself is handed to the
							// resolver. Failures are only logged.
							if (new File(lastSavedUri.getPath()).exists()) {
								String[] selectionArgs = new String[]{lastSavedUri.getPath()};
								getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", selectionArgs);
								getActivity().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
							} else {
								getActivity().getContentResolver().delete(lastSavedUri, null, null);
								getActivity().getContentResolver().notifyChange(lastSavedUri, null);
							}
						} catch (Exception ex) {
							Logger.debug("Error : Delete failed " + ex.getMessage());
						}
						if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
							AppState.lastBitmap.recycle();
							AppState.lastBitmap = null;
						}
						if (album != null) {
							// the grid and the detail load the rest once the picture is gone
							album.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									album.refreshAlbums();
									album.refreshDetail();
								}
							});
						}
					}
				}
			}).start();
			// Outside album mode, the next back press in the pager tears the editor down.
			if (!fromAlbum) {
				exitAfterDelete = true;
			}
			((BaseActivity) getActivity()).goBack();
		}
	}

	/**
	 * Camera pictures with a URI are shared directly. Without one, a picture not yet saved is
	 * saved first with sharePending set, and a saved one is shared from lastSavedUri. Videos use
	 * shareVideo, and other origins do nothing.
	 */
	private void shareCurrent() {
		if (fromCamera) {
			if (!AppState.isResized) {
				if (AppState.lastImageUri != null) {
					shareUri(AppState.lastImageUri);
				} else {
					sharePending = true;
					saveWithProgress();
				}
			} else {
				if (AppState.lastImageUri != null) {
					shareUri(AppState.lastImageUri);
				} else {
					shareImage();
				}
			}
		} else if (fromVideo) {
			shareVideo();
		}
	}

	/**
	 * Marks readiness in either of two cases: the bitmap is loaded into a live view and a reload
	 * was asked for, or, outside the pager, the surface holds an upload. && binds tighter than ||,
	 * so these are separate tests. The nav function is applied on each call made before readiness.
	 */
	private void applyEditMode() {
		if (readyToShow) {
			return;
		}
		if (AppState.lastBitmap != null && gpuImageView != null && bitmapLoaded && needReload || !inPager && surfaceReady && shaderDataSet) {
			readyToShow = true;
		}
		if (navFunction != null) {
			if (navFunction.equalsIgnoreCase("filter")) {
				onClickRipple(filterButton);
			} else if (navFunction.equalsIgnoreCase("filter_experience")) {
				// Filter-experience mode opens the panel, hides info and OK, and centres cancel.
				filterExperience = true;
				if (filterExperienceText != null) {
					filterExperienceText.setVisibility(View.VISIBLE);
				}
				onClickRipple(filterButton);
				if (contentInfoButton != null) {
					contentInfoButton.setVisibility(View.GONE);
				}
				if (okButton != null) {
					okButton.setVisibility(View.GONE);
				}
				if (cancelButton != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					cancelButton.setLayoutParams(lp);
				}
			}
		}
	}

	/**
	 * In album mode or outside the pager, the spinner shows and reloadRequested is set; in the
	 * pager only the save runs.
	 */
	private void saveWithProgress() {
		if (fromAlbum || !inPager) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			reloadRequested = true;
			saveImageNow();
			filterApplied = false;
			AppState.isResized = true;
		} else {
			saveImageNow();
		}
	}

	/**
	 * Resolves AppState.videoPath to its MediaStore URI first. In the pager outside album mode
	 * nothing is written and only the spinner is hidden; otherwise a live shared bitmap is needed.
	 */
	private void saveEditedFile() {
		if (AppState.videoPath != null) {
			lastSavedUri = getMediaUri(AppState.videoPath);
		}

		if (!fromAlbum && inPager) {
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			Logger.debug("start " + (AppState.lastBitmap != null && AppState.lastBitmap.isRecycled()));
			if (AppState.lastBitmap == null || AppState.lastBitmap.isRecycled()) {
				Logger.e("TAG", "!#!# C.imgBitmap is null");
				return;
			}

			long datetaken = System.currentTimeMillis();
			Logger.debug("datataken : " + datetaken);
			// Outside the pager the target comes from AppState.lastVideoUri: its path, its file
			// name as share text and the timestamp as source name. If MediaStore has a row for
			// that path, the row's id becomes AppState.selectedIndex.
			if (!inPager) {
				File fromFile = new File(AppState.lastVideoUri.getPath());
				AppState.videoPath = fromFile.getPath();
				AppState.shareText = fromFile.getName();
				AppState.sourceName = String.valueOf(datetaken);
				ContentResolver cr = getContext().getContentResolver();
				String filePath = Uri.parse(fromFile.getPath()).getPath();
				Cursor cur = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Images.Media.DATA + " = ?", new String[]{filePath}, null);

				if (cur != null && cur.getCount() > 0) {
					cur.moveToNext();
					AppState.selectedIndex = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
				}
			}
			imageSaver.saveToAlbum(getActivity(), datetaken, AppState.lastBitmap, getActivity().getContentResolver(), AppState.locationEnabled ? AppState.lastLocation : null, AppState.videoPath, AppState.shareText, AppState.sourceName);
		}
	}

	/**
	 * With no view or no live bitmap, onUriAndBitmapReady is posted with a null URI, so the
	 * failure takes the same path as a finished save. With no handler, nothing is posted.
	 */
	private void saveImage() {
		Logger.debug("saveImage start " + (AppState.lastBitmap != null && AppState.lastBitmap.isRecycled()));
		if (gpuImageView == null) {
			Logger.e("TAG", "!#!# saveImage() mGPUImageView is null");
			if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					onUriAndBitmapReady(null, AppState.lastBitmap);
				}
			});
		} else if (AppState.lastBitmap == null || AppState.lastBitmap.isRecycled()) {
			Logger.e("TAG", "!#!# saveImage() C.imgBitmap is null");
			if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					onUriAndBitmapReady(null, AppState.lastBitmap);
				}
			});
		} else {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			long datetaken = System.currentTimeMillis();
			String fileName = ImageSaver.createImageName(datetaken);
			Logger.debug("datataken : " + datetaken);
			// Names ending in neither .png nor .jpg get .jpg appended.
			if (fileName != null && !fileName.isEmpty() && !fileName.endsWith(".png") && !fileName.endsWith(".jpg")) {
				fileName = fileName + ".jpg";
			}

			// Location goes in only when it is enabled.
			if (AppState.locationEnabled) {
				imageSaver.saveImage(AppState.lastBitmap, getActivity().getContentResolver(), fileName, datetaken, AppState.lastLocation, AppState.galleryPath, fileName, EditFragment.this);
			} else {
				imageSaver.saveImage(AppState.lastBitmap, getActivity().getContentResolver(), fileName, datetaken, null, AppState.galleryPath, fileName, EditFragment.this);
			}
			AppCleaner.clean();
		}

	}

	private void saveImageNow() {
		saveImage();
	}

	@Override
	public void onBitmapReady(Bitmap b) {

	}

	/**
	 * Makes sure MediaStore has a row for the file: it looks the file up by DATA path and, if
	 * there is no row and the file exists, inserts one. Exceptions are printed and ignored.
	 */
	private void ensureMediaEntry(Uri imageUri) {
		if (imageUri != null) {
			try {
				File imageFile = new File(imageUri.getPath());

				ContentResolver cr = getContext()
						.getContentResolver();
				Cursor cursor = cr
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.ImageColumns._ID},
								MediaStore.Images.ImageColumns.DATA + "=? ",
								new String[]{imageFile.getPath()}, null);
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					@SuppressWarnings("unused")
					Uri uri = Uri.withAppendedPath(
							Uri.parse("content://media/external/images/media"), ""
									+ id);
				} else {
					if (imageFile.exists()) {
						ContentValues cv = new ContentValues();
						cv.put(MediaStore.Images.Media.DATA, imageFile.getPath());
						getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the content URI of the row for this path, its id appended to the external images
	 * collection. If there is no row, it inserts one for an existing file and returns that. It
	 * returns null for a null path, a missing file or an exception.
	 */
	private Uri getMediaUri(String imagePath) {
		Uri mediaUri = null;
		if (imagePath != null) {
			try {
				File imageFile = new File(imagePath);

				ContentResolver cr = getContext()
						.getContentResolver();
				Cursor cursor = cr
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.ImageColumns._ID},
								MediaStore.Images.ImageColumns.DATA + "=? ",
								new String[]{imageFile.getPath()}, null);
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					mediaUri = Uri.withAppendedPath(
							Uri.parse("content://media/external/images/media"), ""
									+ id);
				} else {
					if (imageFile.exists()) {
						ContentValues cv = new ContentValues();
						cv.put(MediaStore.Images.Media.DATA, imageFile.getPath());
						mediaUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mediaUri;
	}

	/**
	 * In the pager without a nav function, or with a share pending, the result is reported; it is
	 * kept for finishShowAnimation if the view is gone. Otherwise the activity goes back. && binds
	 * before ||.
	 */
	@Override
	public void onUriAndBitmapReady(final Uri mediaUri, Bitmap bitmap) {
		if (mediaUri != null) {
			ensureMediaEntry(mediaUri);
		}

		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
		if (inPager && navFunction == null || sharePending) {
			if (!isViewReady) {
				pendingResult = true;
				pendingResultHasBitmap = bitmap != null && !bitmap.isRecycled();
				pendingResultUri = mediaUri;
			} else {
				onSaveResult(mediaUri, (bitmap != null && !bitmap.isRecycled()));
			}
		} else if (getActivity() != null) {
			((BaseActivity) getActivity()).goBack();
		}
	}

	/**
	 * No bitmap means failure: a toast and no state change. On success the URI becomes the share
	 * target. Album mode may refresh the albums, then drops the shared bitmap and hides the view.
	 * Any pending share runs last.
	 */
	private void onSaveResult(Uri mediaUri, boolean hasBitmap) {
		Logger.debug("result bitmap : " + hasBitmap);
		if (listener != null) {
			listener.onEnd();
		}
		if (!hasBitmap) {
			if (getActivity() != null) {
				showToast(getString(R.string.not_saved_error), 700, false);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			showToast(getString(R.string.saved), 700, true);
			AppState.isResized = true;
			if (mediaUri != null) {
				lastSavedUri = mediaUri;
			}
			saved = true;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			if (fromAlbum) {
				if (reloadRequested) {
					((ActivityAlbum) getActivity()).setActionCallback(new ActivityAlbum.AlbumActionCallback() {
						@Override
						public void onAction() {
							if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
								AlbumGridFragment f = (AlbumGridFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
								if (f != null) {
									f.clearSelection();
									List selectedItems = f.getSelectedItems();

									// Keeps only selectable items, removing from the end so
									// indices not yet visited stay in place. The detail fragment
									// then shows them from the first.
									ArrayList loadedItems = new ArrayList<>(selectedItems);
									for (int i = loadedItems.size() - 1; i >= 0; i--) {
										if (!((AbstractFlexibleItem) loadedItems.get(i)).isSelectable()) {
											loadedItems.remove(i);
										}
									}

									AlbumDetailFragment albumDetailFrag = (AlbumDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
									if (albumDetailFrag != null) {
										albumDetailFrag.setItems(loadedItems);
										albumDetailFrag.refresh();
										albumDetailFrag.scrollTo(0);
									}
								}
							}
						}
					});
					// the grid loads again, the new picture first, and the callback runs when it has
					((ActivityAlbum) getActivity()).refreshAlbums();
				}

				filterApplied = false;
				if (AppState.lastBitmap != null) {
					if (!AppState.lastBitmap.isRecycled()) {
						AppState.lastBitmap.recycle();
					}
					AppState.lastBitmap = null;
				}
				hideGpuImage();
			}

			if (sharePending) {
				shareImage();
				sharePending = false;
			}
		}
	}

	/**
	 * Once the file is saved, the shared bitmap is freed and the activity finishes.
	 */
	@Override
	public void onUriSaved(Uri mediaUri, boolean savedInDb) {
		Logger.debug("jayden");
		Logger.debug("onCallSaved uri : " + new File(mediaUri.getPath()).length() + " hasPath : " + savedInDb);

		if (getActivity() != null) {
			if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
				AppState.lastBitmap.recycle();
			}
			AppCleaner.clean();
			getActivity().finish();
		}
	}

	/**
	 * Stores the saved URI early so share and delete can target it.
	 */
	@Override
	public void onUriReady(Uri mediaUri) {
		lastSavedUri = mediaUri;
	}

	public void setEditListener(EditListener listener) {
		this.listener = listener;
	}

	/**
	 * A side under 200 marks a small image, for example 150x400. Without a live bitmap, the flag
	 * keeps its value.
	 */
	private void checkImageSize() {
		if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
			if (AppState.lastBitmap.getWidth() < 200 || AppState.lastBitmap.getHeight() < 200) {
				smallImage = true;
			} else {
				smallImage = false;
			}
		}
	}

	/**
	 * Ends the show: clears animations, replays a save result that arrived while the view was
	 * gone, notifies the ready listener and clears animating.
	 */
	private void finishShowAnimation() {
		if (rootView != null) {
			rootView.clearAnimation();
		}
		if (bottomLayout != null) {
			bottomLayout.clearAnimation();
		}
		if (pendingResult) {
			onSaveResult(pendingResultUri, pendingResultHasBitmap);
			pendingResult = false;
			pendingResultUri = null;
		}
		if (readyListener != null) {
			readyListener.onReady();
		}
		animating = false;
	}

	public void setBackAction(Runnable backAction) {
		this.backAction = backAction;
	}

	/**
	 * Hook; returning false adds a 50-unit scaled offset when placing the delete strip.
	 */
	protected boolean canShowBottomBar() {
		return true;
	}

	/**
	 * onDone runs after the bitmap is loaded and applied, onCancel when loading fails or cannot
	 * start.
	 */
	public interface LoadCallback {
		void onDone();

		void onCancel();
	}

	/**
	 * onStart runs when an album load begins, onEnd when a save finishes or editing is abandoned.
	 */
	public interface EditListener {
		void onStart();

		void onEnd();
	}

	/**
	 * Called once finishShowAnimation completes.
	 */
	public interface ReadyListener {
		void onReady();
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		public GestureHandler() {
			super();
		}

		/**
		 * In album mode, when the view is not fully shown, this value becomes the touch listener's
		 * result. It stays true with a spinner, or with the filter panel open in album mode;
		 * otherwise the default false is returned.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			boolean ret = true;
			if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) {
				if (!fromAlbum) {
					ret = super.onDown(e);
				} else if (!isFilterShowing()) {
					ret = super.onDown(e);
				}
			}
			return ret;
		}

		/**
		 * Called for a held press, with e as the down event. The plain shader shows the unfiltered
		 * picture until lifting restores the filter.
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (gpuImageView != null) {
						longPressed = true;
						gpuImageView.setShader(new CameraEngineView(new Filter()));
					}
					break;
			}
		}

		/**
		 * A tap goes back and returns false, unless a long press is in progress.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean ret = true;
			Logger.debug("");
			if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) {
				if (inPager) {
				}
				if (!longPressed) {
					if (getActivity() != null) {
						((BaseActivity) getActivity()).goBack();
					}
					ret = false;
				}
			}
			return ret;
		}

		/**
		 * The larger of horizontal and vertical travel picks the axis, and the travel on it must
		 * exceed swipeDistance. For example, x from 800 to 500 with 40 vertical and a distance of
		 * 120 is a 300 leftward swipe. That gives the next filter with the panel open, or goes
		 * back in the pager outside album mode.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Logger.debug("");
			try {
				if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					if (e1.getX() - e2.getX() > swipeDistance) {
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							return true;
						}
						if (isFilterShowing() && filterManager != null) {
							filterManager.switchToNextFilter(false);
						} else if (inPager) {
							if (!fromAlbum && getActivity() != null) {
								((BaseActivity) getActivity()).goBack();
							}
							return false;
						}
					} else if (e2.getX() - e1.getX() > swipeDistance) {
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							return true;
						}
						if (isFilterShowing() && filterManager != null) {
							filterManager.switchToPreviousFilter(false);
						} else if (inPager) {
							if (!fromAlbum && getActivity() != null) {
								((BaseActivity) getActivity()).goBack();
							}
							return false;
						}
					}
				} else {
					// An upward swipe does nothing. A downward one leaves filter mode through
					// handleBack, or goes back in the pager outside album mode. A visible spinner
					// blocks both.
					if (e1.getY() - e2.getY() > swipeDistance) {
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							return true;
						}
						if (isFilterShowing()) {

						}
					} else if (e2.getY() - e1.getY() > swipeDistance) {
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							return false;
						}
						if (isFilterShowing()) {
							handleBack();
						} else if (inPager && getActivity() != null) {
							if (!fromAlbum && getActivity() != null) {
								((BaseActivity) getActivity()).goBack();
							}
							return false;
						}
						return true;
					}
				}
			} catch (Exception e) {

			}
			return true;
		}
	}
}
