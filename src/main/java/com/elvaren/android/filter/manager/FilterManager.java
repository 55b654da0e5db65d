/*
 * Holds the filter catalogue as category buckets. Items are parsed on an IO thread from a bundled
 * JSON asset into buckets 0 to 3; once loading completes, the main thread restores the current
 * category, the last filter in each bucket, favorites and saved strengths from shared preferences.
 * switchFilterWithCallback and switchRandomFilter build adjustment params off the main thread,
 * have the engine's filter manager set up a view, rebuild currentFilter, and hand the view to
 * change listeners on the main thread. Strength changes are snapped and can be stored per filter
 * under beauty_ keys.
 */
package com.elvaren.android.filter.manager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.filter.ImageAdjustFilter;
import com.elvaren.android.engine.filter.ImageAdjustFilter.Mode;
import com.teacorp.foodcam.R;
import com.elvaren.android.filter.cache.CategoryManager;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.model.SimpleSyncableVo;
import com.elvaren.android.filter.model.SyncableVo;
import com.elvaren.base.util.FileUtils;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterManager extends CategoryManager<FilterVo>
{

	// static
	protected static FilterManager instance;
	/**
	 * Only the value 0 makes the switch methods add the preview vignette; -1 and any other value
	 * add nothing.
	 */
	public static int filterEffectMode = -1; // vignette
	protected static final Object LOCK = new Object();

	// preferences
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	// sub-components
	protected FilterAdjuster currentFilter;
	protected FilterEngines filterEngines;
	private ArrayList<UpdateCallback> updateCallbacks;
	private FilterAdjuster exposureAdjuster;

	// Fields
	protected boolean busy = false;
	private FilterTrigger triggerMode;
	/**
	 * Starts at 2 and is overwritten from the filterForceShowCount preference, with 2 as fallback,
	 * whenever reloadSettings runs.
	 */
	private int forceShowCount = 2;
	private String defaultValue = "";

	// Callbacks
	private ReadyCallback readyCallback;

	/**
	 * When true, a FilterChain returned by the engine gets the pipeline, glow and soft filters
	 * copied from filterEngines, if those are set.
	 */
	protected boolean applyParams = true;
	protected Random random = new Random();

	/**
	 * Set when the asset load completes, or by clearReadyCallback; initialize and the external
	 * ready callback both wait for it.
	 */
	private boolean ready = false;
	private boolean initialized = false;
	/**
	 * Reached from both setupItems completion and setReadyCallback. A callback registered before
	 * loading finishes is held until onComplete sets ready and calls this again; one registered
	 * later fires at once.
	 */
	private ReadyCallback readyListener = new ReadyCallback()
	{
		@Override
		public void onReady()
		{
			initialize();
			if (readyCallback != null && ready)
			{
				readyCallback.onReady();
			}
		}

	};

	/**
	 * -1 means no intensity was set; switchFilterWithCallback reapplies it to exposure only when
	 * it is 0 or more.
	 */
	private int intensity = -1;
	private boolean exposureEnabled = false;
	private ArrayList<RenderListener> renderListeners = new ArrayList<RenderListener>();
	private ArrayList<FilterChangeListener> filterChangeListeners = new ArrayList<FilterChangeListener>();

	protected FilterManager(Context context)
	{
		super(context);
		this.setCycleFlags(true, true);
	}

	@Override
	public boolean hasDefaultBucket()
	{
		return true;
	}

	@Override
	public String getPrefix()
	{
		return "filter";
	}

	/**
	 * Double-checked locking builds the instance once. A null context on the first call creates
	 * nothing and returns null, and once an instance exists, any context passed later is ignored.
	 */
	public static FilterManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (LOCK)
			{
				if (instance == null && context != null)
				{
					instance = new FilterManager(context);
				}
			}
		}
		return instance;
	}

	@Override
	protected void loadDefaults()
	{
		// restoreLikes, loadDefaultFilters and parseFilters read prefs without a null check, so
		// this must run before loading and restoring.
		prefs = getContext().getSharedPreferences(EngineConfig.PREFS_NAME,
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		updateCallbacks = new ArrayList<UpdateCallback>();
	}

	public SharedPreferences getPrefs()
	{
		return prefs;
	}

	/**
	 * Moves a stored list of liked filters into the favorites bucket. It runs only when that
	 * bucket exists and is still empty; entries whose bucket or item is missing are skipped, and
	 * the stored key is then removed so the move happens once. An exception stops the rest and
	 * leaves the key in place.
	 */
	private void restoreLikes()
	{
		String filterLikesJson = prefs.getString("E.arrListLike_new",
				new JSONArray().toString());
		try
		{
			JSONArray likes = new JSONArray(filterLikesJson);
			if (likes.length() > 0)
			{
				// -2 is the favorites bucket; getCategoryName shows it as Star.
				CategoryBucket favorites = getBucket(Integer.valueOf(-2));
				if (favorites != null)
				{
					ArrayList<FilterVo> favoritesList = favorites.getItems();
					if (favoritesList != null && favoritesList.size() == 0)
					{
						for (int i = 0, count = likes.length(); i < count; ++i)
						{
							JSONObject object = (JSONObject) likes.get(i);
							int bucketId = object.getInt("cate");
							CategoryBucket bucket = getBucket(Integer.valueOf(bucketId));
							if (bucket != null)
							{
								String itemId = object.getString("name");
								FilterVo item = bucket.getItemById(itemId);
								if (item != null)
								{
									addToFavorites(item);
								}
							}
						}

						if (prefsEditor != null)
						{
							prefsEditor.remove("E.arrListLike_new");
							prefsEditor.apply();
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			Logger.debug("HJ", "Exception : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Category 5 means the stored category is resolved from the last liked filter name. For
	 * example, a like named Champagne found in bucket 0 makes 0 the current key and rewrites the
	 * stored category as 0; if the name is not found, the current key stays unchanged. Any other
	 * stored value, with 1 as default, is used directly.
	 */
	protected void loadDefaultFilters()
	{
		int lastCategory = prefs.getInt("BEAUTY_FILTER_CATE_MODE", 1);

		restoreLastFilter("lastBeautyFilterNameCn", "Oops", 3);
		restoreLastFilter("lastBeautyFilterNameClassic", "Champagne", 0);
		restoreLastFilter("lastBeautyFilterNameSelfie", "BarbiePink", 1);
		restoreLastFilter("lastBeautyFilterNameUnique", "LookAtMe", 2);

		if (lastCategory == 5)
		{
			String lastFilterName = prefs.getString("lastBeautyFilterNameLike", "");
			FilterVo restored = this.findAcrossBuckets(lastFilterName, false);
			if (restored != null)
			{
				setCurrentKey(Integer.valueOf(restored.getCategory()));
				prefsEditor.putInt("BEAUTY_FILTER_CATE_MODE", restored.getCategory());
				prefsEditor.apply();
			}
		}
		else
		{
			setCurrentKey(Integer.valueOf(lastCategory));
		}

		// Selection happens after the per-bucket restores above, so the current item reflects the
		// restored position of the chosen bucket.
		select(getCurrentItem());

		restoreLikes();
		triggerMode = FilterTrigger.START;
		reloadSettings();
	}

	public void reloadSettings()
	{
		loadForceShowCount();
	}

	public void loadForceShowCount()
	{
		forceShowCount = prefs.getInt("filterForceShowCount", 2);
	}

	protected void restoreLastFilter(String key, String defaultValue,
			Object bucketId)
	{
		// Any null argument skips the restore, and so does a bucket id that has no bucket.
		if (key == null || defaultValue == null || bucketId == null)
		{
			return;
		}

		String lastFilterName = prefs.getString(key, defaultValue);
		CategoryBucket bucket = this.getBucket(bucketId);
		if (bucket != null)
		{
			FilterVo last = bucket.getItemById(lastFilterName);
			bucket.setCurrent(indexIn(bucket, last), last);
		}

	}

	@Override
	protected void setupItems()
	{

		// loadItems runs on an IO thread and the ready handling runs on the main thread. On error
		// the exception is only logged, ready stays false, and initialize is not reached from
		// here.
		Observable.create(new ObservableOnSubscribe<Void>()
		{
			@Override
			public void subscribe(ObservableEmitter<Void> e)
			{
				loadItems();
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Void>()
				{

					@Override
					public void onSubscribe(Disposable d){}

					@Override
					public void onNext(Void aVoid){}

					@Override
					public void onError(Throwable e)
					{
						Logger.debug("HJ", "Exception e: " + e.toString());
						e.printStackTrace();
					}

					@Override
					public void onComplete()
					{
						ready = true;
						if (readyListener != null)
						{
							readyListener.onReady();
						}
					}
				});

	}

	@Override
	protected void loadItems()
	{
		Context context = getContext();
		if (context != null)
		{
			JSONObject data = null;

			try
			{
				// A malformed asset is logged and leaves data null, so no bucket is filled.
				data = new JSONObject(FileUtils.readAsset(context, "filter_beauty_new.json"));
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}

			if (data != null)
			{
				// Sections map to bucket ids premium 3, classic 0, selfie 1 and unique 2, each
				// with its own thumbnail prefix.
				parseFilters(data, "premium_filters", "p_filter_thumb_",
						3);
				parseFilters(data, "classic_filters", "c_filter_thumb_",
						0);
				parseFilters(data, "selfie_filters", "filter_thumb_",
						1);
				parseFilters(data, "unique_filters", "u_filter_thumb_",
						2);
			}
		}
	}

	protected void parseFilters(JSONObject data, String type,
			String thumbPrefix, int bucketId)
	{
		try
		{
			JSONArray filters = data.getJSONArray(type);
			for (int i = 0, count = filters.length(); i < count; ++i)
			{

				JSONObject object = (JSONObject) filters.get(i);
				String filterId = object.getString("id");
				// The id is lowercased and dashes, dots and spaces become underscores, so B-Cross
				// in the selfie section gives filter_thumb_b_cross; if no drawable has that name,
				// getIdentifier returns 0 and the original-filter thumbnail is used.
				String thumbKey = thumbPrefix
						+ filterId.toLowerCase().replace("-", "_")
								.replace(".", "_").replace(" ", "_");
				int thumbResourceId = getResources().getIdentifier(thumbKey,
						"drawable", getContext().getPackageName());

				// A filter without a strength field keeps -1 and is marked highlighted instead of
				// getting a strength. Otherwise a strength saved under beauty_<bucket>_<id>, such
				// as beauty_1_Monster, overrides the JSON default.
				int filterStrength = -1;
				if (!object.isNull("strength"))
				{
					String strengthKey = "beauty_" + bucketId + "_" + filterId;
					filterStrength = prefs.getInt(strengthKey,
							object.getInt("strength"));
				}

				boolean isAutoApply = true;
				if (!object.isNull("isEnablePreviewFilter"))
					isAutoApply = object.getBoolean("isEnablePreviewFilter");

				String filterName = filterId;
				if (!object.isNull("name"))
				{
					filterName = object.getString("name");
				}
				String shaderName = filterId;
				if (!object.isNull("oldname"))
				{
					shaderName = object.getString("oldname");
				}
				String barColor = "#54CDC3";
				if (!object.isNull("color"))
				{
					barColor = object.getString("color");
				}

				FilterVo filter = new FilterVo();
				filter.setId(filterId);
				filter.setName(filterName);
				filter.setShaderName(shaderName);
				filter.setEnabled(false);
				filter.setColor(Color.parseColor(barColor));
				filter.setCategory(bucketId);
				filter.setIndex(
						thumbResourceId == 0 ? R.drawable.filter_thumb_original
								: thumbResourceId);
				if (filterStrength == -1)
				{
					filter.setHighlighted(true);
				}
				else
				{
					filter.setStrength(filterStrength);
				}
				filter.setAutoApply(isAutoApply);
				addToBucket(Integer.valueOf(bucketId), filter);
			}
		}
		catch (Exception e1)
		{
			Logger.debug("HJ", "Exception e: " + e1.toString());
			e1.printStackTrace();
		}
	}

	/**
	 * The guard flags make this run once, and not before ready is set, even though it is reached
	 * from both setupItems and setReadyCallback.
	 */
	protected void initialize()
	{
		if (!initialized && ready)
		{
			initialized = true;
			loadDefaultFilters();
			if (hasDefaultBucket())
			{
				loadFavorites();
			}

			notifyUpdateCallbacks();
		}
	}

	public void setReadyCallback(ReadyCallback callback)
	{
		readyCallback = callback;
		if (readyListener != null)
		{
			readyListener.onReady();
		}
	}

	public void clearReadyCallback()
	{
		// Only when a callback was registered does this drop it and mark ready; it does not run
		// initialize.
		if (readyCallback != null)
		{
			readyCallback = null;
			ready = true;
		}
	}

	protected void notifyUpdateCallbacks()
	{
		// updateCallbacks stays null until loadDefaults runs, so nothing is notified before then.
		if (updateCallbacks != null && updateCallbacks.size() > 0)
		{
			Iterator<UpdateCallback> it = updateCallbacks.iterator();
			while (it.hasNext())
			{
				it.next().onLoaded();
			}
		}
	}

	public interface RenderListener
	{
		void onRender(MoveResult moveResult, final int previousIndex,
				final int currentIndex, boolean isNew);
	}

	public void notifyRenderListeners(MoveResult moveResult,
			final int previousIndex, final int currentIndex, boolean isNew)
	{
		if (renderListeners != null)
		{
			for (RenderListener listener : renderListeners)
			{
				listener.onRender(moveResult, previousIndex, currentIndex,
						isNew);
			}
		}
	}

	public void addRenderListener(RenderListener listener)
	{
		// Null listeners are ignored here, unlike addChangeListener, whose notify loops skip nulls
		// instead.
		if (renderListeners != null && listener != null)
		{
			renderListeners.add(listener);
		}
	}

	/**
	 * exposureAdjuster is created only here, once. Until this is called, setIntensity and exposure
	 * handling do nothing.
	 */
	public void setFilterEngines(FilterEngines filterEngines)
	{
		if (exposureAdjuster == null)
		{
			exposureAdjuster = new FilterAdjuster(null);
		}

		this.filterEngines = filterEngines;
	}

	public void updateFilterEngines(FilterEngines filterEngines)
	{
		this.filterEngines = filterEngines;
	}

	public void setIntensity(int value)
	{
		// The value is kept even when no exposure adjuster exists, so a later switch with
		// adjustment true can still apply it.
		intensity = value;
		if (exposureAdjuster != null)
		{
			exposureAdjuster.adjust(value);
			notifyChangeListeners();
		}
	}

	/**
	 * Does nothing until applyCurrentFilter has built currentFilter. The value is snapped first,
	 * so 47 becomes 50; with saveState, 50 is stored under a key such as beauty_0_Champagne and
	 * copied onto the current item.
	 */
	public void applyIntensity(int value, boolean saveState)
	{
		if (currentFilter != null)
		{
			int strength = snapIntensity(value);
			currentFilter.adjust(strength);
			notifyChangeListeners();

			if (saveState && getCurrentItem() != null && prefsEditor != null)
			{
				String key = "beauty_" + getCurrentItem().getCategory() + "_"
						+ getCurrentItem().getId();

				prefsEditor.putInt(key, strength);
				prefsEditor.apply();

				getCurrentItem().setStrength(strength);
			}
		}
	}

	/**
	 * Rounds up to the next multiple of ten, except 0 to 4, which become 0. Exact multiples also
	 * move up: 10 gives 20, 90 gives 100. Values below 0 or at least 100 pass through unchanged,
	 * so -1 stays -1 and 120 stays 120.
	 */
	public int snapIntensity(int value)
	{
		if (value >= 0 && value < 5)
		{
			value = 0;
		}
		else if (value >= 5 && value < 10)
		{
			value = 10;
		}
		else if (value >= 10 && value < 20)
		{
			value = 20;
		}
		else if (value >= 20 && value < 30)
		{
			value = 30;
		}
		else if (value >= 30 && value < 40)
		{
			value = 40;
		}
		else if (value >= 40 && value < 50)
		{
			value = 50;
		}
		else if (value >= 50 && value < 60)
		{
			value = 60;
		}
		else if (value >= 60 && value < 70)
		{
			value = 70;
		}
		else if (value >= 70 && value < 80)
		{
			value = 80;
		}
		else if (value >= 80 && value < 90)
		{
			value = 90;
		}
		else if (value >= 90 && value < 100)
		{
			value = 100;
		}

		return value;
	}

	public void setExposureEnabled(boolean enabled)
	{
		exposureEnabled = enabled;
	}

	protected CameraEngineView createFilterCopy(ImageAdjustFilter params,
			FilterVo filter, boolean isBackground)
	{
		return com.elvaren.android.engine.filter.FilterManager.getInstance()
				.setupFilter(getContext(), params, isBackground, null);
	}

	protected CameraEngineView createFilter(ImageAdjustFilter params,
			FilterVo filter, boolean isBackground)
	{
		return com.elvaren.android.engine.filter.FilterManager.getInstance()
				.setupFilter(getContext(), params, isBackground, null);
	}

	/**
	 * Uses the computation scheduler, never reapplies the stored intensity, and always notifies
	 * listeners with isBackground false; its isBackground goes only to the engine call.
	 */
	public void switchRandomFilter(final boolean isBackground)
	{
		FilterVo filter = getLastSelected();
		if (filter != null)
		{
			final FilterVo item = filter;
			Observable.create(new ObservableOnSubscribe<CameraEngineView>()
			{
				@Override
				public void subscribe(ObservableEmitter<CameraEngineView> e)
				{
					Logger.trace("randomFilter switchfilter " + filterEffectMode);
					ImageAdjustFilter params = new ImageAdjustFilter();
					if (exposureAdjuster != null)
					{
						exposureAdjuster.setFilter(params,
								Mode.EXPOSURE);
					}

					// effect filter
					if (item.isAutoApply())
					{
						switch (filterEffectMode)
						{

						case 0:
							params.addParam(Mode.PREVIEW_VIGNETTE,
									new PointF(0.5f, 0.5f), new float[]
											{ 0.0f, 0.0f, 0.0f }, 0.30f, 0.85f);
							break;

						default:
							break;
						}
					}
					CameraEngineView returnValue = createFilterCopy(params,
							item, isBackground);
					if (applyParams && returnValue instanceof FilterChain)
					{
						if (FilterManager.this.filterEngines != null)
						{
							returnValue.setPipelineFilter(FilterManager.this.filterEngines
									.getPipelineFilter()); // params of FilterEngines
							returnValue.setGlowFilter(FilterManager.this.filterEngines
									.getGlowFilter()); // params of FilterEngines
							returnValue.setSoftFilter(FilterManager.this.filterEngines
									.getSoftFilter()); // params of FilterEngines
						}
					}
					// Runs on the worker thread before the view is emitted, so currentFilter
					// already matches the new item when listeners receive it.
					applyCurrentFilter();
					e.onNext(returnValue);
					e.onComplete();
					Logger.trace("randomFilter switchfilter end");
				}
			}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<CameraEngineView>()
					{

						@Override
						public void onSubscribe(Disposable d)
						{

						}

						@Override
						public void onNext(CameraEngineView filter)
						{
							Logger.trace(
									"randomFilter switchfilter notified");
							notifyFilterChanged(filter, item, false);
						}

						@Override
						public void onError(Throwable e)
						{
							Logger.debug("HJ", "Exception : " + e.toString());
							e.printStackTrace();
						}

						@Override
						public void onComplete()
						{

						}
					});
		}
	}

	public void switchFilter(final boolean isBackground,
			final boolean adjustment)
	{
		switchFilterWithCallback(isBackground, adjustment, false);
	}

	/**
	 * manual true suppresses the listener notification but still rebuilds currentFilter. busy, set
	 * by beginSwitch, is cleared on completion or error.
	 */
	public void switchFilterWithCallback(final boolean isBackground,
			final boolean adjustment, final boolean manual)
	{
		FilterVo filter = getLastSelected();

		Logger.debug("HJ",
				"filter : " + (filter == null ? "Null" : filter.getId()) + " / isBackground : " + isBackground);

		if (filter != null)
		{
			final FilterVo item = filter;
			Observable.create(new ObservableOnSubscribe<CameraEngineView>()
			{
				@Override
				public void subscribe(ObservableEmitter<CameraEngineView> e)
				{
					Logger.trace(
									"riui randomFilter switchfilter "
											+ filterEffectMode);
					ImageAdjustFilter params = new ImageAdjustFilter();
					if (exposureAdjuster != null)
					{
						exposureAdjuster.setFilter(params,
								Mode.EXPOSURE);

						// The exposure adjuster comes from setFilterEngines; without it this step
						// and the exposure mode are skipped.
						if (intensity >= 0 && adjustment)
						{
							exposureAdjuster.adjust(intensity);
						}
					}

					// effect filter
					if (item.isAutoApply())
					{
						switch (filterEffectMode)
						{

						case 0:
							params.addParam(Mode.PREVIEW_VIGNETTE,
									new PointF(0.5f, 0.5f), new float[]
											{ 0.0f, 0.0f, 0.0f }, 0.30f, 0.85f);
							break;
						default:
							break;

						}
					}

					// createFilter hands its flag to the engine as apply-exposure, so the adjustment
					// flag goes there.
					CameraEngineView returnValue = createFilter(params, item,
							adjustment);
					if (applyParams && returnValue instanceof FilterChain)
					{
						if (FilterManager.this.filterEngines != null)
						{
							returnValue.setPipelineFilter(FilterManager.this.filterEngines
									.getPipelineFilter()); // params of FilterEngines
							returnValue.setGlowFilter(FilterManager.this.filterEngines
									.getGlowFilter()); // params of FilterEngines
							returnValue.setSoftFilter(FilterManager.this.filterEngines
									.getSoftFilter()); // params of FilterEngines
						}
					}
					applyCurrentFilter();
					e.onNext(returnValue);
					e.onComplete();
					Logger.trace(
									"randomFilter switchfilter end");
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<CameraEngineView>()
					{

						@Override
						public void onSubscribe(Disposable d)
						{

						}

						@Override
						public void onNext(CameraEngineView filter)
						{
							Logger.trace(
											"randomFilter switchfilter notified");
							if (!manual)
							{
								notifyFilterChanged(filter, item,
										isBackground);
							}
						}

						@Override
						public void onError(Throwable e)
						{
							busy = false;
							Logger.debug("HJ", "Exception : " + e.toString());
							e.printStackTrace();
						}

						@Override
						public void onComplete()
						{
							busy = false;
						}
					});
		}
	}

	/**
	 * Parses the key's string form. Any failure, including a null object, gives null rather than
	 * throwing.
	 */
	private Integer parseIntSafe(Object object)
	{
		Integer returnValue = null;
		try
		{
			returnValue = Integer.parseInt(object.toString());
		}
		catch (Exception e)
		{
			returnValue = null;
		}

		return returnValue;
	}

	/**
	 * Rebuilds currentFilter for the current item and applies its stored strength without saving
	 * it again. Nothing happens without a current item or an integer key.
	 */
	public void applyCurrentFilter()
	{
		FilterVo filter = getCurrentItem();
		Integer bucketId = parseIntSafe(getCurrentKey());
		if (filter == null || bucketId == null)
			return;

		if (bucketId == 1)
		{
			// Selfie filters
			String id = filter.getId();
			// These six selfie filters leave currentFilter as it was and get no intensity applied.
			if (id.equals("Sketch") || id.equals("B-Cross")
					|| id.equals("Sobel-B") || id.equals("Painting")
					|| id.equals("X-ray") || id.equals("4-Picaso"))
			{
				// ignore
			}
			else
			{
				// Other selfie filters choose an engine target and mode by id; any id not listed
				// uses the lookup mode, as every other bucket does.
				com.elvaren.android.engine.filter.FilterManager engineFilterManager = com.elvaren.android.engine.filter.FilterManager
						.getInstance();
				if (id.equals("Monster"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getFilter(),
							Mode.STRETCHDISTORTION);
				}
				else if (id.equals("W-Cross"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getFilter(),
							Mode.CROSSHATCH);
				}
				else if (id.equals("Sobel-W"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getLayer());
				}
				else if (id.equals("CarToon"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getTextureA());
				}
				else if (id.equals("Picaso"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getTextureB());
				}
				else if (id.equals("Mosaic"))
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getFilter(),
							Mode.PIXELLATE);
				}
				else
				{
					currentFilter = new FilterAdjuster(
							engineFilterManager.getFilter(),
							Mode.LOOKUP);
				}

				applyIntensity(strengthOf(filter), false);
			}
		}
		else
		{
			currentFilter = new FilterAdjuster(
					com.elvaren.android.engine.filter.FilterManager
							.getInstance().getFilter(),
					Mode.LOOKUP);
			applyIntensity(strengthOf(filter), false);
		}

	}

	public int strengthOf(FilterVo filter)
	{
		return filter == null ? 0 : filter.getStrength();
	}

	public String getCategoryName()
	{
		// Bucket 3 and any unlisted key give an empty string.
		int key = (Integer) getCurrentKey();
		String categoryName = "";
		switch (key)
		{
		case -2:
			categoryName = "Star";
			break;
		case 0:
			categoryName = "Classic";
			break;
		case 1:
			categoryName = "Selfie";
			break;
		case 2:
			categoryName = "Unique";
			break;
		}
		return categoryName;
	}

	public interface UpdateCallback
	{
		void onLoaded();
	}

	public interface ReadyCallback
	{
		void onReady();
	}

	public interface FilterChangeListener
	{
		void onUpdated();

		void onFilterChanged(CameraEngineView filter, FilterVo item,
				boolean isBackground);
	}

	public void notifyChangeListeners()
	{
		if (filterChangeListeners != null)
		{
			Iterator<FilterChangeListener> it = filterChangeListeners.iterator();
			while (it.hasNext())
			{
				FilterChangeListener listener = it.next();
				if (listener != null)
				{
					listener.onUpdated();
				}
			}
		}
	}

	public void notifyFilterChanged(CameraEngineView currentFilter,
			FilterVo currentItem, boolean isBackground)
	{
		if (filterChangeListeners != null)
		{
			Iterator<FilterChangeListener> it = filterChangeListeners.iterator();
			while (it.hasNext())
			{
				FilterChangeListener listener = it.next();
				if (listener != null)
				{
					listener.onFilterChanged(currentFilter, currentItem,
							isBackground);
				}
			}
		}
	}

	/**
	 * Null is accepted here; the notify loops skip null entries.
	 */
	public void addChangeListener(FilterChangeListener listener)
	{
		if (filterChangeListeners != null)
		{
			filterChangeListeners.add(listener);
		}
	}

	public void removeChangeListener(FilterChangeListener listener)
	{
		if (filterChangeListeners != null)
		{
			filterChangeListeners.remove(listener);
		}
	}

	@NonNull
	public MoveResult switchToNextFilter(boolean exposureEnabled)
	{
		// busy is set before the move; it is cleared only when the asynchronous switch completes
		// or fails.
		beginSwitch();
		// The exposureEnabled argument is passed on as the adjustment flag; the exposureEnabled
		// field is left untouched.
		MoveResult result = super.moveNext();
		int currentIndex = getCurrentIndex();
		switchFilter(false, exposureEnabled);
		// Render listeners run synchronously, before the background switch has delivered its view
		// to change listeners.
		notifyRenderListeners(result, getPreviousIndex(), currentIndex, true);
		return result;
	}

	/**
	 * Same as switchToNextFilter, but moves to the previous item.
	 */
	@NonNull
	public MoveResult switchToPreviousFilter(boolean exposureEnabled)
	{
		beginSwitch();
		MoveResult result = super.movePrevious();
		int currentIndex = getCurrentIndex();
		switchFilter(false, exposureEnabled);
		notifyRenderListeners(result, getPreviousIndex(), currentIndex, true);
		return result;
	}

	public enum FilterTrigger
	{
		/**
		 * Loading sets START; other values are set only from outside through setMode.
		 */
		START, SWIPE, RANDOM, SELECT, SHOT, NONE
	}

	public FilterTrigger getMode()
	{
		return triggerMode;
	}

	public void setMode(FilterTrigger mode)
	{
		this.triggerMode = mode;
	}

	public int getCurrentFilterValue()
	{
		// -1 signals that there is no current item.
		return (getCurrentItem() != null) ? getCurrentItem().getStrength() : -1;
	}

	public void beginSwitch()
	{
		busy = true;
	}

	@Override
	public SyncableVo createItem(String itemType, String json)
	{
		// A type that is neither a filter nor a simple syncable type yields null.
		if (FilterVo.isFilterVoType(itemType))
		{
			return new FilterVo().fromJson(json);
		}
		else if (SimpleSyncableVo.isSimpleSyncableType(itemType))
		{
			return new SimpleSyncableVo().newInstance(json);
		}
		return null;
	}

}
