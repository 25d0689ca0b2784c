/*
 * Picasso hands the decoded bitmap to transform and caches the output under key. transform crops
 * the bitmap to a centred square, paints it through a BitmapShader into a circle on a new ARGB
 * bitmap and, if asked, strokes a ring on top. The key separates bordered output from plain
 * output.
 */
package com.renrafen.vending.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.core.content.ContextCompat;

import com.renrafen.vending.R;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an image to the largest centred circle, with a thin white
 * border when withBorder is set.
 */
public class CircleTransformation implements Transformation {

    private final boolean withBorder;
    private final float borderWidth;
    private final int borderColor;

    public CircleTransformation(Context context, boolean withBorder) {
        this.withBorder = withBorder;
        // This is 2 dp in pixels: at a density of 3 it is 6 px.
        this.borderWidth = 2 * context.getResources().getDisplayMetrics().density;
        this.borderColor = ContextCompat.getColor(context, R.color.white);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 400×300 source, size is 300, and the crop starts at x 50 and y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a new bitmap was made. Picasso expects the source recycled
        // whenever a different bitmap is returned.
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (withBorder) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // The ring is inset by half its width so the stroke stays inside the bitmap: a radius
            // of 150 and a width of 6 give 147.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2, border);
        }
        // The shader has already drawn, so squared can be freed; when it is the source itself,
        // that frees the source as well.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(border=" + withBorder + ")";
    }
}
