/*
 * Runs once when the app's process starts, before any screen, and sets up the shared ImageLoader
 * singleton with its default configuration.
 */
package com.elnerix.askapp;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AskApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The adapters display pictures through the loader, which must be set up first.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
