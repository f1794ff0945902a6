/*
 * Builds an engine at scale 1 over the test images and parses a small ad layout into a
 * ClickableFrame. It places the frame, with a slide-to-unlock target, in a 400 by 800
 * TouchViewGroup, then sends a tap, a slide and a down on the jump image through the group.
 */
package com.zk.adengine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import com.zk.adengine.lk_sdk.EngineContext;
import com.zk.adengine.lk_sdk.interfaces.TouchCallback;
import com.zk.adengine.lk_unlock.UnlockTarget;
import com.zk.adengine.lk_view.BitmapView;
import com.zk.adengine.lk_view.ClickableFrame;
import com.zk.adengine.lk_view.TouchViewGroup;

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays a host app, with Robolectric as its Android: mvn -q test -Dtest=Example. It prints what the
 * library hands back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
	/**
	 * The root has no w or h, so it fills the group; at scale 1 jump spans 300,20 to 380,60 inside
	 * it and inner spans 20,100 to 220,200.
	 */
	static final String LAYOUT = "<ClickableFrame name=\"ad\" bg=\"#FF3366CC\">"
			+ "<BitmapView name=\"jump\" x=\"300\" y=\"20\" w=\"80\" h=\"40\" src=\"jump.png\"/>"
			+ "<ClickableFrame name=\"inner\" x=\"20\" y=\"100\" w=\"200\" h=\"100\"/></ClickableFrame>";
	/**
	 * Down time of the current gesture, reused by every later event until the next down.
	 */
	long downTime;

	@Test
	public void run() throws Exception {
		// Throws when no images folder is on the test classpath; a missing jump.png only leaves
		// the view's bitmap null, so nothing is drawn.
		File images = new File(Example.class.getResource("/images").toURI());
		EngineContext engine = new EngineContext(RuntimeEnvironment.getApplication(), images, 1);
		engine.touchCallback = new TouchCallback() {
			public void onTouchDown(MotionEvent event, int x, int y) { System.out.println("onTouchDown " + x + "," + y); }
			public void onTouchMove(MotionEvent event, int x, int y) { System.out.println("onTouchMove " + x + "," + y); }
			public void onTouchUp(MotionEvent event, int x, int y) { System.out.println("onTouchUp " + x + "," + y); }
			public void onLongPress() { System.out.println("onLongPress"); }
			public void onFling(MotionEvent down, MotionEvent up, float vx, float vy) { System.out.println("onFling " + vx + "," + vy); }
			public void onViewEvent(View view, Map<String, String> param) { System.out.println("onViewEvent " + param); }
		};
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(LAYOUT));
		// Stops on the root's start tag, where its attributes can be read.
		parser.nextTag();
		ClickableFrame frame = new ClickableFrame(engine);
		System.out.println("parseXml: " + frame.parseXml(parser, "ClickableFrame"));
		// Returning false does not consume the event, so Android still runs the frame's own
		// onTouchEvent.
		frame.setOnTouchListener((view, event) -> {
			System.out.println("the frame sees action " + event.getActionMasked() + " and leaves it to the group");
			return false;
		});
		TouchViewGroup group = new TouchViewGroup(engine);
		group.addTouchable(frame);
		engine.targets.add(new UnlockTarget(engine, "slider", new Rect(0, 600, 100, 700)));
		// Measure and layout give the views bounds; before them, hit tests and getBitmapRect see
		// zero-sized rectangles.
		group.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 400, 800);

		System.out.println("-- a tap on the unlock area");
		// Released inside the area, so UnlockTarget sends no unlock event.
		send(group, MotionEvent.ACTION_DOWN, 50, 650);
		send(group, MotionEvent.ACTION_UP, 50, 650);
		System.out.println("touch_x=" + engine.getValue("touch_x") + " touch_y=" + engine.getValue("touch_y"));
		System.out.println("-- a slide off the unlock area");
		// Starts inside the area, moves in 100-pixel steps 10 ms apart and lifts at 350,650,
		// outside it, so UnlockTarget reports name slider, type unlock.
		send(group, MotionEvent.ACTION_DOWN, 50, 650);
		for (int x = 150; x <= 350; x += 100) send(group, MotionEvent.ACTION_MOVE, x, 650);
		send(group, MotionEvent.ACTION_UP, 350, 650);
		System.out.println("touch_x=" + engine.getValue("touch_x") + " touch_y=" + engine.getValue("touch_y"));
		System.out.println("-- a down on the jump view " + engine.getBitmapRect((BitmapView) engine.findView("jump")));
		// ClickableFrameTest expects a down inside jump not to be taken, so the frame's listener
		// should print nothing here.
		send(group, MotionEvent.ACTION_DOWN, 320, 40);
		send(group, MotionEvent.ACTION_UP, 320, 40);
	}

	void send(View group, int action, float x, float y) {
		// The 1000 ms pause before a down outlasts the 300 ms double-tap window the tests use, so
		// a down is not read as a second tap; 10 ms before other events keeps moves fast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_DOWN ? 1000 : 10));
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		group.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}
}
