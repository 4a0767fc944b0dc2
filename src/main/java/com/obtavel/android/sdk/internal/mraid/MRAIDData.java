/*
 * Keeps one process-wide map from an object's identity hash code to the object, so set() yields an
 * int key that can travel in an Intent extra and get() returns the object later.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public class MRAIDData {
    private static class Singleton {
        private static final MRAIDData INSTANCE = new MRAIDData();
    }
    static MRAIDData getInstance() {
        return Singleton.INSTANCE;
    }

    private Map<Integer, Object> map = new HashMap<>();

    private MRAIDData() {
    }

    Object get(int key) {
        return map.get(key);
    }

    void remove(Object object) {
        map.remove(System.identityHashCode(object));
    }

    int set(Object object) {
        int key = System.identityHashCode(object);
        map.put(key, object);
        return key;
    }
}
