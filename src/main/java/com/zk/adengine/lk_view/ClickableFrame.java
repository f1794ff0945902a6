/*
 * Ad container frame, built from an XML element, that can switch its touch handling off and lets
 * touches on the engine's "jump" view pass through. parseXml reads the attributes and an optional
 * colour or bitmap background, then parses the children. It may also arm a one-shot global layout
 * listener that reports to the engine's touch callback. dispatchTouchEvent checks the clickable
 * flag and the jump rectangle before normal dispatch. Detaching clears the children, the
 * visibility listener and any pending layout listener.
 */
package com.zk.adengine.lk_view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zk.adengine.lk_interfaces.BitmapProvider;
import com.zk.adengine.lk_sdk.EngineContext;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 可切换点击状态的容器，按在jump区域内的触摸不向下分发
 */
public class ClickableFrame  extends AdBaseView {
	/**
	 * Gate read by dispatchTouchEvent and changed through setClickableFlag.
	 */
	public boolean clickable=true;
	/**
	 * Bounds of the engine's "jump" view, refreshed on each ACTION_DOWN and reused for the rest of
	 * that gesture; null means there is no jump area.
	 */
	public Rect jumpRect=null;
	public VisibilityListener visibilityListener;
	public BitmapProvider backgroundProvider;
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	public interface VisibilityListener {
		public void onFrameVisibility(View view, int visibility);
	}

	@Override
	public void setClickableFlag(String newFlag){
		// Only "true", "false" and "toggle" are acted on; any other value leaves the flag as it
		// is, so two "toggle" calls restore it.
		if(newFlag.equals("true")){
			clickable=true;
		}else if(newFlag.equals("false")){
			clickable=false;
		}else if(newFlag.equals("toggle")){
			clickable=!clickable;
		}
	}
	
	
	@Override
	public boolean isClickable() {
		return clickable;
	}

	public ClickableFrame(EngineContext engine) {
		super(engine);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		visibilityListener = null;
		try{
			// Children are dropped on detach, and the visibility callback and a pending layout
			// listener are released.
			if (getChildCount()>0) removeAllViews();
			if (layoutListener!=null) getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			layoutListener=null;
		}catch(Throwable te){

		}
	}

	public boolean parseXml(XmlPullParser parser,String endTag) {
		boolean parseResult = true;
		try {
			this.parseAttributes(parser);
			// Only the value "1" installs the layout listener.
			registerLayoutListener(parser.getAttributeValue(null,"viewlistener"));
			String bg = parser.getAttributeValue(null, "bg");
			if(bg != null){
				// A leading '#' means a colour literal parsed by Color.parseColor; any other value
				// goes to the engine's bitmap loader. An empty value makes charAt throw, and the
				// catch then returns false.
				if(bg.charAt(0) == '#') {
					this.setBackgroundColor(Color.parseColor(bg));
				} else {
					backgroundProvider = engine.loadBitmap(bg, this,3);
				}
			}
			parseResult = parseChildren(parser,endTag);
		} catch (Exception e) {
			return false;
		}
		return parseResult;
	}


	/**
	 * Asks the engine for bounds according to the view's kind; any other view, or null, gives
	 * null, which isInJumpArea treats as no jump area.
	 */
	public final Rect getHitRect(View v){
		if(v instanceof AdBaseView){
			return engine.getViewRect((AdBaseView)v);
		}else if(v instanceof BitmapView){
			return engine.getBitmapRect((BitmapView)v);
		}
		return null;
	}

	public final boolean isInJumpArea(MotionEvent ev){
		boolean isInJumpArea=false;
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			jumpRect=getHitRect(engine.findView("jump"));
		}
		// Coordinates are truncated to ints, so an x of 10.9 is tested as 10.
		if(jumpRect!=null && jumpRect.contains((int) ev.getX(), (int)ev.getY())){
			isInJumpArea=true;
		}
		return isInJumpArea;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false leaves the event unconsumed, so after a rejected ACTION_DOWN the rest of
		// that gesture is not delivered to this frame.
		if(!clickable){//clickableFrame内事件取消
			return false;
		}
		if(isInJumpArea(ev)){
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Reports the frame's own current visibility rather than the value passed in, which can
		// belong to an ancestor.
		if(visibilityListener!=null) visibilityListener.onFrameVisibility(changedView, getVisibility());
	}

	public void setFrameVisibilityChanged(VisibilityListener callback){
		this.visibilityListener = callback;
	}

	@Override
	public void draw(Canvas canvas) {
		// The bitmap background is painted at the top-left before super.draw, so the frame's
		// content and children draw over it; nothing is painted until the provider has a bitmap.
		if(backgroundProvider!=null && backgroundProvider.getBitmap()!=null) canvas.drawBitmap(backgroundProvider.getBitmap(), 0.0F, 0.0F, null);
		super.draw(canvas);
	}
	
	public final void registerLayoutListener(final String viewlistener){
		try{
    		if(!TextUtils.isEmpty(viewlistener) && "1".equals(viewlistener)){
    			layoutListener=new ViewTreeObserver.OnGlobalLayoutListener(){
    				@Override
    				public void onGlobalLayout() {
    					try{
	    					if(engine!=null && engine.touchCallback!=null){
								Map<String, String> param = new HashMap<>();
								if(!TextUtils.isEmpty(name)) param.put("name",name);
								param.put("type","onGlobalLayout");
	    		    	    	engine.touchCallback.onViewEvent(ClickableFrame.this,param);
	    		    	    	// One-shot. The listener removes itself only when a touch callback
	    		    	    	// exists, and otherwise it keeps firing on each layout until detach.
	    		    	    	getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	    		    	    	layoutListener=null;
	    		    	    }
    					}catch(Exception e){
							e.printStackTrace();
						}
    				}
    			};
    			getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    		}
    	}catch(Exception e){
			e.printStackTrace();
		}
	}
}
