/*
 * Runs card search from MainActivity's home screen with OfflineUi's helpers: a blank query, a
 * miss, a name with two printings that goes through the "Matching cards" list and a finish
 * chooser, and a number with a single printing that opens at once.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertArrayEquals;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 2: search by name or number, its messages, "Matching cards" and the finish choice. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchAnswersEmptyMissingSeveralAndSingleHits() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        View root = home.getWindow().getDecorView();
        press(home, "Search cards");
        find(home, "Enter a card name or number.");
        // The padded "  zzz " is not treated as blank: it gets "No matching cards." rather than
        // the prompt.
        type(root, "Search name or card number", "  zzz ");
        press(home, "Search cards");
        find(home, "No matching cards.");

        type(root, "Search name or card number", "pikachu");
        press(home, "Search cards");
        AlertDialog matches = dialog("Matching cards");
        // Each item reads "name · number", then on a second line "set · language", in this order.
        assertArrayEquals(new CharSequence[] {
            "Pikachu · 025/165\nPitch Black · English", "Pikachu · 045/198\nScarlet Sky · English"
        }, Shadows.shadowOf(matches).getItems());
        choose(matches, "Pikachu · 025/165\nPitch Black · English");
        // The printing's own dialog offers the finishes; the one picked is shown with the language
        // on the card page.
        choose(dialog("Pikachu · 025/165"), "Reverse Holo");
        find(home, "Pitch Black · 025/165");
        find(home, "English · Reverse Holo");

        // One printing opens straight away; it has no art of either kind.
        tap(home, "‹  Search");
        // The decor view is fetched again after going back, so the query is typed into the search
        // field now on screen.
        type(home.getWindow().getDecorView(), "Search name or card number", "101/165");
        press(home, "Search cards");
        find(home, "Houndour");
        find(home, "Image unavailable");
    }
}
