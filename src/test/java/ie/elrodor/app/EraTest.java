/*
 * Opens the era catalogue and checks its period labels, including the plural and singular texts
 * for missing release dates. Tapping Scarlet Sky expands an in-place summary for a set with no
 * singles. That summary's Sealed button starts an intent carrying the set id and name, and the
 * back link hides the summary again. Tapping Pitch Black starts an intent carrying the set extras.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: the era catalogue, an unconnected set's summary and a connected set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EraTest {
    @Test
    public void erasShowPeriodsSummariesAndOpenConnectedSets() {
        EraActivity eras = Robolectric.setupActivity(EraActivity.class);
        find(eras, "1999");
        find(eras, "2023–2025");
        find(eras, "Release dates unavailable");
        find(eras, "Release date unavailable");

        tap(eras, "Scarlet Sky");
        find(eras, "11 Aug 2023");
        find(eras, "198 catalogue cards");
        find(eras, "No singles are available for this set yet.");
        tap(eras, "Sealed");
        // started pops the next intent the shadow activity recorded, so each call reads the intent
        // of the latest tap.
        Intent sealed = started(eras);
        assertEquals("3fb29f91-b8cd-4651-a2d6-197c73dd2586", sealed.getStringExtra("sealedSet"));
        assertEquals("Scarlet Sky", sealed.getStringExtra("sealedName"));
        tap(eras, "‹  Catalogue");
        // all counts only visible text views, so an empty list shows the summary text is no longer
        // shown.
        assertEquals(0, all(eras.getWindow().getDecorView(), "198 catalogue cards").size());

        tap(eras, "Pitch Black");
        Intent set = started(eras);
        assertEquals(PITCH_BLACK, set.getStringExtra(MainActivity.EXTRA_SET_ID));
        assertEquals("Pitch Black", set.getStringExtra(MainActivity.EXTRA_SET_NAME));
    }
}
