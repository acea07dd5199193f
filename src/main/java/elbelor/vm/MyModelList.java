/*
 * Base for IMyModels implementations, backed by a list that starts as a synchronized ArrayList.
 * Subclasses supply lookup and removal by id, while bulk set, append, clear and count act on the
 * shared list.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MyModelList<T> implements IMyModels<T> {
	protected List<T> ts = Collections.synchronizedList(new ArrayList<T>());


	@Override
	public abstract T get(String id);

	@Override
	public abstract void del(String id);

	@Override
	public synchronized void setAll(List<T> ts) {
		this.ts = ts;
	}

	@Override
	public synchronized List<T> getAll() {
		return ts;
	}

	@Override
	public synchronized void add(T t) {
		ts.add(t);
	}

	@Override
	public synchronized void delAll() {
		ts.clear();
	}

	@Override
	public int cnt() {
		return ts.size();
	}
}
