/*
 * Checked failure for key decoding; only this package constructs it.
 */
package com.obmetra.recreation;

public class RegKeyException extends Exception {
	RegKeyException(String strError){
		super(strError);		
	}
}
