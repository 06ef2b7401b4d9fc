/*
 * Starts the collection screen and taps each bottom-bar item, checking the intent each one starts
 * and its extras. Tapping Collection on its own screen starts nothing. Each More menu item is
 * clicked in order, and the started component's short class name, plus any workspace or cart
 * extra, is matched against a list. Last, a card view that receives the earlier home intent goes
 * back to the home page.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 18: the bottom bar and its More menu reach every screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void bottomBarAndMoreMenuReachEveryScreen() {
        CollectionActivity collection = Robolectric.setupActivity(CollectionActivity.class);
        tap(collection, "Collection");
        // started returns null when no activity was started.
        assertNull(started(collection));
        tap(collection, "Home");
        Intent home = started(collection);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // This intent is kept and sent to a card view at the end.
        assertEquals(true, home.getBooleanExtra("openHome", false));
        tap(collection, "Scan");
        assertEquals(true, started(collection).getBooleanExtra("openScanner", false));
        tap(collection, "Deals");
        assertEquals("deals", started(collection).getStringExtra("workspaceScreen"));

        tap(collection, "More");
        // The latest popup is the one that More just opened.
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        String[] screens = {"EraActivity", "BinderEditorActivity", "BinderEditorActivity wishlists",
            "CollectionActivity cart", "AccountActivity", "PokedexActivity"};
        for (int i = 0; i < screens.length; i++) {
            // Invokes the listener directly, so the menu items must stay in the order of screens.
            shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(i));
            Intent next = started(collection);
            // A class in the app's package has a short name that starts with ".", which
            // substring(1) drops, giving for example "CollectionActivity cart".
            assertEquals(screens[i], (next.getComponent().getShortClassName().substring(1)
                    + (next.hasExtra("workspaceScreen") ? " " + next.getStringExtra("workspaceScreen") : "")
                    + (next.hasExtra("cart") ? " cart" : "")));
        }

        // Home on a card view brings back the home page.
        ActivityController<MainActivity> card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_CARD_ID, GENGAR)
                        .putExtra(MainActivity.EXTRA_CARD_NAME, "Gengar")).setup();
        find(card.get(), "Pitch Black · 094/165");
        // newIntent delivers the intent to the running card activity, so the same activity must
        // switch to the home page.
        card.newIntent(home);
        find(card.get(), "Open card scanner");
    }
}
