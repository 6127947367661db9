package com.obmelia.drmagent.v2.internal;

import java.util.Map;

/*
 * Map based interface to a secure entry storage.
 */
public interface SecureStore<K, V> extends Map<K, V> {
    // Methods inherited from interface Map
}
