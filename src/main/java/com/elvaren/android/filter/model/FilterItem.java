/*
 * Base for list entries that carry an id, a name, flags, a category and a priority, and that sort
 * by priority through Comparable.
 */
package com.elvaren.android.filter.model;

public abstract class FilterItem extends SyncableVo implements Comparable
{
	private String id;
	private String name;
	private boolean selected = false;
	private boolean enabled = true;
	private boolean locked = false;
	private int category;
	private int priority = 0;

	@Override
	public int compareTo(Object other)
	{
		// A non-FilterItem argument throws ClassCastException here, and null throws
		// NullPointerException inside comparePriority.
		return comparePriority((FilterItem) other);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Ascending order: 2 against 5 gives -1, so sorting places lower priority first; equal
	 * priorities give 0.
	 */
	public int comparePriority(FilterItem item) {
		if(getPriority() > item.getPriority()) return 1;
		else if(getPriority() < item.getPriority()) return -1;
		return 0;
	}
}
