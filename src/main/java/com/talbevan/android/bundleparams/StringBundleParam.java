package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;

/**
 * Binds one extra key so that a String is written and read under the same name in an Intent or a
 * Bundle; a missing key reads back as null.
 */
public class StringBundleParam
{
	private final String name;

	public StringBundleParam(final String name)
	{
		this.name = name;
	}

	public String get(final Intent intent)
	{
		return intent.getStringExtra(name);
	}

	public void put(final Intent intent, final String value)
	{
		intent.putExtra(name, value);
	}

	public String get(final Bundle bundle)
	{
		return bundle.getString(name);
	}

	public void put(final Bundle bundle, final String value)
	{
		bundle.putString(name, value);
	}
}
