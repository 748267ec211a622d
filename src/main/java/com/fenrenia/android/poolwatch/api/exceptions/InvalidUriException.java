package com.fenrenia.android.poolwatch.api.exceptions;

/**
 * When the API URI is not valid
 */
public class InvalidUriException extends Exception {

}
