package ie.elrodor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A sealed product of a set: its id, name and artwork address ("" when it has none). */
final class SealedProduct {
    final String id;
    final String name;
    /** A path on the server, such as /art/set/SET_ID/PRODUCT_ID.png, or "". */
    final String image;

    SealedProduct(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    /** Reads [{"id": "...", "name": "...", "image": "..."}, ...] from /api/sealed/SET_ID.json. */
    static List<SealedProduct> forSet(String setId) throws IOException {
        List<SealedProduct> products = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(MarketPrices.get("/api/sealed/" + setId + ".json"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject product = list.getJSONObject(i);
                products.add(new SealedProduct(product.getString("id"), product.getString("name"),
                    product.optString("image")));
            }
        } catch (JSONException error) {
            throw new IOException("Invalid sealed products", error);
        }
        return products;
    }

    /**
     * Downloads the artwork; a thumbnail is decoded at a quarter of the size. Null when the product
     * has no image or it does not decode.
     */
    Bitmap artwork(boolean thumbnail) throws IOException {
        if (image.isEmpty()) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BINDER_API + image).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Sealed artwork returned " + connection.getResponseCode());
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = thumbnail ? 4 : 1;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } finally {
            connection.disconnect();
        }
    }
}
