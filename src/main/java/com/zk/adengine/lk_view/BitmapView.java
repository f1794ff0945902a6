package com.zk.adengine.lk_view;

import android.graphics.Canvas;
import android.view.View;

import com.zk.adengine.lk_interfaces.BitmapProvider;
import com.zk.adengine.lk_sdk.EngineContext;

import org.xmlpull.v1.XmlPullParser;

/**
 * An image of the layout, read from a BitmapView element (name, x, y, w, h and src).
 */
public class BitmapView extends View {
	public EngineContext engine;
	public BitmapProvider bitmapProvider;

	public BitmapView(EngineContext engine) {
		super(engine.context);
		this.engine = engine;
	}

	public void parseXml(XmlPullParser parser) {
		AdBaseView.parseAttributes(engine, this, parser);
		bitmapProvider = engine.loadBitmap(parser.getAttributeValue(null, "src"), this, 0);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (bitmapProvider != null && bitmapProvider.getBitmap() != null) canvas.drawBitmap(bitmapProvider.getBitmap(), 0.0F, 0.0F, null);
	}
}
