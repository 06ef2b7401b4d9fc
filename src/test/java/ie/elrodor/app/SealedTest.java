/*
 * Opens MainActivity straight on a set's sealed products through its EXTRA_SEALED_SET and
 * EXTRA_SEALED_NAME extras, against the stub server, and uses MarketPricesTest's await, find and
 * text helpers to wait for and read the screen. One test opens a product from the list and checks
 * its prices and full-size artwork; the other checks the load error with its retry and the message
 * for a set without products.
 */
package ie.elrodor.app;

import static ie.elrodor.app.MarketPricesTest.await;
import static ie.elrodor.app.MarketPricesTest.find;
import static ie.elrodor.app.MarketPricesTest.text;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ie.elrodor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sealed products of a set: the list, a product page, and a list that can't be had. */
@RunWith(RobolectricTestRunner.class)
public class SealedTest {
    @Before public void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test public void listOpensAProductWithItsArtworkAndMarketPrices() throws Exception {
        MainActivity view = sealed(SetPricesTest.PITCH_BLACK, "Pitch Black");
        await(view, "3 sealed products");
        // The product tile is found by its content description, which must equal the product's
        // name exactly.
        find(view, LinearLayout.class, tile -> "Pitch Black Booster Box".equals(tile.getContentDescription())).performClick();
        await(view, "€159.90");
        assertNotNull(text(view, "$176.50"));
        assertNotNull(text(view, "€153.80"));
        // The full-size artwork (320 pixels wide), not the list's quarter-size thumbnail.
        await(() -> find(view, ImageView.class, image -> image.getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320));
    }

    @Test public void failureOffersTryAgainAndASetWithoutProductsSaysSo() throws Exception {
        // The server knows no set by this id and answers 404.
        MainActivity view = sealed("00000000-0000-4000-8000-000000000000", "Lost set");
        await(view, "Could not load sealed products.");
        // Try again must show the loading text at once, before any wait, and then the same error,
        // since the id still fails.
        find(view, Button.class, button -> button.getText().toString().equals("Try again")).performClick();
        assertNotNull(text(view, "Loading sealed products…"));
        await(view, "Could not load sealed products.");
        // A set the server knows but that has no sealed products gets its own message, not the
        // error.
        await(sealed("3fb29f91-b8cd-4651-a2d6-197c73dd2586", "Scarlet Sky"),
            "No sealed products are available for this set yet.");
    }

    /**
     * setup() runs create, start, resume and visible, so loading has begun when the activity is
     * returned.
     */
    private static MainActivity sealed(String setId, String name) {
        return Robolectric.buildActivity(MainActivity.class, new Intent()
            .putExtra(MainActivity.EXTRA_SEALED_SET, setId).putExtra(MainActivity.EXTRA_SEALED_NAME, name)).setup().get();
    }
}
