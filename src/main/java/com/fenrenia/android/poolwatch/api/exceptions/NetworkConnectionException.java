/*
 * Checked exception carrying no data beyond the standard Exception state.
 */
package com.fenrenia.android.poolwatch.api.exceptions;

public class NetworkConnectionException extends Exception {

	private static final long serialVersionUID = 593015280193372118L;

}
