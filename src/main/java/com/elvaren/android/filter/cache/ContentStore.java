/*
 * Stores data for one CategoryManager in the private "local_content" SharedPreferences file: a
 * keyed map of SyncableVo entries, a keyed map of files in the app's "local_data" directory, and
 * raw strings such as the favorites array. The constructor creates the directory and restores both
 * maps at once from JSON arrays under keys built from the manager's getPrefix. save writes the
 * maps back. Reads go straight to SharedPreferences, and writes go through one shared editor with
 * apply.
 */
package com.elvaren.android.filter.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.common.util.OrderedMap;
import com.elvaren.android.filter.model.SyncableVo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentStore {

    private OrderedMap<String,SyncableVo> entries;
    /**
     * Iteration order is not insertion order, so the order of the saved array can differ between
     * saves.
     */
    private ConcurrentHashMap<String, File> files;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private File dir;
    private CategoryManager manager;

    public ContentStore(CategoryManager manager){
        Context context = manager.getContext();
        this.manager = manager;
        this.entries = new OrderedMap<>();
        this.files = new ConcurrentHashMap<>();
        // All managers share this preference file; the getPrefix-based keys keep their entries and
        // files apart.
        this.prefs = context.getSharedPreferences("local_content", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        this.dir = new File(context.getFilesDir(),"local_data/");
        // If the directory cannot be created, dir becomes null, so fileFor returns null and no
        // files are restored.
        if(dir != null && !dir.exists()){
            if(!dir.mkdir()){
                dir = null;
            }
        }
        // This runs during the manager's constructor, so getPrefix and createItem are called
        // before the subclass has finished initialising.
        restore();
    }

    private void restore(){
        restoreEntries();
        restoreFiles();
    }

    public void save(){
        saveEntries();
        saveFiles();
    }

    private void restoreFiles(){
        String key;
        File file;
        JSONArray array;
        try {
            // Each element is a one-key object {key: fileName} and only its first key is read.
            // Names that resolve to missing or empty files are dropped.
            array = new JSONArray(prefs.getString(getFilesKey(),"[]"));
            if(array != null && array.length() > 0){
                for(int i=0;i<array.length();i++){
                    JSONObject json = (JSONObject)array.get(i);
                    key = String.valueOf(json.keys().next());
                    if((file = fileFor(json.getString(key)))!= null && isValidFile(file)){
                        files.put(key, file);
                    }
                }
            }
        }catch (JSONException e){

        }
    }


    /**
     * Each element is {key: {"type": ..., "data": ...}}. getString returns the nested object as
     * text, which is parsed again. A JSONException stops the loop and keeps the entries read so
     * far.
     */
    private void restoreEntries(){
        String key;
        String value;
        JSONObject json;
        JSONObject itemJson;
        JSONArray array;
        SyncableVo item;
        try {
            array = new JSONArray(prefs.getString(getEntriesKey(),"[]"));
            if(array != null && array.length() > 0){
                for(int i=0;i<array.length();i++){
                    json = (JSONObject)array.get(i);
                    key = String.valueOf(json.keys().next());
                    value = json.getString(key);
                    itemJson = new JSONObject(value);
                    if(itemJson.has("type") && itemJson.has("data")){
                        // createItem may return null; the null is stored and then skipped by
                        // saveEntries.
                        item = manager.createItem(itemJson.getString("type"),itemJson.getString("data"));
                        entries.put(key,item);
                    }
                }
            }
        }catch (JSONException e){
            
        }
    }
    
    
    /**
     * Only the file name is stored; restoreFiles resolves it against dir. An empty map writes
     * nothing, so an older stored list stays in place.
     */
    private void saveFiles(){
        JSONObject item;
        JSONArray array;
        if(files != null && files.size() > 0){
            array = new JSONArray();
            for(Map.Entry<String,File> entry: files.entrySet()){
                item = new JSONObject();
                try {
                    item.put(entry.getKey(), entry.getValue().getName());
                    array.put(item);
                }catch (JSONException e){

                }
            }
            prefsEditor.putString(getFilesKey(),array.toString());
            // apply writes asynchronously and reports no failure.
            prefsEditor.apply();

        }
    }
    private void saveEntries(){
        JSONObject item;
        JSONObject itemJson;
        JSONArray array;
        // An empty map writes nothing, so an older stored array stays in place and is restored
        // next time.
        if(entries != null && entries.size() > 0){
            array = new JSONArray();
            for(Map.Entry<String,SyncableVo> entry: entries.entrySet()){
                if(entry != null && entry.getValue() != null){
                    item = new JSONObject();
                    try {
                        itemJson = new JSONObject();
                        itemJson.put("type",entry.getValue().getType());
                        itemJson.put("data",entry.getValue().toJson());
                        item.put(entry.getKey(), itemJson);
                        array.put(item);
                    }catch (JSONException e){

                    }
                }
            }
            prefsEditor.putString(getEntriesKey(),array.toString());
            prefsEditor.apply();

        }
    }
    
    /**
     * Returns null when the key was never written; loadFavorites treats that as "nothing saved".
     */
    public String getPref(String key){
        return (prefs != null ? prefs.getString(key, null) :null);
    }
    
    /**
     * A null or empty key is ignored. The shared editor and apply make the write asynchronous.
     */
    public void putPref(String key, String value){
        if(key != null && !key.isEmpty()) {
            prefsEditor.putString(key, value);
            prefsEditor.apply();
        }
    }
    
    /**
     * Example: getPrefix "x" gives "x_content". Without a manager the key is null.
     */
    private String getEntriesKey(){
        return (manager != null ? (manager.getPrefix()+"_content"):null);
    }
    
    private String getFilesKey(){
        return (manager != null ? (manager.getPrefix()+"_file"):null);
    }
    
    /**
     * A zero-length file counts as invalid, just like a missing one.
     */
    public boolean isValidFile(File file){
        return (file != null && file.exists() && (file.length() > 0));
    }
    
    
    
    @Nullable
    public File fileFor(String fileName){
        return (dir != null && fileName != null && !fileName.isEmpty() ? new File(dir,fileName) : null);
    }
}
