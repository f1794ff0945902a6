/*
 * Stands in for the app that embeds the engine: builds an EngineContext with itself as the touch
 * callback, parses XML into frames, lays out 400 by 800 groups, sends MotionEvents sharing the
 * current down time and adds recording click targets. Each callback and target call appends one
 * string to calls, which tests compare with expected lists.
 */
package com.zk.adengine.lk_view;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import com.zk.adengine.lk_sdk.EngineContext;
import com.zk.adengine.lk_sdk.interfaces.ClickTarget;
import com.zk.adengine.lk_sdk.interfaces.TouchCallback;
import com.zk.adengine.lk_sdk.interfaces.ViewNode;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The tests' host app: an engine whose callback and click targets write down each call they get. */
class Host implements TouchCallback {
	/**
	 * Same as Example's layout except viewlistener on the root.
	 */
	static final String LAYOUT = "<ClickableFrame name=\"ad\" bg=\"#FF3366CC\" viewlistener=\"1\">"
			+ "<BitmapView name=\"jump\" x=\"300\" y=\"20\" w=\"80\" h=\"40\" src=\"jump.png\"/>"
			+ "<ClickableFrame name=\"inner\" x=\"20\" y=\"100\" w=\"200\" h=\"100\"/></ClickableFrame>";
	/**
	 * Target entries carry float coordinates, such as "a down 50.0,50.0"; callback entries carry
	 * ints.
	 */
	final List<String> calls = new ArrayList<>();
	final EngineContext engine;
	long downTime;

	/**
	 * The images folder may be null when a test loads no images.
	 */
	Host(float scale, File images) {
		engine = new EngineContext(RuntimeEnvironment.getApplication(), images, scale);
		engine.touchCallback = this;
	}

	boolean parse(ClickableFrame frame, String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// Puts the parser on the root's start tag before parseXml runs.
		parser.nextTag();
		return frame.parseXml(parser, "ClickableFrame");
	}

	ClickableFrame frame(String xml) throws Exception {
		ClickableFrame frame = new ClickableFrame(engine);
		// Only for layouts expected to parse; the false cases go through parse.
		assertTrue(parse(frame, xml));
		return frame;
	}

	/** A 400 x 800 group holding the nodes, measured and laid out. */
	TouchViewGroup group(ViewNode... nodes) {
		TouchViewGroup group = new TouchViewGroup(engine);
		for (ViewNode node : nodes) group.addTouchable(node);
		// Exact specs and a layout pass give every child bounds before any touch is sent.
		group.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 400, 800);
		return group;
	}

	boolean touch(View view, int action, float x, float y) {
		// Robolectric's clock moves only when the main looper is idled, so events sent back to
		// back carry the same time.
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		return view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}

	/**
	 * No time passes between down and up.
	 */
	void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	Target target(String name, Rect area) {
		Target target = new Target(name, area);
		// Registered so the group's touches reach it, and returned so a test can toggle disabled.
		engine.targets.add(target);
		return target;
	}

	class Target implements ClickTarget {
		final String name;
		final Rect area;
		boolean disabled;

		Target(String name, Rect area) {
			this.name = name;
			this.area = area;
		}

		public boolean isDisabled() { return disabled; }
		/**
		 * Rect.contains includes the left and top edges but not the right and bottom: with
		 * 0,0,100,100, 50,50 hits and 100,50 misses.
		 */
		public boolean hitTest(float x, float y) { return area.contains((int) x, (int) y); }
		public void onDown(float x, float y) { calls.add(name + " down " + x + "," + y); }
		public void onMove(float x, float y) { calls.add(name + " move " + x + "," + y); }
		public void onRelease(float x, float y) { calls.add(name + " release " + x + "," + y); }
		public void onCancel(float x, float y) { calls.add(name + " cancel " + x + "," + y); }
		public void onIntercepted() { calls.add(name + " intercepted"); }
		public void refresh() { calls.add(name + " refresh"); }
	}

	public void onTouchDown(MotionEvent event, int x, int y) { calls.add("touchDown " + x + "," + y); }
	public void onTouchMove(MotionEvent event, int x, int y) { calls.add("touchMove " + x + "," + y); }
	public void onTouchUp(MotionEvent event, int x, int y) { calls.add("touchUp " + x + "," + y); }
	public void onLongPress() { calls.add("longPress"); }
	public void onFling(MotionEvent down, MotionEvent up, float vx, float vy) { calls.add("fling"); }
	/**
	 * Only name and type are recorded; UnlockTarget passes a null view.
	 */
	public void onViewEvent(View view, Map<String, String> param) { calls.add("event " + param.get("name") + " " + param.get("type")); }
}
