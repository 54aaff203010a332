/*
 * A horizontal slider that draws one of a set of temperature images, picked by the current set
 * temperature, and lets the user pick a temperature by touching it. onDraw scales the chosen
 * bitmap to fit the view, centres it and records where it landed in bitmapDestRect. onTouchEvent
 * then maps the touch X within that rectangle to a temperature, stores it, redraws and notifies
 * the listener. Bitmaps come from a DrawableCache sized from the app's memory class and emptied
 * when the view is detached.
 */
package com.alvatra.accontrol.views;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvatra.accontrol.R;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.utils.DrawableCache;

public class TempHorizControlView extends ImageView{
	
	/**
	 * Called on every down or move touch that lands on the drawn image, even when the value has
	 * not changed.
	 */
	public interface OnSetTemperatureChangeListener {
		public void onSetTemperatureChanged(byte settemp);
	}
	
	/**
	 * The fraction of the drawn width at each end that clamps to the minimum or maximum; 0.1
	 * leaves the middle 80% as the linear range.
	 */
	private static final float CONTROL_X_SLIDE_AREA_MARGIN = 0.1f;
	
	private OnSetTemperatureChangeListener onSetTemperatureChangeListener = null;
	
	private byte setTemp = 30;
	private Rect bitmapSrcRect = new Rect(0, 0, 0, 0);
	/**
	 * Written only by onDraw and read by touch mapping. Before the first draw it is empty, so
	 * almost every touch maps to -1 and is ignored.
	 */
	private Rect bitmapDestRect = new Rect(0, 0, 0, 0);
	private DrawableCache drawableCache = null;
	/**
	 * One image per degree: the index is setTemp minus Device.MIN_SUPPORTED_TEMP, clamped to
	 * 0..12.
	 */
	private int[] resIdCtrTmp = {
			R.drawable.icon_tempharmonogram_1,R.drawable.icon_tempharmonogram_2,R.drawable.icon_tempharmonogram_3,
			R.drawable.icon_tempharmonogram_4,R.drawable.icon_tempharmonogram_5,R.drawable.icon_tempharmonogram_6,
			R.drawable.icon_tempharmonogram_7, R.drawable.icon_tempharmonogram_8,R.drawable.icon_tempharmonogram_9, 
			R.drawable.icon_tempharmonogram_10,R.drawable.icon_tempharmonogram_11, R.drawable.icon_tempharmonogram_12,
			R.drawable.icon_tempharmonogram_13			
	};
	
	private Context context;
	
