package com.obmetra.common;

/**
 * Holds one value, e.g. for "out" parameters.
 */
public class Ptr<T> {
	T _value;
	
	public Ptr() {
		super();
	}
	
	public Ptr( T value )
	{
		_value = value;
	}
	
	public void clear()
	{
		_value = null;
	}
	
	public T get()
	{
		return _value;
	}
	
	/**
	 * Sets the value, returning the prior value.
	 */
	public T set( T value )
	{
		T oldValue = _value;
		_value = value;
		return oldValue;
	}
}
