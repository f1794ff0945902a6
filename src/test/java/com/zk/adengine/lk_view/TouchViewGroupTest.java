/*
 * Tests TouchViewGroup on an empty 400 by 800 group from a Host at scale 2. Touches go straight to
 * the group, and idle advances the paused main looper across the time windows for taps, double
 * taps, long presses and flings. Each test checks recorded calls, stored engine values or group
 * state.
 */
package com.zk.adengine.lk_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zk.adengine.lk_sdk.interfaces.ViewNode;
import com.zk.adengine.lk_unlock.UnlockTarget;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchViewGroupTest {
	final Host host = new Host(2, null);
	final TouchViewGroup group = host.group();

	static void idle(long millis) {
		// Advances the clock and runs main-looper tasks that fall due; 0 runs only what is already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * A plain TextView made a ViewNode so addTouchable accepts it.
	 */
	static class Label extends TextView implements ViewNode {
		Label() {
			super(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void theTouchHubStoresScaledValuesAndCallsBackUnlessDisabled() {
		host.engine.pressureEnabled = true;
		host.touch(group, MotionEvent.ACTION_DOWN, 100, 60);
		host.touch(group, MotionEvent.ACTION_MOVE, 120, 80);
		host.touch(group, MotionEvent.ACTION_UP, 140, 100);
		host.touch(group, MotionEvent.ACTION_CANCEL, 160, 120);
		// Begin is the down at 100,60 halved to 50,30; touch_x and touch_y come from the last
		// event, the cancel at 160,120, halved to 80,60.
		assertEquals(Arrays.asList("50.0", "30.0", "80.0", "60.0", "1.0"), Arrays.asList(host.engine.getValue("touch_begin_x"),
				host.engine.getValue("touch_begin_y"), host.engine.getValue("touch_x"), host.engine.getValue("touch_y"), host.engine.getValue("touch_pressure")));
		// The callback gets raw pixels, and the cancel brings no callback.
		assertEquals(Arrays.asList("touchDown 100,60", "touchMove 120,80", "touchUp 140,100"), host.calls);
		host.engine.disabled = true;
		assertFalse(host.touch(group, MotionEvent.ACTION_DOWN, 100, 60));
	}

	@Test
	public void clickTargetsGetDownReleaseRefreshInterceptAndCancel() {
		host.target("a", new Rect(0, 0, 100, 100));
		// With no callback, only target entries are recorded.
		host.engine.touchCallback = null;
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		host.touch(group, MotionEvent.ACTION_UP, 60, 60);
		idle(300);
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		host.touch(group, MotionEvent.ACTION_CANCEL, 70, 70);
		host.touch(group, MotionEvent.ACTION_DOWN, 150, 50);
		// The up at 60,60 arrives as a move then a release; after the 300 ms wait comes a refresh,
		// and the next down shows as an intercept, not a down. The cancel again brings a move
		// first, and the down at 150,50 misses the area.
		assertEquals(Arrays.asList("a down 50.0,50.0", "a move 60.0,60.0", "a release 60.0,60.0", "a refresh",
				"a intercepted", "a move 70.0,70.0", "a cancel 70.0,70.0"), host.calls);
	}

	@Test
	public void aDownPast300msIsNoDoubleTapAndAnUpPast100msIsNoQuickTap() {
		host.target("a", new Rect(0, 0, 100, 100));
		host.engine.touchCallback = null;
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		idle(101);
		host.touch(group, MotionEvent.ACTION_UP, 50, 50);
		idle(200);
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		idle(1000);
		// The up comes 101 ms after the down, past 100 ms, and the second down comes 301 ms after
		// the first, past 300 ms, so it is an ordinary down.
		assertEquals(Arrays.asList("a down 50.0,50.0", "a move 50.0,50.0", "a release 50.0,50.0", "a down 50.0,50.0"), host.calls);
	}

	@Test
	public void theReleaseIsSkippedWhenADoubleTapAndAQuickTapArePending() {
		host.target("a", new Rect(0, 0, 100, 100));
		Host.Target b = host.target("b", new Rect(0, 0, 100, 100));
		host.engine.touchCallback = null;
		// The second tap follows with no time passed; it is expected to give only "a intercepted",
		// and b records nothing.
		b.disabled = true;
		host.tap(group, 50, 50);
		idle(0);
		b.disabled = false;
		host.tap(group, 50, 50);
		idle(0);
		assertEquals(Arrays.asList("a down 50.0,50.0", "a move 50.0,50.0", "a release 50.0,50.0", "a intercepted"), host.calls);
	}

	@Test
	public void aLongPressIsReportedUnlessTheFingerMovesPastTheSlop() {
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		idle(1000);
		assertTrue(group.longPressed);
		host.touch(group, MotionEvent.ACTION_UP, 50, 50);
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		// A 40-pixel move on each axis before the wait keeps a second long press from being
		// counted.
		host.touch(group, MotionEvent.ACTION_MOVE, 90, 90);
		idle(1000);
		assertEquals(1, host.calls.stream().filter("longPress"::equals).count());
	}

	@Test
	public void aFlingOffTheUnlockAreaUnlocksOnceAndATapOnItNever() {
		host.engine.targets.add(new UnlockTarget(host.engine, "slider", new Rect(0, 0, 100, 100)));
		// A tap inside the area must not unlock; the pause keeps the next down from counting as a
		// double tap.
		host.tap(group, 50, 50);
		idle(1000);
		host.touch(group, MotionEvent.ACTION_DOWN, 50, 50);
		for (int x = 150; x <= 350; x += 100) {
			idle(10);
			host.touch(group, MotionEvent.ACTION_MOVE, x, 50);
		}
		host.touch(group, MotionEvent.ACTION_UP, 350, 50);
		assertTrue(group.flung);
		// The up is reported before the fling, and the unlock event comes last.
		assertEquals(Arrays.asList("touchUp 350,50", "fling", "event slider unlock"), host.calls.subList(host.calls.size() - 3, host.calls.size()));
		idle(0);
		// Running pending tasks adds no second unlock.
		assertEquals(1, host.calls.stream().filter("event slider unlock"::equals).count());
	}

	@Test
	public void onlyTheFirstPointerCountsAndItsPointerUpIsAnUp() {
		MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
		MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
		first.id = 0;
		second.id = 1;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = 20;
		at.y = 40;
		long now = SystemClock.uptimeMillis();
		host.touch(group, MotionEvent.ACTION_DOWN, 10, 10);
		// Pointer index 1 in the action's index bits: the second finger comes down.
		group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, new MotionEvent.PointerProperties[] {first, second}, new MotionEvent.PointerCoords[] {at, at}, 0, 0, 1, 1, 0, 0, 0, 0));
		// With no index bits set, pointer 0 lifts, and the group reports it as the up at 20,40.
		group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP,
				2, new MotionEvent.PointerProperties[] {first, second}, new MotionEvent.PointerCoords[] {at, at}, 0, 0, 1, 1, 0, 0, 0, 0));
		// A move of the remaining pointer is still taken but reaches no callback.
		assertTrue(group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
				1, new MotionEvent.PointerProperties[] {second}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0)));
		assertEquals(Arrays.asList("touchDown 10,10", "touchUp 20,40"), host.calls);
	}

	@Test
	public void addTouchableFlattensContainersAndChildViewsChangeOnTheMainThread() throws Exception {
		ClickableFrame frame = host.frame("<ClickableFrame/>");
		Label label = new Label();
		ChildContainer inner = () -> Arrays.asList(label);
		group.addTouchable((ChildContainer) () -> Arrays.asList(frame, inner));
		// The nested container is flattened: frame then label, two children.
		assertEquals(2, group.getMyChildCount());
		assertSame(label, group.getChildView(1));
		Thread worker = new Thread(() -> group.removeChildView(frame));
		worker.start();
		worker.join();
		// From another thread the group's own count drops at once, while the view removal waits
		// for the main looper: 1 against 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(group.getMyChildCount(), group.getChildCount()));
		idle(0);
		assertSame(label, group.getChildAt(0));
		assertSame(label, group.getChildView(0));
	}

	@Test
	public void theClipRectClipsWhatTheGroupDraws() {
		group.setBackgroundColor(Color.RED);
		Rect clip = new Rect(0, 0, 10, 10);
		group.setClipRect(clip);
		Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		group.draw(new Canvas(screen));
		assertEquals(Arrays.asList(Color.RED, 0), Arrays.asList(screen.getPixel(5, 5), screen.getPixel(15, 15)));
		// The group keeps the given Rect object itself.
		assertSame(clip, group.getClipRect());
	}

	@Test
	public void theScrollerMovesTheGroupByTranslationUntilItEnds() {
		group.scroller.startScroll(0, 0, 100, 40, 200);
		idle(250);
		group.computeScroll();
		group.computeScroll();
		// A 200 ms scroll by 100,40, over after 250 ms; the group ends translated by 100,40 with
		// scrollX still 0.
		assertEquals(Arrays.asList(100f, 40f, 0), Arrays.asList(group.getTranslationX(), group.getTranslationY(), group.getScrollX()));
	}

	@Test
	public void eachChildIsLaidOutAtTheOriginWithItsMeasuredSize() throws Exception {
		ClickableFrame fill = host.frame("<ClickableFrame/>");
		ClickableFrame small = host.frame("<ClickableFrame x=\"10\" y=\"10\" w=\"50\" h=\"30\"/>");
		TouchViewGroup laidOut = host.group(fill, small);
		assertSame(fill, laidOut.getChildAt(0));
		assertEquals(new Rect(0, 0, 400, 800), new Rect(fill.getLeft(), fill.getTop(), fill.getRight(), fill.getBottom()));
		// Margins are ignored: small, w 50 and h 30 at scale 2, sits at 0,0 as 100 by 60; fill
		// takes the whole 400 by 800.
		assertEquals(new Rect(0, 0, 100, 60), new Rect(small.getLeft(), small.getTop(), small.getRight(), small.getBottom()));
	}
}
