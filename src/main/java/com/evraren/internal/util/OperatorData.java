/*
 * Immutable pair of mobile country and network codes, produced by getMccCode; both are strings, so
 * leading zeros are kept.
 */
package com.evraren.internal.util;

public class OperatorData {
	private final String mMcc;
	private final String mMnc;
	
	public OperatorData(String mcc, String mnc) {
		mMcc = mcc;
		mMnc = mnc;		
	}
	
	public String getMnc() {
		return mMnc;
	}

	public String getMcc() {
		return mMcc;
	}

	@Override
	public String toString() {
		return "mcc: " + mMcc + ", mnc: " + mMnc;
	}
	
}
