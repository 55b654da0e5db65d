/*
 * Base for values that report a type tag and a JSON string form.
 */
package com.elvaren.android.filter.model;

public abstract class SyncableVo
{
	private String tag = null;
	public abstract String getType();
	public abstract String toJson();
}
