/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool of shared instances: equal objects given to {@link #get(Object)} come back as one
 * instance, which saves memory when many equal values are read. Pools are named; one instance
 * exists per name.
 */
public final class ObjectPool<T> {

	private static final Map<String, ObjectPool<String>> _STRING_POOLS = new ConcurrentHashMap<>();

	private final Map<T, T> _pool = new ConcurrentHashMap<>();

	private ObjectPool() {
	}

	/**
	 * @return the string pool of the given name, created on first use
	 */
	public static ObjectPool<String> getStringInstance(String sName) {
		return _STRING_POOLS.computeIfAbsent(sName, sKey -> new ObjectPool<String>());
	}

	/**
	 * @return the pooled instance equal to the given object; the object itself is pooled if no
	 *         equal one was there. null is returned as null.
	 */
	public T get(T object) {
		if (object == null) {
			return null;
		}
		T pooled = _pool.putIfAbsent(object, object);
		return (pooled != null) ? pooled : object;
	}

	/**
	 * Drops every pooled instance.
	 */
	public void enforceClean() {
		_pool.clear();
	}
}
