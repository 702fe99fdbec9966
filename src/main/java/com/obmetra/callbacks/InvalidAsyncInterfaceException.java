package com.obmetra.callbacks;

/**
 * Thrown when an interface cannot be wrapped as an asynchronous interface.
 */
public class InvalidAsyncInterfaceException extends RuntimeException
{
	public InvalidAsyncInterfaceException(String message)
	{
		super(message);
	}
}
