package ie.elrodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The brand word at the top of the home page. */
final class PackishWordmark extends View {
    private static final String WORD = "Packish";
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    PackishWordmark(Context context) {
        super(context);
        ink.setColor(MainActivity.INK);
        ink.setTypeface(MainActivity.DISPLAY);
        setContentDescription(WORD);
    }

    /** The word fills the height it is given, shrunk only when the width would cut it off. */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        ink.setTextSize(height * 0.62f);
        float measured = ink.measureText(WORD);
        if (measured > width && measured > 0) ink.setTextSize(ink.getTextSize() * width / measured);
        Paint.FontMetrics metrics = ink.getFontMetrics();
        float baseline = getPaddingTop() + (height - metrics.descent - metrics.ascent) / 2;
        canvas.drawText(WORD, getPaddingLeft(), baseline, ink);
    }
}
