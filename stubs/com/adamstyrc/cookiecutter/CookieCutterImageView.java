/*
 * Stand-in for the image-crop view library com.adamstyrc.cookiecutter, which no registry serves:
 * only what CropForIcon calls. The image fills the square in the middle of the view; it can be
 * dragged and pinch-zoomed (up to the params' max zoom), and getCroppedBitmap() returns the part
 * of the image inside that square, at the image's own resolution.
 */
package com.adamstyrc.cookiecutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class CookieCutterImageView extends AppCompatImageView {

    private final CookieCutterParams params = new CookieCutterParams();
    private final ScaleGestureDetector scaleDetector;
    private final Paint shade = new Paint();
    // image point (x, y) is drawn at (x * scale + dx, y * scale + dy)
    private float zoom = 1f, scale, dx, dy, lastX, lastY;

    public CookieCutterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        shade.setColor(0x99000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(params.maxZoom, zoom * detector.getScaleFactor()));
                place(detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public CookieCutterParams getParams() {
        return params;
    }

    private Bitmap bitmap() {
        return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }

    private float side() {
        return Math.min(getWidth(), getHeight());
    }

    /** Scales the image about the view point (fx, fy), then keeps the square covered. */
    private void place(float fx, float fy) {
        Bitmap bitmap = bitmap();
        if (bitmap == null || side() == 0) return;
        float newScale = zoom * side() / Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (scale == 0) {
            dx = (getWidth() - bitmap.getWidth() * newScale) / 2;
            dy = (getHeight() - bitmap.getHeight() * newScale) / 2;
        } else {
            dx = fx - (fx - dx) * newScale / scale;
            dy = fy - (fy - dy) * newScale / scale;
        }
        scale = newScale;
        float left = (getWidth() - side()) / 2, top = (getHeight() - side()) / 2;
        dx = Math.min(left, Math.max(left + side() - bitmap.getWidth() * scale, dx));
        dy = Math.min(top, Math.max(top + side() - bitmap.getHeight() * scale, dy));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        scale = 0;
        zoom = 1;
        place(0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scale = 0;
        place(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && scale != 0) {
            dx += event.getX() - lastX;
            dy += event.getY() - lastY;
            place(0, 0);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = (getWidth() - side()) / 2, top = (getHeight() - side()) / 2;
        canvas.drawRect(0, 0, getWidth(), top, shade);
        canvas.drawRect(0, top + side(), getWidth(), getHeight(), shade);
        canvas.drawRect(0, top, left, top + side(), shade);
        canvas.drawRect(left + side(), top, getWidth(), top + side(), shade);
    }

    /** The part of the image inside the square, at the image's own resolution. */
    public Bitmap getCroppedBitmap() {
        Bitmap bitmap = bitmap();
        if (bitmap == null) return null;
        if (scale == 0) place(0, 0);
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2, y = (bitmap.getHeight() - size) / 2;
        if (scale != 0) {
            size = Math.min(size, Math.round(side() / scale));
            x = Math.max(0, Math.min(bitmap.getWidth() - size, Math.round(((getWidth() - side()) / 2 - dx) / scale)));
            y = Math.max(0, Math.min(bitmap.getHeight() - size, Math.round(((getHeight() - side()) / 2 - dy) / scale)));
        }
        return Bitmap.createBitmap(bitmap, x, y, size, size);
    }
}
