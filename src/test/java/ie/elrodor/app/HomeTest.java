/*
 * Seeds the store with one Pikachu and opens the full-art Umbreon card view first, so that it is
 * remembered as recent. It then starts a fresh home page and checks the signed-out items and the
 * collection count. It also checks the intents from the Sets tab and the Cart button, and that
 * tapping the recent entry reopens that card.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher's home page with its search box and scanner panel, its collection count, its tabs and the recent cards. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeCountsTheCollectionAndReopensRecentCards() {
        freshStore().add(printing(PIKACHU));
        // This first card view is what puts Umbreon in the recent list that the second activity
        // reads.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_CARD_ID, UMBREON_FULL_ART)
                .putExtra(MainActivity.EXTRA_CARD_NAME, "Umbreon")).setup();

        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        find(home, "Sign in");
        find(home, "Open card scanner");
        find(home, "1 card saved");
        tap(home, "Sets");
        // Reading the intent here also clears it, so the Cart check below reads its own tap.
        assertEquals(EraActivity.class.getName(), started(home).getComponent().getClassName());
        press(home, "Cart");
        assertEquals(true, started(home).getBooleanExtra("cart", false));
        find(home, "Pick up where you left off");
        // The recent entry shows name and number, and the reopened card view then adds set and
        // rarity.
        tap(home, "Umbreon · 170/165  ›");
        find(home, "Pitch Black · 170/165");
        find(home, "Illustration Rare");
    }
}
