package com.lorberel.babyguide;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Created by Android before any screen. The managers reach the application through the static
 * getters, so the instance is set before anything else.
 */
public class EPCApplication extends Application {

	private static EPCApplication mInstance = null;

	public static EPCApplication getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		// Every list row shows its thumbnail through the image loader.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
