package com.fenrenia.android.poolwatch.api.exceptions;

/**
 * When the API returns no entries
 */
public class EmptyResultException extends Exception {

	/**
	 * Fixed serialization id; keep it unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -5546968133926891512L;
	

}
