package com.zk.adengine.lk_unlock;

import android.graphics.Rect;

import com.zk.adengine.lk_sdk.EngineContext;
import com.zk.adengine.lk_sdk.interfaces.ClickTarget;

import java.util.HashMap;
import java.util.Map;

/**
 * Slide-to-unlock target. A press that starts on its area and is released outside it tells the
 * host through touchCallback.onViewEvent(null, {name, type=unlock}); a tap on the area does not.
 */
public class UnlockTarget implements ClickTarget {
	public EngineContext engine;
	public String name;
	/** In the TouchViewGroup's pixels. */
	public Rect area;
	public boolean disabled;
	public boolean pressed;

	public UnlockTarget(EngineContext engine, String name, Rect area) {
		this.engine = engine;
		this.name = name;
		this.area = area;
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public boolean hitTest(float x, float y) {
		return area.contains((int) x, (int) y);
	}

	@Override
	public void onDown(float x, float y) {
		pressed = true;
	}

	@Override
	public void onMove(float x, float y) {
	}

	@Override
	public void onRelease(float x, float y) {
		boolean unlock = pressed && !hitTest(x, y);
		pressed = false;
		if (unlock && engine.touchCallback != null) {
			Map<String, String> param = new HashMap<>();
			param.put("name", name);
			param.put("type", "unlock");
			engine.touchCallback.onViewEvent(null, param);
		}
	}

	@Override
	public void onCancel(float x, float y) {
		pressed = false;
	}

	@Override
	public void onIntercepted() {
		pressed = false;
	}

	@Override
	public void refresh() {
	}
}
