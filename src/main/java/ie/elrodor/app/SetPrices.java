package ie.elrodor.app;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The latest price of each printing of a set, as saved on the phone and refreshed live. */
final class SetPrices {
    private SetPrices() {}

    /**
     * The copy saved by the last refresh of this set, or null when there is none or it no longer
     * reads.
     */
    static Map<String, CardResult.PricePoint> cached(Context context, String setId) {
        String saved = context.getSharedPreferences("set_prices", Context.MODE_PRIVATE).getString(setId, null);
        if (saved == null) return null;
        try {
            return read(saved);
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Fetches {"PRINTING_ID": {"day": "2024-05-31", "amount": 1250}, ...} from
     * /api/set-prices/SET_ID.json and saves the text once it reads.
     */
    static Map<String, CardResult.PricePoint> refresh(Context context, String setId) throws IOException {
        String reply = MarketPrices.get("/api/set-prices/" + setId + ".json");
        Map<String, CardResult.PricePoint> prices;
        try {
            prices = read(reply);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Invalid set prices", error);
        }
        context.getSharedPreferences("set_prices", Context.MODE_PRIVATE).edit().putString(setId, reply).apply();
        return prices;
    }

    private static Map<String, CardResult.PricePoint> read(String json) throws JSONException {
        JSONObject prices = new JSONObject(json);
        Map<String, CardResult.PricePoint> latest = new LinkedHashMap<>();
        for (Iterator<String> ids = prices.keys(); ids.hasNext();) {
            String id = ids.next();
            JSONObject point = prices.getJSONObject(id);
            latest.put(id, new CardResult.PricePoint(point.getString("day"), point.getInt("amount")));
        }
        return latest;
    }
}
