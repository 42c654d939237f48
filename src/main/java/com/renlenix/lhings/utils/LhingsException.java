package com.renlenix.lhings.utils;

/**
 * Unchecked, so methods that throw it need not declare it.
 */
public class LhingsException extends RuntimeException{

	public static final String noInternetConnection= "No Active Internet Connection Found";

	/**
	 * Creates a new LhingsException with the given message.
	 */
	public LhingsException(String exception) {
		super(exception);
	}
}
