/*
 * Tests the card view's market prices, served by the stub server that each test first makes sure
 * is running. One test reads three venue quotes, the chart description per tab and the listing
 * link. Another opens a printing the server has no prices for, and a third drives the asking-price
 * check with good and bad entries. The static helpers open a card view from an id and name, poll
 * the main looper while background work finishes, and search the view tree depth first.
 * GradedPricesTest imports them.
 */
package ie.elrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ie.elrodor.stub.StubServer;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Market prices on the card view, served by the stub server; the other online tests use its helpers. */
@RunWith(RobolectricTestRunner.class)
public class MarketPricesTest {
    /**
     * GradedPricesTest opens this same standard Umbreon printing.
     */
    static final String UMBREON = "cd22667b-badb-4c7e-a275-25ca8e12a172";

    @Before public void server() throws IOException {
        StubServer.ensureStarted();
    }

    @Test public void cardViewShowsThreeVenueQuotesChartTabsAndListingLinks() throws Exception {
        MainActivity view = card(UMBREON, "Umbreon");
        // The Cardmarket quote is awaited, and the other two quotes are then read at once without
        // polling.
        await(view, "€4.65");
        assertNotNull(text(view, "$5.12"));
        assertNotNull(text(view, "€4.38"));
        // Any PriceChart matches, and the first one in the tree is taken.
        PriceChart chart = find(view, PriceChart.class, any -> true);
        // The description names the shown source, its point count and the latest value with its
        // day, with Cardmarket shown first.
        assertEquals("Cardmarket price history, 6 points, latest €4.65 on 6 May 2025", chart.getContentDescription());
        // Switching tab rewrites the same chart's description, so the reference taken earlier
        // stays valid.
        find(view, Button.class, tab -> tab.getText().toString().equals("TCGplayer")).performClick();
        assertEquals("TCGplayer price history, 4 points, latest $5.12 on 6 May 2025", chart.getContentDescription());
        ((View) await(view, "Listing filters").getParent()).performClick();
        // The started intent's query encodes name and number, with "/" as %2F and spaces as "+".
        assertEquals("https://www.cardtrader.com/en/pokemon/search?q=Umbreon+012%2F165&expansion=Pitch+Black",
            shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test public void aVenueTheServerHasNoPricesFromShowsNoSavedPrice() throws Exception {
        MainActivity view = card("22789cd4-61fc-4120-80e5-a3cd02aa6a4e", "Umbreon");
        // Once the fallback shows, no loading text may remain.
        await(view, "No saved price");
        assertNull(text(view, "Loading"));
        find(view, Button.class, tab -> tab.getText().toString().equals("CardTrader")).performClick();
        assertNotNull(text(view, "No saved prices from CardTrader."));
        // Selection 2 is a market without a saved reference. Idling lets the selection take effect
        // before typing.
        find(view, android.widget.Spinner.class, any -> true).setSelection(2);
        ShadowLooper.idleMainLooper();
        find(view, EditText.class, input -> String.valueOf(input.getContentDescription()).startsWith("Seller's"))
            .setText("5");
        assertNotNull(text(view, "No saved reference for this market."));
    }

    @Test public void askingPriceCheckTakesADecimalCommaAndRefusesBadPrices() throws Exception {
        MainActivity view = card(UMBREON, "Umbreon");
        await(view, "€4.65");
        EditText asking = find(view, EditText.class, input -> String.valueOf(input.getContentDescription()).startsWith("Seller's"));
        TextView verdict = text(view, "Enter a seller");
        // The comma is read as a decimal point: 5.58 − 4.65 = 0.93, and 0.93 / 4.65 = 20.0%.
        asking.setText("5,58");
        assertEquals("€0.93 above the reference · 20.0%\nCardmarket: €4.65 · 2025-05-06\n"
            + "Trend price. Confirm finish, condition and buying fees.", verdict.getText().toString());
        asking.setText("4.65");
        assertEquals("Matches the saved reference", verdict.getText().toString().split("\n")[0]);
        // A third decimal place is refused rather than rounded.
        asking.setText("4.651");
        assertEquals("Enter a price with up to two decimal places.", verdict.getText().toString());
        // This amount exceeds the accepted maximum, so the check asks for a smaller price.
        asking.setText("10000000.01");
        assertEquals("Enter a smaller price.", verdict.getText().toString());
    }

    static MainActivity card(String id, String name) {
        // Runs MainActivity through setup with the card extras. Prices load in the background, so
        // callers await their text.
        return Robolectric.buildActivity(MainActivity.class, new Intent()
            .putExtra(MainActivity.EXTRA_CARD_ID, id).putExtra(MainActivity.EXTRA_CARD_NAME, name)).setup().get();
    }

    /** Runs the main looper until found gives something, while the activity's workers fetch. */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        // 400 rounds with a 25 ms sleep add up to the ten seconds in the failure message, not
        // counting looper time.
        for (int i = 0; i < 400; i++) {
            // Idling first lets posted results reach the views before the probe reads them.
            ShadowLooper.idleMainLooper();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("Nothing came in ten seconds");
    }

    static TextView await(Activity activity, String text) throws InterruptedException {
        // Polls until some text view contains text, then returns it.
        return await(() -> text(activity, text));
    }

    /** The first text on screen that contains text. */
    static TextView text(Activity activity, String text) {
        return find(activity, TextView.class, view -> view.getText().toString().contains(text));
    }

    static <V extends View> V find(Activity activity, Class<V> type, Predicate<V> test) {
        // Searches from the decor view, so the whole window is covered.
        return find(activity.getWindow().getDecorView(), type, test);
    }

    static <V extends View> V find(View view, Class<V> type, Predicate<V> test) {
        // The view itself is tested before its children. This makes the search depth first in
        // pre-order, so the first match in layout order wins.
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        // null when nothing matches, which lets await keep polling.
        return null;
    }
}
