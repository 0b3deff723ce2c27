/*
 * Looks up a view by id under an Activity, a View subtree or a Dialog and returns it as whatever
 * View subtype the caller assigns it to, so call sites need no cast.
 */
package com.talbevan.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class FindView
{
	private FindView()
	{
	}

	/**
	 * The cast is unchecked, so a mismatched type fails with ClassCastException at the caller's
	 * assignment; an unknown id yields null.
	 */
	public static <V extends View> V id(final Activity activity, final int id)
	{
		/*noinspection unchecked*/
		return (V) activity.findViewById(id);
	}

	public static <V extends View> V id(final View rootView, final int id)
	{
		/*noinspection unchecked*/
		return (V) rootView.findViewById(id);
	}

	public static <V extends View> V id(final Dialog dialog, final int id)
	{
		/*noinspection unchecked*/
		return (V) dialog.findViewById(id);
	}
}
