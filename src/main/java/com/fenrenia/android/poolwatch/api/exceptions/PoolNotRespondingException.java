/*
 * Checked exception with no fields or constructors of its own.
 */
package com.fenrenia.android.poolwatch.api.exceptions;

public class PoolNotRespondingException extends Exception {

	private static final long serialVersionUID = -7163931544395248103L;

}
