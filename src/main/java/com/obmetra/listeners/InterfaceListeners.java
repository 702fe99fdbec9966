/*
 * Broadcasts interface calls: a dynamic proxy of T is exposed as fire, and each call made on it is
 * replayed on every listener, in the order they were added. Listeners are held in a copy-on-write
 * list, so they may be added or removed from any thread, even during a broadcast.
 */
package com.obmetra.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners of interface T; calling a method on {@link #fire} calls it on every listener.
 * Listener methods must return void.
 */
public class InterfaceListeners<T> {
	final CopyOnWriteArrayList<T> m_listeners = new CopyOnWriteArrayList<T>();
	
	protected final T fire;
	
	@SuppressWarnings("unchecked")
	public InterfaceListeners( Class<T> iface )
	{
		fire = (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
			{
				// equals, hashCode and toString are answered by this InterfaceListeners object
				// instead of being sent to listeners.
				if ( method.getDeclaringClass() == Object.class )
				{
					return method.invoke(InterfaceListeners.this, args);
				}
				for ( T listener : m_listeners )
				{
					try {
						method.invoke(listener, args);
					} catch (InvocationTargetException e) {
						// The first listener that throws stops the broadcast, and its own
						// exception reaches the caller of fire unwrapped.
						throw e.getCause();
					}
				}
				return null;
			}
		});
	}
	
	public void addListener( T listener )
	{
		m_listeners.addIfAbsent(listener);
	}
	
	public void removeListener( T listener )
	{
		m_listeners.remove(listener);
	}
}
