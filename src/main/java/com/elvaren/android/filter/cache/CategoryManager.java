/*
 * Groups items of type T into keyed buckets, keeps one bucket and one item as the current
 * selection, and moves that selection forward or backward through items and across buckets.
 * Construction calls loadDefaults, creates the -2 favorites bucket when hasDefaultBucket allows
 * it, builds the ContentStore, and then calls onInit and setupItems; subclasses fill buckets
 * through addToBucket. Every selection goes through selectAt, which notifies SelectionListeners
 * and records the index in the current bucket. Favorites and per-item enabled flags are written as
 * a JSON array under optionsKey by saveFavorites. loadFavorites reads that array back and finds
 * items by id, so the items must already be in their buckets.
 */
package com.elvaren.android.filter.cache;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.common.util.OrderedMap;
import com.elvaren.android.filter.model.FilterItem;
import com.elvaren.android.filter.model.SyncableVo;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the items and defaults. They also supply getPrefix, which ContentStore uses to
 * name its preference keys, and createItem, which ContentStore calls to rebuild stored entries.
 */
public abstract class CategoryManager<T extends FilterItem> {

    protected Context context;
    // holds all categories; the key -2 is the favorites bucket
    protected OrderedMap<Object, CategoryBucket> buckets;
    /**
     * Raw-typed, so listeners of any item type can be added; each one is called from
     * notifyListenersSelected.
     */
    private LinkedList<SelectionListener> listeners;
    public ArrayList<ChangeListener> changeListeners;
    /**
     * The last item passed to selectAt, recorded even when no bucket is current or the call
     * returns false.
     */
    private T current;
    /**
     * Can name a key with no bucket, in which case currentBucket is null and every move fails.
     */
    private Object currentKey;
    private CategoryBucket currentBucket = null;
    /**
     * Set only through setCycleFlags; together with cycleContent it decides what moveNext and
     * movePrevious do past the ends of a bucket.
     */
    private boolean cycleCategories = false;
    private boolean cycleContent = false;
    private ContentStore contentStore;
    private Resources resources;

    /**
     * Preference key under which saveFavorites writes, and loadFavorites reads, the favorites JSON
     * array.
     */
    public final String optionsKey = "new_options";

    protected abstract void loadItems();
    protected abstract void loadDefaults();
    protected abstract void setupItems();
    public abstract String getPrefix();
    public abstract SyncableVo createItem(String type, String data);

    public CategoryManager(Context context){
        initialize(context);
    }

    /**
     * The order matters. loadDefaults runs before contentStore exists, so getStore returns null
     * inside it. The ContentStore constructor calls getPrefix and createItem while this
     * constructor is still running, so subclass fields are still at their Java default values at
     * that point.
     */
    private void initialize(Context context){
        // Keeping the application context rather than the caller's context stops the manager from
        // holding a shorter-lived context.
        this.context = context.getApplicationContext();
        resources = this.context.getResources();
        buckets = new OrderedMap<>();
        listeners = new LinkedList<>();
        changeListeners = new ArrayList<>();
        loadDefaults();
        if(hasDefaultBucket()) {
            // The favorites bucket is created without an id index, so getItemById on it returns
            // null and findItem(-2, id) finds nothing.
            getOrCreateBucket(Integer.valueOf(-2), false);
        }
        contentStore = new ContentStore(this);
        onInit();
        setupItems();
    }
    
    public Resources getResources(){
        return resources;
    }

    public Context getContext() {
        return context;
    }

    /**
     * hasIndex applies only when the bucket is created; an existing bucket keeps its original
     * setting. A new key is added after existing ones in the key order that moveNextCategory
     * walks.
     */
    public CategoryBucket getOrCreateBucket(Object key, boolean hasIndex){
        if(!hasBucket(key)){
            buckets.put(key, new CategoryBucket(hasIndex));
        }
        return buckets.get(key);
    }

    /**
     * Always creates the bucket with an id index, so items added here can later be found by
     * findItem and collected by saveFavorites.
     */
    public void addToBucket(Object key, T item){
        getOrCreateBucket(key, true).addItem(item);
    }

    /**
     * Any index outside 0..size-1 gives null instead of throwing, for example -1 or size. moveNext
     * and movePrevious rely on this null to detect the end of a bucket.
     */
    public T getItemAt(int index){
        return ((currentBucket != null && currentBucket.getItems() != null && currentBucket.getItems().size() > 0 && index >=0 && index < currentBucket.getItems().size()) ? currentBucket.getItems().get(index) : null);
    }

