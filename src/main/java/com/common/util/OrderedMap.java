package com.common.util;

import java.util.LinkedHashMap;

/** A Map whose keys, values and entries come in the order the keys were first put. */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
}
