package com.obmetra.common;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
	/**
	 * Allocates a direct buffer if it has an accessible array (as on Android),
	 * otherwise a heap buffer. The result always supports array().
	 */
	static public ByteBuffer allocateDirectWithArrayAccessIfPossible( int iCapacity )
	{
		ByteBuffer output = ByteBuffer.allocateDirect(iCapacity);
		if ( !output.hasArray() )
		{
			output = ByteBuffer.allocate(iCapacity);
		}
		return output;
	}
}
