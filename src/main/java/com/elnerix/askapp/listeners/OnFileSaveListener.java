/*
 * Callbacks that report whether a file was written, and which file.
 */
package com.elnerix.askapp.listeners;

import java.io.File;

public interface OnFileSaveListener {

	void onFileSavedSuccess(File file);

	void onFileSavedError();
}
