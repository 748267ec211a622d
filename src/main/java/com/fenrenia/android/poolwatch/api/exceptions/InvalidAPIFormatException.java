package com.fenrenia.android.poolwatch.api.exceptions;

/**
 * When the format of the API is invalid
 */
public class InvalidAPIFormatException extends Exception {

	/**
	 * Fixed serialization id; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -2768521213213670391L;
	

}
