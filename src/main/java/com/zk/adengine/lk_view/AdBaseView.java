package com.zk.adengine.lk_view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zk.adengine.lk_sdk.EngineContext;
import com.zk.adengine.lk_sdk.interfaces.ViewNode;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the views read from the engine's layout XML: the shared attributes and the nested
 * elements.
 */
public abstract class AdBaseView extends FrameLayout implements ViewNode {
	public EngineContext engine;
	public String name;

	public AdBaseView(EngineContext engine) {
		super(engine.context);
		this.engine = engine;
	}

	public abstract void setClickableFlag(String newFlag);

	public void parseAttributes(XmlPullParser parser) {
		name = parseAttributes(engine, this, parser);
	}

	/**
	 * Reads name, x, y, w and h (layout units, times engine.scale) into the view's layout params and
	 * registers the view under its name. A missing w or h fills the parent.
	 */
	static String parseAttributes(EngineContext engine, View view, XmlPullParser parser) {
		String name = parser.getAttributeValue(null, "name");
		if (name != null) engine.views.put(name, view);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				scaled(engine, parser, "w", ViewGroup.LayoutParams.MATCH_PARENT),
				scaled(engine, parser, "h", ViewGroup.LayoutParams.MATCH_PARENT));
		params.leftMargin = scaled(engine, parser, "x", 0);
		params.topMargin = scaled(engine, parser, "y", 0);
		view.setLayoutParams(params);
		return name;
	}

	private static int scaled(EngineContext engine, XmlPullParser parser, String attribute, int missing) {
		String value = parser.getAttributeValue(null, attribute);
		return value == null ? missing : (int) (Float.parseFloat(value) * engine.scale);
	}

	/**
	 * Reads the element's content up to the end tag named endTag, adding its ClickableFrame and
	 * BitmapView elements as children. False when the document ends first or a child fails.
	 */
	public boolean parseChildren(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && endTag.equals(parser.getName())) {
				return true;
			} else if (event == XmlPullParser.START_TAG && "ClickableFrame".equals(parser.getName())) {
				ClickableFrame frame = new ClickableFrame(engine);
				if (!frame.parseXml(parser, "ClickableFrame")) return false;
				addView(frame);
			} else if (event == XmlPullParser.START_TAG && "BitmapView".equals(parser.getName())) {
				BitmapView bitmapView = new BitmapView(engine);
				bitmapView.parseXml(parser);
				addView(bitmapView);
			}
		}
		return false;
	}
}
