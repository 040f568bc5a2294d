package com.mivorio.dev894708.app1061107;

/**
 * A pool of reusable objects: a subclass says how an object is made, cleared and stored.
 */
public abstract class ObjectPool {
	protected abstract void clear(Object obj);

	protected abstract Object[] newArray(int size);

	protected abstract Object newInstance();
}
