/*
 * Keeps one lazily created cached thread pool, shared through getInstance, so submitted tasks
 * reuse idle threads and new threads start only when none are free.
 */
package de.dorvavan.threadpool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MExecutor {

	private Executor executor;
	private static MExecutor instance;
	
	private MExecutor(){
		executor = Executors.newCachedThreadPool();
	}
	
	public static MExecutor getInstance(){
		if(instance == null){
			instance = new MExecutor();
		}
		
		return instance;
	}
	
	public Executor getExecutor(){
		return executor;
	}
	
}
