/*
 * Wraps an implementation of public, void-only interfaces in a dynamic proxy whose calls are
 * queued and run one at a time, in submission order, on a single background thread. The
 * constructor checks each proxied interface and then builds the proxy with this object as its
 * handler. invoke answers Object methods and getWrapper directly and hands every other call to
 * SerializedInvoke, which runs the real method by reflection. When a method's last parameter type
 * is an AsyncCallbackInterface, the caller's callback is swapped for an internal recorder and is
 * told of success or failure only after the real call returns.
 */
package com.obmetra.callbacks;

import android.util.Log;

import com.obmetra.common.NamedThreadFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class AsyncInterfaceWrapper<InvokeInterface>
	implements InvocationHandler
{
	/**
	 * Added to every proxy so that the static getWrapper can recognise proxies built here and
	 * reach their handler; invoke answers getWrapper with this wrapper.
	 */
	interface ExtraMethods
	{
		AsyncInterfaceWrapper getWrapper();
	}

	/**
	 * A single-thread executor keeps queued calls strictly ordered; it is set to null by close,
	 * which is the state isClosed and invoke test.
	 */
	ExecutorService m_backgroundExecutor;
	InvokeInterface m_invokeInterfaceImpl;
	InvokeInterface m_asyncInterface;

	class SerializedInvoke
		implements Runnable
	{
		Object m_proxy;
		Method m_method;
		Object[] m_args;

		SerializedInvoke(Object proxy, Method method, Object[] args)
		{
			m_proxy = proxy;
			m_method = method;
			m_args = args;
		}

		@Override
		public void run()
		{
			final Class<AsyncCallbackInterface> THIS_CATEGORY = AsyncCallbackInterface.class;

			AsyncCallbackInterface callback = null;
			InternalCallbackHandler nopCallback = null;
			Class clsCall = null;

			// For method(String, AsyncCallbackInterface) called with ("a", cb), cb is kept aside
			// and the shared args array becomes ("a", recorder) before the call.
			Class[] params = m_method.getParameterTypes();
			if ((params != null) && (params.length > 0))
			{
				clsCall = params[params.length - 1];
				if (THIS_CATEGORY.isAssignableFrom(clsCall))
				{
					callback = (AsyncCallbackInterface) m_args[m_args.length - 1];
					nopCallback = new InternalCallbackHandler();
					// The implementation reports to the recorder, so a result it gives through
					// notifySuccess or notifyFailure during the call is held until the call ends.
					m_args[m_args.length - 1] = nopCallback;
				}
			}

			try
			{
				// Every exception is logged and stored as the recorder's failure, so a thrown call
				// reaches the caller's callback as notifyFailure even if a result was reported.
				m_method.invoke(m_invokeInterfaceImpl, m_args);
			}
			catch (IllegalAccessException e)
			{
				Log.e("rc_commons", "cannot access " + m_invokeInterfaceImpl.getClass().getName() + "." + m_method.getName(), e);
				if (nopCallback != null) nopCallback.m_caught = e;
			}
			catch (InvocationTargetException e)
			{
				Log.e("rc_commons", "target exceptioned " + m_invokeInterfaceImpl.getClass().getName() + "." + m_method.getName(), e);
				if (nopCallback != null) nopCallback.m_caught = e;
			}
			catch (IllegalArgumentException e)
			{
				Log.e("rc_commons", "target argument exception " + m_invokeInterfaceImpl.getClass().getName() + "." + m_method.getName(), e);
				if (nopCallback != null) nopCallback.m_caught = e;
			}
			catch (Exception e)
			{
				Log.e("rc_commons", "call target exceptioned " + m_invokeInterfaceImpl.getClass().getName() + "." + m_method.getName(), e);
				if (nopCallback != null) nopCallback.m_caught = e;
			}

			// must call the callback (void call)
			if (callback != null)
			{
				// nopCallback is always set when callback is, and a recorded failure takes
				// precedence over any recorded result.
				if (nopCallback.m_caught != null)
				{
					callback.notifyFailure(nopCallback.m_caught);
				}
				else
				{
					callback.notifySuccess(nopCallback.m_return);
				}
			}
		}
	}

	class InternalCallbackHandler
		implements AsyncCallbackInterface
	{
		Throwable m_caught;
		Object m_return;

		@Override
		public void notifyFailure(Throwable caught)
		{
			m_caught = caught;
		}

		@Override
		public void notifySuccess(Object result)
		{
			m_return = result;
		}
	}

	/**
	 * A null interface class proxies the interfaces that the implementation's own class declares,
	 * not those of its superclasses; otherwise only the given one is proxied. ExtraMethods is
	 * appended in both cases.
	 */
	public AsyncInterfaceWrapper(Class<InvokeInterface> clsInvokeInterface, InvokeInterface invokeInterfaceImpl)
	{
		final Class[] COEXTENSIONS = new Class[]{ ExtraMethods.class };

		m_invokeInterfaceImpl = invokeInterfaceImpl;
		Class[] interfaces;
		if (clsInvokeInterface == null)
		{
			Class[] realInterfaces = invokeInterfaceImpl.getClass().getInterfaces();
			interfaces = new Class[realInterfaces.length + 1];
			System.arraycopy(realInterfaces, 0, interfaces, 0, realInterfaces.length);
			interfaces[realInterfaces.length] = COEXTENSIONS[0];
		}
		else
		{
			interfaces = new Class[2];
			interfaces[0] = clsInvokeInterface;
			interfaces[1] = COEXTENSIONS[0];
		}

		// verify that all public methods do not return anything
		for (Class intr : interfaces)
		{
			// ExtraMethods is exempt because its getWrapper returns a value and it is not public.
			if (COEXTENSIONS[0].equals(intr))
			{
				continue;
			}

			if ((intr.getModifiers() & Modifier.PUBLIC) == 0)
			{
				throw new InvalidAsyncInterfaceException("Interface/Class is not public: " + intr.getName());
			}

			Method[] methods = intr.getMethods();
			for (Method method : methods)
			{
				Class clsReturn = method.getReturnType();
				// Non-void methods are refused because invoke returns null for every queued call.
				if ((clsReturn != null) && !clsReturn.equals(void.class))
				{
					throw new InvalidAsyncInterfaceException("Asynchronous method cannot return a value: "  +
							method.getDeclaringClass().getName() + "." + method.getName() + "()");
				}
			}
		}

		m_backgroundExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(AsyncInterfaceWrapper.class.getSimpleName() + ".m_backgroundExecutor"));

		m_asyncInterface = (InvokeInterface) Proxy.newProxyInstance(
				invokeInterfaceImpl.getClass().getClassLoader(),
				interfaces,
				this);
	}

	/**
	 * shutdown lets queued calls finish but refuses new ones; after waiting up to one second, the
	 * executor is dropped regardless, so later proxy calls are logged and skipped.
	 */
	public void close()
	{
		m_backgroundExecutor.shutdown();
		try
		{
			m_backgroundExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Log.w("rc_commons", "timeout waiting for shutdown of " + AsyncInterfaceWrapper.class.getSimpleName() + ": " + this, e);
		}

		m_backgroundExecutor = null;
	}

	public boolean isClosed()
	{
		return (m_backgroundExecutor == null);
	}

	public InvokeInterface getAsyncInterface()
	{
		return m_asyncInterface;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
	{
		// Object methods are answered directly without queueing, using identity for equality and
		// hashing.
		if (method.getDeclaringClass() == Object.class)
		{
			if ("equals".equals(method.getName()))
			{
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName()))
			{
				return System.identityHashCode(proxy);
			}
			return m_invokeInterfaceImpl.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}

		if (m_backgroundExecutor == null)
		{
			Log.i("rc_commons", m_invokeInterfaceImpl.getClass().getName() + "." + method.getName() + "() skipped due to closed queue");
		}
		else
		{
			String sMethod = method.getName();
			// This check is inside the open branch, so after close getWrapper through the proxy
			// yields null.
			if ("getWrapper".equals(method.getName()))
			{
				return this;
			}

			try
			{
				// The call returns at once; the Future is discarded, so outcomes surface only
				// through logging and the callback.
				m_backgroundExecutor.submit(new SerializedInvoke(proxy, method, args));
			}
			catch (RejectedExecutionException e)
			{
				Log.i("rc_commons", m_invokeInterfaceImpl.getClass().getName() + "." + method.getName() + "() skipped due to exception", e);
			}
		}
		return null;
	}

	/**
	 * The wrapper is not returned; reach it through getWrapper(proxy) to close it.
	 */
	public static <T> T createAsyncInterface(T impl)
	{
		AsyncInterfaceWrapper<T> wrapper = new AsyncInterfaceWrapper<>(null, impl);
		return wrapper.getAsyncInterface();
	}

	/**
	 * Throws for any object that is not a proxy built here.
	 */
	public static AsyncInterfaceWrapper getWrapper(Object proxy)
	{
		if (!(proxy instanceof ExtraMethods))
		{
			throw new InvalidAsyncInterfaceException("given object is not an async interface created by " + AsyncInterfaceWrapper.class.getSimpleName() + ": " + proxy);
		}
		else
		{
			ExtraMethods extra = (ExtraMethods)proxy;
			return extra.getWrapper();
		}
	}

}
