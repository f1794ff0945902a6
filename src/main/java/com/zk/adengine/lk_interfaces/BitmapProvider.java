/*
 * Gives views an image decoded earlier, which may be null.
 */
package com.zk.adengine.lk_interfaces;

import android.graphics.Bitmap;

/**
 * 提供已加载的图片
 */
public interface BitmapProvider {
	public Bitmap getBitmap();
}
