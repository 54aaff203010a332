/*
 * Draws a temperature dial: one of 13 frames per operating mode, picked by the set temperature, is
 * scaled to fit, centred, and overlaid with the actual temperature in the mode's colour. onDraw
 * records where the frame landed in bitmapDestRect. onTouchEvent maps presses and drags inside
 * that rectangle to a set temperature by their angle around a point at 70% of its height, then
 * redraws and tells the registered listener. Frames come from a DrawableCache sized from the heap
 * limit; setMode fills it in the background, and detaching from the window empties it.
 */
package com.alvatra.accontrol.views;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvatra.accontrol.R;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.utils.DrawableCache;

public class TempControlView extends ImageView {
	
	public interface OnSetTemperatureChangeListener {
		public void onSetTemperatureChanged(byte temperature);
	}
	
	private Context context = null;

	private OnSetTemperatureChangeListener onSetTemperatureChangeListener = null;	

	/**
	 * The upper 70% of the drawn frame is the touch band. Its bottom edge is also the height of
	 * the arc centre and the text baseline in onDraw.
	 */
	private static final float CONTROL_Y_SLIDE_AREA_BOTTOM = 0.7f;
	private static final float CONTROL_X_SLIDE_AREA_MARGIN = 0.1f;
	
	/**
	 * setTemp chooses the frame and actualTemp is the printed number. Neither is range-checked
	 * here; getBallBitmap clamps the frame index.
	 */
	private byte actualTemp = 30;
	private byte setTemp = 30;
	private byte deviceMode = 0;
	private Paint paintTempCurrent = null;
	/**
	 * Rewritten by each onDraw and read by the touch mapping, so touches are measured against the
	 * frame's last drawn position.
	 */
	private Rect bitmapSrcRect = new Rect(0, 0, 0, 0);
	private Rect bitmapDestRect = new Rect(0, 0, 0, 0);
	private DrawableCache drawableCache = null;

	public Typeface fontsRobotoBoldCondensed = null;

    /**
     * Each mode's array holds 13 frames, indexed in getBallBitmap by setTemp minus
     * Device.MIN_SUPPORTED_TEMP.
     */
    private int[] resIdCtrTmpAuto = {
        	R.drawable.ctr_temp_auto_1,
        	R.drawable.ctr_temp_auto_2,
        	R.drawable.ctr_temp_auto_3,
        	R.drawable.ctr_temp_auto_4,
        	R.drawable.ctr_temp_auto_5,
        	R.drawable.ctr_temp_auto_6,
        	R.drawable.ctr_temp_auto_7,
        	R.drawable.ctr_temp_auto_8,
        	R.drawable.ctr_temp_auto_9,
        	R.drawable.ctr_temp_auto_10,
        	R.drawable.ctr_temp_auto_11,
        	R.drawable.ctr_temp_auto_12,
        	R.drawable.ctr_temp_auto_13
    };

    private int[] resIdCtrTmpCool = {
        	R.drawable.ctr_temp_cool_1,
        	R.drawable.ctr_temp_cool_2,
        	R.drawable.ctr_temp_cool_3,
        	R.drawable.ctr_temp_cool_4,
        	R.drawable.ctr_temp_cool_5,
        	R.drawable.ctr_temp_cool_6,
        	R.drawable.ctr_temp_cool_7,
        	R.drawable.ctr_temp_cool_8,
        	R.drawable.ctr_temp_cool_9,
        	R.drawable.ctr_temp_cool_10,
        	R.drawable.ctr_temp_cool_11,
        	R.drawable.ctr_temp_cool_12,
        	R.drawable.ctr_temp_cool_13
    };
    
