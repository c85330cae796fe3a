/*
 * Stand-in for the outside ad library's native ad (com.kovacnicaCmsLibrary), which can't be had
 * here: a title, a call to action and an icon link, with no clicks and no network.
 */
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class CMSAd
{
	private final String name;
	private final String callToAction;
	private final String iconLink;

	public CMSAd(String name, String callToAction, String iconLink)
	{
		this.name = name;
		this.callToAction = callToAction;
		this.iconLink = iconLink;
	}

	public String getName()
	{
		return name;
	}

	public String getCallToAction()
	{
		return callToAction;
	}

	public String iconLink()
	{
		return iconLink;
	}

	/** The stand-in takes no clicks. */
	public void registerViewForInteraction(Activity activity, View view)
	{
	}

	/** The mark that every native ad must show. */
	public View mustIncludeView(Context context)
	{
		TextView view = new TextView(context);
		view.setText("Ad");
		return view;
	}
}
