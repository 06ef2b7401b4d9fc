/*
 * Downloads graded-price history for one printing from the binder API as tab-separated rows and
 * turns it into series grouped by grade. fetch treats 404 as no data and any other non-200 status
 * as an error, and hands the body to parse. parse groups rows by grade, source, currency and
 * precision into Series, keeping grades and series in first-seen order. One malformed row fails
 * the whole parse with an IOException. Window rows become WindowObservation objects and are sorted
 * before their points are added.
 */
package ie.elrodor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GradedPrices {
    private GradedPrices() {}

    static Map<String, List<Series>> fetch(String printing) throws IOException {
        Map<String, List<Series>> grades = new LinkedHashMap<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BINDER_API + "/api/graded-prices/" + printing + ".tsv?format=2").openConnection();
        // Connecting may take up to 5 seconds, and each read may wait up to 7 seconds.
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(7_000);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return grades;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Graded prices returned " + status);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return parse(input);
            }
        } finally {
            // Runs on every exit, including the early 404 return and a parse failure.
            connection.disconnect();
        }
    }

    static Map<String, List<Series>> parse(BufferedReader input) throws IOException {
        Map<String, List<Series>> grades = new LinkedHashMap<>();
        Map<String, Series> groups = new LinkedHashMap<>();
        try {
            for (String line; (line = input.readLine()) != null;) {
                // A limit of -1 keeps trailing empty fields, so the field count reflects every tab
                // in the line.
                String[] field = line.split("\t", -1);
                boolean window = field.length == 11 && field[3].equals("window");
                // A valid row is either 11 fields with precision "window" or 7 fields with day,
                // month or guide, and in both cases field 2 must be one of the five listed
                // currencies. The 7-field check short-circuits before field 2 is read on a short
                // line.
                if (!window && (field.length != 7 || !field[3].matches("day|month|guide")) || !field[2].matches("EUR|USD|GBP|CAD|AUD")) {
                    throw new IOException("Invalid graded-price observation");
                }
                // Grade, source, currency and precision together identify a series.
                String key = String.join("\t", field[0], field[1], field[2], field[3]);
                Series series = groups.get(key);
                if (series == null) {
                    series = new Series(field[1], field[2], field[3]);
                    groups.put(key, series);
                    grades.computeIfAbsent(field[0], ignored -> new ArrayList<>()).add(series);
                }
                if (window) {
                    series.windows.add(new WindowObservation(field));
                    // A window series always reports a latestCount of 0; for other series each row
                    // overwrites it, so the last row's count wins.
                    series.latestCount = 0;
                } else {
                    series.points.add(new CardResult.PricePoint(field[4], Integer.parseInt(field[5])));
                    series.latestCount = Integer.parseInt(field[6]);
                }
            }
            for (Series series : groups.values()) {
                if (!series.precision.equals("window")) continue;
                // Window rows are sorted by day, then listing id, then the raw last-sold string,
                // before becoming points; other series keep file order.
                series.windows.sort(Comparator.comparing((WindowObservation value) -> value.point.day)
                        .thenComparing(value -> value.listingId)
                        .thenComparing(value -> value.lastSoldAt));
                for (WindowObservation value : series.windows) series.points.add(value.point);
            }
            return grades;
        } catch (IllegalArgumentException | DateTimeException error) {
            throw new IOException("Invalid graded-price observation", error);
        }
    }

    static final class Series {
        final String source;
        final String currency;
        final String precision;
        final List<CardResult.PricePoint> points = new ArrayList<>();
        final List<WindowObservation> windows = new ArrayList<>();
        int latestCount;

        Series(String source, String currency, String precision) {
            this.source = source;
            this.currency = currency;
            this.precision = precision;
        }

        /**
         * For example source "S", currency "EUR" and window precision give "S (EUR) · window
         * averages".
         */
        String label() {
            return source + " (" + currency + ")"
                    + (precision.equals("window") ? " · window averages" : "");
        }
    }

    static final class WindowObservation {
        final CardResult.PricePoint point;
        final LocalDate start;
        final LocalDate end;
        final String listingId;
        final String lastSoldAt;

        /**
         * Fields 7 and 8 must be ISO dates and field 10 an offset date-time. That last parse only
         * validates, and its result is discarded. The row is rejected unless start ≤ end, the
         * point's day lies within start..end inclusive, the listing id is all digits and the
         * amount is not negative.
         */
        WindowObservation(String[] field) {
            point = new CardResult.PricePoint(field[4], Integer.parseInt(field[5]));
            start = LocalDate.parse(field[7]);
            end = LocalDate.parse(field[8]);
            listingId = field[9];
            lastSoldAt = field[10];
            OffsetDateTime.parse(lastSoldAt);
            if (end.isBefore(start) || point.day.isBefore(start)
                    || point.day.isAfter(end) || !listingId.matches("[0-9]+")
                    || point.amountMinor < 0) {
                throw new IllegalArgumentException("Invalid window observation");
            }
        }

        String detail() {
            return "Provider-reported window average: " + start + " to " + end
                    + "\nLast-sold date anchor: " + point.day
                    + "\nListing: " + listingId
                    + "\nOriginal last-sold timestamp: " + lastSoldAt
                    + "\nNot an individual transaction. Overlapping windows are not independent sales.";
        }
    }
}
