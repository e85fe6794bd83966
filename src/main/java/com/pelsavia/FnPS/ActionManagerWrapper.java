/*
 * Hands a JSON string of actions to native code through one static native method.
 */
package com.pelsavia.FnPS;

public class ActionManagerWrapper {
    public static native void postActions(String actionsJSON);
}
