/*
 * Shows a slide-up settings panel whose rows are parsed from an XML resource on a background task
 * and whose choices are written both to SharedPreferences and to static AppState fields. Each XML
 * tag becomes a Setting. Option rows that share a preference key are grouped so that choosing one
 * redraws all of its siblings, and rows that still lack runtime permissions are kept in a second
 * list. Permission and settings-screen results come back through onPermissionResult or
 * onActivityResult with request code 9 (geo-tag) or 13 (save path), and pendingItem records which
 * Setting asked. setMode reparses the XML only when the capture mode changes group, because the
 * notsupport attribute hides rows per mode.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.BaseFragment;
import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.ViewUnbinder;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IFooterItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.teacorp.foodcam.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SettingFragment extends BaseFragment {
    /**
     * One editor is created in initViews and shared by every Setting. Each write path ends with
     * apply(), which also commits any earlier puts made on the same editor.
     */
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferences prefs;
    private PermissionCallback permissionCallback;
    private RecyclerView recyclerView;
    /**
     * Maps a preference key to all option Settings stored under it. Each finished load replaces
     * the whole map, and onDestroyView sets it to null, after which updateByKey returns its input
     * unchanged.
     */
    private HashMap<String, ArrayList<Setting>> settingsByKey;
    /**
     * Holds Settings that are not grouped by preference key but still had ungranted permissions
     * when they were parsed. removeGrantedItems prunes it.
     */
    private ArrayList<Setting> permissionItems;
    private FlexibleAdapter<IFlexible> adapter;
    private GridLayoutManager layoutManager;
    /**
     * Holds the save path as the panel sees it. isChecked and openSavePathPicker compare it with
     * AppState.photoDirectory to tell the default-path option from the custom-path option.
     */
    private String imageSavePath = null;
    /**
     * Holds the Setting that last started a permission request or a location check. Results for
     * codes 9 and 13, and permission results, go to it before any search of the rows.
     */
    private Setting pendingItem;
    private boolean isShotMode;
    private LocationManager locationManager;
    private ScaleRelativeLayout closeButton;
    private View softKeyView;
    /**
     * Parsing compares this value with each tag's notsupport attribute, so it decides which rows
     * exist. Change it only through setMode, which reloads when needed.
     */
    private CaptureMode currentMode = CaptureMode.CAMERA;
    private LoadSettingsTask loadTask;
    private PackageManager packageManager;
    private View rootView;
    private LocationService locationService;
    /**
     * While this is true, tryClose leaves the panel open and reports the close as interrupted.
     */
    private boolean isLocked;
    /**
     * Holds the list of rows that rebuildAdapter copies into the adapter. initViews builds the
     * adapter around the first list, and each finished load swaps in the task's list.
     */
    private ArrayList<IFlexible> items = null;
    private ChangeListener changeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace();
        // The root starts invisible and becomes visible only when showPanel's slide-up animation
        // starts.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        rootView.setVisibility(View.INVISIBLE);
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.trace();
        super.onActivityCreated(savedInstanceState);
        showPanel();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.trace();
        super.onHiddenChanged(hidden);
        // The fragment is hidden and shown rather than recreated, so each change replays the slide
        // animation instead of rebuilding the rows.
        if (hidden) hidePanel();
        else showPanel();
    }

    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Only a switch between CAMERA and a non-camera mode reparses the XML, because that is what
     * can change the notsupport filtering. With just CAMERA and VIDEO, the first branch runs only
     * when the mode is unchanged, and then it only prunes granted permission rows and redraws.
     */
    public void setMode(CaptureMode mode) {
        if (isCameraMode(currentMode) == isCameraMode(mode)) {
            currentMode = mode;
            removeGrantedItems();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            currentMode = mode;
            loadSettings();
        }
    }

    /**
     * Cancels any running load without interrupting it; a cancelled task goes through onCancelled
     * and discards its own list and indexes instead of replacing the fragment's.
     */
    public void loadSettings() {
        // These lists are the ones the previous load handed over, so clearing them empties the
        // live indexes until the new task finishes.
        if (settingsByKey != null) settingsByKey.clear();
        if (permissionItems != null) permissionItems.clear();
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        loadTask = new LoadSettingsTask();
        loadTask.execute();
    }

    /**
     * Replaces every row in the adapter with the current contents of items, then redraws
     * everything. It is called after each load swaps the lists.
     */
    public void rebuildAdapter() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, items);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isCameraMode(CaptureMode mode) {
        return (mode == CaptureMode.CAMERA);
    }

    /**
     * Order matters here. prefs and the editor must exist before loadSettings, because
     * Setting.loadValue reads prefs while parsing, and the adapter must be attached before the
     * task finishes so that onLoaded can fill it.
     */
    private void initViews() {
        prefs = getActivity().getSharedPreferences(AppState.PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        settingsByKey = new HashMap<>();
        permissionItems = new ArrayList<>();

        ArrayList<IFlexible> items = new ArrayList<>();
        // The same list object is stored in the field and given to the adapter, so the first
        // rebuild works on the list the adapter was built with.
        this.items = items;
        packageManager = rootView.getContext().getPackageManager();

        adapter = new FlexibleAdapter<>(items, getActivity());
        adapter.initializeOptions().setNotifyChanges(true).setAnimateOnScroll(false).setAnimateOnReverseScroll(false).setEntryAnimationOnly(false);
        adapter.applyOptions();


        layoutManager = createLayoutManager();

        recyclerView = (RecyclerView)rootView.findViewById(R.id.lv_navigation);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Row changes never resize the RecyclerView itself, so item notifications don't trigger a
        // new layout of the parent.
        recyclerView.setHasFixedSize(true);

        closeButton = (ScaleRelativeLayout)rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        ScreenLayout sl = ScreenLayout.getInstance(getContext());
        // Large screens get extra left and right padding from a dimension resource. The top and
        // bottom padding from the layout are kept.
        if(sl.isLargeScreen()){
            int padding = (int)sl.getDimension(R.dimen.main_page_navigation_padding_lr);
            recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
        }

        loadSettings();

        softKeyView = rootView.findViewById(R.id.dummy_softkey);
        // The spacer at the bottom is sized to the stored navigation bar height.
        ScreenScaler.setHeight(AppState.navBarHeight, softKeyView);
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        int id = v.getId();

        switch(id){
            case R.id.btn_close:
                tryClose();
                break;
        }
    }

    /**
     * Builds a grid with one column in which every row spans one column, so it behaves as a
     * vertical list with the library's smooth scrolling.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager glm = new SmoothScrollGridLayoutManager(getActivity(), 1);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return 1;
            }
        });
        glm.setAutoMeasureEnabled(false);

        return glm;
    }

    private void showPanel() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        // The fixed 300 ms replaces whatever duration the animation resource declares. hidePanel
        // uses the same value.
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                // Visibility is switched on at animation start rather than before it, so the panel
                // never appears in its final place first.
                rootView.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animation animation) {
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });

        rootView.startAnimation(anim);
    }

    /**
     * Returns true when the close was refused because the panel is locked, and false after the
     * hide animation has started. Example: with isLocked false, a close-button tap calls hidePanel
     * and the method returns false.
     */
    public boolean tryClose() {
        boolean interrupt = false;
        if (isLocked) interrupt = true;
        else {
            hidePanel();
        }

        return interrupt;
    }

    @Override
    public void onDestroyView() {
        // Teardown runs in a fixed order. The task is cancelled so that its onCancelled discards
        // its lists instead of onLoaded writing into a destroyed view. The indexes and the adapter
        // are then set to null, which turns updateByKey, refreshItemByKey and removeGrantedItems
        // into no-ops.
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }

        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }

        if (permissionItems != null) {
            permissionItems.clear();
            permissionItems = null;
        }

        if (settingsByKey != null) {
            settingsByKey.clear();
            settingsByKey = null;
        }

        if (adapter != null) {
            adapter = null;
        }

        if (rootView != null) {
            ViewUnbinder.unbind(rootView);
        }

        AppCleaner.clean();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.trace();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.trace();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 9 comes from the geo-tag toggle's permission request. Only RESULT_OK is acted on,
        // and any other result leaves the row as it was.
        if (requestCode == 9) {
            if(resultCode == Activity.RESULT_OK){
                // The recorded requester wins. Without one, the first row keyed isGeoTag is found
                // by scanning the adapter and receives the result.
                if (pendingItem != null) {
                    pendingItem.onResult(requestCode);
                } else {
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) instanceof SettingAdapterItem) {
                            Setting item = ((SettingAdapterItem)adapter.getItem(i)).getSetting();
                            if (item != null) {
                                // Geo-Tag Setting Item
                                if ("isGeoTag".equals(item.key)) {
                                    item.onResult(requestCode);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingItem != null) {
                    pendingItem.onResult(requestCode);
                } else {
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) instanceof SettingAdapterItem) {
                            Setting item = ((SettingAdapterItem)adapter.getItem(i)).getSetting();
                            if (item != null) {
                                // Save-path Setting Item
                                if ("imageSavePathVisible".equals(item.key)) {
                                    item.onResult(requestCode);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The no_ad button calls this hook. It is empty here.
     */
    protected void onAdRemoved() {
    }

    /**
     * When this returns true, parsing hides the row keyed no_ad. It is read only while parsing, so
     * a change takes effect on the next load.
     */
    protected boolean hasNoAd() {
        return false;
    }

    /**
     * Redraws only the first row whose key matches. A null key or a destroyed adapter makes this
     * do nothing.
     */
    public void refreshItemByKey(String key) {
        if (key != null && adapter != null) {
            for (int i = 0;i < adapter.getCurrentItems().size();i ++) {
                if (adapter.getItem(i) instanceof SettingAdapterItem) {
                    Setting item = ((SettingAdapterItem)adapter.getItem(i)).getSetting();
                    if (item != null) {
                        if (key.equals(item.key)) {
                            item.refreshView();
                            break;
                        }
                    }
                }
            }
        }
    }

    public void resetImageSavePath() {
        // Takes whatever AppState.galleryPath holds now. The value 0 passed on only affects
        // updateByKey's result, which is ignored here, so the call just redraws the save-path
        // rows.
        imageSavePath = AppState.galleryPath;
        updateByKey("imageSavePathVisible", 0, false);
    }

    public void setImageSavePath(String path) {
        if (path == null) {
            // A null path falls back to the default photo directory. The path goes to AppState and
            // to the imageSavePath preference, which is the preference loadValue reads on the next
            // parse.
            imageSavePath = AppState.photoDirectory;
        } else {
            imageSavePath = path;
        }

        AppState.galleryPath = imageSavePath;
        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePath", imageSavePath);
            prefsEditor.apply();
        }
        // Indexed options never have savedValue -1, because getPreferenceKey excludes them, so
        // this call only redraws the save-path rows.
        updateByKey("imageSavePathVisible", -1, false);
    }

    /**
     * Redraws the flip row only. Its switch state is read from AppState.isFlipLeft through
     * Setting.isOn, not from the argument.
     */
    public void refreshFlipItem(boolean isOn) {
        if (adapter != null && adapter.getCurrentItems() != null) {
            for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingAdapterItem) {
                    Setting setting = ((SettingAdapterItem)adapter.getItem(i)).getSetting();
                    if (setting != null) {
                        if ("isFlipLeft".equals(setting.key)) {
                            adapter.notifyItemChanged(i);
                            break;
                        }

                    }
                }
            }
        }
    }

    /**
     * Refreshes every choice registered under the key; handled becomes true once any choice holds
     * savedValue and is never reset to false here. A closed panel has no rows and is left alone;
     * it reloads them when shown again.
     */
    public boolean updateByKey(String key, int savedValue, boolean handled) {
        if (settingsByKey != null && settingsByKey.containsKey(key)) {
            ArrayList<Setting> settings = settingsByKey.get(key);

            for (int i = 0;i < settings.size();i ++) {
                if (settings.get(i).savedValue == savedValue) {
                    if (!handled) handled = true;
                }
                // Every sibling is redrawn, not only the match, because isChecked derives each
                // checkmark from AppState. Example: quality options with values 0, 1 and 2, with 1
                // chosen, redraw all three rows and return true.
                adapter.notifyItemChanged(adapter.getPositionOf(settings.get(i).getItem()));
            }
        }
        return handled;
    }

    /**
     * needsPermission rechecks each Setting and shrinks its permissions array as a side effect.
     * Settings with nothing left to request leave the list, and null entries stay.
     */
    public void removeGrantedItems() {
        if (permissionItems != null) {
            Iterator<Setting> iterator = permissionItems.iterator();
            while (iterator.hasNext()) {
                Setting setting = iterator.next();
                if (setting != null && !setting.needsPermission()) {
                    iterator.remove();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    public void onPermissionResult(int requestCode, boolean isGranted) {
        // A grant lets the pending Setting finish its action. A denial only redraws its row from
        // the current state.
        Logger.info("Robin onPerREsult " + isGranted);
        if(pendingItem != null){
            if(isGranted){
                pendingItem.onResult(requestCode);
            }else{
                refreshItemByKey(pendingItem.key);
            }
        }
    }

    @Override
    public void hidePanel() {
        // The base hidePanel runs only when the slide-down ends, so the panel stays on screen
        // during the animation.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                SettingFragment.super.hidePanel();
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });

        rootView.startAnimation(anim);
    }

    public enum CaptureMode {
        CAMERA, VIDEO
    }

    /**
     * Footer row added last by each successful load. Its text comes from the layout, so binding
     * does nothing.
     */
    private class CopyrightItem extends AbstractFlexibleItem<CopyrightItem.CopyrightViewHolder> implements IFooterItem {
        private String label = null;

        public CopyrightItem(String label) {
            setSelectable(false);
            setDraggable(false);
            setSwipeable(false);


            this.label = label;
        }

        @Override
        public CopyrightViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, CopyrightViewHolder holder, int position, List payloads) {

        }

        /**
         * Two footers are equal only when the other one has a non-null label equal to this one. A
         * footer whose label is null is never equal to anything.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (!(o instanceof CopyrightItem)) {
                return false;
            }

            if (((CopyrightItem)o).label != null) {
                return ((CopyrightItem)o).label.equals(this.label);
            }
            return false;
        }

        public class CopyrightViewHolder extends FlexibleViewHolder {
            private TextView  copyrightView;

            /**
             * Applies the default typeface and size to the text. On large screens it also resizes
             * the header and shifts the text, which requires both views to have margin layout
             * params.
             */
            public CopyrightViewHolder(final View view, FlexibleAdapter adapter) {
                super(view, adapter, true);
                copyrightView = (TextView) view.findViewById(R.id.tv_copyright);

                ScreenLayout sl = ScreenLayout.getInstance(view.getContext());

                sl.applyFont(FontHolder.defaultTypeface, R.dimen.main_page_navigation_copyright_font_size,
                        new TextView[]{copyrightView});

                if(sl.isLargeScreen()){
                    RelativeLayout lyHeader = (RelativeLayout)view.findViewById(R.id.ly_navigation_header);

                    ViewGroup.MarginLayoutParams topMlp = (ViewGroup.MarginLayoutParams)lyHeader.getLayoutParams();
                    topMlp.topMargin = (int)sl.getDimension(R.dimen.main_page_navigation_header_margin_top);
                    topMlp.height = (int)sl.getDimension(R.dimen.main_page_navigation_copyright_height);
                    lyHeader.setLayoutParams(topMlp);

                    ViewGroup.MarginLayoutParams copyrightMlp = (ViewGroup.MarginLayoutParams)copyrightView.getLayoutParams();
                    copyrightMlp.rightMargin = (int)sl.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    copyrightView.setLayoutParams(copyrightMlp);
                }
            }
        }
    }

    /**
     * Called only from the picture-quality option, and only when the quality actually changed to
     * something other than NORMAL.
     */
    public interface ChangeListener {
        public void onChanged();
    }

    /**
     * The host performs the request, using code 9 or 13 as passed by Setting.requestPermissions,
     * and is expected to report back through onPermissionResult.
     */
    public interface PermissionCallback {
        void onRequestPermissions(String[] permissions, int requestCode);
    }

    /**
     * Holds one XML tag's data, parsed on the loading thread. An item tag yields a
     * SettingAdapterItem row and a category tag yields a CategoryItem. Hidden or unknown tags,
     * including the root, leave item null and are skipped by the task. type is 1 option, 2 toggle,
     * 3 button, 4 banner, or -1 for an unrecognised value.
     */
    public class Setting {
        private String title = "";
        private String summary = "";
        private String key = "";
        /**
         * Comes from the value attribute. It stays -1 when the attribute is missing or not
         * numeric, which also keeps the Setting out of settingsByKey.
         */
        private int savedValue = -1;
        private Drawable icon;
        private int type = 1;
        /**
         * Lists the permissions that were still ungranted when last checked. It is null when none
         * are missing or when the API level is below 23.
         */
        private String[] permissions = null;
        private String permissionText;
        private String stringValue = null;
        private Boolean defaultBoolean = null;
        private Integer intValue = null;
        private IFlexible item;

        public Setting(XmlPullParser parser) {
            parseAttributes(parser);
        }

        public void parseAttributes(XmlPullParser parser) {
            // Title and key are parsed before the hidden check because that check depends on the
            // key.
            title = parseTitle(parser);
            key = parseKey(parser);

            if (isHiddenByAttributes(parser)) {
                item = null;
                return;
            } else {
                String tag = parser.getName();
                switch (tag) {
                    case "item":
                        savedValue = parseIntValue(parser);
                        summary = getUnsupportedMessage();

                        loadValue(parser);

                        permissions = parsePermissions(parser);
                        icon = parseDrawable(parser);
                        type = parseType(parser);

                        item = new SettingAdapterItem(this);
                        break;
                    case "category":
                        item = new CategoryItem(title);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Hides the save-path row on API 19 and one fixed key everywhere. The no_ad row follows
         * hasNoAd. Any other row is hidden when its notsupport attribute names currentMode,
         * ignoring case. Example: notsupport="video" hides the row in VIDEO mode.
         */
        private boolean isHiddenByAttributes(XmlPullParser parser) {
            if (("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == 19)
                    || "JuneBug".equalsIgnoreCase(key)) {
                return true;
            } else {
                if ("no_ad".equals(key)) {
                    return hasNoAd();
                } else {
                    String str = parseNotSupport(parser);
                    if (str != null && currentMode.toString().equalsIgnoreCase(str)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A missing savetype attribute becomes an empty string, so no case runs and no value is
         * loaded.
         */
        private void loadValue(XmlPullParser parser) {
            if (key != null) {
                String saveType = parseSaveType(parser);
                switch (saveType) {
                    case "boolean":
                        defaultBoolean = prefs.getBoolean(key, parseDefaultBoolean(parser));
                        break;
                    case "int":
                        // Only the quality key loads an int. The order is a stored user choice,
                        // then a value stored under a second preference, then the XML default.
                        // Example: nothing stored and 2 under the second key gives intValue 2.
                        if ("isPicQuality".equals(key)) {
                            int value = -1;
                            value = prefs.getInt(key, value);
                            if (value == -1) {
                                int fValue = prefs.getInt("isPicQualityFromFirebase", -1);
                                if (fValue == -1) intValue = prefs.getInt(key, parseDefaultInt(parser));
                                else intValue = fValue;
                            } else {
                                intValue = prefs.getInt(key, parseDefaultInt(parser));
                            }
                        }
                        break;
                    case "string":
                        // The save-path row reads the imageSavePath preference rather than its own
                        // key, and it also sets the fragment-wide imageSavePath.
                        if ("imageSavePathVisible".equals(key)) {
                            stringValue = prefs.getString("imageSavePath", AppState.photoDirectory);
                            imageSavePath = stringValue;
                        } else {
                            stringValue = prefs.getString(key, parseDefaultString(parser));
                        }
                        break;
                }
            }
        }

        /**
         * Used for option rows. Start page and quality are checked when the current AppState
         * enum's ordinal equals savedValue. For the save path, option 1 means a custom path and
         * option 0 the default. Example: a path equal to photoDirectory checks option 0 only, and
         * a null path checks option 1.
         */
        public boolean isChecked() {
            if (key != null) {
                switch (key) {
                    case "isStartPage":
                        return !(AppState.currentPage.ordinal() != savedValue);
                    case "isPicQuality":
                        return !(AppState.qualityLevel.ordinal() != savedValue);
                    case "imageSavePathVisible":
                        boolean isDefault = imageSavePath != null && imageSavePath.equals(AppState.photoDirectory);
                        if (savedValue == 1) {
                            return !isDefault;
                        } else {
                            return isDefault;
                        }
                }
            }
            return false;
        }

        /**
         * Only option rows with a numeric value are grouped under their key for updateByKey.
         */
        public String getPreferenceKey() {
            if (savedValue != -1 && type == 1) {
                return key;
            } else {
                return null;
            }
        }

        /**
         * shouldShow uses this to drop quality options 0 and 1 on limited devices.
         */
        public boolean isCameraOrVideo() {
            if (savedValue == 0 || savedValue == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Toggle state comes from AppState rather than from prefs. The save-original toggle reads
         * as on only while recording and sound are both on, and unknown keys log and read as off.
         */
        public boolean isOn() {
            boolean result = true;
            switch (key) {
                case "isAutoSave":
                    result = AppState.isRecording;
                    break;

                case "isConShot":
                    result = AppState.isConShot;
                    break;

                case "isSaveOrig":
                    result = AppState.isRecording && AppState.soundEnabled;
                    break;
                case "isFlipLeft":
                    result = AppState.isFlipLeft;
                    break;
                case "isTouchShot":
                    result = AppState.isTouchShot;
                    break;
                // Geo-Tag
                case "isGeoTag":
                    result = AppState.locationEnabled;
                    break;
                default:
                    Logger.debug("MK", "***** Unknown Setting item : " + key);
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Each later rule can only switch the result to true, never back to false. Save-original
         * is disabled while auto-save is off, auto-save is disabled while continuous shot is on
         * (which forces recording on), and continuous shot is disabled in shot mode.
         */
        public boolean isDisabled() {
            boolean result = key.equals("isSaveOrig") && !AppState.isRecording;

            result = key.equals("isAutoSave") && AppState.isConShot ? true : result;

            result = key.equals("isConShot") && isShotMode ? true : result;

            return result;
        }

        /**
         * A missing attribute makes parseInt throw, and that is caught, so -1 means no usable
         * value.
         */
        private int parseIntValue(XmlPullParser parser) {
            int value = -1;
            try {
                value = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } catch (Exception e) {
            }

            return value;
        }

        @Nullable private String[] parsePermissions(XmlPullParser parser) {
            if (Build.VERSION.SDK_INT >= 23) {
                ArrayList<String> arr = new ArrayList<>();
                try {
                    String permission = parser.getAttributeValue(null, "permission");
                    if (permission == null) return null;
                    if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && Settings.canDrawOverlays(getContext())) {
                        return null;
                    }

                    // The attribute may list several permissions separated by semicolons. Only
                    // those not yet granted are kept, and the overlay permission is dropped when
                    // overlays are already allowed.
                    String perms[] = permission.split(";");

                    for (String perm : perms) {
                        if (getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                            arr.add(perm);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("MK", "Exception : " + e.toString());
                    e.printStackTrace();
                }

                String[] permissions = null;
                if (arr.size() > 0) {
                    permissions = arr.toArray(new String[arr.size()]);
                }

                if (permissions != null) {
                    // The explanation text comes from a resource named after the key. Example: key
                    // isGeoTag looks up setting_isgeotag_permission.
                    permissionText = getStringResource("setting_" + key.toLowerCase() + "_permission");
                }
                return permissions;
            }
            return null;
        }

        /**
         * Rechecks the stored list and replaces it with what is still missing, or null. Example:
         * two stored permissions with one since granted leave an array of one and return true.
         * Once the list is null, this returns false without checking again.
         */
        public boolean needsPermission() {
            if (Build.VERSION.SDK_INT >= 23) {
                ArrayList<String> arr = new ArrayList<>();

                if (permissions != null && permissions.length > 0) {
                    for (String perm : permissions) {
                        if (getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                            arr.add(perm);
                        }
                    }

                    String[] permissions = null;
                    if (arr.size() > 0) {
                        permissions = arr.toArray(new String[arr.size()]);
                    }
                    boolean result = false;

                    if (permissions != null) {
                        permissionText = getStringResource("setting_" + key.toLowerCase() + "_permission");
                        result = true;
                    } else {
                        result = false;
                    }

                    this.permissions = permissions;

                    return result;
                }
            }
            return false;
        }

        private Drawable parseDrawable(XmlPullParser parser) {
            Drawable drawable = null;
            try {
                String attribute = parser.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();
                if (attribute != null) {
                    // An unknown name resolves to id 0, which makes getDrawable throw. The catch
                    // then leaves the icon null.
                    int resId = getResources().getIdentifier(attribute, "drawable", packageName);
                    drawable = getResources().getDrawable(resId);
                }
            } catch (Exception e) {
                Logger.debug("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }

            return drawable;
        }

        public Drawable getIcon() {
            return icon;
        }

        private String parseSaveType(XmlPullParser parser) {
            String result = "";
            try {
                result = parser.getAttributeValue(null, "savetype");
            } catch (Exception e) {
                Logger.debug("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }

            // An empty string is returned instead of null because loadValue switches on this
            // value, and switching on a null String throws.
            if (result == null) return "";
            return result;
        }

        private String parseNotSupport(XmlPullParser parser) {
            String result = null;
            try {
                result = parser.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
            }

            return result;
        }

        private String parseKey(XmlPullParser parser) {
            String result = null;
            try {
                result = parser.getAttributeValue(null, "key");
            } catch (Exception e) {
                Logger.debug("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }

            return result;
        }

        private boolean parseDefaultBoolean(XmlPullParser parser) {
            boolean result = false;
            try {
                // The flip toggle's default comes from AppState.defaultFlipLeft instead of the
                // XML. For other keys, a missing defaultvalue throws inside the try and yields
                // false.
                if (key.equals("isFlipLeft")) {
                    result = AppState.defaultFlipLeft ? true : false;
                } else {
                    result = parser.getAttributeValue(null, "defaultvalue").equals("true");
                }
            } catch (Exception e) {
            }

            return result;
        }

        private int parseDefaultInt(XmlPullParser parser) {
            int result = -1;
            try {
                result = Integer.parseInt(parser.getAttributeValue(null, "defaultvalue"));
            } catch (Exception e) {
                Logger.debug("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return result;
        }

        private String parseDefaultString(XmlPullParser parser) {
            String result = null;
            try {
                result = parser.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                Logger.debug("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return result;
        }

        private String getUnsupportedMessage() {
            String result = null;
            // Only quality option 2 on a limited device gets a summary. getValue shows this
            // summary, and otherwise it is null.
            if (DeviceCapabilities.isLimitedDevice()) {
                if (key != null && key.equals("isPicQuality") && savedValue == 2) {
                    result = getStringResource("setting_unsupported_device");
                }
            }
            return result;
        }

        /**
         * Every item tag needs a type attribute. A null value makes the switch throw, and
         * doInBackground's catch then drops the entire parse.
         */
        private int parseType(XmlPullParser parser) {
            int result = 1;
            String typeAttribute = parser.getAttributeValue(null, "type");
            switch (typeAttribute) {
                case "option":
                    result = 1;
                    break;
                case "toggle":
                    result = 2;
                    break;
                case "button":
                    result = 3;
                    break;
                case "banner":
                    result = 4;
                    break;
                default:
                    result = -1;
                    break;
            }

            return result;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            // The custom save-path option shows the actual path while it is the checked one. Every
            // other case shows the summary.
            if ("imageSavePathVisible".equals(key)) {
                if (savedValue == 1 && isChecked()) {
                    return imageSavePath;
                } else {
                    return summary;
                }
            }
            return summary;
        }

        public IFlexible getItem() {
            return item;
        }

        /**
         * The title is the string resource named by the string attribute. The normal-quality
         * option also gets the mute-mode text appended, so resource texts A and B become "A - B".
         */
        private String parseTitle(XmlPullParser parser) {
            String stringValue = parser.getAttributeValue(null, "string");
            String result;

            if (stringValue != null && stringValue.equals("setting_pic_quality_normal")) {
                String mute = getStringResource("setting_mute_mode");

                result = getStringResource(stringValue) + (mute != null ? " - " + mute : "");
            } else {
                result = getStringResource(stringValue);
            }
            return result;
        }

        /**
         * Resolves a string resource by name. An unknown name gives id 0, getString throws, and
         * the result stays null.
         */
        private String getStringResource(String name) {
            String result = null;

            if (name != null) {
                try {
                    int resId = getResources().getIdentifier(name, "string", getContext().getApplicationContext().getPackageName());
                    result = getString(resId);
                } catch (Exception e) {
                    Logger.debug("MK", "Exception : " + e.toString());
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Only buttons and banners respond here. Other types are ignored.
         */
        public void onClick() {
            switch (type) {
                case 3:
                    handleButton();
                    break;
                case 4:
                    openStore();
                    break;
            }
        }

        public void openStore() {
            String appPackage = null;

            if (key != null && appPackage != null) {
                try {
                    packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
                    Intent intent = packageManager.getLaunchIntentForPackage(appPackage);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException anfe) {
                    String uri = "market://details?id=" + appPackage;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            }
        }

        /**
         * Handles taps on option rows. The start-page and quality cases map savedValue to an enum
         * by ordinal, and a value that matches no constant keeps the first one. changed is
         * computed before AppState is overwritten, and prefs are written even when nothing
         * changed. Example: quality HIGH with MEDIUM chosen sets changed and notifies the
         * listener, while choosing NORMAL notifies nobody.
         */
        public boolean applyOption(boolean handled) {
            boolean changed = true;
            Logger.debug("MK", title + " : " + savedValue + " / " + handled);
            if (key != null && settingsByKey != null) {
                switch (key) {
                    case "isStartPage":
                        AppState.Page page = AppState.Page.START_PAGE_MAIN;

                        if (AppState.Page.START_PAGE_MAIN.ordinal() == savedValue) {
                            page = AppState.Page.START_PAGE_MAIN;
                        } else if (AppState.Page.BEAUTY_CAMERA_FRONT.ordinal() == savedValue) {
                            page = AppState.Page.BEAUTY_CAMERA_FRONT;
                        } else if (AppState.Page.FILTER_CAMERA_BACK.ordinal() == savedValue) {
                            page = AppState.Page.FILTER_CAMERA_BACK;
                        }

                        changed = (AppState.currentPage.ordinal() != savedValue);


                        AppState.currentPage = page;
                        prefsEditor.putInt(key, savedValue);
                        prefsEditor.apply();
                        break;
                    case "isPicQuality":
                        AppState.Quality quality = AppState.Quality.HIGH;

                        if (AppState.Quality.HIGH.ordinal() == savedValue) {
                            quality = AppState.Quality.HIGH;
                        } else if (AppState.Quality.MEDIUM.ordinal() == savedValue) {
                            quality = AppState.Quality.MEDIUM;
                        } else if (AppState.Quality.NORMAL.ordinal() == savedValue) {
                            quality = AppState.Quality.NORMAL;
                        }

                        changed = (AppState.qualityLevel != quality);


                        AppState.qualityLevel = quality;
                        prefsEditor.putInt(key, savedValue);
                        prefsEditor.apply();

                        if (changeListener != null && changed && quality != AppState.Quality.NORMAL) changeListener.onChanged();
                        break;
                    case "imageSavePathVisible":
                        // 권한이 필요한 아이템이다.
                        if (getPermissions() != null) {
                            requestPermissions(13);
                            changed = false;
                        } else {
                            changed = openSavePathPicker();
                        }
                        break;
                    default:
                        changed = false;
                        break;
                }

                // Siblings are redrawn only on a real change. handled is passed through so that a
                // caller's earlier true survives.
                if (changed) {
                    handled = updateByKey(key, savedValue, handled);
                }
            }
            return handled;
        }

        public boolean applyBoolean(boolean isOn) {
            boolean apply = true;
            boolean handled = false;

            // Each case sets AppState first. The shared editor's puts for dependent keys are
            // committed by the apply() at the end.
            switch (key) {
                case "isConShot":
                    AppState.isConShot = isOn;

                    // 연속촬영 모드 활성화 시 자동저장도 적용
                    if(AppState.isConShot) AppState.isRecording = true;
                    prefsEditor.putBoolean("isAutoSave", AppState.isRecording);

                    refreshItemByKey("isAutoSave");
                    refreshItemByKey("isSaveOrig");

                    handled = true;
                    break;

                case "isAutoSave":
                    AppState.isRecording = isOn;
                    // Turning auto-save off also turns save-original off and stores that.
                    if (!AppState.isRecording) AppState.soundEnabled = false;
                    prefsEditor.putBoolean("isSaveOrig", AppState.soundEnabled);

                    refreshItemByKey("isSaveOrig");

                    handled = true;
                    break;

                case "isSaveOrig":
                    AppState.soundEnabled = isOn;
                    handled = true;
                    break;
                case "isTouchShot":
                    AppState.isTouchShot = isOn;
                    handled = true;
                    break;
                case "isFlipLeft":
                    AppState.isFlipLeft = isOn;
                    handled = true;
                    break;
                // Geo-Tag
                case "isGeoTag":

                    // 권한이 필요한 아이템이다.
                    if (getPermissions() != null) {
                        requestPermissions(9);
                        handled = true;
                    } else {
                        if (isOn) {
                            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                AppState.locationEnabled = isOn;
                                handled = true;
                            } else {
                                // With the network provider off, location stays disabled, this
                                // Setting becomes pendingItem, and the location service checks the
                                // settings. handled stays false on this path.
                                pendingItem = this;
                                AppState.locationEnabled = false;
                                locationService = new LocationService(getActivity());
                                locationService.init();
                                locationService.checkLocationSettings();
                            }
                        } else {
                            AppState.locationEnabled = isOn;

                            handled = true;
                        }
                    }
                    break;

                default:
                    Logger.debug("MK", "***** Unknown Setting item : " + key);
                    handled = true;
                    // For an unknown key nothing is stored, but the method still returns true.
                    apply = false;
                    break;
            }

            if (apply) {
                prefsEditor.putBoolean(key, isOn);
                prefsEditor.apply();
            }

            return handled;
        }

        /**
         * Returns whether the save-path rows need redrawing. Option 0 resets to the default and
         * returns true only if a custom path was set. Option 1 opens the host's picker and returns
         * true only if the path was the default. Option 1 needs the host activity to be a
         * StorageRemoteConfigActivity.
         */
        public boolean openSavePathPicker() {
            boolean result = false;
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                boolean pathChanged = imageSavePath != null && !imageSavePath.equals(AppState.photoDirectory);
                if (savedValue == 0) {
                    imageSavePath = AppState.photoDirectory;
                    AppState.galleryPath = imageSavePath;
                    prefsEditor.putString("imageSavePath", AppState.photoDirectory);
                    prefsEditor.apply();
                    result = pathChanged;
                } else {
                    result = !pathChanged;

                    ((StorageRemoteConfigActivity)getActivity()).pickSavePath();
                }
            }

            return result;
        }

        public void handleButton() {
            // Dispatches on the key. A button with any other key does nothing.
            switch (key) {
                case "email_to":
                    sendFeedbackEmail();
                    break;
                case "give":
                    rateApp();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "no_ad":
                    openNoAd();
                    break;
                case "privacy":
                    openPrivacy();
                    break;
            }
        }

        public void openNoAd() {
            onAdRemoved();
        }

        public void openPrivacy() {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy")));
        }

        /**
         * Sends the currently missing permissions with the given code. Without a callback nothing
         * is requested and pendingItem is left unchanged.
         */
        public void requestPermissions(int requestCode) {
            if (permissionCallback != null) {
                permissionCallback.onRequestPermissions(permissions, requestCode);
                pendingItem = this;
            }
        }

        public void refreshView() {
            if (adapter != null) {
                int position = adapter.getPositionOf(item);
                adapter.notifyItemChanged(position);
            }
        }

        /**
         * Clearing permissions sends later taps down the granted path. Code 13 opens the picker at
         * once, and any other code only redraws the row.
         */
        public void onResult(int requestCode) {
            permissions = null;

            switch (requestCode) {
                case 13:
                    openSavePathPicker();
                    break;
            }

            refreshView();
        }

        private void sendFeedbackEmail() {
            String body = null;

            try {
                // The body is one bracketed line with app name, model, version name, brand and SDK
                // level. If the package lookup fails, the body stays null.
                body = "[" + getString(R.string.app_name) + " / " + Build.MODEL + " / "
                        + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " / "
                        + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / " + "Android] \n";

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final String subject = "";

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            i.putExtra(Intent.EXTRA_TEXT, body);
            // The subject is empty, so no subject extra is ever added.
            if (!subject.equals("")) {
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            // The message/rfc822 type limits the chooser to apps that handle mail.
            i.setType("message/rfc822");

            startActivity(Intent.createChooser(i, getString(R.string.plese_select_mailback)));
        }

        private void rateApp() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store page for this app's own package through the market scheme.
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(intent);
        }

        private void shareApp() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            // The shared text is the bracketed app name followed by the store link built from the
            // package name.
            intent.putExtra(Intent.EXTRA_TEXT, "[" + getString(R.string.app_name) + "]\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            intent.setType("text/plain");
            startActivity(intent);
        }
    }

    /**
     * Parses the settings XML off the main thread and hands the resulting rows to the fragment;
     * the same Setting objects are also indexed while parsing, and the indexes become
     * settingsByKey and permissionItems along with the rows.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<IFlexible> items;
        private final HashMap<String, ArrayList<Setting>> byKey = new HashMap<>();
        private final ArrayList<Setting> withPermissions = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list is built on the main thread before parsing starts, so each task owns
            // its own rows.
            items = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                XmlResourceParser parser = getResources().getXml(R.xml.setting);


                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }

                        case XmlPullParser.START_TAG: {
                            Setting item = new Setting(parser);

                            if (item.getItem() != null) {
                                // This break leaves only the switch. The row is skipped and
                                // parsing continues with the next event.
                                if (!shouldShow(item)) break;
                                items.add(item.getItem());

                                String prefkey = item.getPreferenceKey();
                                // Option rows go into the key index. Other rows with missing
                                // permissions go into the permission list, so a keyed option with
                                // permissions is only indexed by key.
                                if (prefkey != null) {
                                    if (!byKey.containsKey(prefkey)) {
                                        byKey.put(prefkey, new ArrayList<Setting>());
                                    }
                                    byKey.get(prefkey).add(item);
                                } else if (item.getPermissions() != null) {
                                    withPermissions.add(item);
                                }
                            }
                            break;
                        }

                        case XmlPullParser.END_TAG: {
                            break;
                        }
                    }
                    eventType = parser.next();
                }
                // The footer is added only after a complete parse. Any exception clears and nulls
                // the list instead.
                items.add(new CopyrightItem("copyright"));
            } catch (Exception e) {
                e.printStackTrace();
                if (items != null) items.clear();
                items = null;
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onLoaded(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The base onCancelled(Result) also calls this method, so clearItems runs twice on
            // cancel, and it handles the list already being null.
            clearItems();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            onLoadCancelled(result);
        }

        /**
         * Replaces the fragment's rows and indexes with this task's. The old row list is cleared
         * first and the task drops its own reference afterwards.
         */
        protected void onLoaded(Void result) {
            if (SettingFragment.this.items != null) {
                SettingFragment.this.items.clear();
                SettingFragment.this.items = null;
            }
            SettingFragment.this.items = items;
            settingsByKey = byKey;
            permissionItems = withPermissions;
            rebuildAdapter();
            items = null;
        }

        protected void onLoadCancelled(Void result) {
            clearItems();
        }

        private void clearItems(){
            if (items != null) items.clear();
            items = null;
        }

        /**
         * On limited devices, quality options with value 0 or 1 are left out, so only the
         * remaining quality rows appear.
         */
        private boolean shouldShow(Setting item) {
            boolean show = true;
            if (DeviceCapabilities.isLimitedDevice()) {
                if (item.getKey() != null && item.getKey().equals("isPicQuality")) {
                    Logger.info("Sam key : " + item.getKey() + " / " + item.isCameraOrVideo());
                    if (item.isCameraOrVideo()) show = false;
                }
            }
            return show;
        }
    }
}
