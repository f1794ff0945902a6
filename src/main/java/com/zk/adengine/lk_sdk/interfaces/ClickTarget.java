package com.zk.adengine.lk_sdk.interfaces;

/**
 * A touch area of the engine. TouchViewGroup hit-tests it on each down (in its own pixels) and
 * hands it the gesture.
 */
public interface ClickTarget {
	public boolean isDisabled();

	public boolean hitTest(float x, float y);

	public void onDown(float x, float y);

	public void onMove(float x, float y);

	public void onRelease(float x, float y);

	public void onCancel(float x, float y);

	public void onIntercepted();

	public void refresh();
}
