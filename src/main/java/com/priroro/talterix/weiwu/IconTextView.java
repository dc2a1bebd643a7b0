/*
 * A TextView that draws its text with the icon font from assets, so its characters show as icon
 * glyphs. The constructors that take attributes read the IconTextView styleable. When isButton is
 * true, the view is given a white selector background that uses colorPress when pressed, plus the
 * text_btn color list, so it acts like a button.
 */
package com.priroro.talterix.weiwu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

@RemoteViews.RemoteView
public class IconTextView extends TextView {

	public IconTextView(Context context) {
		super(context);
		ini(context);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		// Passing 0 as defStyleAttr means no theme default text view style is applied.
		super(context, attrs, 0);
		ini(context,attrs);
	}

	public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ini(context,attrs);
	}

	private void ini(Context context) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "static/font-Icons.ttf");
		this.setTypeface(font);
	}

	private void ini(Context context,AttributeSet attrs) {
		// The font is set before the attributes are read, so it applies whether or not isButton is
		// set.
		ini(context);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
		if(typedArray.getBoolean(R.styleable.IconTextView_isButton,false))
		{
			ColorStateList colorStateList = context.getResources().getColorStateList(R.color.text_btn);
			this.setBackgroundDrawable(Wapp.newSelector(context, Color.WHITE, R.drawable.colorPress, R.drawable.colorPress,Color.WHITE));
			this.setTextColor(colorStateList);
		}
		// recycle returns the TypedArray to its pool; it must not be read after this call.
		typedArray.recycle();
	}
}
