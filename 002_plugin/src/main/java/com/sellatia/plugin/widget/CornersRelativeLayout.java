/*
 * Clips the drawing of child views to a rounded rectangle the size of the layout.
 */
package com.sellatia.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that clips its children to rounded corners.
 */
public class CornersRelativeLayout extends RelativeLayout {
    private final Path path = new Path();
    private final float radius;

    public CornersRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is a fixed 8 dp in pixels, for example 24 px at density 3.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on each draw so it follows size changes; the layout's own background
        // is drawn before dispatchDraw and stays unclipped.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
