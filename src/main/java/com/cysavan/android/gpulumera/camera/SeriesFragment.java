/*
 * Shows a three-column grid of related apps ("series") read from a JSON config. A tap on an active
 * entry launches that app, or opens its store page when the app is missing. The static loadSeries
 * picks a source: AQuery's cached download, a fresh download, or the bundled filter_series.json
 * asset. It passes the JSON to emitSeries, which runs parseSeries on the main thread and then
 * notifies a SeriesLoadListener. parseSeries clears and refills the static seriesList in place.
 * The adapter keeps the list object that existed when it was built, so refreshSeries redraws the
 * new entries as long as that list existed first.
 */
package com.cysavan.android.gpulumera.camera;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.base.BaseFragment;
import com.elvaren.android.engine.base.EngineConfig;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.util.FileUtils;
import com.elvaren.base.util.ViewUnbinder;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesFragment extends BaseFragment {

    /**
     * URL of the series config. AQuery also keys its file cache by it, so getCachedFile and both
     * ajax calls must use this same string.
     */
    private static final String SERIES_SOURCE = "https://series.example/config/android-2.json";

    public static boolean initialized = false;

    private View rootView;
    private LetterSpacingTextView titleView;
    private ImageView closeButton;

    private RecyclerView recyclerView;
    /**
     * Column count of the grid. The footer span of 3 and the cell width of screen width / 3 in
     * SeriesViewHolder are written to match it, so they must change along with it.
     */
    private final int spanCount = 3;
    /**
     * Shared by every fragment instance and by the static loaders. It stays null until loadSeries
     * or parseSeries first creates it, and after that it is refilled in place rather than
     * replaced.
     */
    private static ArrayList<SeriesInfo> seriesList;

    private SeriesAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before onCreateView, so setupViews can attach it. It captures
        // whatever list object seriesList holds at this moment.
        initAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_series, container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Wires item taps to openPackage. The listener fires only for entries bound as launching; see
     * the click rule in SeriesViewHolder.
     */
    private void initAdapter() {

        adapter = new SeriesAdapter(getActivity(), seriesList);
        adapter.setOnSeriesSelectedListener(new OnSeriesSelectedListener() {
            @Override
            public void onSeriesSelected(String packageName) {
                openPackage(packageName);
            }
        });
    }

    private void setupViews(View view) {

        // Scrolling is turned off in both directions, so the grid never scrolls, however many
        // entries the config has.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        // Span sizes on the three-column grid: an item cell takes one column and a footer takes
        // the whole row. An unknown view type, or a lookup after onDestroy has cleared the
        // adapter, gets 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {

                    switch (adapter.getItemViewType(position)) {

                        case R.layout.line_series:
                            return 1;
                        case R.layout.line_series_footer:
                            return 3;
                    }
                }
                return 0;
            }
        });

        titleView = (LetterSpacingTextView) view.findViewById(R.id.tv_title);
        closeButton = (ImageView) view.findViewById(R.id.btn_close);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_series);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Each "-" in the title resource becomes an HTML line break, so a title "A-B" is shown on
        // two lines.
        Spanned s = Html.fromHtml(getResources().getString(R.string.filter_series_title).replace("-" , "<br/>"));
        titleView.setText(s);
        titleView.setCustomLetterSpacing(0.3f);
        int extraSpace = ScreenScaler.getInstance(view.getContext()).scale(15);
        titleView.setLineSpacing(extraSpace, 0.0f);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing is left to the host activity. Under any other activity type the button
                // does nothing.
                if (getActivity() instanceof ActivityCameraInternal) {
                    ((ActivityCameraInternal)getActivity()).closeSeries();
                }
            }
        });

        ScreenScaler scaler = ScreenScaler.getInstance(getActivity());
        scaler.applyFont(FontHolder.typeface, R.dimen.di_10, new TextView[]{titleView});

        // Only on layouts where the scaler asks for adjustment is the close button's top margin
        // replaced with the scaled di_8 value; otherwise the XML margin stays.
        if (scaler.shouldAdjustLayout()) {

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)closeButton.getLayoutParams();
            layoutParams.topMargin = (int) scaler.getDimension(R.dimen.di_8);
            closeButton.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // While the view fades in over 200 ms, settled is set to false. It is set back to true
        // on both end and cancel, so an interrupted fade still restores it.
        if (rootView != null) {
            setSettled(false);
            rootView.setAlpha(0.0f);
            rootView.animate().alpha(1.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setSettled(true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            setSettled(true);
                        }
                    })
                    .start();
        }
    }

    /**
     * Returns true only when the launch intent was started. When the package is not installed or
     * has no launcher activity, the store page opens and the method returns false.
     */
    private boolean openPackage(String packageName) {

        boolean result = true;
        if (getActivity() != null &&
                packageName != null && !packageName.isEmpty()) {

            try {
                PackageManager pManager = getActivity().getPackageManager();
                // This lookup throws NameNotFoundException for a package that is not installed,
                // which sends control to the store-page branch; so does a package with nothing to
                // launch.
                pManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                Intent launchIntent = pManager.getLaunchIntentForPackage(packageName);
                if (launchIntent == null) throw new PackageManager.NameNotFoundException(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                // Once the other app's launcher activity is started, the hosting activity is
                // finished, so it does not stay behind the launched app.
                getActivity().finish();
            } catch (PackageManager.NameNotFoundException e) {
                // not installed or not launchable: open the store page instead, if a store is there
                final String appPackageName = packageName;
                // A market: link to the store page. It uses the same package name that failed the
                // lookup above.
                String url = "market://details?id=" + appPackageName;
                try {
                    // If no app on the device handles market: links, ActivityNotFoundException is
                    // dropped and nothing opens. The method returns false either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException noStore) {
                }
                result = false;
            }
        } else {
            // No attached activity, or a null or empty package name: nothing is started.
            result = false;
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ViewUnbinder.unbind(rootView);
    }

    /**
     * Counterpart of the fade-in: alpha goes to 0 over 200 ms, and onFadeOutEnd runs when the
     * animation ends. With no root view there is no fade and onFadeOutEnd is not called.
     */
    public void fadeOut() {
        if (rootView != null) {
            rootView.animate().alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            onFadeOutEnd();
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With the adapter gone, the span lookup falls back to 0 and refreshSeries does nothing.
        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * Flag 0 asks for no extra package detail, since only existence matters here;
     * NameNotFoundException means not installed. Binding uses this to decide whether to show the
     * download badge.
     */
    private boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Rebinds every cell, and binding asks the package manager again whether each app is
     * installed, so the download badge also updates after an install. Call it after a successful
     * load so parsed entries appear.
     */
    public void refreshSeries() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A non-static inner class, so its bindings use the fragment's rootView and isPackageInstalled
     * directly.
     */
    public class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private OnSeriesSelectedListener listener;

        private ArrayList<SeriesInfo> items;
        private Context context;
        private int margin;

        public SeriesAdapter(Context context, ArrayList<SeriesInfo> itemList) {
            this.items = itemList;
            this.context = context;
            margin = ScreenScaler.getInstance(this.context).scale(20);
        }

        public void setOnSeriesSelectedListener(OnSeriesSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * The view type is a layout resource id, which onCreateViewHolder inflates directly. Every
         * position reports line_series, and getFooterCount returns 0, so the item count equals the
         * list size.
         */
        @Override
        public int getItemViewType(int position) {

            return R.layout.line_series;
        }

        public int getFooterCount() {

            return 0;
        }

        public class SeriesViewHolder extends RecyclerView.ViewHolder {

            private String packageName = "";
            private boolean launching = false;
            private View rootView;
            private RelativeLayout iconWrapper;
            private ImageView iconView;
            private ImageView comingSoonIcon;
            private ImageView leftIcon;
            private ImageView downIcon;

            private TextView nameText;

            private int iconSize;

            public SeriesViewHolder(View view) {
                super(view);
                // Each cell is one third of the screen width. For example, a 1080 px wide screen
                // gives 360 px per cell, matching the three grid columns.
                int size = EngineConfig.screenSize.x / 3;
                this.rootView = view;
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);

                this.rootView.setLayoutParams(params);
                iconWrapper = (RelativeLayout) this.rootView.findViewById(R.id.icon_wrapper);
                iconView = (ImageView) this.rootView.findViewById(R.id.iv_icon);
                comingSoonIcon = (ImageView) this.rootView.findViewById(R.id.iv_comingsoon);
                leftIcon = (ImageView) this.rootView.findViewById(R.id.iv_left);
                downIcon = (ImageView) this.rootView.findViewById(R.id.iv_down);
                nameText = (TextView) this.rootView.findViewById(R.id.tv_name);
                ScreenScaler scaler = ScreenScaler.getInstance(this.rootView.getContext());
                // Scaled 70-unit square. The wrapper, the icon and the coming-soon overlay are all
                // set to this width and height so the overlay covers the icon exactly.
                iconSize = scaler.scale(70);

                if (scaler != null) {

                    scaler.applyFont(FontHolder.typeface, R.dimen.di_11, new TextView[]{nameText});
                    iconWrapper.getLayoutParams().width = iconSize;
                    iconWrapper.getLayoutParams().height = iconSize;
                    iconView.getLayoutParams().width = iconSize;
                    iconView.getLayoutParams().height = iconSize;
                    comingSoonIcon.getLayoutParams().width = iconSize;
                    comingSoonIcon.getLayoutParams().height = iconSize;

                    if (scaler.shouldAdjustLayout()) {
                        int topGap = (int) scaler.getDimension(R.dimen.di_20);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nameText.getLayoutParams();
                        layoutParams.topMargin = topGap;
                        nameText.setLayoutParams(layoutParams);
                    }
                }

                // A tap does something only when this holder was last bound as launching and a
                // listener is set. A non-launching rebind leaves the previous packageName in
                // place, but launching is false then, so that name is never sent.
                this.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (launching && listener != null) {
                            listener.onSeriesSelected(packageName);
                        }
                    }
                });
            }

            /**
             * Called only from the launching branch of onBindViewHolder. The initial "" is never
             * passed on, because launching starts false.
             */
            public void bindPackage(String packageName) {
                this.packageName = packageName;
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            private View rootView;
            private LetterSpacingTextView footerText;

            public FooterViewHolder(View view) {
                super(view);
                this.rootView = view;
                // The footer spans the full row width and sits a scaled 20 units below the row
                // above it.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = ScreenScaler.getInstance(this.rootView.getContext()).scale(20);
                this.rootView.setLayoutParams(layoutParams);

                footerText = (LetterSpacingTextView) this.rootView.findViewById(R.id.tv_footer);
                footerText.setCustomLetterSpacing(0.3f);
                int extraSpace = ScreenScaler.getInstance(this.rootView.getContext()).scale(15);
                footerText.setLineSpacing(extraSpace, 0.0f);

                ScreenScaler.getInstance(this.rootView.getContext()).applyFont(FontHolder.typeface, R.dimen.di_10, new TextView[]{footerText});
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than the two layout ids returns null.
            if (viewType == R.layout.line_series) {
                return new SeriesViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            } else if (viewType == R.layout.line_series_footer) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder.getItemViewType() == R.layout.line_series) {
                SeriesViewHolder itemHolder = (SeriesViewHolder)holder;
                // Out-of-range positions, a null list or a null entry leave the holder showing
                // whatever it was last bound to.
                if (items != null && items.size() > position &&
                        items.get(position) != null) {

                    SeriesInfo info = items.get(position);
                    // rootView here is the fragment's root view, since the adapter has none of its
                    // own. The icon is loaded from the entry's url for both launching and
                    // coming-soon entries.
                    Glide.with(rootView.getContext()).load(info.url).into(itemHolder.iconView);
                    // Launching entries are drawn at full opacity without the coming-soon overlay,
                    // and their package name is bound so a tap can open it.
                    if (info.launching) {

                        String packageName = info.packageName;
                        itemHolder.bindPackage(packageName);
                        PackageManager pm = context.getPackageManager();
                        itemHolder.launching = true;
                        itemHolder.iconView.setAlpha(1.0f);

                        itemHolder.nameText.setText(info.id);
                        itemHolder.nameText.setAlpha(1.0f);

                        itemHolder.comingSoonIcon.setVisibility(LinearLayout.GONE);

                        // The download badge appears only for apps that are not installed yet. It
                        // uses INVISIBLE rather than GONE, so the cell keeps the same space either
                        // way.
                        if (isPackageInstalled(packageName, pm)) {
                            itemHolder.downIcon.setVisibility(LinearLayout.INVISIBLE);
                        } else {
                            itemHolder.downIcon.setVisibility(LinearLayout.VISIBLE);
                        }

                        // The corner badge is shown only when the config gave a non-empty leftIcon
                        // URL; otherwise it takes no space.
                        if (info.leftIcon != null && !info.leftIcon.isEmpty()) {
                            itemHolder.leftIcon.setVisibility(LinearLayout.VISIBLE);
                            Glide.with(rootView.getContext()).load(info.leftIcon).into(itemHolder.leftIcon);
                        } else {
                            itemHolder.leftIcon.setVisibility(LinearLayout.GONE);
                        }

                    } else {
                        // Coming-soon entries are dimmed to half opacity, show the coming-soon
                        // drawable, and carry no badges. Taps on them are ignored because
                        // launching is false.
                        itemHolder.launching = false;
                        itemHolder.iconView.setAlpha(0.5f);
                        itemHolder.nameText.setText(info.id);
                        itemHolder.nameText.setAlpha(0.5f);
                        itemHolder.downIcon.setVisibility(LinearLayout.INVISIBLE);
                        itemHolder.leftIcon.setVisibility(LinearLayout.GONE);

                        itemHolder.comingSoonIcon.setVisibility(LinearLayout.VISIBLE);
                        Glide.with(rootView.getContext()).load(R.drawable.camera_ic_comingsoon).into(itemHolder.comingSoonIcon);
                    }


                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: 5 parsed entries give 5 cells; a null list gives 0.
            return items != null ? items.size() + getFooterCount() : getFooterCount();
        }


    }

    /**
     * onSuccess reports whether the parsed JSON came from the network (true) or from the cache or
     * bundled asset (false). onFailure gets "" when parsing fails and the exception text when the
     * stream errors.
     */
    public interface SeriesLoadListener {

        void onSuccess(boolean fromServer);
        void onFailure(String message);
    }

    /**
     * Carries the config JSON together with its source flag from loadSeries to emitSeries and on
     * to the listener.
     */
    public static class SeriesResult {

        JSONObject data;
        boolean fromServer;
    }

    /**
     * Starts a config load. Nothing happens when context or pref is null. Depending on the source,
     * the listener is called either before this returns or later from the download callback.
     */
    public static void loadSeries(final Context context, final SharedPreferences pref, final SeriesLoadListener listener) {

        Logger.e("robin series init");
        if (context != null &&
            pref != null) {

            // Created up front so that a fragment built after this call gets a real list object,
            // which later parses refill in place.
            if (seriesList == null) {
                seriesList = new ArrayList<>();
            }

            AQuery aq = new AQuery(context);
            // An earlier download is in AQuery's file cache. Its "version" is compared with the
            // "seriesVersion" preference, which this method only reads.
            if (aq.getCachedFile(SERIES_SOURCE) != null) {

                Logger.e("robin series init 0");
                try {

                    JSONObject cachedJson;
                    cachedJson = new JSONObject(FileUtils.readFile(context, aq.getCachedFile(SERIES_SOURCE)));

                    // Example: cache version 3 with stored version 5 downloads again, while cache
                    // 5 with stored 5 uses the cache. With no stored value (-1), the cache is used
                    // for any version of -1 or more.
                    int version = cachedJson.getInt("version");
                    int currentVersion = pref.getInt("seriesVersion", -1);

                    // cached copy is older than the stored version: fetch it again
                    if (version < currentVersion) {

                        // An expiry of -1 makes AQuery pass over the cached copy and download
                        // the file again.
                        aq.ajax(SERIES_SOURCE, JSONObject.class, -1, new AjaxCallback<JSONObject>() {

                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {

                                handleResponse(url, object, status);
                            }

                            public void handleResponse(String url, JSONObject object, AjaxStatus status) {

                                super.callback(url, object, status);

                                if (object != null) {

                                    try {
                                        SeriesResult seriesResult = new SeriesResult();
                                        seriesResult.data = object;
                                        seriesResult.fromServer = true;

                                        emitSeries(seriesResult, listener);

                                    } catch (Exception e) {

                                        try {
                                            JSONObject seriesFromLocal  = new JSONObject(FileUtils.readAsset(context, "filter_series.json"));
                                            SeriesResult seriesResult = new SeriesResult();
                                            seriesResult.data = seriesFromLocal;
                                            seriesResult.fromServer = false;

                                            emitSeries(seriesResult, listener);

                                        } catch (JSONException e1) {
                                        }
                                    }
                                } else {

                                    try {
                                        JSONObject seriesFromLocal  = new JSONObject(FileUtils.readAsset(context, "filter_series.json"));
                                        SeriesResult seriesResult = new SeriesResult();
                                        seriesResult.data = seriesFromLocal;
                                        seriesResult.fromServer = false;

                                        emitSeries(seriesResult, listener);

                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
                    } else {

                        // The cache is at least as new as the stored version, so it is used as-is
                        // and reported as not from the server.
                        SeriesResult seriesResult = new SeriesResult();
                        seriesResult.data = cachedJson;
                        seriesResult.fromServer = false;

                        emitSeries(seriesResult, listener);
                    }

                } catch (Exception e) {

                    // The cached file could not be read or lacked "version", so the bundled asset
                    // is used. If the asset is not valid JSON either, the JSONException is dropped
                    // and the listener is never called.
                    try {
                        JSONObject seriesFromLocal  = new JSONObject(FileUtils.readAsset(context, "filter_series.json"));
                        SeriesResult seriesResult = new SeriesResult();
                        seriesResult.data = seriesFromLocal;
                        seriesResult.fromServer = false;

                        emitSeries(seriesResult, listener);
                    } catch (JSONException ex) {
                    }
                }
            } else {

                // Nothing is cached yet, so the config is downloaded. The response handling
                // matches the re-download above: server JSON first, the bundled asset as fallback.
                aq.ajax(SERIES_SOURCE, JSONObject.class, -1, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {

                        handleResponse(url, object, status);
                    }

                    public void handleResponse(String url, JSONObject object, AjaxStatus status) {

                        super.callback(url, object, status);

                        // A null object means the download failed or did not give a JSON object,
                        // so the bundled asset takes its place, reported as not from the server.
                        if (object != null) {

                            try {
                                SeriesResult seriesResult = new SeriesResult();
                                seriesResult.data = object;
                                seriesResult.fromServer = true;

                                emitSeries(seriesResult, listener);

                            } catch (Exception e) {

                                try {
                                    JSONObject seriesFromLocal  = new JSONObject(FileUtils.readAsset(context, "filter_series.json"));
                                    SeriesResult seriesResult = new SeriesResult();
                                    seriesResult.data = seriesFromLocal;
                                    seriesResult.fromServer = false;

                                    emitSeries(seriesResult, listener);

                                } catch (JSONException e1) {
                                }
                            }
                        } else {

                            try {
                                JSONObject seriesFromLocal  = new JSONObject(FileUtils.readAsset(context, "filter_series.json"));
                                SeriesResult seriesResult = new SeriesResult();
                                seriesResult.data = seriesFromLocal;
                                seriesResult.fromServer = false;

                                emitSeries(seriesResult, listener);

                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Hands a single result through RxJava: it is emitted on the io scheduler and observed on the
     * Android main thread. So parseSeries, which changes seriesList, runs on the same thread where
     * the adapter reads that list.
     */
    private static void emitSeries(final SeriesResult result, final SeriesLoadListener listener) {

        Observable.create(new ObservableOnSubscribe<SeriesResult>() {
            @Override
            public void subscribe(ObservableEmitter<SeriesResult> e) {
                e.onNext(result);
                e.onComplete();
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Observer<SeriesResult>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(SeriesResult value) {
                handleResult(value);
            }

            public void handleResult(SeriesResult result) {

                // A false result means the JSON was null or malformed. Entries added before a
                // failure can stay in the list.
                boolean parsingResult = parseSeries(result.data);
                if (parsingResult) {
                    if (listener != null) {
                        listener.onSuccess(result.fromServer);
                    }

                } else {
                    if (listener != null) {
                        // An empty message marks a parse failure, as opposed to the exception text
                        // that onError passes.
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onFailure(e.toString());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Returns false for null input without touching the list. Every entry needs the keys id,
     * package, isLaunching, leftIcon and url; if one is missing, a JSONException ends the parse.
     */
    public static boolean parseSeries(JSONObject result) {

        boolean succeeded = false;

        if (result != null) {

            try {
                if (seriesList == null) {
                    seriesList = new ArrayList<>();
                }

                // Read before the clear, so JSON without a "series" array throws here and the
                // previous entries survive untouched.
                JSONArray seriesArray = result.getJSONArray("series");
                seriesList.clear();

                // A missing key or a wrong type throws JSONException and stops the loop, but
                // entries already added stay in the list while the method reports failure.
                for (int index = 0; index < seriesArray.length(); index++) {

                    SeriesInfo info = new SeriesInfo();
                    info.id = seriesArray.getJSONObject(index).getString("id");
                    info.packageName = seriesArray.getJSONObject(index).getString("package");
                    info.launching = seriesArray.getJSONObject(index).getBoolean("isLaunching");
                    info.leftIcon = seriesArray.getJSONObject(index).getString("leftIcon");
                    info.url = seriesArray.getJSONObject(index).getString("url");

                    // An entry is kept only when its package name neither contains "sub9" nor ends
                    // with ".gpulumera". For example, "com.example.cam" is kept, while
                    // "com.example.sub9cam" and "com.example.gpulumera" are skipped.
                    if (!info.packageName.contains("sub9")) {
                        if ("sub9".equals("sub9")) {
                            if (!info.packageName.endsWith(".gpulumera")) {
                                seriesList.add(info);
                            }
                        } else {
                            seriesList.add(info);
                        }
                    }
                }

                succeeded = true;

            } catch (JSONException e) {
                Logger.e("robin series : " + e.toString());
                succeeded = false;
                e.printStackTrace();
            }
        }

        return succeeded;
    }

    /**
     * One grid entry. id is the label under the icon, url the icon image, leftIcon an optional
     * badge image (empty hides it), and launching picks active versus coming-soon styling.
     */
    public static class SeriesInfo {

        String id;
        String packageName;
        boolean launching;
        String leftIcon;
        String url;
    }

    /**
     * Receives the package name of a tapped launching entry; the fragment passes it to
     * openPackage.
     */
    public interface OnSeriesSelectedListener {

        void onSeriesSelected(String packageName);
    }
}
