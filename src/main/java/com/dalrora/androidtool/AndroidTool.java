/*
 * Returns the device's Android API level as a plain static int.
 */
package com.dalrora.androidtool;

import android.os.Build;

public class AndroidTool {
	/**
	 * 获取当前安卓版本SDKInt
	 */
	public static int GetVersionSDKInt(){
		return Build.VERSION.SDK_INT;
	}
}
