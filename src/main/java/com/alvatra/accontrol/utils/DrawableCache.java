/*
 * LRU cache of bitmaps keyed by drawable resource id. A miss loads the resource and takes its
 * bitmap, and each entry is weighed in bytes, so maxSize is a byte budget.
 */
package com.alvatra.accontrol.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

public class DrawableCache extends LruCache<Integer, Bitmap> { 

	private Context context = null;
	
    public DrawableCache(Context context, int maxSize) { 
        super(maxSize); 
        this.context = context;
    } 

    @Override 
    protected Bitmap create(Integer i) {
    	Drawable drawable = context.getResources().getDrawable(i);
        return ((BitmapDrawable) drawable).getBitmap();
    } 

    @Override 
    protected int sizeOf(Integer key, Bitmap value) { 
        // Pixel memory of the bitmap; a 100 × 400 bitmap with 400 bytes per row weighs 160,000.
        return value.getRowBytes() * value.getHeight();
    } 
    
}
