/*
 * Tests the collection screen with no account signed in. A freshly emptied store gets one Umbreon
 * and two Pikachu copies before the activity starts. The test checks the totals line and one row's
 * set and number. It then adds and removes copies through each row's content-described buttons
 * until the empty-state message shows.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 10: the signed-out collection, its rows with + and −, totals and empty state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CollectionTest {
    @Test
    public void rowsChangeQuantitiesUntilTheCollectionIsEmpty() {
        // The store must be emptied before the activity starts, so that the screen reads this
        // test's store and not one cached by an earlier test.
        CollectionStore store = freshStore();
        store.add(printing(UMBREON));
        store.add(printing(PIKACHU));
        store.add(printing(PIKACHU));
        // The store already holds three copies of two printings, so the totals line below reads 3
        // and 2.
        CollectionActivity collection = Robolectric.setupActivity(CollectionActivity.class);
        find(collection, "3 copies · 2 printings");
        find(collection, "Pitch Black · 012/165");
        press(collection, "Add one copy of Umbreon · Standard");
        find(collection, "4 copies · 2 printings");
        press(collection, "Remove one copy of Umbreon · Standard");
        press(collection, "Remove one copy of Umbreon · Standard");
        // Umbreon went from 1 to 2 and then to 0 copies, so its row is gone and only the two
        // Pikachu copies of one printing remain.
        find(collection, "2 copies · 1 printing");
        press(collection, "Remove one copy of Pikachu · Standard");
        press(collection, "Remove one copy of Pikachu · Standard");
        find(collection, "Add cards from Set view or Card view to start your collection.");
    }
}