    public T findItem(Object key, String id){
        CategoryBucket bucket;
        if ((bucket = getBucket(key)) != null) {
            return bucket.getItemById(id);
        } else {
            return null;
        }
    }

    public T findInCurrent(String id){
        return (currentBucket != null? currentBucket.getItemById(id): null);
    }

    // the keys -2 and -3 mark special buckets
    public boolean isSpecialKey(Object key){
        // Autoboxing makes -2 and -3 Integer objects, so only Integer keys match; a Long -2 is not
        // special.
        return (key != null && (key.equals(-2) || key.equals(-3)));
    }

    /**
     * Walks buckets in key order and returns the first item whose id matches. The -2 and -3
     * buckets are skipped unless hasSpecialKey is true.
     */
    public T findAcrossBuckets(String id, boolean hasSpecialKey){

        T item = null;

        CategoryBucket bucket;
        
        for(Map.Entry<Object, CategoryBucket> entry : buckets.entrySet()){
            if(isSpecialKey(entry.getKey()) && !hasSpecialKey){
                continue;
            }
            if((bucket = entry.getValue()) != null && (item = bucket.getItemById(id)) != null){
                break;
            }
        }
        
        return item;

    }

    /**
     * indexOf compares with equals. If the item is not in the current bucket it is still selected,
     * with index -1.
     */
    public final boolean select(T item){

        return selectAt(indexOfInCurrent(item), item);
    }

    protected final int indexOfInCurrent(T item){
        return (currentBucket != null && currentBucket.getItems() != null ? currentBucket.getItems().indexOf(item): -1);
    }

    protected final int indexIn(CategoryBucket bucket,T item){
        return (bucket != null && bucket.getItems() != null ? bucket.getItems().indexOf(item): -1);
    }


    /**
     * The index is not checked against the item. Listeners are notified before the bucket's
     * current index changes, so a listener that calls getCurrentIndex sees the old value. Returns
     * false when the item is null or no bucket is current.
     */
    public boolean selectAt(int index, T item){
        boolean result = false;
        current = item;
        if(item != null && currentBucket != null){
            notifyListenersSelected(currentKey, item, index);
            currentBucket.setCurrent(index, item);
            result = true;
        }
        return result;
    }

    public T getLastSelected(){
        return current;
    }

    /**
     * Reads the current bucket's own record, which can differ from getLastSelected after a failed
     * selectAt or a bucket switch.
     */
    public T getCurrentItem(){
        return ((currentBucket != null && currentBucket.getCurrentItem() != null) ? currentBucket.getCurrentItem() : null);
    }

    public int getCurrentIndex(){
        return ((currentBucket != null) ? currentBucket.getCurrentIndex() : -1);
    }

    public int getPreviousIndex(){
        return ((currentBucket != null) ? currentBucket.getPreviousIndex() : -1);
    }

    /**
     * Compares bucket identity, so an unknown or null key gives false.
     */
    public boolean isCurrentKey(Object searchKey){
        return (currentBucket != null && currentBucket == getBucket(searchKey));
    }


    /**
     * Each bucket keeps its own current index, so switching back to a bucket restores its earlier
     * position. An unknown key sets currentBucket to null.
     */
    public CategoryBucket setCurrentKey(Object key){
        currentKey = key;
        currentBucket = getBucket(currentKey);
        return currentBucket;
    }

    protected boolean hasBucket(Object key){
        return (buckets != null && buckets.containsKey(key));
    }

    public final CategoryBucket getBucket(Object key){
        return ((buckets != null && key != null) ? buckets.get(key): null);
    }

    public final ArrayList<T> getItems(Object key){
        CategoryBucket bucket;
        if((bucket = getBucket(key))!= null){
            return bucket.getItems();
        }else{
            return null;
        }
    }

    public final ArrayList<T> getCurrentItems(){
        return (currentBucket != null ? currentBucket.getItems() : null);
    }

    public Object getCurrentKey(){
        return currentKey;
    }

    /**
     * Returns -1 when there is no bucket, so callers can tell that apart from an empty bucket,
     * which gives 0.
     */
    public int getCurrentCount(){
        return (currentBucket != null && currentBucket.getItems() != null ? currentBucket.getItems().size(): -1);
    }

    /**
     * Subclasses return true to get the -2 favorites bucket; otherwise addToFavorites and
     * removeFromFavorites do nothing.
     */
    public boolean hasDefaultBucket(){
        return false;
    }

