/*
 * Describes a camera driver's provider: its metadata (category, make/model, capabilities,
 * protocol, ports) and createCamera, the factory that builds the driver. Stub returns neutral
 * defaults: null lists, no port overrides, and -1 for the port. ClassStub covers a provider
 * declared as a nested class of its driver. It finds the driver by walking up the provider's class
 * chain to an enclosing class that implements CameraInterface, then builds or queries that class
 * by reflection. A missing constructor or a failing call is logged and reported as null.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public interface CameraProviderInterface
{
	public static enum PROTOCOL { WEB_HOST_PORT, CUSTOM_PORT, P2P, GENERIC_URL }

	String getCategory();
	String getCameraMakeModel();
	boolean supportsCamera(String strCameraMakeModel);
	CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance);
	String getComment();
	boolean hasCapability(int iCapability);
	boolean isDvr();
	PROTOCOL getProtocol();
	String getPortLabel();
	int getDefaultPort();
	int getPortOverrideCount();
	String getPortOverrideName(int iIndex);
	String getDriverProblemString();
	CompatibleMakeModel[] getCompatibleMakeModels();
	String[] getSelectableCamInstances(Context context, String strUrlRoot);
	String[] getSelectableRootUrls(Context context);

	// a make/model the user can pick that is driven as another registered make/model
	public static class CompatibleMakeModel
	{
		public final String _strMake;
		public final String _strMakeModel;
		public final String _strMakeModelCompatible;

		public CompatibleMakeModel(String strMake, String strMakeModel, String strMakeModelCompatible)
		{
			_strMake = strMake;
			_strMakeModel = strMakeModel;
			_strMakeModelCompatible = strMakeModelCompatible;
		}
	}

	public static abstract class Stub implements CameraProviderInterface
	{
		public String getComment() { return null; }
		public boolean isDvr() { return false; }
		public PROTOCOL getProtocol() { return PROTOCOL.WEB_HOST_PORT; }
		public String getPortLabel() { return null; }
		// no fixed port: the url scheme's port
		public int getDefaultPort() { return -1; }
		public int getPortOverrideCount() { return 0; }
		public String getPortOverrideName(int iIndex) { return null; }
		public String getDriverProblemString() { return null; }
		public CompatibleMakeModel[] getCompatibleMakeModels() { return null; }
		public String[] getSelectableCamInstances(Context context, String strUrlRoot) { return null; }
		public String[] getSelectableRootUrls(Context context) { return null; }
	}

	// provider nested in a driver class; creates that driver with its (provider, url, user, pass) constructor
	public static class ClassStub extends Stub
	{
		static final String TAG = ClassStub.class.getSimpleName();

		final String _strCategory;
		final String _strMakeModel;
		protected int _iCapabilities;

		public ClassStub(String strCategory, String strMakeModel, int iCapabilities)
		{
			_strCategory = strCategory;
			_strMakeModel = strMakeModel;
			_iCapabilities = iCapabilities;
		}

		public String getCategory() { return _strCategory; }
		public String getCameraMakeModel() { return _strMakeModel; }

		public boolean supportsCamera(String strCameraMakeModel)
		{
			// Exact, case-sensitive match; a null argument gives false.
			return _strMakeModel.equals(strCameraMakeModel);
		}

		public boolean hasCapability(int iCapability)
		{
			return CameraCapability.hasCapability(_iCapabilities, iCapability);
		}

		// the driver class: the class enclosing this provider, or the one enclosing a provider it extends
		Class<?> getDriverClass()
		{
			Class<?> output = null;
			// Example: a class A.P extends ClassStub is enclosed by A. A top-level class Q extends
			// A.P has no enclosing class, so the loop moves up to A.P and finds A. The result is
			// null when no class in the chain is nested in a CameraInterface.
			for (Class<?> clz = getClass(); clz != null && output == null; clz = clz.getSuperclass())
			{
				Class<?> clzEnclosing = clz.getEnclosingClass();
				if (clzEnclosing != null && CameraInterface.class.isAssignableFrom(clzEnclosing))
					output = clzEnclosing;
			}
			return output;
		}

		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			CameraInterface output = null;
			// Context, make/model and cam instance are not used. Only the four-argument
			// constructor is looked up, so a driver without it, or a null driver class, ends in
			// the catch with null and a log entry.
			Class<?> clzDriver = getDriverClass();
			try
			{
				Constructor<?> ctor = clzDriver.getDeclaredConstructor(CameraProviderInterface.class, String.class, String.class, String.class);
				// Lets a driver keep that constructor non-public.
				ctor.setAccessible(true);
				// Passes this provider instance as the first argument, binding the new driver to
				// it.
				output = (CameraInterface) ctor.newInstance(this, strUrlRoot, strUsername, strPassword);
			}
			catch (Exception e)
			{
				Log.e(TAG, "cannot create driver for " + _strMakeModel, e);
			}
			return output;
		}

		// from the driver's static getCompatibleMakeModels(), when it has one
		public CompatibleMakeModel[] getCompatibleMakeModels()
		{
			CompatibleMakeModel[] output = null;
			Class<?> clzDriver = getDriverClass();
			if (clzDriver != null)
			{
				try
				{
					// getMethod finds only public methods, inherited ones included, and the null
					// target means it must be static. A missing method is treated as no compatible
					// models: null, without a log entry.
					Method method = clzDriver.getMethod("getCompatibleMakeModels");
					output = (CompatibleMakeModel[]) method.invoke(null);
				}
				catch (NoSuchMethodException e)
				{
				}
				catch (Exception e)
				{
					Log.e(TAG, "getCompatibleMakeModels failed for " + _strMakeModel, e);
				}
			}
			return output;
		}
	}
}