	public TempHorizControlView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public TempHorizControlView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The cached bitmaps are released here; the view can still be attached and drawn again.
		disposeView();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// ACTION_UP and other actions change nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			int newTemp = getTemperatureFromPos(event.getX(), event.getY());
			if (newTemp != -1)
			{
				this.setSetTemperature((byte)newTemp);
				if (this.onSetTemperatureChangeListener != null)
					this.onSetTemperatureChangeListener.onSetTemperatureChanged((byte)newTemp);
			}	
		}
		// Consuming every event, including the down, keeps the move events for this gesture coming
		// to this view.
		return true;
	}
	
	private void initView()
	{
		// onDraw does not call super, so this image is never drawn by ImageView itself.
		setImageResource(resIdCtrTmp[0]);
		ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();
		// cache size: a tenth of the app's memory class, in bytes
		drawableCache = new DrawableCache(context, (1024 * 1024 * memoryClass) / 10);	
	}
	
	private void preloadCache()
	{
		// Loads every second image (indices 0, 2, ... 12) into the cache on a background thread.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try{
					int resId;
					for (int i=0; i<resIdCtrTmp.length; i+= 2)
					{
						resId = resIdCtrTmp[i];
						drawableCache.get(resId);
					}
				}
				catch(Exception ex){
					
				}
			}
		}).start();
	}
	
	public void setSetTemperature(byte temp)
	{
		this.setTemp = temp;
		this.invalidate();
	}
	
	public void setOnSetTemperatureChangeListener(OnSetTemperatureChangeListener onSetTemperatureChangeListener){
		this.onSetTemperatureChangeListener = onSetTemperatureChangeListener;
	}
	
	private void disposeView()
	{
		// After evictAll, onDraw reloads the images through drawableCache.get on demand.
		if (drawableCache != null)
		{
			drawableCache.evictAll();
		}
	}

	private int getTemperatureFromPos(float rawX, float rawY)
	{
		int temperature = -1;
		
		float validX1 = this.bitmapDestRect.left;
		float validX2 = this.bitmapDestRect.right;	
		float validY1 = this.bitmapDestRect.top;
		float validY2 = this.bitmapDestRect.bottom;	
		
		float validMargin = this.bitmapDestRect.width() * CONTROL_X_SLIDE_AREA_MARGIN;
		float validWidth = this.bitmapDestRect.width() - (2 * validMargin); 
		
		// Both edges count as inside, so the right and bottom pixel lines still map.
		if(rawX >= validX1 && rawX <= validX2 && rawY >= validY1 && rawY <= validY2)
		{
			float newTemp;
						
			// Touches in the left or right margin snap to the end values, so the ends are easy to
			// reach.
			if(rawX <= validX1 + validMargin)
				newTemp = Device.MIN_SUPPORTED_TEMP;
			else if(rawX >= validX2 - validMargin)
				newTemp = Device.MAX_SUPPORTED_TEMP;
			else
			{	
				// Example: a 200 px wide rect has a 20 px margin and a 160 px span, so a touch 100
				// px from the left edge gives 12/160*80 + 18 = 24.
				newTemp = ((Device.MAX_SUPPORTED_TEMP - Device.MIN_SUPPORTED_TEMP) / (validWidth))*(rawX - validX1 - validMargin);
				newTemp += Device.MIN_SUPPORTED_TEMP;
			}	
			// These clamps bound the result even when floating-point error pushes the linear value
			// just past either end.
			if(newTemp < Device.MIN_SUPPORTED_TEMP)
				newTemp = Device.MIN_SUPPORTED_TEMP;	
			if(newTemp > Device.MAX_SUPPORTED_TEMP)
				newTemp = Device.MAX_SUPPORTED_TEMP;
			// The cast truncates, so a value of 23.9 becomes 23.
			temperature = (int)newTemp;
		}
		
		return temperature;
	}

	private Bitmap getHorizBitmap()
	{	
		int resCtrTempOfs = setTemp - Device.MIN_SUPPORTED_TEMP;
		if (resCtrTempOfs < 0)
			resCtrTempOfs = 0;
		// Temperatures above the last image reuse it, and those below the minimum reuse the first.
		if (resCtrTempOfs >= resIdCtrTmp.length)
			resCtrTempOfs = resIdCtrTmp.length - 1;
		
		int resCtrTempId = resIdCtrTmp[resCtrTempOfs];
		return drawableCache.get(resCtrTempId);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{	
		Bitmap bitmapBall = getHorizBitmap();
		float ballWidth = bitmapBall.getWidth();
		float ballHeight = bitmapBall.getHeight();
		
		float bitmapWidth, bitmapHeight;
		float bitmapLeft, bitmapTop;
		// Keeps the image's width-to-height ratio in every branch below.
		float bitmapScaleRatio = ballWidth / ballHeight;
		
		if (this.getMeasuredWidth() >= this.getMeasuredHeight())
		{
			bitmapHeight = this.getMeasuredHeight();
			bitmapWidth =  bitmapHeight * bitmapScaleRatio;
		}
		else{
			bitmapWidth = this.getMeasuredWidth();
			bitmapHeight = bitmapWidth / bitmapScaleRatio;
		}
				
		// These two checks shrink the first guess until it fits both measured dimensions. Example:
		// a 300x100 view with a 400x100 image first gets 400x100, then 300x75.
		if (bitmapWidth > this.getMeasuredWidth())
		{
			bitmapWidth = this.getMeasuredWidth();
			bitmapHeight =  bitmapWidth / bitmapScaleRatio;
		}
		
		if (bitmapHeight > this.getMeasuredHeight())
		{
			bitmapHeight = this.getMeasuredHeight();
			bitmapWidth = bitmapHeight * bitmapScaleRatio;
		}
	
		// Centring the 300x75 image in the 300x100 view gives left 0 and top 12.5, which truncates
		// to 12.
		bitmapLeft =  (this.getMeasuredWidth() * 0.5f - bitmapWidth * 0.5f);
		bitmapTop = (this.getMeasuredHeight() * 0.5f - bitmapHeight * 0.5f);
		
		bitmapSrcRect.left = 0;
		bitmapSrcRect.top = 0;
		bitmapSrcRect.right = bitmapBall.getWidth();
		bitmapSrcRect.bottom = bitmapBall.getHeight();
		bitmapDestRect.left  = (int)bitmapLeft;
		bitmapDestRect.top   = (int)bitmapTop;
		// Each value is truncated separately, so the rectangle can be a pixel smaller than the
		// float size.
		bitmapDestRect.right  = (int)bitmapLeft + (int)bitmapWidth;
		bitmapDestRect.bottom = (int)bitmapTop  + (int)bitmapHeight;
		
		canvas.drawBitmap(bitmapBall, bitmapSrcRect, bitmapDestRect, null);
	}
}
