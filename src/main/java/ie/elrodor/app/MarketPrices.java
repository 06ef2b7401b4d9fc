package ie.elrodor.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saved market prices of one printing or sealed product, one series per venue. */
final class MarketPrices {
    /** The venues in the order of the comparison spinner's labels. */
    enum Venue {
        CM("Cardmarket", true), TCG("TCGplayer", false), CT("CardTrader", true);

        final String label;
        final boolean eur;

        Venue(String label, boolean eur) {
            this.label = label;
            this.eur = eur;
        }
    }

    static final class Series {
        final List<CardResult.PricePoint> points;
        final String measure;

        Series(List<CardResult.PricePoint> points, String measure) {
            this.points = points;
            this.measure = measure;
        }

        CardResult.PricePoint latest() {
            return points.isEmpty() ? null : points.get(points.size() - 1);
        }

        String latestMeasure() {
            return measure;
        }
    }

    private final Map<Venue, Series> series = new EnumMap<>(Venue.class);

    Series forVenue(Venue venue) {
        return series.get(venue);
    }

    /**
     * Reads {"CM": {"measure": "...", "points": [{"day": "2024-05-31", "amount": 1250}, ...]}, ...}
     * from /api/prices/ID.json. A venue the server has no prices from gets an empty series, so
     * it shows "No saved price"; forVenue gives null only before a load.
     */
    static MarketPrices fetch(String printingId) throws IOException {
        MarketPrices prices = new MarketPrices();
        try {
            JSONObject venues = new JSONObject(get("/api/prices/" + printingId + ".json"));
            for (Venue venue : Venue.values()) {
                JSONObject entry = venues.optJSONObject(venue.name());
                if (entry == null) {
                    prices.series.put(venue,
                        new Series(new ArrayList<>(), "No saved prices from " + venue.label + "."));
                    continue;
                }
                List<CardResult.PricePoint> points = new ArrayList<>();
                JSONArray list = entry.getJSONArray("points");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject point = list.getJSONObject(i);
                    points.add(new CardResult.PricePoint(point.getString("day"), point.getInt("amount")));
                }
                prices.series.put(venue, new Series(points, entry.getString("measure")));
            }
        } catch (JSONException | RuntimeException error) {
            // A date that does not parse counts as a bad reply, like bad JSON.
            throw new IOException("Invalid market prices", error);
        }
        return prices;
    }

    /** Reads {"CM": "https://...", ...} from /api/prices/ID/links.json; venues without a link are left out. */
    static Map<Venue, String> fetchLinks(String printingId) throws IOException, JSONException {
        JSONObject reply = new JSONObject(get("/api/prices/" + printingId + "/links.json"));
        Map<Venue, String> links = new EnumMap<>(Venue.class);
        for (Venue venue : Venue.values()) {
            if (reply.has(venue.name())) links.put(venue, reply.getString(venue.name()));
        }
        return links;
    }

    /**
     * The body of a GET on the server at BINDER_API as text; any status but 200 is an error. Set
     * prices and sealed products read through here too.
     */
    static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BINDER_API + path).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(7_000);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException(path + " returned " + status);
            return new String(BinderEditorActivity.readBytes(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
