/*
 * Builds the beauty-filter catalogue on top of FilterManager and drives selection and switching
 * within it. loadItems reads filter.json from the app's assets, and loadFilters turns each entry
 * into a FilterVo in the bucket for its category, using any strength saved in preferences.
 * loadDefaultFilters restores the last chosen filter into bucket 0 and selects it, so it finds a
 * match only if loadItems has already filled that bucket. createFilter turns a chosen FilterVo
 * into an engine view backed by a raw lookup bitmap named after the filter id. The next and
 * previous switches move the parent's current position and then notify render listeners.
 */
package com.cysavan.android.gpulumera.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.ImageAdjustFilter;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.cache.CategoryManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.util.FileUtils;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeautyFilterManager extends FilterManager {
    /**
     * Shared singleton slot, declared with this type so SharedFilterManager can store itself here.
     * SharedFilterManager.getInstance2 fills it while holding lock, and its release clears it
     * while holding the same lock.
     */
    protected static BeautyFilterManager instance2;
    protected static final Object lock = new Object();
    protected RatioMode ratioMode;
    protected boolean square = false;

    public boolean isBeautyMode() {
        return true;
    }

    protected BeautyFilterManager(Context context) {
        super(context);
        // The two cycle flags are passed straight through to CategoryManager.setCycleFlags.
        setCycleFlags(true, true);
    }

    /**
     * Returns null when filterVo is null. The id "original", in any letter case, gets a filter
     * with no bitmap. Any other id is mapped to a raw resource by replacing spaces with
     * underscores and lowercasing, so "JuneBug 01" looks up raw/junebug_01.
     */
    @Override
    protected CameraEngineView createFilter(ImageAdjustFilter type, FilterVo filterVo, boolean isSquare) {
        CameraEngineView result = null;
        if (filterVo != null) {
            String name = filterVo.getId();
            if (name != null && name.equalsIgnoreCase("original")) {
                result = com.elvaren.android.engine.filter.FilterManager.getInstance().setupFilter(getContext(), type, isSquare, null);
            } else {
                int id = getResources().getIdentifier(name.replace(" ", "_").toLowerCase(), "raw", getContext().getPackageName());
                Bitmap filterBitmap = com.elvaren.android.engine.filter.FilterManager.getInstance().loadFilterBitmap(getResources(), id);
                result = com.elvaren.android.engine.filter.FilterManager.getInstance().setupFilter(getContext(), type, isSquare, filterBitmap);
            }
        }
        return result;
    }

    @Override
    protected void loadDefaultFilters() {
        // Used when no filter name is stored under the key yet. Tag 0 is the bucket key that
        // loadItems fills, because it passes order 0 as the category id.
        String key = "lastBeautyFilterNameClassic";
        String defaultValue = "JuneBug 01";
        Object tag = Integer.valueOf(0);
        this.restoreLastFilter(key, defaultValue, tag);
        // The current key must be set to the same bucket as the restore above, so that
        // getCurrentItem returns the filter just restored.
        setCurrentKey(Integer.valueOf(0));
        select(getCurrentItem());
        setMode(FilterTrigger.START);
    }

    @Override
    protected void restoreLastFilter(String key, String defaultValue, Object tag) {
        if ((key != null) && (defaultValue != null) && (tag != null)) {
            String name = prefs.getString(key, defaultValue);
            // Rewrites the token inside a stored name, so "BlingBling 02" becomes "Cykik 02" and
            // is then looked up by that id.
            if (name.contains("BlingBling")) {
                name = name.replace("BlingBling", "Cykik");
            }
            CategoryBucket category = getBucket(tag);
            if (category != null) {
                FilterVo filter = category.getItemById(name);
                category.setCurrent(indexIn(category, filter), filter);
            }
        }
    }

    @Override
    protected void loadItems() {
        Context context = getContext();
        try {
            // A JSONException is only logged, which leaves the catalogue with no items.
            JSONArray jsonArray = new JSONArray(FileUtils.readAsset(context, "filter.json"));
            int order = 0;
            this.loadFilters(jsonArray, order);
        } catch (JSONException e) {
            Logger.log("QV", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rounds up to the next multiple of 10 within 0..100, except that 0..5 snaps down to 0. For
     * example, 5 gives 0, 6 gives 10 and 37 gives 40. Values below 0 or above 100 are returned
     * unchanged.
     */
    @Override
    public int snapIntensity(int intensity) {
        int ret = intensity;

        if (intensity >= 0 && intensity <= 5) {
            ret = 0;
        } else if (intensity > 5 && intensity <= 10) {
            ret = 10;
        } else if (intensity > 10 && intensity <= 20) {
            ret = 20;
        } else if (intensity > 20 && intensity <= 30) {
            ret = 30;
        } else if (intensity > 30 && intensity <= 40) {
            ret = 40;
        } else if (intensity > 40 && intensity <= 50) {
            ret = 50;
        } else if (intensity > 50 && intensity <= 60) {
            ret = 60;
        } else if (intensity > 60 && intensity <= 70) {
            ret = 70;
        } else if (intensity > 70 && intensity <= 80) {
            ret = 80;
        } else if (intensity > 80 && intensity <= 90) {
            ret = 90;
        } else if (intensity > 90 && intensity <= 100) {
            ret = 100;
        }
        return ret;
    }

    /**
     * Each entry needs an "id" and a "color". Any exception, such as a missing key or a colour
     * string that Color.parseColor rejects, ends the loop, and the entries added before it stay in
     * their bucket.
     */
    protected void loadFilters(JSONArray jsonArray, int categoryId) {
        try {
            int strength;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject attr = (JSONObject) jsonArray.get(i);
                String name = attr.getString("id");
                String color = attr.getString("color");
                // Derives the thumbnail drawable name from the id, for example "JuneBug 01" gives
                // thumb_junebug_01. getIdentifier returns 0 when no such drawable exists, and that
                // case is handled below.
                String thumbName = "thumb_"+name.toLowerCase().replace(" ", "_");
                int rId = getResources().getIdentifier(thumbName, "drawable", getContext().getPackageName());
                // -1 marks an entry with no "strength" value. Such a filter is highlighted further
                // down instead of being given a strength.
                strength = -1;
                if (!attr.isNull("strength")) {
                    // A value saved under this key overrides the JSON default. For category 0 and
                    // id "JuneBug 01" the key is "beauty_0_JuneBug 01".
                    String prefKey = "beauty_" + categoryId + "_" + name;
                    strength = getPrefs().getInt(prefKey, attr.getInt("strength"));
                }
                boolean previewable = true;
                if (!attr.isNull("isEnablePreviewFilter")) {
                    previewable = attr.getBoolean("isEnablePreviewFilter");
                }
                // The display name shortens the prefix, so "JuneBug 01" is shown as "JB01", while
                // the id keeps the full name for lookups.
                String visibleName = name.replace("JuneBug ", "JB");
                FilterVo filter = new FilterVo();
                filter.setName(visibleName);
                filter.setId(name);
                filter.setColor(Color.parseColor(color));
                filter.setCategory(categoryId);

                // Falls back to the zoo_original drawable when the thumbnail lookup returned 0.
                if (rId == 0) {
                    rId = R.drawable.zoo_original;
                }
                filter.setIndex(rId);

                if (strength == -1) {
                    filter.setHighlighted(true);
                } else {
                    filter.setStrength(strength);
                }
                filter.setAutoApply(previewable);
                addToBucket(Integer.valueOf(categoryId), filter);
            }
        } catch (Exception e) {
            Logger.log("QV", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the applyParams field inherited from FilterManager.
     */
    public void setEnabled(boolean enabled) {
        this.applyParams = enabled;
    }

    @NonNull
    @Override
    public CategoryManager.MoveResult switchToNextFilter(boolean force) {
        // beginSwitch runs before the move. The index is read after moveNext, so it holds the new
        // position, and getPreviousIndex supplies the position left behind.
        beginSwitch();

        // Next moves forward and previous moves backward, each notified with a different last
        // flag.
        CategoryManager.MoveResult result = super.moveNext();
        int index = getCurrentIndex();
        switchFilter(false, force);
        notifyRenderListeners(result, getPreviousIndex(), index, true);

        return result;
    }

    @NonNull
    @Override
    public CategoryManager.MoveResult switchToPreviousFilter(boolean force) {
        // Same order as switchToNextFilter, but the move goes backward and the listeners receive
        // false as the last flag.
        beginSwitch();

        CategoryManager.MoveResult result = super.movePrevious();
        int index = getCurrentIndex();
        switchFilter(false, force);
        notifyRenderListeners(result, getPreviousIndex(), index, false);

        return result;
    }

    public interface RatioMode {

    }

    public void setRatioMode(RatioMode mode) {
        ratioMode = mode;
    }

    /**
     * Stores the flag in the square field after logging it.
     */
    public void setSquare(boolean square) {
        Logger.e("morgan isSquare : " + square);
        this.square = square;
    }
}
