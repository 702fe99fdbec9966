package com.obmetra.common;

public class Tuple<O, P> {
	O _value;
	P _value2;
	
	public Tuple() {
		super();
	}
	
	public Tuple( O value, P value2 )
	{
		_value = value;
		_value2 = value2;
	}
	

	public void clear()
	{
		_value = null;
		_value2 = null;
	}
	
	/**
	 * Returns the held value.
	 * @return
	 */
	public O get()
	{
		return _value;
	}
	
	/**
	 * Sets the value, returning the prior value.
	 * @param value
	 * @return
	 */
	public O set( O value )
	{
		O oldValue = _value;
		_value = value;
		return oldValue;
	}
	
	/**
	 * Returns the second value (the P type).
	 * @return
	 */
	public P get2()
	{
		return _value2;
	}
	
	/**
	 * Sets the second value.
	 * @param value2
	 * @return
	 */
	public P set2( P value2 )
	{
		P oldValue2 = _value2;
		_value2 = value2;
		return oldValue2;
	}
}