    /**
     * Appends the item, marks it selected, and reports its new position: a list of 3 becomes 4, so
     * listeners get index 3.
     */
    public void addToFavorites(T item){
        CategoryBucket favorite = getBucket(Integer.valueOf(-2));
        if(favorite != null && item != null){
            favorite.addItem(item);
            item.setSelected(true);
            ArrayList list = favorite.getItems();
            int lastIndex = (list != null ? (list.size() - 1):-1);
            notifyAdded(item, lastIndex);
        }
    }

    public void removeFromFavorites(T item){
        CategoryBucket favorite = getBucket(Integer.valueOf(-2));
        if(favorite != null && item != null){
            ArrayList list = favorite.getItems();
            // The position is taken before removal so listeners get the slot the item occupied. It
            // is -1 when the item was absent, and listeners are still notified.
            int index = (list != null ? list.indexOf(item):-1);
            favorite.removeItem(item);
            item.setSelected(false);
            notifyRemoved(item, index);
        }
    }

    protected void notifyAdded(T item, int at){
        if(changeListeners != null && changeListeners.size() > 0){
            for(ChangeListener listener: changeListeners){
                if(listener!= null){
                    listener.onAdded(item, at);
                }
            }
        }
    }

    protected void notifyRemoved(T item, int at){
        if(changeListeners != null && changeListeners.size() > 0){
            for(ChangeListener listener: changeListeners){
                if(listener!= null){
                    listener.onRemoved(item, at);
                }
            }
        }
    }

    /**
     * Favorites are always written; ContentStore entries and files are written only when
     * shouldPersist returns true.
     */
    public void persist(){
        saveFavorites();
        if(shouldPersist() && getStore() != null) {
            getStore().save();
        }
    }
    public boolean shouldPersist(){
        return true;
    }

    public void onInit(){

    }

    public void onLoaded(){

    }

    /**
     * Runs when no favorites were ever stored; it writes the current state so that later loads
     * find a stored value.
     */
    protected void onLoadNothing(){
        saveFavorites();
        onLoaded();
    }
    
