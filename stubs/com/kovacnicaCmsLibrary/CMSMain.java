/*
 * Stand-in for the outside ad library (com.kovacnicaCmsLibrary), which can't be had here. It
 * holds no ad and shows no interstitial until a test's own call sets the fields below, and it
 * reaches no network.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class CMSMain
{
	/** The native ads held, or null for none. */
	public static ArrayList<CMSAd> nativeAds;
	/** Whether a banner and an interstitial are held. */
	public static boolean banner;
	public static boolean interstitial;
	/** Set once startCMS has run. */
	public static boolean started;

	private static Dialog shown;

	public static void startCMS(boolean fromServer, String fbStartInterId,
			String appLovinStartInterId, boolean crossPromotion)
	{
		started = true;
	}

	/** True while an interstitial is on screen. */
	public static boolean onBackPressed()
	{
		return shown != null && shown.isShowing();
	}

	/**
	 * Shows the held interstitial, if any, and tells the activity when it closes.
	 */
	public static boolean showInterstitialForActionID(final Activity activity, final String actionID)
	{
		if (!interstitial)
			return false;
		shown = new Dialog(activity);
		shown.setContentView(label(activity, "Interstitial ad"));
		shown.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				((CMSActivity) activity).fullScreenADclosedForActionID(actionID);
			}
		});
		shown.show();
		return true;
	}

	public static ArrayList<CMSAd> getNativeAdsForActionID(Activity activity, String actionID)
	{
		return nativeAds;
	}

	public static ViewGroup bannerViewForActionID(Activity activity, String actionID)
	{
		if (!banner)
			return null;
		LinearLayout view = new LinearLayout(activity);
		view.addView(label(activity, "Banner ad"));
		return view;
	}

	static TextView label(Context context, String text)
	{
		TextView view = new TextView(context);
		view.setText(text);
		return view;
	}
}
