/*
 * Declares a generic model collection with lookup and removal by string id, bulk replace, append,
 * clear and count.
 */
package elbelor.vm;

import java.util.List;

public interface IMyModels<T> {
	T get(String id);
	void del(String id);
	void setAll(List<T> ts);
	List<T> getAll();
	void add(T t);
	void delAll();

	int cnt();
}
