package com.privira.unionpay;

/**
 * 
 * This class is used to throw exception
 *
 */
public class UnionPayException extends Exception {

	public UnionPayException(String message) {
		// Carries a message only; wrapped causes are passed in as text.
		super(message);
	}

}
