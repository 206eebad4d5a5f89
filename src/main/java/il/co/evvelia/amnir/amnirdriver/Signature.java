/*
 * Collects finger strokes into one Path that onDraw paints and tracks whether anything has been
 * drawn; getAsJpg renders the whole view to JPEG bytes.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * View the finger draws a signature on; SignatureActivity adds it and reads it back as a JPEG.
 */
public class Signature extends View {
    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * True until a move or up event adds a line; clear sets it back.
     */
    private boolean empty = true;

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round, antialiased black strokes 5 pixels wide.
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * The view as drawn (background and strokes), JPEG-compressed.
     */
    public byte[] getAsJpg() {
        // Needs a laid-out view, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw rather than onDraw, so the background is included under the strokes.
        draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Frees the pixels once the bytes are in the stream.
        bitmap.recycle();
        return out.toByteArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a new sub-path; returning true keeps the following move and up events
                // coming to this view.
                path.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Historical points keep fast strokes smooth.
                for (int i = 0; i < event.getHistorySize(); i++)
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                path.lineTo(x, y);
                // Also set on up, so a tap with no movement counts as drawn.
                empty = false;
                invalidate();
                return true;
            default:
                // Other actions are not consumed.
                return false;
        }
    }
}
