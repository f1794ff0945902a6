/*
 * Tests ClickableFrame through the Host helper. Each test parses XML into a frame on a recording
 * engine, often puts it in a laid-out 400 by 800 TouchViewGroup, then drives touches, visibility,
 * layout or drawing and compares the result with expected values.
 */
package com.zk.adengine.lk_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real bitmap pixels, which the drawing test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClickableFrameTest {
	/**
	 * A fresh, empty images folder per test; no test here writes jump.png, so jump's bitmap stays
	 * null.
	 */
	@Rule public TemporaryFolder images = new TemporaryFolder();
	/**
	 * Entries are a view name plus the masked action, 0 for down and 1 for up.
	 */
	final List<String> touched = new ArrayList<>();

	Host host(float scale) {
		return new Host(scale, images.getRoot());
	}

	View.OnTouchListener recorder(String name) {
		// List.add returns true, so each recording listener also consumes the event.
		return (view, event) -> touched.add(name + " " + event.getActionMasked());
	}

	@Test
	public void parseXmlReadsTheFrameItsBgAndNestedViews() throws Exception {
		// Scale 2 doubles every layout unit: jump's x 300, y 20, w 80, h 40 become margins 600, 40
		// and size 160 by 80.
		Host host = host(2);
		ClickableFrame frame = host.frame(Host.LAYOUT);
		assertEquals("ad", frame.name);
		assertEquals(0xFF3366CC, ((ColorDrawable) frame.getBackground()).getColor());
		View jump = host.engine.findView("jump");
		assertTrue(jump instanceof BitmapView);
		assertSame(frame, jump.getParent());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) jump.getLayoutParams();
		assertEquals(Arrays.asList(600, 40, 160, 80), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertSame(frame, host.engine.findView("inner").getParent());
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);
	}

	@Test
	public void parseXmlIsFalseOnAnEmptyBgAnywhereOrAnUnendedDocument() throws Exception {
		Host host = host(1);
		// An empty bg fails the root; on a nested frame the failure passes up through
		// parseChildren; a root never closed reaches the end of the document, and the unknown
		// Other element is skipped.
		assertFalse(host.parse(new ClickableFrame(host.engine), "<ClickableFrame bg=\"\"/>"));
		assertFalse(host.parse(new ClickableFrame(host.engine), "<ClickableFrame><ClickableFrame bg=\"\"/></ClickableFrame>"));
		assertFalse(host.parse(new ClickableFrame(host.engine), "<ClickableFrame><Other/>"));
	}

	@Test
	public void aFrameThatIsNotClickableRefusesTheGestureAndItsChildrenGetNothing() throws Exception {
		Host host = host(1);
		ClickableFrame frame = host.frame(Host.LAYOUT);
		TouchViewGroup group = host.group(frame);
		host.engine.findView("inner").setOnTouchListener(recorder("inner"));
		// With the flag false, a direct down is refused and a tap at 30,110, inside inner, reaches
		// no view.
		frame.setClickableFlag("false");
		assertFalse(host.touch(frame, MotionEvent.ACTION_DOWN, 30, 110));
		host.tap(group, 30, 110);
		assertEquals(Arrays.asList(), touched);
		// Toggle makes the frame clickable again, so the same tap now reaches inner as down then
		// up.
		frame.setClickableFlag("toggle");
		host.tap(group, 30, 110);
		assertEquals(Arrays.asList("inner 0", "inner 1"), touched);
	}

	@Test
	public void aDownInTheJumpViewIsNotTakenWhetherItIsABitmapViewOrAFrame() throws Exception {
		Host host = host(1);
		ClickableFrame frame = host.frame(Host.LAYOUT);
		frame.setOnTouchListener(recorder("ad"));
		TouchViewGroup group = host.group(frame);
		// 310,30 lies inside jump and reaches no one; 300,70 is just below jump and reaches the
		// frame.
		host.tap(group, 310, 30);
		host.tap(group, 300, 70);
		assertEquals(Arrays.asList("ad 0", "ad 1"), touched);
		// Here jump is a frame at 0,0 sized 50 by 50: a down at 10,10 is refused, one at 60,60 is
		// taken.
		ClickableFrame other = host.frame("<ClickableFrame><ClickableFrame name=\"jump\" x=\"0\" y=\"0\" w=\"50\" h=\"50\"/></ClickableFrame>");
		other.setOnTouchListener(recorder("other"));
		host.group(other);
		assertFalse(host.touch(other, MotionEvent.ACTION_DOWN, 10, 10));
		assertTrue(host.touch(other, MotionEvent.ACTION_DOWN, 60, 60));
	}

	@Test
	public void theVisibilityListenerGetsTheFramesOwnVisibility() throws Exception {
		Host host = host(1);
		ClickableFrame frame = host.frame(Host.LAYOUT);
		TouchViewGroup group = host.group(frame);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(group);
		frame.setFrameVisibilityChanged((view, visibility) -> touched.add(view.getClass().getSimpleName() + " " + visibility));
		// Frame INVISIBLE, then group GONE: the second entry names the group as the changed view
		// but carries INVISIBLE, the frame's own value, not GONE.
		frame.setVisibility(View.INVISIBLE);
		group.setVisibility(View.GONE);
		assertEquals(Arrays.asList("ClickableFrame " + View.INVISIBLE, "TouchViewGroup " + View.INVISIBLE), touched);
	}

	@Test
	public void theFirstLayoutSendsOneGlobalLayoutEventAndDetachDropsListenerAndChildren() throws Exception {
		Host host = host(1);
		ClickableFrame frame = host.frame(Host.LAYOUT);
		frame.setFrameVisibilityChanged((view, visibility) -> {});
		TouchViewGroup group = host.group(frame);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(group);
		shadowOf(Looper.getMainLooper()).idle();
		// A second layout pass; the expected list still holds a single onGlobalLayout event for
		// ad, whose root in Host.LAYOUT carries viewlistener.
		frame.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("event ad onGlobalLayout"), host.calls);
		// Removing the frame is expected to clear the visibility listener set above and leave the
		// frame with no children.
		group.removeChildView(frame);
		assertNull(frame.visibilityListener);
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void theBgImageIsDrawnUnderTheFramesContent() throws Exception {
		// A 4 by 4 red PNG is written as bg.png before the frame is parsed.
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(images.getRoot(), "bg.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ClickableFrame frame = host(1).frame("<ClickableFrame bg=\"bg.png\"><ClickableFrame w=\"2\" h=\"2\" bg=\"#FF0000FF\"/></ClickableFrame>");
		frame.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 8, 8);
		Bitmap screen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(screen));
		// The 2 by 2 blue child covers 1,1; 3,3 shows the red image; 6,6 stays empty, so the 4 by
		// 4 image is drawn at its own size in the 8 by 8 frame.
		assertEquals(Arrays.asList(Color.BLUE, Color.RED, 0), Arrays.asList(screen.getPixel(1, 1), screen.getPixel(3, 3), screen.getPixel(6, 6)));
	}
}