    private int[] resIdCtrTmpFan = {
        	R.drawable.ctr_temp_fan_1,
        	R.drawable.ctr_temp_fan_2,
        	R.drawable.ctr_temp_fan_3,
        	R.drawable.ctr_temp_fan_4,
        	R.drawable.ctr_temp_fan_5,
        	R.drawable.ctr_temp_fan_6,
        	R.drawable.ctr_temp_fan_7,
        	R.drawable.ctr_temp_fan_8,
        	R.drawable.ctr_temp_fan_9,
        	R.drawable.ctr_temp_fan_10,
        	R.drawable.ctr_temp_fan_11,
        	R.drawable.ctr_temp_fan_12,
        	R.drawable.ctr_temp_fan_13
    };
    
    private int[] resIdCtrTmpHeat = {
        	R.drawable.ctr_temp_heat_1,
        	R.drawable.ctr_temp_heat_2,
        	R.drawable.ctr_temp_heat_3,
        	R.drawable.ctr_temp_heat_4,
        	R.drawable.ctr_temp_heat_5,
        	R.drawable.ctr_temp_heat_6,
        	R.drawable.ctr_temp_heat_7,
        	R.drawable.ctr_temp_heat_8,
        	R.drawable.ctr_temp_heat_9,
        	R.drawable.ctr_temp_heat_10,
        	R.drawable.ctr_temp_heat_11,
        	R.drawable.ctr_temp_heat_12,
        	R.drawable.ctr_temp_heat_13
    };
    
    private int[] resIdCtrTmpDry = {
        	R.drawable.ctr_temp_dry_1,
        	R.drawable.ctr_temp_dry_2,
        	R.drawable.ctr_temp_dry_3,
        	R.drawable.ctr_temp_dry_4,
        	R.drawable.ctr_temp_dry_5,
        	R.drawable.ctr_temp_dry_6,
        	R.drawable.ctr_temp_dry_7,
        	R.drawable.ctr_temp_dry_8,
        	R.drawable.ctr_temp_dry_9,
        	R.drawable.ctr_temp_dry_10,
        	R.drawable.ctr_temp_dry_11,
        	R.drawable.ctr_temp_dry_12,
        	R.drawable.ctr_temp_dry_13
    };

    /**
     * Text colours are indexed by the mode value itself, so the modes that setMode accepts must
     * fall within 0 to 4.
     */
    private int[] colorTextMode = {
        	Color.parseColor("#64a629"),
        	Color.parseColor("#1d91b6"),
        	Color.parseColor("#597480"),
        	Color.parseColor("#a50000"),
        	Color.parseColor("#9a388b")
    };
    
    public TempControlView(Context context) {
        super(context);
        this.context = context;
        initView();
    }
    
