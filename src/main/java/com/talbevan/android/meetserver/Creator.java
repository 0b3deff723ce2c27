/*
 * Declares a factory whose Creator result type the caller's assignment chooses.
 */
package com.talbevan.android.meetserver;

public interface Creator {
    <C extends Creator> C create();
}
