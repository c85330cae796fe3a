/*
 * Stand-in for the outside ad library's helpers (com.kovacnicaCmsLibrary), which can't be had
 * here.
 */
package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;

public class CMSHelperFunctions
{
	/** True only when the package manager says that Google Play installed the app. */
	public static boolean checkFromGooglePlay(Context context)
	{
		return "com.android.vending".equals(context.getPackageManager()
				.getInstallerPackageName(context.getPackageName()));
	}
}
