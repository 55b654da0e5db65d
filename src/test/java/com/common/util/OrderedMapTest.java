/*
 * Robolectric test that fills a CategoryManager subclass with three category keys in a fixed
 * order. It steps through them forward and backward, checking that the steps follow insertion
 * order and wrap at both ends.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;

import com.elvaren.android.filter.cache.CategoryManager;
import com.elvaren.android.filter.model.FilterItem;
import com.elvaren.android.filter.model.SyncableVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CategoryManager cycles its categories in the order they were added, kept by OrderedMap. */
@RunWith(RobolectricTestRunner.class)
public class OrderedMapTest {

    /** Categories added as 5, 3, 1: an order that is neither sorted nor a hash order. */
    static class Categories extends CategoryManager<FilterItem> {
        Categories() {
            // The Robolectric application serves as the manager's context.
            super(RuntimeEnvironment.getApplication());
        }

        @Override protected void loadDefaults() {
            getOrCreateBucket(5, true);
            getOrCreateBucket(3, true);
            getOrCreateBucket(1, true);
        }

        /**
         * The empty loaders leave the buckets made in loadDefaults as the only categories.
         */
        @Override protected void loadItems() { }
        @Override protected void setupItems() { }
        @Override public String getPrefix() { return "ordered_map_test"; }
        @Override public SyncableVo createItem(String type, String data) { return null; }
    }

    @Test
    public void categoriesCycleInInsertionOrder() {
        Categories manager = new Categories();
        manager.setCurrentKey(5);

        manager.moveNextCategory();
        assertEquals(3, manager.getCurrentKey());
        manager.moveNextCategory();
        assertEquals(1, manager.getCurrentKey());
        // Stepping past the last key, 1, wraps to the first key, 5.
        manager.moveNextCategory();
        assertEquals(5, manager.getCurrentKey());

        // Stepping back from the first key wraps to the last key.
        manager.movePreviousCategory();
        assertEquals(1, manager.getCurrentKey());
    }
}
