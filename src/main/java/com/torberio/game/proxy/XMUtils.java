/*
 * Reads the XM_PRODUCT_CODE manifest meta-data as a string, returning null only when the package
 * lookup fails.
 */
package com.torberio.game.proxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class XMUtils {
	/**
	 * The app's XM_PRODUCT_CODE meta-data; aapt stores a numeric value as an Integer.
	 */
	public static String getProductCode(Context context){
		try {
			ApplicationInfo info=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key yields the text "null" through String.valueOf.
			return String.valueOf(info.metaData.get("XM_PRODUCT_CODE"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
