/*
 * Binds one extra key to a default so that a boolean is written and read under the same name in
 * either an Intent or a Bundle; reads return defValue, false unless given, when the key is absent.
 */
package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;

public class BooleanBundleParam
{
	private final String name;
	private final boolean defValue;

	public BooleanBundleParam(final String name)
	{
		this(name, false);
	}

	public BooleanBundleParam(final String name, final boolean defValue)
	{
		this.name = name;
		this.defValue = defValue;
	}

	public boolean get(final Intent intent)
	{
		return intent.getBooleanExtra(name, defValue);
	}

	public void put(final Intent intent, final boolean value)
	{
		intent.putExtra(name, value);
	}

	public boolean get(final Bundle bundle)
	{
		return bundle.getBoolean(name, defValue);
	}

	public void put(final Bundle bundle, final boolean value)
	{
		bundle.putBoolean(name, value);
	}
}