    public TempControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposeView();
    }
    
    /**
     * Every down or move event inside the band sets and reports a temperature, even one equal to
     * the current value. Returning true keeps the rest of the gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int newTemp = getTemperatureFromAngle(event.getX(), event.getY());
			if (newTemp != -1) {
				// Only touches notify the listener; calls to setSetTemperature from elsewhere just
				// redraw.
				setSetTemperature((byte) newTemp);
				if (onSetTemperatureChangeListener != null) {
					onSetTemperatureChangeListener.onSetTemperatureChanged((byte) newTemp);
				}
			}
		}
    	return true;
    }

    private void initView() {
        fontsRobotoBoldCondensed =  Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        
        paintTempCurrent = new Paint();
        paintTempCurrent.setColor(Color.BLACK);
        paintTempCurrent.setStyle(Paint.Style.FILL);
        paintTempCurrent.setTypeface(fontsRobotoBoldCondensed);
        paintTempCurrent.setTextAlign(Paint.Align.CENTER);
        
    	// Gives the ImageView a drawable to measure itself by. onDraw does not call super, so this
    	// image is never what gets painted.
    	setImageResource(resIdCtrTmpAuto[0]);

    	// getMemoryClass is the app's heap limit in megabytes, so the cache gets a sixth of it in
    	// bytes; a class of 48 gives 50,331,648 / 6 = 8,388,608.
    	int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int cacheSize = 1024 * 1024 * memClass / 6;
    	drawableCache = new DrawableCache(context, cacheSize);
    	
    }
    
    public void setMode(byte mode) {
    	// Modes outside MODE_AUTO to MODE_DRY are ignored, which leaves the current mode, colour
    	// and cache unchanged.
    	if (mode >= Device.MODE_AUTO && mode <= Device.MODE_DRY) {
    		deviceMode = mode;
    		paintTempCurrent.setColor(colorTextMode[deviceMode]);
    		invalidate();
    		preloadCache();
    	}
    }
    
    private void preloadCache() {
    	// Loads every second frame (1, 3, ..., 13) off the UI thread; the rest load on first draw.
    	// deviceMode is read when the thread runs, not when it starts. Any exception ends the thread
    	// silently.
    	new Thread(new Runnable() {
			public void run() {
				try {
					int resId = 0;
			        switch (deviceMode) {
			        	case Device.MODE_AUTO:
			        		for (int i = 0; i < resIdCtrTmpAuto.length; i += 2) {
			        			resId = resIdCtrTmpAuto[i];
			        			drawableCache.get(resId);
			        		}
			        		break;
			        	case Device.MODE_COOLING:
			        		for (int i = 0; i < resIdCtrTmpCool.length; i += 2) {
			        			resId = resIdCtrTmpCool[i];
			        			drawableCache.get(resId);
			        		}
			        		break;
			        	case Device.MODE_FAN:
			        		for (int i = 0; i < resIdCtrTmpFan.length; i += 2) {
			        			resId = resIdCtrTmpFan[i];
			        			drawableCache.get(resId);
			        		}
			        		break;
			        	case Device.MODE_HEAT:
			        		for (int i = 0; i < resIdCtrTmpHeat.length; i += 2) {
			        			resId = resIdCtrTmpHeat[i];
			        			drawableCache.get(resId);
			        		}
			        		break;
			        	case Device.MODE_DRY:
			        		for (int i = 0; i < resIdCtrTmpDry.length; i += 2) {
			        			resId = resIdCtrTmpDry[i];
			        			drawableCache.get(resId);
			        		}
			        		break;
			        }
				}
				catch (Exception e) {
					
				}
			}
    	}).start();
    }
    
    public void setActualTemperature(byte temp) {
    	actualTemp = temp;
    	invalidate();
    }
    
    public void setSetTemperature(byte temp) {
    	setTemp = temp;
    	invalidate();
    }
    
    public void setOnSetTemperatureChangeListener(OnSetTemperatureChangeListener onSetTemperatureChangeListener) {
    	this.onSetTemperatureChangeListener = onSetTemperatureChangeListener;
    }
    
    private void disposeView() {
		// Releases the cached bitmaps when the view leaves the window. The cache stays, so the
		// view can be attached and drawn again.
		if (drawableCache != null) {
			drawableCache.evictAll();
		}
    }

    /**
     * Turns a touch into a temperature by its angle around the point at the frame's horizontal
     * centre and 70% of its height. Far left is 0°, straight above is 90° and far right is 180°,
     * spread linearly over the supported range. Returns -1 outside the band.
     */
    private int getTemperatureFromAngle(float rawX, float rawY) {
    	final float startAngle = 0.0f;
    	final float endAngle = 180.0f;
    	final float deltaAngle = endAngle - startAngle;
    	final int temperatureLimitMin = Device.MIN_SUPPORTED_TEMP;
    	final int temperatureLimitMax = Device.MAX_SUPPORTED_TEMP;
    	final float ballCenterRelX = 0.5f;
    	// Number of temperature steps covered by the half circle
    	final float deltaTemperature = temperatureLimitMax - temperatureLimitMin + 1;
    	// The extra 1 in deltaTemperature gives the top value a full slice of angle; because the
    	// result is truncated, max minus min alone would reach the maximum only at exactly 180°.
    	// With a range of 18 to 30, each of the 13 values spans about 13.8°, and 45° gives 18 +
    	// 3.25, truncated to 21.
    	final float temperaturePerAngle = deltaTemperature / deltaAngle;
    	float newTemp = 0;
    	float validX1 = bitmapDestRect.left;
    	// validX2 is the width, not the right edge: the band runs from validX1 to validX1 +
    	// validX2.
    	float validX2 = bitmapDestRect.right - validX1;
    	float validY1 = bitmapDestRect.top;
    	float validY2 = bitmapDestRect.top + bitmapDestRect.height() * CONTROL_Y_SLIDE_AREA_BOTTOM;
    	float ballCenterX;
    	float ballCenterY;
    	float deltaX;
    	float deltaY;
    	float angle;
    	
    	ballCenterX = validX1 + validX2 * ballCenterRelX;
    	ballCenterY = validY2;
    	deltaX = ballCenterX - rawX;
    	deltaY = ballCenterY - rawY;
    	// Inside the band deltaY is zero or positive, so atan stays within ±90° and angle within 0
    	// to 180. On the bottom edge the float division gives infinity, so the angle is exactly 0
    	// or 180.
    	angle = 90 - (float) (Math.atan(deltaX / deltaY) * 180.0f / Math.PI);

    	if (rawX < validX1 || rawX > validX1 + validX2 || rawY < validY1 || rawY > validY2) {
    		return -1;
    	}

    	// Only NaN fails this test, from a touch exactly on the centre point. newTemp then stays
    	// 0, and the clamp below lifts it to the minimum; 180° gives max + 1, which the second
    	// clamp brings back.
    	if (angle >= startAngle && angle <= endAngle) {
    		newTemp = temperatureLimitMin + temperaturePerAngle * angle;
    	}

    	if (newTemp < temperatureLimitMin) {
    		newTemp = temperatureLimitMin;
    	}
    	if (newTemp > temperatureLimitMax) {
    		newTemp = temperatureLimitMax;
    	}
    	
    	return (int) newTemp;
    }

    /**
     * Maps a touch linearly by horizontal position to a whole degree from 18 to 30, within the
     * same vertical band. The outer 10% of the width on each side pins the end values, and -1
     * means the touch is outside the frame.
     */
    private int getTemperatureFromHorizPos(float rawX, float rawY) {
    	final float startDegree = 18.0f;
    	final float endDegree = 30.0f;
    	final float deltaDegree = endDegree - startDegree;
    	float newTemp = 0;
    	float validX1 = bitmapDestRect.left;
    	float validX2 = bitmapDestRect.right;
    	float validY1 = bitmapDestRect.top;
    	float validY2 = bitmapDestRect.top + bitmapDestRect.height() * CONTROL_Y_SLIDE_AREA_BOTTOM;
    	float validMargin = bitmapDestRect.width() * CONTROL_X_SLIDE_AREA_MARGIN;
    	float validW = bitmapDestRect.width() - 2.0f * validMargin;

    	if (rawX < validX1 || rawX > validX2 || rawY < validY1 || rawY > validY2) {
    		return -1;
    	}
    	
    	if (rawX <= validX1 + validMargin) {
    		newTemp = startDegree;
    	}
    	else if (rawX >= validX2 - validMargin) {
    		newTemp = endDegree;
    	}
    	else {
    		newTemp = startDegree + deltaDegree / validW * (rawX - validX1);
    	}
    	
    	if (newTemp < startDegree) newTemp = startDegree;
    	if (newTemp > endDegree) newTemp = endDegree;
    	
    	return (int) newTemp;
    }
    
    private Bitmap getBallBitmap() {
        int resCtrTempId = R.drawable.ctr_temp_auto_1;
        // The frame index is the set temperature's offset from the minimum, clamped to the 13
        // frames. A temperature below the minimum shows frame 1, and an offset of 13 or more shows
        // frame 13.
        int resCtrTempOfs = setTemp - Device.MIN_SUPPORTED_TEMP;
        if (resCtrTempOfs < 0) resCtrTempOfs = 0;
        if (resCtrTempOfs >= resIdCtrTmpAuto.length) resCtrTempOfs = resIdCtrTmpAuto.length - 1;
        switch (deviceMode) {
        	case Device.MODE_AUTO:
        		resCtrTempId = resIdCtrTmpAuto[resCtrTempOfs];
        		break;
        	case Device.MODE_COOLING:
        		resCtrTempId = resIdCtrTmpCool[resCtrTempOfs];
        		break;
        	case Device.MODE_FAN:
        		resCtrTempId = resIdCtrTmpFan[resCtrTempOfs];
        		break;
        	case Device.MODE_HEAT:
        		resCtrTempId = resIdCtrTmpHeat[resCtrTempOfs];
        		break;
        	case Device.MODE_DRY:
        		resCtrTempId = resIdCtrTmpDry[resCtrTempOfs];
        		break;
        }
        
        // A miss decodes the resource here on the UI thread, when preloadCache has not yet loaded
        // that frame.
        return drawableCache.get(resCtrTempId);
    }
    
	protected void onDraw(Canvas canvas) {
    	Bitmap bitmapBall = getBallBitmap();
	
    	float bmWidth = bitmapBall.getWidth();
    	float bmHeight = bitmapBall.getHeight();
    	float bmAspect = bmWidth / bmHeight;
    	float decWidth;
    	float decHeight;
    	
    	// Starts from the view's shorter side; the two checks below then shrink the frame until it
    	// fits both ways at its own aspect ratio. A 400 × 200 bitmap in a 600 × 400 view first
    	// gets 800 × 400, which is too wide, so it becomes 600 × 300.
    	if (getMeasuredWidth() >= getMeasuredHeight()){
    		decHeight = getMeasuredHeight();
    		decWidth = decHeight * bmAspect;
    	}
    	else {
    		decWidth = getMeasuredWidth();
    		decHeight = decWidth / bmAspect;
    	}
    	
    	if (decWidth > getMeasuredWidth()) {
    		decWidth = getMeasuredWidth();
    		decHeight = decWidth / bmAspect;
    	}
    	if (decHeight > getMeasuredHeight()) {
    		decHeight = getMeasuredHeight();
    		decWidth = decHeight * bmAspect;
    	}
    	
    	// Centres the frame. In that example it lands at (0, 50), so bitmapDestRect becomes 0, 50,
    	// 600, 350.
    	float bitmapPosX = getMeasuredWidth() * 0.5f - decWidth * 0.5f;
    	float bitmapPosY = getMeasuredHeight() * 0.5f - decHeight * 0.5f;
        bitmapSrcRect.left = 0;
        bitmapSrcRect.top = 0;
        bitmapSrcRect.right = bitmapBall.getWidth();
        bitmapSrcRect.bottom = bitmapBall.getHeight();
        bitmapDestRect.left = (int) (bitmapPosX);
        bitmapDestRect.top = (int) (bitmapPosY);
        bitmapDestRect.right = (int) (bitmapPosX) + (int) (decWidth);
        bitmapDestRect.bottom = (int) (bitmapPosY) + (int) (decHeight);
        canvas.drawBitmap(bitmapBall, bitmapSrcRect, bitmapDestRect, null);
        
        String tempC = "\u00B0";		// degree sign
    	
    	String tempText = String.valueOf(actualTemp);
    	
    	float textPosX = bitmapDestRect.left + bitmapDestRect.width() / 2.0f;
    	// The number sits on the band's bottom edge at the frame's centre, with a text size of a
    	// fifth of the drawn height: 60 px for a 300 px frame.
    	float textPosY = bitmapDestRect.top + bitmapDestRect.height() * CONTROL_Y_SLIDE_AREA_BOTTOM;

    	paintTempCurrent.setTextSize(decHeight / 5.0f);

    	// Centred alignment would centre the number and degree sign together. Shifting right by
    	// half the sign's width centres the number alone.
    	textPosX += paintTempCurrent.measureText(tempC) / 2.0f;

    	canvas.drawText(tempText + tempC, textPosX, textPosY, paintTempCurrent);
    }
}
