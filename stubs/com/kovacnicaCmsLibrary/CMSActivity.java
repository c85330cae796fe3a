/*
 * Stand-in for the outside ad library (com.kovacnicaCmsLibrary), which can't be had here: the
 * activity type whose ad callbacks Home and Editor override through BaseActivity. It shows no real
 * ads and reaches no network.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Bundle;

public class CMSActivity extends Activity
{
	/** Once the activity's views exist, tells it which ads the library holds. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (CMSMain.nativeAds != null)
			nativeAvaiableForActionID("Native");
		if (CMSMain.banner)
			bannerAvaiableForActionID("Banner");
		else
			bannerUnavaibleForActionID("Banner");
	}

	/** An interstitial shown for actionID was closed. */
	public void fullScreenADclosedForActionID(String actionID)
	{
	}

	public void nativeAvaiableForActionID(String actionID)
	{
	}

	public void bannerAvaiableForActionID(String actionID)
	{
	}

	public void bannerUnavaibleForActionID(String actionID)
	{
	}
}
