/*
 * Abstract keyed store of models backed by a synchronized HashMap; subclasses decide in setAll and
 * add how keys are derived, while lookup, removal, listing and clearing are shared.
 */
package elbelor.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.vm.IMyModels;

/**
 * 데이터 모델 Map base 구현체
 *
 */
public abstract class MyModelMap<T> implements IMyModels<T>{

	protected Map<String, T> ts = Collections.synchronizedMap(new HashMap<String, T>());			
	
	@Override
	public abstract void setAll(List<T> models);
	
	@Override
	public abstract void add(T model);	
		
	@Override
	public synchronized T get(String key) {
		return ts.get(key);
	}
	
	@Override
	public synchronized void del(String key) {
		ts.remove(key);
	}
	
	@Override
	public synchronized List<T> getAll(){
		// Returns a new list, so later map changes don't affect it; its order follows HashMap
		// iteration and is unspecified.
		return new ArrayList<T>( ts.values() );
	}
	
	@Override
	public synchronized void delAll() {
		ts.clear();
	}
	
	@Override
	public int cnt(){				
		return ts.size();
	}
}
