/*
 * Draws one price series as dots, optionally joined by a line, with axes and labels, inside a
 * custom View. Every setter funnels into show, which copies the points, stores the currency and
 * the two display flags, writes the accessibility description and requests a redraw. onDraw then
 * scans the copy for its day and amount extremes, scales each point into the padded plot area and
 * labels the high and low amounts and the first and last days. The monthly flag only changes the
 * date pattern, which is shared by the description and the axis labels.
 */
package ie.elrodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A line chart of one price series. */
final class PriceChart extends View {
    /**
     * The paints are built once and styled in the constructor, so onDraw creates none; the label's
     * text size also sets the plot margins.
     */
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced wholesale by show; while empty, onDraw draws the axes alone.
     */
    private List<CardResult.PricePoint> points = new ArrayList<>();
    private String currency = "EUR";
    private boolean monthly;
    /** Window averages are drawn as dots alone: they overlap, so a line between them would mislead. */
    private boolean dotsOnly;

    PriceChart(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        axis.setColor(MainActivity.RULE);
        axis.setStrokeWidth(density);
        line.setColor(MainActivity.BLUE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * density);
        dot.setColor(MainActivity.INK);
        label.setColor(MainActivity.MUTED);
        label.setTextSize(11 * density);
    }

    /**
     * true gives "EUR", false gives "USD"; this path is never monthly and never dots-only.
     */
    void setSeries(List<CardResult.PricePoint> points, boolean eur, String label) {
        setSeries(points, eur ? "EUR" : "USD", label, false);
    }

    void setSeries(List<CardResult.PricePoint> points, String currency, String label, boolean monthly) {
        show(points, currency, label, monthly, false);
    }

    /**
     * The only caller that passes dotsOnly as true, so onDraw skips the connecting path.
     */
    void setWindowSeries(GradedPrices.Series series) {
        show(series.points, series.currency, series.label(), false, true);
    }

    private void show(List<CardResult.PricePoint> points, String currency, String title,
            boolean monthly, boolean dotsOnly) {
        // A copy, so later changes to the caller's list cannot reach a pending onDraw.
        this.points = new ArrayList<>(points);
        this.currency = currency;
        this.monthly = monthly;
        this.dotsOnly = dotsOnly;
        // The last point in list order, not the latest day: onDraw finds the real day range, but
        // the description trusts the order.
        CardResult.PricePoint latest = points.isEmpty() ? null : points.get(points.size() - 1);
        // The description carries what the drawing shows, for screen readers.
        setContentDescription(title + " price history, " + points.size()
            + (points.size() == 1 ? " point" : " points")
            + (latest == null ? "" : ", latest " + MainActivity.currencyMoney(latest.amountMinor, currency)
                + " on " + format(latest.day)));
        invalidate();
    }

    private String format(LocalDate day) {
        // A fixed UK locale keeps month names from following the device, giving "May 2024" when
        // monthly and "31 May 2024" otherwise.
        return day.format(DateTimeFormatter.ofPattern(monthly ? "MMM yyyy" : "d MMM yyyy", Locale.UK));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = label.getTextSize();
        // Margins scale with the text: at 22 px text the price labels get 99 px on the left and
        // the date labels 39.6 px below.
        float left = getPaddingLeft() + text * 4.5f;
        float top = getPaddingTop() + text;
        float right = getWidth() - getPaddingRight() - text;
        float bottom = getHeight() - getPaddingBottom() - text * 1.8f;
        canvas.drawLine(left, top, left, bottom, axis);
        canvas.drawLine(left, bottom, right, bottom, axis);
        // The axes are drawn even when there is nothing to plot or the view is too small for a
        // positive plot area.
        if (points.isEmpty() || right <= left || bottom <= top) return;
        // Seeded from the first point, then widened by the loop, so an unsorted list still gets
        // its true first and last day.
        long firstDay = points.get(0).day.toEpochDay();
        long lastDay = firstDay;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (CardResult.PricePoint point : points) {
            firstDay = Math.min(firstDay, point.day.toEpochDay());
            lastDay = Math.max(lastDay, point.day.toEpochDay());
            low = Math.min(low, point.amountMinor);
            high = Math.max(high, point.amountMinor);
        }
        // A single day or a flat price is drawn in the middle rather than divided by zero.
        float spanDays = Math.max(1, lastDay - firstDay);
        // With amounts 1000 and 2000 the span is 1000; when they are equal, the ternary below
        // places every point at mid-height instead.
        float spanAmount = Math.max(1, high - low);
        Path path = new Path();
        // The dot radius is 1.6 times the line width, e.g. 6.4 px at density 2.
        float radius = line.getStrokeWidth() * 1.6f;
        for (int i = 0; i < points.size(); i++) {
            CardResult.PricePoint point = points.get(i);
            // Days 100 to 110, a point on day 105, left 100 and right 300: x = 100 + 200 × 5 / 10
            // = 200.
            float x = lastDay == firstDay ? (left + right) / 2
                : left + (right - left) * (point.day.toEpochDay() - firstDay) / spanDays;
            // Screen y grows downward, so amounts are flipped: low 1000, high 2000, amount 1500,
            // top 20 and bottom 220 give y = 220 − 200 × 500 / 1000 = 120.
            float y = high == low ? (top + bottom) / 2
                : bottom - (bottom - top) * (point.amountMinor - low) / spanAmount;
            // The path joins points in list order, not day order.
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            canvas.drawCircle(x, y, radius, dot);
        }
        // The dots are drawn inside the loop, so the path is painted over them.
        if (!dotsOnly) canvas.drawPath(path, line);
        // setTextAlign changes the shared label paint, so each label sets its alignment again
        // before drawing.
        label.setTextAlign(Paint.Align.RIGHT);
        // The high price sits right-aligned half a text size left of the axis, with its baseline
        // half a text size below the top edge.
        canvas.drawText(MainActivity.currencyMoney(high, currency), left - text / 2, top + text / 2, label);
        canvas.drawText(MainActivity.currencyMoney(low, currency), left - text / 2, bottom, label);
        label.setTextAlign(Paint.Align.LEFT);
        // Both date labels share one baseline below the axis; the first is left-aligned at the
        // axis and the last is right-aligned at the right edge.
        canvas.drawText(format(LocalDate.ofEpochDay(firstDay)), left, bottom + text * 1.4f, label);
        label.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(format(LocalDate.ofEpochDay(lastDay)), right, bottom + text * 1.4f, label);
    }
}
