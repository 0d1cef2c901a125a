/*
 * The outcome of one in-app billing operation: a Play billing response code (0 is success,
 * positive codes come from the store) or one of SelvasIabHelper's negative codes, with a message
 * that may be null.
 */
package com.evraren.purchase.google;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isFailure() { return mResponse != 0; }

	@Override
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
