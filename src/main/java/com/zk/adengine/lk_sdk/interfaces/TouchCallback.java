/*
 * Lets the host hear the engine's gestures: down, move and up with pixel positions, long presses,
 * flings, and view events whose map carries a name and a type.
 */
package com.zk.adengine.lk_sdk.interfaces;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * The host's listener for the engine's touches and view events.
 */
public interface TouchCallback {
	public void onTouchDown(MotionEvent event, int x, int y);

	public void onTouchMove(MotionEvent event, int x, int y);

	public void onTouchUp(MotionEvent event, int x, int y);

	public void onLongPress();

	public void onFling(MotionEvent down, MotionEvent up, float vx, float vy);

	public void onViewEvent(View view, Map<String, String> param);
}
