/*
 * Thrown inside SelvasIabHelper when a billing call fails; it carries the failed IabResult so the
 * asynchronous operations can hand that result to their listener.
 */
package com.evraren.purchase.google;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IabResult mResult;

	public IabException(int response, String message) {
		this(response, message, null);
	}

	public IabException(int response, String message, Exception cause) {
		super(message, cause);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() { return mResult; }
}
