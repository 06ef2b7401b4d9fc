/*
 * Tests the card view's graded prices panel against the stub server, reusing MarketPricesTest's
 * looper-polling helpers. It also tests GradedPrices.parse on tab-separated text. The panel test
 * picks grades and sources through list dialogs and reads one window's details. A printing without
 * graded data shows a fallback line. The parse test checks that shuffled window lines come out
 * sorted, then appends one bad line at a time and expects the whole parse to throw.
 */
package ie.elrodor.app;

import static ie.elrodor.app.MarketPricesTest.await;
import static ie.elrodor.app.MarketPricesTest.card;
import static ie.elrodor.app.MarketPricesTest.find;
import static ie.elrodor.app.MarketPricesTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import ie.elrodor.stub.StubServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The graded prices panel of the card view, and the rules of the lines it reads. */
@RunWith(RobolectricTestRunner.class)
public class GradedPricesTest {
    /**
     * The card views below fetch from the stub server, so it must be running before each test
     * opens one.
     */
    @Before public void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test public void panelPicksGradesAndSourcesAndShowsWindowDetails() throws Exception {
        MainActivity view = card(MarketPricesTest.UMBREON, "Umbreon");
        await(() -> button(view, "Graded prices")).performClick();
        // Waiting on the grade button means the panel has loaded before its price is read.
        Button grade = await(() -> button(view, "Grade · PSA 10"));
        // The latest window after sorting by day, then listing id.
        assertNotNull(text(view, "$52.00"));
        // The label counts the windows of the current series, three here.
        button(view, "View window details (3)").performClick();
        // Items are listed oldest first. The two 2025-04-28 windows tie on day and order by
        // listing id, so 310001 comes last and matches the $52.00 shown.
        assertArrayEquals(new String[] { "2025-04-20 · $49.50 · listing 310002",
            "2025-04-28 · $51.00 · listing 309999", "2025-04-28 · $52.00 · listing 310001" },
            shadowOf(dialog()).getItems());
        // Item 2 is that latest window, and its message names the listing.
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Listing: 310001"));
        button(view, "Sold listings (USD) · window averages").performClick();
        // The source at item 1 has only a saved guide estimate, so the panel shows the no-history
        // text.
        shadowOf(dialog()).clickOnItem(1);
        assertNotNull(text(view, "Saved guide estimate. No price history from this source."));
        button(view, "Price guide (USD)").performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertNotNull(text(view, "Apr 2025 · 2 sales"));
        // grade still refers to the same button, so the label check after the choice shows that
        // the button itself is relabelled.
        grade.performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Grade · CGC 9.5", grade.getText().toString());
        assertNotNull(text(view, "4 May 2025 · 3 listings"));

        // This Pikachu printing has no graded lines on the stub server.
        MainActivity without = card("77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7", "Pikachu");
        await(() -> button(without, "Graded prices")).performClick();
        await(without, "No saved graded prices for this printing.");
    }

    @Test public void parseSortsWindowsAndRejectsTheWholeResponseForOneBadLine() throws IOException {
        // Three April windows arrive out of order, plus one PSA 10 guide line whose count column
        // is 3.
        String good = window("2025-04-20", "500", "9") + window("2025-04-10", "400", "99")
            + window("2025-04-20", "450", "12") + "PSA 10\tGuide\tEUR\tguide\t2025-05-01\t700\t3\n";
        // In this grade's list the sold window series comes first and the guide series second.
        List<GradedPrices.Series> psa = parse(good).get("PSA 10");
        // Same day: listing ids compare as text, so "12" comes before "9".
        assertEquals(400, psa.get(0).points.get(0).amountMinor);
        assertEquals(450, psa.get(0).points.get(1).amountMinor);
        assertEquals(500, psa.get(0).points.get(2).amountMinor);
        // latestCount is taken from the guide line's count column.
        assertEquals(3, psa.get(1).latestCount);
        // Each case breaks one rule: an empty line, an unknown currency, an unknown period, a
        // comma in the amount, a day outside the April window, a non-numeric listing, a negative
        // amount, and an unknown currency on a window line.
        for (String bad : new String[] { "\n", "PSA 10\tGuide\tXYZ\tguide\t2025-05-01\t700\t3\n",
                "PSA 10\tGuide\tEUR\tweek\t2025-05-01\t700\t3\n", "PSA 10\tGuide\tEUR\tday\t2025-05-01\t7,00\t3\n",
                window("2025-05-02", "500", "9"), window("2025-04-20", "500", "x9"),
                window("2025-04-20", "-1", "9"), window("2025-04-20", "500", "9").replace("USD", "XYZ") }) {
            // Each bad line is appended after valid lines, so a single bad line must fail the
            // whole parse and no partial map is returned.
            assertThrows(bad, IOException.class, () -> parse(good + bad));
        }
    }

    /** A window line for April 2025. */
    private static String window(String day, String amount, String listing) {
        // The window is fixed to 2025-04-01 through 2025-04-30, so a day outside it makes the line
        // bad, and the timestamp reuses the day.
        return "PSA 10\tSold\tUSD\twindow\t" + day + "\t" + amount + "\t0\t2025-04-01\t2025-04-30\t" + listing
            + "\t" + day + "T10:00:00Z\n";
    }

    private static Map<String, List<GradedPrices.Series>> parse(String tsv) throws IOException {
        // Wraps the text in a reader, since GradedPrices.parse reads lines from a BufferedReader.
        return GradedPrices.parse(new BufferedReader(new StringReader(tsv)));
    }

    private static Button button(MainActivity view, String label) {
        // Needs an exact label match and returns the first button in tree order. It returns null
        // when no button matches, which lets await keep polling.
        return find(view, Button.class, button -> button.getText().toString().equals(label));
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, which each click that opens a list replaces.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
