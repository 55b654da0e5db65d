package com.elvaren.base.ui.flexibleadapter.items;

/**
 * Marks a row that stands at the end of the list.
 */
public interface IFooterItem {
}
