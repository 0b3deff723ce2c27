/*
 * Binds one extra key to a default so that an int is written and read under the same name in an
 * Intent or a Bundle; reads return defValue, 0 unless given, when the key is missing.
 */
package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;

public class IntBundleParam
{
	private final String name;
	private final int defValue;

	public IntBundleParam(final String name)
	{
		this(name, 0);
	}

	public IntBundleParam(final String name, final int defValue)
	{
		this.name = name;
		this.defValue = defValue;
	}

	public int get(final Intent intent)
	{
		return intent.getIntExtra(name, defValue);
	}

	public void put(final Intent intent, final int value)
	{
		intent.putExtra(name, value);
	}

	public int get(final Bundle bundle)
	{
		return bundle.getInt(name, defValue);
	}

	public void put(final Bundle bundle, final int value)
	{
		bundle.putInt(name, value);
	}

}
