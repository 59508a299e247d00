/*
 * Callbacks that hand back a web request's status, whether it succeeded or failed.
 */
package com.elnerix.askapp.listeners;

import com.elnerix.askapp.utils.ResponseStatus;

public interface OnWebRequestListener {

	void onWebRequestCompleted(ResponseStatus responseStatus);

	void onWebRequestError(ResponseStatus responseStatus);
}
