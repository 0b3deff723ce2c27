/*
 * Callback that receives the text a user submitted from an input.
 */
package com.talbevan.meet4u;

public interface InputSubmitedListener {
    void inputSubmited(String input);
}
