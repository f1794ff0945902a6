package com.zk.adengine.lk_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zk.adengine.lk_interfaces.BitmapProvider;
import com.zk.adengine.lk_sdk.interfaces.ClickTarget;
import com.zk.adengine.lk_sdk.interfaces.TouchCallback;
import com.zk.adengine.lk_view.AdBaseView;
import com.zk.adengine.lk_view.BitmapView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the engine's views share: the host's context and callback, the click targets, the engine's
 * variables, the views read from the layout by name and the folder the layout's images come from.
 */
public class EngineContext {
	public Context context;
	public Thread mainThread = Looper.getMainLooper().getThread();
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	public TouchCallback touchCallback;
	public List<ClickTarget> targets = new CopyOnWriteArrayList<>();
	/** Screen pixels per layout unit. */
	public float scale;
	public boolean pressureEnabled;
	public boolean disabled;
	/** The layout's views by their name attribute. */
	public Map<String, View> views = new ConcurrentHashMap<>();
	private final Map<String, String> values = new ConcurrentHashMap<>();
	public File imagesFolder;

	public EngineContext(Context context, File imagesFolder, float scale) {
		this.context = context;
		this.imagesFolder = imagesFolder;
		this.scale = scale;
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public View findView(String name) {
		return views.get(name);
	}

	public Rect getViewRect(AdBaseView view) {
		return boundsInParent(view);
	}

	public Rect getBitmapRect(BitmapView view) {
		return boundsInParent(view);
	}

	private static Rect boundsInParent(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/**
	 * Decodes src from the images folder; the bitmap is null where it can't be decoded. The view and
	 * the int that callers pass are not used here.
	 */
	public BitmapProvider loadBitmap(String src, View view, int type) {
		final Bitmap bitmap = BitmapFactory.decodeFile(new File(imagesFolder, src).getPath());
		return () -> bitmap;
	}
}
