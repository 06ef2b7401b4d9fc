/*
 * One offline Robolectric walk through the card view for a single printing, opened by card id and
 * name extras. With a fresh store, it checks the set and finish captions, the gallery intent,
 * collection and cart buttons whose captions carry the counts, the deal workspace intent, a finish
 * change through a dialog and the hand-off back to live scanning.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3 (offline part): card view details, gallery, collection, cart, finish, deal, scan again. */
@RunWith(RobolectricTestRunner.class)
public class CardViewTest {
    @Test
    public void cardViewAddsToCollectionAndCartAndChangesFinish() {
        CollectionStore store = freshStore();
        MainActivity view = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_CARD_ID, UMBREON)
                .putExtra(MainActivity.EXTRA_CARD_NAME, "Umbreon")).setup().get();
        find(view, "Pitch Black · 012/165");
        find(view, "English · Standard");
        tap(view, "Tap to enlarge");
        assertEquals(UMBREON, started(view).getStringExtra("printingId"));

        tap(view, "Add to collection");
        find(view, "Add to collection · 1 owned");
        tap(view, "Add to cart");
        // The cart button's caption changes with its count, so the second tap targets "1 in cart"
        // and expects "2 in cart".
        tap(view, "+ Cart · 1 in cart");
        find(view, "+ Cart · 2 in cart");
        assertEquals(1, store.quantity(UMBREON));
        // One collection copy and two cart copies are counted apart in the same store.
        assertEquals(2, store.cartQuantity(UMBREON));

        tap(view, "+ Add to deal");
        Intent deal = started(view);
        assertEquals("deals", deal.getStringExtra("workspaceScreen"));
        assertEquals(UMBREON, deal.getStringExtra("workspacePrinting"));

        tap(view, "Change finish");
        // After the finish becomes Staff Stamp, the collection caption loses its count, since no
        // copy of that finish is owned.
        choose(dialog("Umbreon · 012/165"), "Staff Stamp");
        find(view, "English · Staff Stamp");
        find(view, "Add to collection");

        tap(view, "Scan again");
        assertEquals(LiveScanActivity.class.getName(), started(view).getComponent().getClassName());
    }
}
