/*
 * Checks SetPrices against the stub server. A copy stored in the "set_prices" shared preferences
 * shows in the set grid before the live refresh replaces it. refresh stores what cached later
 * returns, and a failed refresh stores nothing and leaves earlier copies as they were.
 */
package ie.elrodor.app;

import static ie.elrodor.app.MarketPricesTest.UMBREON;
import static ie.elrodor.app.MarketPricesTest.await;
import static ie.elrodor.app.MarketPricesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ie.elrodor.stub.StubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Set prices in the set view: the copy saved on the phone first, then the live refresh. */
@RunWith(RobolectricTestRunner.class)
public class SetPricesTest {
    /**
     * Set id shared with SealedTest through package access.
     */
    static final String PITCH_BLACK = "caec1283-ab6d-5995-b17e-9f3566e8cf6b";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test public void setViewShowsSavedPricesThenLiveOnes() throws Exception {
        // A copy saved by an earlier refresh.
        context.getSharedPreferences("set_prices", Context.MODE_PRIVATE).edit().putString(PITCH_BLACK,
            "{\"" + UMBREON + "\": {\"day\": \"2025-04-30\", \"amount\": 399}}").commit();
        // Only create() runs here, so start, resume and the live refresh's later work wait until
        // the test moves the activity on.
        ActivityController<MainActivity> opening = Robolectric.buildActivity(MainActivity.class, new Intent()
            .putExtra(MainActivity.EXTRA_SET_ID, PITCH_BLACK).putExtra(MainActivity.EXTRA_SET_NAME, "Pitch Black"))
            .create();
        // One main-thread task at a time: the grid's first rows are read before the task that
        // applies the live prices can run.
        ListView grid = await(() -> {
            shadowOf(Looper.getMainLooper()).runOneTask();
            return find(opening.get(), ListView.class, any -> true);
        });
        // getView builds the row at adapter position 1 directly, without waiting for layout.
        View firstRow = grid.getAdapter().getView(1, null, grid);
        // The saved amount 399 is in minor units and shows as €3.99, followed by the saved day.
        assertNotNull(find(firstRow, TextView.class, price -> price.getText().toString().equals("€3.99 · 30 Apr")));
        // Moving the activity on lets the live prices replace the saved ones; 465 minor units show
        // as €4.65.
        await(opening.start().resume().visible().get(), "€4.65 · 6 May");
    }

    @Test public void refreshSavesTheCopyThatCachedGivesAndAFailureKeepsIt() throws Exception {
        // Preferences start empty in each test, so nothing is cached for the set before the first
        // refresh.
        assertNull(SetPrices.cached(context, PITCH_BLACK));
        Map<String, CardResult.PricePoint> live = SetPrices.refresh(context, PITCH_BLACK);
        assertEquals(465, live.get(UMBREON).amountMinor);
        assertEquals(live.keySet(), SetPrices.cached(context, PITCH_BLACK).keySet());
        assertEquals("2025-05-06", SetPrices.cached(context, PITCH_BLACK).get(UMBREON).day.toString());
        String unknown = "00000000-0000-4000-8000-000000000000";
        // The unknown id makes refresh throw IOException.
        assertThrows(java.io.IOException.class, () -> SetPrices.refresh(context, unknown));
        assertNull(SetPrices.cached(context, unknown));
        // The failure neither stores anything for the unknown id nor touches the set already
        // saved.
        assertEquals(live.keySet(), SetPrices.cached(context, PITCH_BLACK).keySet());
    }
}
