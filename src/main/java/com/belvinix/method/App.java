package com.belvinix.method;

import android.app.Application;
import android.content.Context;

/**
 * 
 * <p>
 * Title: App
 * </p>
 * <p>
 * Description: 应用入口，保存全局Context
 * </p>
 *
 */
public class App extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * 得到应用的Context
	 * 
	 * @return
	 */
	public static Context context() {
		return context;
	}

}
