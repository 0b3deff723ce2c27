/*
 * Binds one extra key so that a Parcelable of type P is stored and fetched under the same name in
 * an Intent or a Bundle; there is no default, so a missing key reads back as null.
 */
package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class ParcelableBundleParam<P extends Parcelable>
{
	private final String name;

	public ParcelableBundleParam(final String name)
	{
		this.name = name;
	}

	public P get(final Intent intent)
	{
		return intent.getParcelableExtra(name);
	}

	public void put(final Intent intent, final P parcelable)
	{
		intent.putExtra(name, parcelable);
	}

	public P get(final Bundle bundle)
	{
		return bundle.getParcelable(name);
	}

	public void put(final Bundle bundle, final P parcelable)
	{
		bundle.putParcelable(name, parcelable);
	}
}
