/*
 * Defines a loading view that exposes a settable State, receives pull scale through onPull and
 * reports its content size; State lists the phases.
 */
package com.hf.rain.views;

public interface ILoadingLayout {

    public State getState();

    public void setState(State state);

    public void onPull(float scaleOfLayout);

    public int getContentSize();

    public static enum State {
        NONE,
        RESET,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        @Deprecated
        LOADING,
        NO_MORE_DATA
    }
}
