/*
 * Walks MainActivity's set view for a fresh collection store: the filter dialog's toggles, the
 * finish picker, find in set, and the set actions that mark visible cards owned and put them in
 * the cart. Each step is checked by the result count or label on screen, and the store's
 * quantities are checked at the end. The screen is 2000dp tall.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 8 (saved prices): the set grid, its filters and pickers, find in set and set actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SetViewTest {
    @Test
    public void setViewFiltersFindsAndActsOnVisibleCards() {
        // The store handle is kept to check the owned and cart quantities after the screen steps.
        CollectionStore store = freshStore();
        MainActivity set = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_SET_ID, PITCH_BLACK)
                .putExtra(MainActivity.EXTRA_SET_NAME, "Pitch Black")).setup().get();
        // Main set and beyond it, without foils or promos.
        find(set, "4 results");

        tap(set, "Filters");
        AlertDialog filters = dialog("Filter cards");
        // Each option is clicked by its first match in the dialog; with all three on, 9 results
        // show and the Filters label counts 3.
        for (String option : new String[] {"Master-set promos", "Extra promos", "Holos & reverse holos"}) {
            all(filters.getWindow().getDecorView(), option).get(0).performClick();
        }
        button(filters, DialogInterface.BUTTON_POSITIVE);
        find(set, "9 results");
        find(set, "Master promos · Extra promos · Holos/reverses");

        tap(set, "Filters · 3");
        // The neutral button leads to "Narrow it down", where the finish picker is chosen.
        button(dialog("Filter cards"), DialogInterface.BUTTON_NEUTRAL);
        choose(dialog("Narrow it down"), "Finish · All");
        choose(dialog("Filter by finish"), "Reverse Holo");
        find(set, "2 results");

        // A partial name with a number without leading zeros, "PIKA 25", narrows the two reverse
        // holos to one.
        type(set.getWindow().getDecorView(), "Find in this set", "PIKA 25");
        tap(set, "Find");
        find(set, "1 result");
        press(set, "Set actions");
        // The action's count follows the visible cards, here 1.
        choose(dialog("Set actions"), "Mark 1 visible printings owned");
        assertEquals("Added 1 to your collection.", ShadowToast.getTextOfLatestToast());
        // Each tap adds one copy: 1 becomes 2, and removing one brings it back to 1.
        tap(set, "+ 1 owned");
        find(set, "+ 2 owned");
        press(set, "Remove one copy of Pikachu · Reverse Holo");
        find(set, "+ 1 owned");
        press(set, "Set actions");
        choose(dialog("Set actions"), "Visible to cart · 1 printings");
        find(set, "+ Cart · 1 in cart");
        press(set, "Set actions");
        choose(dialog("Set actions"), "View cart");
        // View cart starts an activity whose intent carries the boolean extra "cart" set to true.
        assertEquals(true, started(set).getBooleanExtra("cart", false));
        assertEquals(1, store.quantity(PIKACHU_REVERSE));
        // After the add, tap and removal, one copy is owned, and one is in the cart.
        assertEquals(1, store.cartQuantity(PIKACHU_REVERSE));
    }
}
