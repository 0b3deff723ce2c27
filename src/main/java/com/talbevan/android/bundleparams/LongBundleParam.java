/*
 * Binds one extra key to a default so that a long is stored and fetched under the same name in an
 * Intent or a Bundle; a missing key reads back as defValue, 0L unless given.
 */
package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;

public class LongBundleParam
{
	private final String name;
	private final long defValue;

	public LongBundleParam(final String name)
	{
		this(name, 0L);
	}

	public LongBundleParam(final String name, final long defValue)
	{
		this.name = name;
		this.defValue = defValue;
	}

	public long get(final Intent intent)
	{
		return intent.getLongExtra(name, defValue);
	}

	public void put(final Intent intent, final long value)
	{
		intent.putExtra(name, value);
	}

	public long get(final Bundle bundle)
	{
		return bundle.getLong(name, defValue);
	}

	public void put(final Bundle bundle, final long value)
	{
		bundle.putLong(name, value);
	}
}
