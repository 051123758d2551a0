package com.mobile.bizo.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extended CyclicGenericPool, keeps track of obtained items so that they
 * can all be recycled back to pool.
 * 
 * @param <T>
 *            type of pool items
 */
public abstract class AllRecyclableGenericPool<T> extends CyclicGenericPool<T> {
	protected Set<T> usedItems = Collections.synchronizedSet(new HashSet<T>());
	
	public AllRecyclableGenericPool() {}
	
	public AllRecyclableGenericPool(int maxPoolSize) {
		super(maxPoolSize);
	}

	@Override
	protected void onHandleObtainItem(T item) {
		// Locks the pool itself, as recycleAllItems and recyclePoolItem do, so usedItems stays
		// consistent across all three.
		synchronized (this) {
			usedItems.add(item);
		}
		
		super.onHandleObtainItem(item);
	}

	public synchronized void recycleAllItems() {
		for(Iterator<T> i = usedItems.iterator(); i.hasNext();) {
			T item = i.next();
			// The item is removed before it is recycled. Calling super skips the usedItems check
			// in the override.
			i.remove();
			
			super.recyclePoolItem(item);
		}
	}
	
	@Override
	public synchronized void recyclePoolItem(T item) {
		// Items not obtained through this pool, or already recycled, are ignored, so a duplicate
		// recycle does nothing.
		if(usedItems.contains(item)) {
			usedItems.remove(item);
			super.recyclePoolItem(item);
		}
	}
	
	/**
	 * Returns a read-only view, not a copy, so iterating it still needs a lock on the set.
	 */
	public synchronized Set<T> getUsedItems() {
		return Collections.unmodifiableSet(usedItems);
	}
}
