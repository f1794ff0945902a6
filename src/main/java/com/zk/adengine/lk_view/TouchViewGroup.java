/*
 * Root touch layer of the ad engine, which turns raw touch streams into engine values,
 * touch-callback events and calls on the engine's ClickTarget hit areas. dispatchTouchEvent keeps
 * only the primary pointer and, on up, gathers targets released quickly. onInterceptTouchEvent
 * sees each down first, rebuilds the set of pressed targets and detects double taps by timing.
 * onTouchEvent then routes each phase to onTouchDown, onTouchMove, onTouchUp or onTouchCancel and
 * feeds the gesture detector through the touch listeners. Release, refresh and long-press
 * follow-ups run through a main-looper handler, and the three target lists plus lastClickTimes are
 * the state shared by all of these steps.
 */
package com.zk.adengine.lk_view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.zk.adengine.lk_sdk.EngineContext;
import com.zk.adengine.lk_sdk.interfaces.ClickTarget;
import com.zk.adengine.lk_sdk.interfaces.ViewNode;
import com.zk.adengine.lk_unlock.UnlockTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TouchViewGroup extends ViewGroup {
    public Handler handler;
    /**
     * Targets under the current press, kept in step with lastClickTimes: onInterceptTouchEvent
     * adds and removes an entry in both together.
     */
    public List<ClickTarget> clickableTargets;//点击区域
    /**
     * Targets pressed again within 300 ms of their previous down; while this list is non-empty,
     * down and move are not passed on to targets.
     */
    public List<ClickTarget> doubleTapTargets;// 存储被双击的targets
    /**
     * Targets released within 100 ms of their down, gathered on up; they get refresh() 300 ms
     * later.
     */
    public List<ClickTarget> hitTargets;//点击区域内满足双击时间要求的区域
    public boolean longPressed;
    public boolean flung;
    public ArrayList<OnTouchListener> touchListeners;
    /**
     * lastX and lastY hold the last up point for the fling handler; downX and downY anchor the
     * long-press move threshold.
     */
    public float lastX=0,lastY=0,downX,downY;
    public ArrayList<View> childViews;
    public GestureDetector gestureDetector;
    public long firstDownTime=0;
    public EngineContext engine;
    public Rect clipRect;
    public Scroller scroller;
    /**
     * Id of the pointer that started the gesture; events in which it is not at index 0 are
     * swallowed.
     */
    public int activePointerId;
    public HashMap<ClickTarget, Long> lastClickTimes;


    public static class TouchPoint{
        public float x,y;
        public TouchPoint(float x,float y){
            this.x=x;
            this.y=y;
        }
    }

    public TouchViewGroup(final EngineContext context) {
        super(context.context);
        this.engine=context;
        childViews=new ArrayList<>();
        clickableTargets=new CopyOnWriteArrayList<>();
        lastClickTimes=new HashMap<>();
        doubleTapTargets = new CopyOnWriteArrayList<>();
        hitTargets=new CopyOnWriteArrayList<>();
        touchListeners = new ArrayList<>();
        // Bound to the main looper, so the target callbacks below run on the UI thread whichever
        // thread sends the message.
        handler=new Handler(Looper.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 1 is a long press: it drops any double-tap or quick-tap state before
                // notifying the callback. onTouchMove and onTouchUp withdraw it.
                if(msg.what==1){
                    if(doubleTapTargets!=null){
                        doubleTapTargets.clear();
                    }
                    if(hitTargets!=null){
                        hitTargets.clear();
                    }
                    if(engine!=null  && engine.touchCallback!=null){
                        engine.touchCallback.onLongPress();
                    }
                }else{
                    try {
                        // what 2 is sent by onTouchUp and finishes the press on every clickable
                        // target at the up point; it is skipped only when both a double tap and
                        // quick-tap hits are pending.
                        if(msg.what==2 && (doubleTapTargets.isEmpty() || hitTargets.isEmpty())){
                            for(ClickTarget target:clickableTargets){
                                TouchPoint p=(TouchPoint)msg.obj;
                                target.onMove(p.x,p.y);
                                target.onRelease(p.x,p.y);
                            }
                        }else if(msg.what==0){
                            if(!hitTargets.isEmpty()){
                                for(ClickTarget target:hitTargets){
                                    target.refresh();
                                }
                            }
                        }
                    }catch(Throwable te){

                    }
                }
            }
            
        };
        scroller=new Scroller(engine.context,new BounceInterpolator());
        if(engine!=null){
            // GestureDetector needs a Looper thread, so when the constructor runs on another
            // thread the setup is posted to the main thread.
            if(Thread.currentThread()==engine.mainThread){
                initGestures();
            }else{
                engine.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initGestures();
                    }
                });
            }
        }
    }

    public View getChildView(int index){
        // Prefers the list kept by addChildView and removeChildView, which changes at once even
        // while the real addView is still posted; indexes past its end fall back to the
        // ViewGroup's own children.
        if(childViews!=null && index<childViews.size()){
            return childViews.get(index);
        }else {
            return super.getChildAt(index);
        }
    }
    public final void initGestures() {
        gestureDetector=new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps and drags reach targets through the touch-phase methods, so these callbacks
                // only report the event as handled.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;//忽略滚动
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if(engine!=null && engine.touchCallback!=null){
                    engine.touchCallback.onLongPress();
                    longPressed=true;
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                try {
                    if(engine!=null && engine.touchCallback!=null){
                        engine.touchCallback.onFling(e1,e2,vx,vy);
                        flung=true;
                    }
                    // After a fling, unlock targets are moved to and released at the last up point
                    // stored by onTouchUp.
                    for(ClickTarget target : clickableTargets){
                        if(target instanceof UnlockTarget){
                            target.onMove(lastX,lastY);
                            target.onRelease(lastX,lastY);
                        }
                    }
                }catch (Throwable e){
                }
                return true;
            }
        });
        // The detector is fed through the listener list, which onTouchEvent runs after each phase
        // handler.
        addTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(gestureDetector!=null){
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
    }

    @Override
    public void computeScroll() {
        // Scroller positions are applied as view translation rather than scroll offset;
        // postInvalidate keeps computeScroll being called until the animation ends.
        if(scroller.computeScrollOffset()){
            this.setTranslationY(scroller.getCurrY());
            this.setTranslationX(scroller.getCurrX());
            postInvalidate();
        }
    }

    public final void collectHitTargets(MotionEvent event) {
        try {
            hitTargets.clear();
            float curX = event.getX();
            float curY = event.getY();
            long time=SystemClock.uptimeMillis();
            for (final ClickTarget target : engine.targets) {
                // A target qualifies only if it is enabled, under the up point, not part of a
                // double tap, in the current press, and its down was at most 100 ms ago. For
                // example, a down at 5000 with an up at 5080 qualifies, but an up at 5150 does
                // not.
                if(!target.isDisabled() && target.hitTest(curX, curY) && !doubleTapTargets.contains(target) && clickableTargets.contains(target) && time-lastClickTimes.get(target)<=100){
                    hitTargets.add(target);
                }
            }
        }catch (Throwable e){
        }
    }

    public void addTouchListener(OnTouchListener listener){
        touchListeners.add(listener);
    }

    public final void onTouchCancel(MotionEvent event,float x,float y) {
        // Engine values are stored in unscaled units: with scale 2, an x of 300 is stored as
        // "150.0".
        engine.setValue("touch_x", x / engine.scale + "");
        engine.setValue("touch_y", y / engine.scale + "");
        if (engine.pressureEnabled) {
            engine.setValue("touch_pressure", event.getPressure() + "");
        }
        // Targets are cancelled unless both a double tap and quick-tap hits are pending, the same
        // rule the release message uses.
        if(doubleTapTargets.isEmpty() || hitTargets.isEmpty()){
            for (final ClickTarget target : clickableTargets) {
                target.onMove(x, y);
                target.onCancel(x,y);//取消功能
            }
        }
    }

    public void addChildView(final View child){
        childViews.add(child);
        // Views may only be added on the main thread, so calls from other threads post the add,
        // while childViews records the child at once.
        if(Thread.currentThread()==this.engine.mainThread){
            addView(child);
        }else{
            this.engine.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addView(child);
                }
            });
        }
    }

    public void addTouchable(ViewNode element){
        // Recurses through containers, so only AdBaseView and TextView leaves are attached.
        if(element instanceof AdBaseView || element instanceof TextView){
            addChildView((View)element);
        }else if(element instanceof ChildContainer){
            ChildContainer cc=(ChildContainer)element;
            for(ViewNode node:cc.getChildren()){
                addTouchable(node);
            }
        }
    }



    /**
     * 手指按下时的操作
     */
    public final void onTouchDown(MotionEvent event,float x,float y) {
        downX=x;downY=y;
        float scale=engine.scale;
        engine.setValue("touch_x", x/scale+ "");
        engine.setValue("touch_y", y/scale+ "");
        if(engine.touchCallback!=null){
            engine.touchCallback.onTouchDown(event,(int) x,(int) y);
        }
        if (engine.pressureEnabled) {
            engine.setValue("touch_pressure", event.getPressure() + "");
        }
    }

    public void removeChildView(final View child){
        try {
            childViews.remove(child);
            if(Thread.currentThread()==this.engine.mainThread){
                removeView(child);
            }else{
                this.engine.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(child);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手指滑动时的操作
     */
    public final void onTouchMove(MotionEvent event,float x,float y) {
        engine.setValue("touch_x", x/engine.scale + "");
        engine.setValue("touch_y", y/engine.scale + "");
        if(engine.touchCallback!=null){
            engine.touchCallback.onTouchMove(event,(int)x,(int)y);
        }
        if (engine.pressureEnabled) {
            engine.setValue("touch_pressure", event.getPressure() + "");
        }
        if(doubleTapTargets.isEmpty()){
            for (final ClickTarget target : clickableTargets) {
                target.onMove(x, y);
            }
        }
        //长按事件
        try {
            float moveDx = x - downX;
            float moveDy = y - downY;
            double distance = Math.sqrt(moveDx*moveDx + moveDy*moveDy);
            // Moving more than 10 dp from the down point withdraws the long-press message; at
            // density 3 that is 30 px.
            if (distance > engine.context.getResources().getDisplayMetrics().density * 10.0F) {
                handler.removeMessages(1);
            }
        }catch(Throwable e){

        }
    }

    /**
     * 手指抬起时的操作
     * @param event
     * @param x
     * @param y
     */
    public final void onTouchUp(MotionEvent event, float x, float y){
        float scale = engine.scale;
        engine.setValue("touch_x", x/scale + "");
        engine.setValue("touch_y", y/scale + "");
        if(engine.touchCallback!=null){
            engine.touchCallback.onTouchUp(event,(int)x,(int)y);
        }
        if (engine.pressureEnabled) {
            engine.setValue("touch_pressure", event.getPressure() + "");
        }
        if(handler!=null){
            // Pending long-press and release messages are dropped before the new release is
            // queued, so each up leads to one release.
            handler.removeMessages(1);
            handler.removeMessages(2);
            Message msg=Message.obtain();
            msg.what=2;
            msg.obj = new TouchPoint(x,y);
            handler.sendMessage(msg);
        }
        lastX = x;
        lastY = y;
        //延迟300ms刷新命中的点击区域
        if(!hitTargets.isEmpty() && handler!=null){
            handler.sendEmptyMessageDelayed(0, 300);
        }
    }

    /**
     * 点击区域命中测试
     * @param event
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // 双击实现
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float touchX = event.getX();
                float touchY = event.getY();
                float scaledX=touchX/engine.scale;
                float scaledY=touchY/engine.scale;
                engine.setValue("touch_x", scaledX + "");
                engine.setValue("touch_y", scaledY + "");
                engine.setValue("touch_begin_x", scaledX + "");
                engine.setValue("touch_begin_y", scaledY + "");
                doubleTapTargets.clear();
                long time = SystemClock.uptimeMillis();
                if(firstDownTime==0){
                    firstDownTime=time;
                }
                for (final ClickTarget target : engine.targets) {
                    // Targets this down misses leave both the clickable set and the timing map, so
                    // a double tap needs the same target hit on two downs in a row.
                    if(target.isDisabled() || !target.hitTest(touchX, touchY)){
                        clickableTargets.remove(target);
                        lastClickTimes.remove(target);
                    }else{
                        // 判断点击间隔
                        if (clickableTargets.contains(target) && time - lastClickTimes.get(target) <= 300) {
                            doubleTapTargets.add(target);
                            hitTargets.remove(target);
                        }
                        lastClickTimes.put(target, time);

                        if (!clickableTargets.contains(target)) {
                            clickableTargets.add(target);
                        }
                    }
                }
                // A double tap replaces the usual onDown: those targets get onIntercepted and lose
                // any pending quick-tap refresh.
                if (doubleTapTargets.isEmpty()) {
                    for (final ClickTarget target : clickableTargets) {
                        target.onDown(touchX, touchY);
                    }
                } else {
                    for (final ClickTarget target : doubleTapTargets) {
                        hitTargets.remove(target);
                        target.onIntercepted();
                    }
                }
            }
        }catch(Throwable e){

        }
        return false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Each child is placed at the top-left at its measured size, so children overlap.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        measureChildren(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event, x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(event, x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp(event, x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onTouchCancel(event,x,y);
                    break;
            }
            for (OnTouchListener listener : touchListeners) {
                // Listeners receive a null view.
                listener.onTouch(null, event);
            }
        }catch(Throwable e){

        }
        // Always consuming the event keeps the whole gesture coming here after a down.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 处理多点触控
        if(engine.disabled){
            // A disabled engine rejects touches, so nothing below sees the gesture.
            return false;
        }
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            activePointerId=event.getPointerId(0);
        }else if(event.getAction()==MotionEvent.ACTION_UP){
            // Quick-tap targets are gathered before dispatch, ahead of onTouchUp scheduling their
            // refresh.
            collectHitTargets(event);
        }
        // 去除非主指针
        if(event.findPointerIndex(activePointerId)!=0){
            return true;
        }
        // 转化状态作为普通up事件
        if(event.getAction()==MotionEvent.ACTION_POINTER_UP){
            // getAction() keeps the pointer index bits, so this matches only when the pointer at
            // index 0 lifts; that event is then delivered as a plain up.
            event.setAction(MotionEvent.ACTION_UP);
        }
        return super.dispatchTouchEvent(event);
    }

    public int getMyChildCount(){
        // Counts the tracked list rather than the attached views, and the two can differ while an
        // add or remove is still posted.
        return childViews!=null?childViews.size():super.getChildCount();
    }

    public List<ClickTarget> getCurClickable(){
        return clickableTargets;
    }

    public void setClipRect(Rect  clipRect){
        this.clipRect = clipRect;
        this.invalidate();
    }

    public Rect getClipRect(){
        return clipRect;
    }

    @Override
    public void draw(Canvas canvas) {
        if(clipRect!=null){
            // The clip is set before super.draw, so the background and all children are limited to
            // it.
            canvas.clipRect(clipRect);
        }
        super.draw(canvas);
    }
}
