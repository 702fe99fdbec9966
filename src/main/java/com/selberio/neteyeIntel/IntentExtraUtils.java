/*
 * Stores arbitrary objects by string key in one lazily created, process-wide instance shared by
 * all callers.
 */
package com.selberio.neteyeIntel;

import java.io.Serializable;
import java.util.HashMap;

public class IntentExtraUtils
    implements Serializable
{
    IntentExtraUtils() {
    }

    HashMap<String, Object> _hashmap = new HashMap<String, Object>();

    public void putExtra(String strKey, Object value) {
        // Putting null removes the key, so getExtra returns null either way.
        if( value == null )
            _hashmap.remove(strKey);
        else
            _hashmap.put(strKey, value);
    }

    public void removeExtra(String strKey) {
        _hashmap.remove(strKey);
    }

    public Object getExtra(String strKey) {
        Object output = _hashmap.get(strKey);
        return output;
    }

    static volatile IntentExtraUtils g_singleton = null;

    public static final IntentExtraUtils getSingleton() {
        // Double-checked locking: the volatile field makes the unlocked first check safe, and the
        // second check inside the lock stops two threads each creating an instance.
        if( g_singleton == null ) {
            synchronized(IntentExtraUtils.class) {
                if( g_singleton == null )
                    g_singleton = new IntentExtraUtils();
            }
        }

        return g_singleton;
    }

}
