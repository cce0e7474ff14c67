package com.norvevio.quickcontact.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvevio.quickcontact.R;

/**
 * The trash box shown at the bottom centre of the main layer while something is dragged: a round
 * box of one icon width with a cross, drawn larger and red while the drag is over it.
 */
public class TrashBoxLayout extends FrameLayout {

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int boxSize;
    private boolean highlighted = false;

    public TrashBoxLayout(Context context) {
        this(context, null);
    }

    public TrashBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        boxSize = getResources().getDimensionPixelSize(R.dimen.item_icon_width);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(boxSize / 16f);
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            invalidate();
        }
    }

    /**
     * The box in the parent's coordinates.
     */
    public Rect getBoxRect() {
        int cx = getLeft() + getWidth() / 2;
        int cy = getTop() + getHeight() - boxSize;
        return new Rect(cx - boxSize / 2, cy - boxSize / 2, cx + boxSize / 2, cy + boxSize / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() - boxSize;
        float r = highlighted ? boxSize * 0.6f : boxSize / 2f;
        boxPaint.setColor(highlighted ? 0xffe53935 : 0x99000000);
        canvas.drawCircle(cx, cy, r, boxPaint);
        float m = boxSize / 6f;
        canvas.drawLine(cx - m, cy - m, cx + m, cy + m, markPaint);
        canvas.drawLine(cx - m, cy + m, cx + m, cy - m, markPaint);
    }
}
