/*
 * Wraps a raw string as a syncable value whose JSON form is that string.
 */
package com.elvaren.android.filter.model;

public class SimpleSyncableVo extends SyncableVo
{
	private String value;

	@Override
	public String getType() {
		return "simple_syncable_vo";
	}

	public static boolean isSimpleSyncableType(String type) {
		return "simple_syncable_vo".equals(type);
	}

	public SimpleSyncableVo() {
		super();

	}
	public SimpleSyncableVo(String value) {
		super();

		this.setValue(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toJson() {
		// Returned unchanged, with no encoding; null when no value was set.
		return value;
	}

	public SyncableVo newInstance(String json) {
		return new SimpleSyncableVo(json);
	}
}
