/*
 * Draws a compass made of four bitmaps: a centred background, a qibla pointer and a north pointer
 * that rotate about the view centre, and a centred top overlay. update stores the device heading
 * and the qibla bearing and requests a redraw. onDraw rebuilds both pointer matrices from those
 * two angles on every frame. The bitmaps are loaded once, in the constructor.
 */
package org.quasavel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.iabdullah.allahakbarlite.R;

public class CompassView extends View {
    /**
     * Both are angles in degrees, as Matrix.postRotate expects: direction is the heading, and
     * qibla is the bearing drawn relative to it.
     */
    private float qibla, direction = 0;
    private Bitmap mTopBackground, mBackground, mNorthPointer, mQiblaPointer;
    private Matrix mNorthMatrix, mQiblaMatrix;
    private Paint bPaint;
    int[] attrsArray = { android.R.attr.id, R.attr.circleBackground, R.attr.northIndicator, R.attr.qiblaIndicator};

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        // compassViewStyle supplies the default style when inflating from XML.
        this(context, attrs, R.attr.compassViewStyle);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsArray, defStyle, 0);
        
        // Each drawable is cast to BitmapDrawable, so these resources must be bitmaps; any other
        // drawable type throws ClassCastException.
        mBackground = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_compass_bg)).getBitmap();
        mNorthPointer = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_compass_pointer_north)).getBitmap();
        mQiblaPointer = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_compass_pointer_qibla)).getBitmap();
        mTopBackground = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_compass_top)).getBitmap();

        mNorthMatrix = new Matrix();
        mQiblaMatrix = new Matrix();
        
        typedArray.recycle();

        bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bPaint.setDither(true);
        bPaint.setFilterBitmap(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view takes exactly the sizes in the parent's specs and ignores their modes.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cxCompass = getMeasuredWidth() / 2;
        int cyCompass = getMeasuredHeight() / 2;

        // Pointers rotate around their bottom centre, placed at the compass centre
        mQiblaMatrix.reset();
        // The pivot is the pointer's bottom centre. The angle is relative to the heading: a qibla
        // of 90 with a direction of 30 turns the pointer 60 degrees clockwise.
        mQiblaMatrix.postRotate(qibla - direction, mQiblaPointer.getWidth() * .5f, mQiblaPointer.getHeight());
        // cx - w + w/2 equals cx - w/2, so the pointer's bottom centre lands on the compass
        // centre. The rotation comes first, so its pivot stays in bitmap coordinates.
        mQiblaMatrix.postTranslate(cxCompass - mQiblaPointer.getWidth() + mQiblaPointer.getWidth() * .5f,
                cyCompass - mQiblaPointer.getHeight());

        mNorthMatrix.reset();
        mNorthMatrix.postRotate(-direction, mNorthPointer.getWidth() * .5f, mNorthPointer.getHeight());
        mNorthMatrix.postTranslate(cxCompass - mNorthPointer.getWidth() + mNorthPointer.getWidth() * .5f,
                cyCompass - mNorthPointer.getHeight());

        // The drawing order layers the pointers above the background and under the top overlay.
        canvas.drawBitmap(mBackground, cxCompass - (mBackground.getWidth() / 2), cyCompass - (mBackground.getHeight() / 2), bPaint);
        canvas.drawBitmap(mQiblaPointer, mQiblaMatrix, bPaint);
        canvas.drawBitmap(mNorthPointer, mNorthMatrix, bPaint);
        canvas.drawBitmap(mTopBackground, cxCompass - (mTopBackground.getWidth() / 2), cyCompass - (mTopBackground.getHeight() / 2), bPaint);
    }

    /**
     * invalidate requires the UI thread, so this must be called from it.
     */
    public void update(float dir, float qiblaDir) {
        direction = dir;
        qibla = qiblaDir;
        invalidate();
    }
}
