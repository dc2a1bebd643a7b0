/*
 * Draws the ImageView's image clipped to the largest circle centred in the view. It also returns
 * the bitmap behind the drawable, or null when the drawable is not a BitmapDrawable.
 */
package com.priroro.talterix.weiwu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The player's cover: an ImageView that draws its image cut to a circle.
 */
public class RoundImageView extends ImageView {
    private final Path clip = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bitmap getBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The same Path is reused on every draw, so it is emptied first; otherwise circles from
        // earlier sizes would pile up in the clip.
        clip.reset();
        // The radius is half the shorter side: a 200x100 view clips to a circle of radius 50
        // centred at (100, 50).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
