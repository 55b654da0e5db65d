/*
 * Writes a filter entry to a JSON string and reads one back into this same instance. fromJson
 * requires id, category, strength, sync, color and either shaderRes or shader; any missing one
 * throws JSONException, which is logged and yields null, while fields set before the failure stay
 * set. The shader and shaderRes setters each clear the other, so toJson writes exactly one of
 * those keys and fromJson restores the same one.
 */
package com.elvaren.android.filter.model;

import com.elvaren.base.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter entry that round-trips through toJson and fromJson; the "category" key carries the
 * category value.
 */
public class FilterVo extends FilterItem
{
	private int color;
	private int index;
	private String shaderName;
	private String shader = "";
	private String shaderRes = "";
	private int strength = 100;
	private boolean highlighted = false;
	private String categoryPrefix;
	/**
	 * Stays -1 when the JSON has no skipcount or a null one.
	 */
	private int skipCount = -1;
	private boolean loaded = false;
	private boolean sync = false;
	private boolean autoApply = true;

	@Override
	public String getType() {
		return "filter_vo";
	}

	public static boolean isFilterVoType(String type) {
		return "filter_vo".equals(type);
	}

	/**
	 * The "Original" entry applies no lookup (see BeautyFilterManager.createFilter).
	 */
	public boolean isOriginal() {
		// Case-insensitive, so "Original" matches; a null id gives false.
		return "original".equalsIgnoreCase(getId());
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public boolean isAutoApply() {
		return autoApply;
	}

	public void setAutoApply(boolean autoApply) {
		this.autoApply = autoApply;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setShaderName(String name) {
		shaderName = name;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public void setShader(String url) {
		// Clearing shaderRes makes toJson write the "shader" key instead.
		shaderRes = null;
		shader = url;
	}

	public void setShaderRes(String res) {
		shader = null;
		shaderRes = res;
	}

	public int getSkipCount()
	{
		return skipCount;
	}

	public void setSkipCount(int skipCount)
	{
		this.skipCount = skipCount;
	}

	/**
	 * The category prefix is derived from the category, so setCategory must run whenever the
	 * category changes, including during fromJson.
	 */
	@Override
	public void setCategory(int category) {
		super.setCategory(category);
		// Maps the category to its id prefix
		switch (category) {
			case -1:    categoryPrefix = "p_"; break;
			case 0:     categoryPrefix = "c_"; break;
			case 2:     categoryPrefix = "u_"; break;
			// Category 1 or any value not listed gets an empty prefix; for example 2 gives "u_".
			default: categoryPrefix = ""; break;
		}
	}

	@Override
	public String toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", getId());
			jsonObject.put("name", getName());
			jsonObject.put("category", getCategory());
			jsonObject.put("strength", getStrength());
			jsonObject.put("skipcount", getSkipCount());
			jsonObject.put("sync", isSync());
			// shaderRes is null after setShader (or setShaderRes(null)); otherwise it wins.
			if(shaderRes != null) {
				jsonObject.put("shaderRes", shaderRes);
			}
			else {
				// org.json drops a key whose value is null, so a null shader leaves no "shader"
				// key in the output.
				jsonObject.put("shader", shader);
			}
			jsonObject.put("color", getColor());
		}
		catch(JSONException e) {
			Logger.log("HJ", "Exception : " + e.toString());
			e.printStackTrace();

			// On failure jsonObject becomes null, and null is returned.
			jsonObject = null;
		}

		return jsonObject != null ? jsonObject.toString() : null;
	}

	public FilterVo fromJson(String json) {
		// Set to this only after every required read succeeds.
		FilterVo vo = null;

		try {
			JSONObject jsonObject = new JSONObject(json);

			setId(jsonObject.getString("id"));

			// Any error reading the optional name falls back to the id, without aborting the
			// parse.
			try {
				if(jsonObject.has("name")) {
					setName(jsonObject.getString("name"));
				}
				else {
					setName(getId());
				}
			}
			catch (Exception e) {
				setName(getId());
			}

			setCategory(jsonObject.getInt("category"));
			setStrength(jsonObject.getInt("strength"));

			// isNull is also true for an absent key, so skipCount keeps its current value in both
			// cases.
			if(!jsonObject.isNull("skipcount")) {
				setSkipCount(jsonObject.getInt("skipcount"));
			}

			setSync(jsonObject.getBoolean("sync"));

			// Mirrors toJson: a shaderRes key wins, and setShaderRes clears shader.
			if(jsonObject.has("shaderRes")) {
				setShaderRes(jsonObject.getString("shaderRes"));
			}
			else {
				setShader(jsonObject.getString("shader"));
			}

			setColor(jsonObject.getInt("color"));

			loaded = true;

			// Returns this instance itself rather than a new object.
			vo = this;
		}
		catch (JSONException e) {
			Logger.log("HJ", "Exception : " + e.toString());
			e.printStackTrace();
		}

		return vo;
	}
}
