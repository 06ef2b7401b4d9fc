package ie.elrodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Card artwork: packaged images by printing id, and remote art from the server. */
final class CardArtwork {
    /** Printing ids are lowercase UUIDs. */
    private static final Pattern ID = Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");

    /** Remote art downloads, a few at a time, apart from each screen's own worker. */
    private static final ExecutorService REMOTE = Executors.newFixedThreadPool(3);

    private CardArtwork() {}

    static boolean validId(String printingId) {
        return printingId != null && ID.matcher(printingId).matches();
    }

    /**
     * Decodes the packaged image at 1/sample of its size; null when the printing has none.
     */
    static Bitmap load(Context context, String printingId, int sample) {
        if (!validId(printingId)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream input = context.getAssets().open("cards/pitch-black/" + printingId + ".img")) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException missing) {
            return null;
        }
    }

    /** Fetches the remote art in the background and shows it in image once it arrives. */
    static void loadRemote(ImageView image, String printingId, int sample) {
        fetch(image.getContext(), printingId, sample, () -> true, bitmap -> {
            if (bitmap != null) image.setImageBitmap(bitmap);
        });
    }

    /**
     * Decodes the printing's remote art at 1/sample of its size on a background thread and hands
     * it, or null when it can't be had, to done on the UI thread. stillWanted is asked before the
     * download and again before done; once it says no, nothing more happens.
     */
    static void fetch(Context context, String printingId, int sample, BooleanSupplier stillWanted,
            Consumer<Bitmap> done) {
        Handler ui = new Handler(context.getMainLooper());
        REMOTE.execute(() -> {
            if (!stillWanted.getAsBoolean()) return;
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = connectRemote(printingId);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException missing) {
                // Reported as null: the callers show their "unavailable" state.
            }
            Bitmap result = bitmap;
            ui.post(() -> {
                if (stillWanted.getAsBoolean()) done.accept(result);
            });
        });
    }

    /**
     * An open connection to /api/art/ID.png that answered 200; the caller reads and disconnects
     * it. Any other answer is an IOException.
     */
    static HttpURLConnection connectRemote(String printingId) throws IOException {
        if (!validId(printingId)) throw new IOException("Invalid printing id");
        HttpURLConnection connection = (HttpURLConnection) new URL(
            BuildConfig.BINDER_API + "/api/art/" + printingId + ".png").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Remote artwork returned " + status);
        } catch (IOException failure) {
            connection.disconnect();
            throw failure;
        }
        return connection;
    }
}