    /**
     * onLoaded runs only when the stored array has elements or nothing was stored at all. A stored
     * "[]" restores nothing and skips onLoaded.
     */
    public void loadFavorites(){

        String list = contentStore.getPref(optionsKey);
        if (list == null) {
            onLoadNothing();
        } else {
            try {
                JSONArray array = new JSONArray(list);

                if (array.length() > 0) {
                    CategoryBucket bucket;
                    JSONObject item;
                    ItemRecord record;
                    T foundItem;
                    T favoriteItem;
                    ArrayList<ItemRecord> tempList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Each element must be a JSON object. A JSONException at any element stops
                        // the loop: earlier enabled flags stay applied, but no favorites are added
                        // and onLoaded is not called.
                        item = (JSONObject) array.get(i);
                        // "category" holds the item's getCategory value, which must equal its bucket
                        // key as an Integer for the lookup to succeed.
                        foundItem = findItem(Integer.valueOf(item.getInt("category")), item.getString("id"));
                        if (foundItem != null) {
                            if (item.has("visible")) {
                                foundItem.setEnabled(item.getBoolean("visible"));
                            }
                            // The "-2" field holds the favorite's order number written by
                            // assignPositions; only favorited items carry it.
                            if (item.has("-2")) {
                                record = new ItemRecord(foundItem);
                                record.setOrder(item.getInt("-2"));
                                tempList.add(record);
                            }
                        }
                    }
                    
                    bucket = getBucket(Integer.valueOf(-2));
                    if (tempList.size() > 0 && bucket != null) {
                        // ItemRecord sorts by descending order number, which matches the order in
                        // which assignPositions numbered them. Example: A=5, B=4, C=3 sorts back
                        // to A, B, C.
                        Collections.sort(tempList);
                        for (int i = 0; i < tempList.size(); i++) {
                            favoriteItem = tempList.get(i).getItem();
                            favoriteItem.setSelected(true);
                            // Appends straight to the list, skipping addItem and ChangeListener
                            // notification.
                            bucket.getItems().add(favoriteItem);
                        }
                    }
                    onLoaded();
                }
            } catch (JSONException e) {
                Logger.e("Nemo", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

    }
    
    
    /**
     * Collects every item in an indexed bucket other than -2 that is enabled or selected, keyed by
     * id. Favorites are then marked with their order and the result is written under optionsKey.
     */
    public void saveFavorites(){
        T item;

        LinkedHashMap<String, ItemRecord> itemsSave = new LinkedHashMap<>();
        for(Map.Entry<Object,CategoryBucket> category : buckets.entrySet()){
            if(category.getKey().equals(-2)) {
                continue;
            }

            try {
                OrderedMap<String, T> index;
                CategoryBucket bucket = category.getValue();
                if((index = bucket.getIndex()) != null){
                    for(Map.Entry<String, T> entry : index.entrySet()){
                        // Items that are neither enabled nor selected are left out, so loading
                        // later leaves their enabled flag unchanged.
                        if((item = entry.getValue()) == null || (!item.isEnabled() && !item.isSelected())){
                            continue;
                        }
                        // Items with the same id in two buckets share one entry: the later record
                        // replaces the value but keeps the first position.
                        itemsSave.put(item.getId(), new ItemRecord(item));
                    }
                }

            }catch (Exception e){
                Logger.e("Nemo", "Exception e : " + e.toString());
                e.printStackTrace();
            }
        }
        
        
        
        if(itemsSave.size() > 0){
            
            assignPositions(itemsSave, Integer.valueOf(-2));
            
            JSONArray array = new JSONArray();
            
            for(Map.Entry<String, ItemRecord> entry : itemsSave.entrySet()){
                array.put(entry.getValue().toJson());
            }
            
            if(array.length() > 0){
                contentStore.putPref(optionsKey, array.toString());
            }

        }else{
            // Writing "[]" makes the stored value non-null, so the next loadFavorites does not
            // take the onLoadNothing path.
            contentStore.putPref(optionsKey, "[]");
        }
    }

    /**
     * Numbers records in the order of the key's bucket list, counting down from the size of
     * itemsSave. Example: 5 saved items and favorites [A, C] give A=5 and C=4. Favorites with no
     * saved record get no number and do not use one up.
     */
    protected void assignPositions(LinkedHashMap<String, ItemRecord> itemsSave, Object key){

        ItemRecord record;
        int order = itemsSave.size();
        ArrayList<T> items;
        
        if((items = getItems(key)) != null){

            for(int i = 0; i < items.size(); i++){

                if((record = itemsSave.get(items.get(i).getId())) != null){
                    record.putField(key + "", order);
                    order--;
                }

            }

        }
    }

    /**
     * cycleCategories is tested before cycleContent, so when both are true, moving past the end
     * changes buckets instead of wrapping inside one.
     */
    protected final void setCycleFlags(boolean cycleCategories, boolean cycleContent){
        this.cycleCategories = cycleCategories;
        this.cycleContent = cycleContent;
    }

    @NonNull
    public MoveResult moveNext(){
        MoveResult result = null;

        T item;
        int next;

        ArrayList<T> snapShot;
        
        if(currentBucket != null && currentBucket.getItems() != null){
            next = currentBucket.getCurrentIndex() + 1;
            if((item = getItemAt(next)) != null){
                selectAt(next, item);
                result = MoveResult.MoveContent;
            }else if(cycleCategories){
                snapShot = currentBucket.getItems();
                
                moveNextCategory();
                
                // The same list after one move means that either only one bucket exists or the
                // current key was not found, so the move wraps to the first item.
                if(snapShot == currentBucket.getItems()){
                    selectAt(0,getItemAt(0));
                    result = MoveResult.MoveCategory;
                }else{
                    
                    // Steps through buckets and skips empty ones until one has a first item or the
                    // walk returns to the starting bucket.
                    while(snapShot != currentBucket.getItems()) {

                        if(currentBucket.getItems() != null && currentBucket.getItems().size() > 0 &&
                                (item = getItemAt(0)) != null){
                            selectAt(0, item);
                            result = MoveResult.MoveCategory;
                            break;
                        }else {
                            moveNextCategory();
                        }
                    }
                    // After a full circle, the starting bucket's first item is selected and
                    // reported as MoveContent because the bucket did not change.
                    if(snapShot == currentBucket.getItems() && (item = getItemAt(0)) != null){
                        selectAt(0, item);
                        result = MoveResult.MoveContent;
                    }
                }
                
            }else if(cycleContent){
                // Wraps to the first item of the same bucket.
                selectAt(0, getItemAt(0));
                result = MoveResult.MoveContent;
            }else{
                result = MoveResult.Failed;
            }
        }else{
            result = MoveResult.Failed;
        }
        return result;
    }

    @NonNull
    public MoveResult movePrevious(){
        MoveResult result = null;
        int previous;
        
        ArrayList<T> snapShot;
        
        if(currentBucket != null && currentBucket.getItems() != null){

            previous = currentBucket.getCurrentIndex() - 1;

            if(getItemAt(previous) != null){

                selectAt(previous, getItemAt(previous));

                result = MoveResult.MoveContent;

            }else if(cycleCategories){

                snapShot = currentBucket.getItems();

                movePreviousCategory();

                if(snapShot == currentBucket.getItems()){
                    
                    // Only one bucket: wrap to its last item, index count-1.
                    previous = getCurrentCount() - 1;
                    
                    if(previous >= 0){
                        selectAt(previous, getItemAt(previous));
                        result = MoveResult.MoveCategory;
                    } else {
                        // One bucket with no items has nothing to move to.
                        result = MoveResult.Failed;
                    }
                }else{


                    while(snapShot != currentBucket.getItems()){
                        
                        // previous is set here to the last index of the bucket being tried, and
                        // selectAt uses it directly.
                        if(currentBucket.getItems() != null && currentBucket.getItems().size() > 0 && (previous = getCurrentCount() - 1) >= 0){
                            selectAt(previous, getItemAt(previous));
                            result = MoveResult.MoveCategory;
                            break;
                        }else {
                            movePreviousCategory();
                        }
                    }

                    // After a full circle, the starting bucket's last item is selected and
                    // reported as MoveContent.
                    if(snapShot == currentBucket.getItems() && (previous = getCurrentCount() - 1) >=0){
                        selectAt(previous, getItemAt(previous));
                        result = MoveResult.MoveContent;
                    }
                }

            }else if(cycleContent){

                previous = getCurrentCount() - 1;

                if(previous >=0){
                    selectAt(previous, getItemAt(previous));
                    result = MoveResult.MoveContent;
                } else {
                    result = MoveResult.Failed;
                }


            }else{
                result = MoveResult.Failed;
            }
        }else{
            result = MoveResult.Failed;
        }
        return result;
    }

    @NonNull
    public  MoveResult moveNextCategory(){
        MoveResult result;
        Object seekKey;
        Object[] keySet;

        if((keySet = buckets.keySet().toArray()) != null && keySet.length > 0){
            seekKey = null;
            for(int i = 0; i < keySet.length ; i++){
                // A currentKey that is not among the keys leaves seekKey null, so the move fails.
                if(keySet[i].equals(currentKey)){
                    if((i+1) < keySet.length){
                        seekKey = keySet[i+1];
                    }else{
                        seekKey = keySet[0];
                    }
                    break;
                }
            }
            if(seekKey != null) {
                // The -2 branch sets the same key that the next call sets again.
                if (seekKey.equals(-2)) {
                    setCurrentKey(Integer.valueOf(-2));
                }
                setCurrentKey(seekKey);
                result = MoveResult.MoveCategory;
            }else{
                result = MoveResult.Failed;
            }
        }else{
            result = MoveResult.Failed;
        }
        return result;
    }


    @NonNull
    public  MoveResult movePreviousCategory(){
        MoveResult result;
        Object seekKey;

        Object[] keySet;

        if((keySet = buckets.keySet().toArray()) != null && keySet.length > 0) {

            seekKey = null;

            for(int i = (keySet.length-1); i >=0 ; i--){
                if(keySet[i].equals(currentKey)){
                    if((i-1) < 0){
                        seekKey = keySet[keySet.length-1];
                    }else{
                        seekKey = keySet[i-1];
                    }
                    break;
                }
            }
            if(seekKey != null ) {
                if (seekKey.equals(-2)) {
                    setCurrentKey(Integer.valueOf(-2));
                }
                setCurrentKey(seekKey);
                result = MoveResult.MoveCategory;
            }else{
                result = MoveResult.Failed;
            }
        }else{
            result = MoveResult.Failed;
        }
        return result;
    }
    
    /**
     * MoveContent means the bucket did not change, which includes a full circle back to the start.
     * MoveCategory means the current bucket changed or a single bucket wrapped around.
     */
    public enum MoveResult{
        Failed,
        MoveContent,
        MoveCategory
    }

    public ContentStore getStore(){
        return contentStore;
    }

    protected void notifyListenersSelected(Object key, T item, int index){
        if(listeners != null && listeners.size() > 0){
            for(SelectionListener listener : listeners){
                if(listener != null){
                    listener.onSelected(key, item, index);
                }
            }
        }
    }

    public void addListener(SelectionListener listener){
        if(listeners != null){
            listeners.add(listener);
        }
    }

    public void removeListener(SelectionListener listener){
        if(listeners != null){
            listeners.remove(listener);
        }
    }

    /**
     * The type parameter is separate from the manager's T because the listener list is raw-typed.
     */
    public interface SelectionListener<T>{
        void onSelected(Object key, T item, int indexAt);
    }

    public interface ChangeListener<T>{
        void onAdded(T item, int atPosition);
        void onRemoved(T item, int atPosition);
    }

    /**
     * Pairs an item with the JSON that saveFavorites stores and with the order number that
     * loadFavorites sorts by.
     */
    protected class ItemRecord implements Comparable{
        private T item;
        private JSONObject json;
        private int order;


        @Override
        public int compareTo(Object o) {
            // Throws ClassCastException if compared with anything other than an ItemRecord.
            return compareOrder((ItemRecord)o);
        }

        /**
         * The JSON is built once here; putField can later add the favorite order number to it.
         */
        public ItemRecord(T item){
            this.item = item;
            this.json = new JSONObject();
            if(item != null){
                try {
                    // item.getCategory is stored as "category", which loadFavorites uses as the
                    // bucket key.
                    json.put("category", item.getCategory());
                    json.put("id", item.getId());
                    if (item.isEnabled()) {
                        // Disabled items have no "visible" field, so loadFavorites leaves their
                        // enabled flag unchanged.
                        json.put("visible", item.isEnabled());
                    }
                } catch (JSONException e) {
                    Logger.e("Nemo","Exception : " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        public T getItem(){
            return item;
        }

        public void setOrder(int newOrder){
            order = newOrder;
        }

        public int getOrder(){
            return order;
        }

        public void putField(String key,int order){
            try {
                json.put(key, order);
            }catch (JSONException e){
                Logger.e("Nemo","Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        public JSONObject toJson(){return json;}

        /**
         * Reverse ordering: a higher order number sorts first. Example: 5 against 3 returns -1, so
         * 5 comes before 3. Comparing instead of subtracting means large values cannot overflow.
         */
        public int compareOrder(ItemRecord another){
            return (this.getOrder() < another.getOrder() ? 1:
                    (this.getOrder() > another.getOrder() ? -1: 0));
        }
    }

    /**
     * The list gives order and positions, and the optional index finds items by id; addItem and
     * removeItem update both together. The bucket also remembers its current and previous
     * selection.
     */
    public class CategoryBucket{

        private ArrayList<T> items;
        private OrderedMap<String, T> index;
        private int currentIndex;
        private int previousIndex;
        private T currentItem;

        /**
         * setCurrent runs before reset. The Java default currentIndex of 0 first moves into
         * previousIndex, and reset then puts previousIndex back to -1, so both indexes start at
         * -1.
         */
        public CategoryBucket(boolean hasIndex){
            setCurrent(-1, null);
            reset(hasIndex);
        }

        private void reset(boolean hasIndex){
            previousIndex = -1;
            items = new ArrayList<>();
            if(hasIndex){
                index = new OrderedMap<>();
            }
        }

        /**
         * previousIndex always takes the old value, even when the same index is selected again.
         */
        public void setCurrent(int index, T item){
            previousIndex = currentIndex;
            currentIndex = index;
            currentItem = item;
        }

        public int getCurrentIndex(){
            return currentIndex;
        }

        public int getPreviousIndex(){
            return previousIndex;
        }

        public T getCurrentItem(){
            return currentItem;
        }

        public ArrayList<T> getItems(){
            return items;
        }

        public T getItemById(String id){
            return (index != null ? index.get(id) : null);
        }

        /**
         * A null item is ignored. A null id from getId becomes an index key like any other.
         */
        public void addItem(T item){
            if(item != null){
                if(items != null){
                    items.add(item);
                }
                if(index != null){
                    index.put(item.getId(), item);
                }
            }
        }

        /**
         * List removal uses equals and removes only the first occurrence; the index entry is
         * removed by id.
         */
        public void removeItem(T item){
            if(item != null){
                if(items != null){
                    items.remove(item);
                }
                if(index != null){
                    index.remove(item.getId());
                }
            }
        }

        /**
         * Null for buckets created without an index; saveFavorites uses this to skip them.
         */
        public OrderedMap<String, T> getIndex(){
            return index;
        }
    }
}
