package com.obmetra.callbacks;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface AsyncCallbackInterface<T>
{
	void notifySuccess(T result);

	void notifyFailure(Throwable caught);
}
