/*
 * A signature pad that keeps every touch stroke in one Path, drawn over a bitmap decoded from
 * saved PNG bytes. Each touch-down stamps a new UTC time and tells the listener to show it and
 * enable save and clear. Each lift encodes the view to PNG and passes the bytes to the listener.
 * The export and onDraw both go through drawSignature, so the PNG matches the screen except for
 * the date text, which only onDraw paints. clear resets strokes, image and date together.
 */
package com.solmevik.BRForms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad. Touch strokes are drawn as one path over an optional saved signature image, and
 * the result is handed out as PNG bytes. In read-only mode touches go on to the parent.
 */
public class SignatureView extends View {
    /**
     * Also used as the margin for the date text and as padding when sizing an export before
     * layout.
     */
    private static final float STROKE_WIDTH = 5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Decides whether getByteArrayImage encodes a new image or returns the saved bytes unchanged.
     */
    private boolean hasStrokes = false;
    private byte[] imageBytes;
    private Bitmap image;
    private boolean isReadOnly = false;
    private String signatureDate;
    private OnSignatureViewInteractionListener mListener;

    public interface OnSignatureViewInteractionListener {
        void setSignatureDateText(String ts);

        void setSignatureImage(byte[] imageData);

        void setClearButtonEnabled(boolean isEnabled);

        void setSaveButtonEnabled(boolean isEnabled);
    }

    public SignatureView(Context context, AttributeSet attrs, OnSignatureViewInteractionListener listener) {
        super(context, attrs);
        mListener = listener;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
        datePaint.setColor(Color.GRAY);
        // 20 is in pixels, so the date text looks smaller on dense screens.
        datePaint.setTextSize(20f);
    }

    public void setmListener(OnSignatureViewInteractionListener listener) {
        mListener = listener;
    }

    public void setIsReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public void setSignatureDate(String date) {
        signatureDate = date;
        invalidate();
    }

    /** Shows a saved PNG signature; new strokes are drawn over it. */
    public void setByteArrayImage(byte[] bytes) {
        imageBytes = bytes;
        // bytes must be non-null because its length is read. Bytes that do not decode leave image
        // null while imageBytes still holds them.
        image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        invalidate();
    }

    public void clear() {
        path.reset();
        hasStrokes = false;
        // The saved image is dropped too, so a later export is empty until new strokes are drawn.
        imageBytes = null;
        image = null;
        signatureDate = null;
        invalidate();
    }

    /** The signature as PNG bytes; an empty array when the view is blank. */
    public byte[] getByteArrayImage() {
        if (!hasStrokes) {
            // An untouched saved signature comes back byte for byte, with no re-encoding.
            return (imageBytes != null) ? imageBytes : new byte[0];
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: size the image to the saved signature and the strokes.
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The cast truncates. With the path's right edge at 120 and a 300-wide image, the
            // width is max(125, 300) = 300.
            width = (int) Math.max(bounds.right + STROKE_WIDTH, (image != null) ? image.getWidth() : 1);
            height = (int) Math.max(bounds.bottom + STROKE_WIDTH, (image != null) ? image.getHeight() : 1);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so white is painted first to give the PNG an
        // opaque background.
        canvas.drawColor(Color.WHITE);
        drawSignature(canvas, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Frees the pixel memory at once, since only the compressed bytes are kept.
        bitmap.recycle();
        return out.toByteArray();
    }

    private void drawSignature(Canvas canvas, int width, int height) {
        if (image != null) {
            // Fit the saved image into the view, keeping its shape.
            float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
            float left = (width - image.getWidth() * scale) / 2;
            float top = (height - image.getHeight() * scale) / 2;
            canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), null);
        }
        // Drawn after the image so that new strokes sit on top of the saved signature.
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSignature(canvas, getWidth(), getHeight());
        if (signatureDate != null && !signatureDate.isEmpty()) {
            // formatDateTime turns the stored UTC stamp into local text, placed at the left margin
            // with its baseline just above the bottom.
            canvas.drawText(CommonUtils.formatDateTime(getContext(), signatureDate), STROKE_WIDTH, getHeight() - STROKE_WIDTH, datePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isReadOnly) {
            // Returning false leaves the event to the parent, for example for scrolling.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new subpath, so separate strokes are not joined by a line.
                path.moveTo(x, y);
                hasStrokes = true;
                // The date is stamped again at the start of each stroke, so it ends up as the
                // start time of the last stroke.
                signatureDate = CommonUtils.getUTCTimeStamp();
                if (mListener != null) {
                    mListener.setSignatureDateText(signatureDate);
                    mListener.setSaveButtonEnabled(true);
                    mListener.setClearButtonEnabled(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched between move events are added too, keeping fast strokes smooth
                // rather than made of straight segments.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (mListener != null) {
                    // A full PNG encode runs on every lift, so the listener always holds the
                    // latest image.
                    mListener.setSignatureImage(getByteArrayImage());
                }
                break;
            default:
                // Other actions, such as cancel, are not consumed and do not trigger a redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
