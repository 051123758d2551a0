package com.mobile.bizo.common;

import java.util.ArrayDeque;

/**
 * A pool of reusable items. Free items are handed out in the order they were recycled (oldest
 * first), so the items are used in turn; a new one is allocated only when none is free.
 *
 * @param <T>
 *            type of pool items
 */
public abstract class CyclicGenericPool<T> {
	private final ArrayDeque<T> availableItems = new ArrayDeque<T>();

	public CyclicGenericPool() {
		this(0);
	}

	public CyclicGenericPool(int initialSize) {
		// Zero or a negative size preallocates nothing.
		if (initialSize > 0) {
			batchAllocatePoolItems(initialSize);
		}
	}

	protected abstract T onAllocatePoolItem();

	/**
	 * Called for every item handed out by obtainPoolItem.
	 */
	protected void onHandleObtainItem(T item) {
	}

	public synchronized void batchAllocatePoolItems(int count) {
		for (int i = 0; i < count; i++) {
			availableItems.addLast(onAllocatePoolItem());
		}
	}

	public synchronized T obtainPoolItem() {
		// An empty pool allocates a new item; that item joins the pool only when it is recycled.
		T item = availableItems.isEmpty() ? onAllocatePoolItem() : availableItems.pollFirst();
		onHandleObtainItem(item);
		return item;
	}

	public synchronized void recyclePoolItem(T item) {
		if (item == null) {
			// ArrayDeque takes no nulls; this gives the clearer message.
			throw new IllegalArgumentException("Cannot recycle null item");
		}
		// A recycled item goes to the back, so every item already free is handed out before it.
		availableItems.addLast(item);
	}
}
