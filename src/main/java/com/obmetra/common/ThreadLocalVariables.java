package com.obmetra.common;

/**
 * Implements commonly used thread 
 * local variabes without need to create
 * a new/instance.
 */
public class ThreadLocalVariables {
	/**
	 * Contains the thread local singletons.
	 */
	static class ThreadLocalStruct {
		Ptr<String> ptrString;
		Ptr<Integer> ptrInteger;
	};
	
	
	private static ThreadLocal _threadLocal = new ThreadLocal() {
		protected synchronized Object initialValue() {
			ThreadLocalStruct struct = new ThreadLocalStruct();
			
			struct.ptrString = new Ptr<String>();
			struct.ptrInteger = new Ptr<Integer>();
			
			return struct;
		}
	};	 
	
	
	static public Ptr<String> getPtrString()
	{
		Ptr<String> output = ((ThreadLocalStruct)_threadLocal.get()).ptrString;
		return output;
		
	} 
	
	
	static public Ptr<Integer> getPtrInteger()
	{
		Ptr<Integer> output = ((ThreadLocalStruct)_threadLocal.get()).ptrInteger;
		return output;
		
	} 


}
