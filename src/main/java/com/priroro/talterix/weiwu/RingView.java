/*
 * Draws a set of concentric rings with a quarter arc, and serves as a loading indicator. loading()
 * makes it visible and starts an_set, which combines a 0.7 to 1.0 scale pulse, a 1.0 to 0.5 fade
 * and a full spin. loadend() clears the animation and hides the view with GONE.
 */
package com.priroro.talterix.weiwu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class RingView extends View{
	private Paint paint;
	private Context context;
	/**
	 * The set is built once in the constructor with a shared interpolator. All three animations
	 * repeat forever; scale and alpha reverse every 700 ms, while the rotation restarts every 750
	 * ms.
	 */
	final AnimationSet an_set=new AnimationSet(true);
	public RingView(Context context,AttributeSet attrs){
		super(context,attrs);
		this.context=context;
		paint=new Paint(); 
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		ScaleAnimation load_sc = new ScaleAnimation(
				0.7f, 1.0f,
				0.7f, 1.0f,
				Animation.RELATIVE_TO_SELF,0.5f,
				Animation.RELATIVE_TO_SELF,0.5f);
		load_sc.setDuration(700);
		load_sc.setRepeatMode(Animation.REVERSE);
		load_sc.setRepeatCount(-1);
		an_set.addAnimation(load_sc);
		AlphaAnimation load_al = new AlphaAnimation(1.0f,0.5f);
		load_al.setDuration(700);
		load_al.setRepeatMode(Animation.REVERSE);
		load_al.setRepeatCount(-1);
		an_set.addAnimation(load_al);
        RotateAnimation loadRA = new RotateAnimation(0.0f,360.0f,
        		Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF,0.5f);
        loadRA.setDuration(750);
        loadRA.setRepeatMode(Animation.RESTART);
        loadRA.setRepeatCount(-1);
        an_set.addAnimation(loadRA);
	}
	public RingView(Context context) {
		this(context,null);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The center comes from the width alone, and the radius is center-20, or 1 when center is
		// 20 or less. Example: width 200 and density 2 give radius 80 and ringWidth 4, so the
		// circles have radii 80, 83 and 84.
		int center=getWidth()/2;
		int radius;
		if(center>20)
			radius = center-20;//得到圆环的半径
		else
			radius = 1;
		int ringWidth=dip2px(context,2);
		
        paint.setARGB(155,167,190,206); 
        paint.setStrokeWidth(2);
        canvas.drawCircle(center, center,radius, paint);
        
        paint.setARGB(255,212,72, 0);
        paint.setStrokeWidth(ringWidth);
        canvas.drawCircle(center, center,radius+1+ringWidth/2, paint);
        
        paint.setARGB(255,255,255,255);
        paint.setStrokeWidth(2);
        canvas.drawCircle(center, center,radius+ringWidth, paint);
        
        paint.setStrokeWidth(ringWidth);
		// The arc's bounds start at the view's top-left corner and are radius*2+2 wide; width 200
		// gives a 0 to 162 box. The arc runs from 0° to 90° in the white paint at ringWidth.
		RectF oval1=new RectF(0,0,radius*2+2,radius*2+2);
        canvas.drawArc(oval1, 0, 90, false, paint);
		super.onDraw(canvas);
	}
	 /**
	  * Adding 0.5 before truncating rounds to the nearest pixel; for example, 2 dp at density 1.5
	  * gives 3.5, which becomes 3.
	  */
	 public static int dip2px(Context context, float dpValue) { 
	        final float scale = context.getResources().getDisplayMetrics().density; 
	        return (int) (dpValue * scale + 0.5f); 
	 } 
	 public void loading(){
		 this.setVisibility(View.VISIBLE);
		 this.startAnimation(an_set);
	}
	public void loadend() {
		this.clearAnimation();
		this.setVisibility(View.GONE);
	}
}
