package com.obmetra.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops the least recently used entry beyond maxEntries. Not thread-safe.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	final int m_iMaxEntries;
	
	public LRUCache( int iMaxEntries )
	{
		super(16, 0.75f, true);
		m_iMaxEntries = iMaxEntries;
	}
	
	@Override
	protected boolean removeEldestEntry( Map.Entry<K, V> eldest )
	{
		return size() > m_iMaxEntries;
	}
}
