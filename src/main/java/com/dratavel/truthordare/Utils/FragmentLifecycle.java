/*
 * Defines a callback pair that a fragment implements to be told when it is paused or resumed.
 */
package com.dratavel.truthordare.Utils;

public interface FragmentLifecycle {

    public void onPauseFragment();

    public void onResumeFragment();
}
