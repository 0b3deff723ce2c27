/*
 * A checked exception with no message or cause of its own, so only its type tells callers what
 * failed.
 */
package com.talbevan.android.meetserver;

public class PhotoPathException
        extends Exception
{
}
