package com.talbevan.android.bundleparams;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Binds one extra key so that a Serializable of type S is stored and fetched under the same name
 * in an Intent or a Bundle; a missing key reads back as null.
 */
public class SerializableBundleParam<S extends Serializable>
{
	private final String name;

	public SerializableBundleParam(final String name)
	{
		this.name = name;
	}

	/**
	 * The cast to S is unchecked, so a value of another type fails only where the caller uses it.
	 */
	public S get(final Intent intent)
	{
		//noinspection unchecked
		return (S) intent.getSerializableExtra(name);
	}

	public void put(final Intent intent, final S serializable)
	{
		intent.putExtra(name, serializable);
	}

	public S get(final Bundle bundle)
	{
		//noinspection unchecked
		return (S) bundle.getSerializable(name);
	}

	public void put(final Bundle bundle, final S serializable)
	{
		bundle.putSerializable(name, serializable);
	}
}
