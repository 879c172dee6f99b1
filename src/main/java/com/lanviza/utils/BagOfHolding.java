package com.lanviza.utils;

import java.util.HashMap;
import java.util.Map;

public class BagOfHolding {

	private static BagOfHolding instance = null;

	public static BagOfHolding getInstance() {

		if (instance == null) {
			synchronized (BagOfHolding.class) {
				if (instance == null) {
					instance = new BagOfHolding();
				}
			}
		}
		return instance;
	}

	private int lastBundleId = 0;

	private final Map<Integer, Map<String, Object>> bundles = new HashMap<>();

	/**
	 * Ids start at 0 and rise by one per call. The counter and the map are read and changed only
	 * under the instance lock, so two callers never receive the same id or lose an entry.
	 */
	public int putBundle(Map<String, Object> bundle) {

		int bundleId;
		synchronized (this) {
			bundleId = lastBundleId;
			lastBundleId++;
			bundles.put(bundleId, bundle);
		}
		return bundleId;

	}

	/**
	 * Returns null for an id never handed out or already deleted.
	 */
	public synchronized Map<String, Object> getBundle(Integer id) {
		return bundles.get(id);
	}

	public synchronized void deleteBundle(Integer id) {
		bundles.remove(id);
	}

	public synchronized int size() {
		return bundles.size();
	}
}
