/*
 * Tests the links between card views and the species screen. A full-art Umbreon card names each
 * species link. Following one opens that species' page of printings, and each printing starts a
 * card view, while a card with one species offers "See me". Another test reaches the species index
 * through the home page's More menu and checks its rows and the dex number a row passes on. A
 * third test asks for an unknown number. A local find polls the looper until matching text or
 * content descriptions appear.
 */
package ie.elrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PokedexTest {
    @Test public void cardViewLinkOpensSpeciesWhosePrintingsOpenTheCardView() throws Exception {
        // Umbreon 170/165 shows two species, so each link is named.
        Activity card = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_CARD_ID, "22789cd4-61fc-4120-80e5-a3cd02aa6a4e")
                .putExtra(MainActivity.EXTRA_CARD_NAME, "Umbreon")).setup().get();
        // find returns every match, and the first link is clicked.
        find(card, "See Umbreon in Pokédex").get(0).performClick();
        // Robolectric only records started intents, so the recorded one is fed into a new
        // PokedexActivity.
        Activity species = Robolectric.buildActivity(PokedexActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        find(species, "#0197");
        // Matching "Umbreon\n" keeps only printing rows, which put the name and the details on
        // separate lines. All three 012 printings list before 170.
        assertEquals(Arrays.asList("Umbreon\nPitch Black · 012/165 · Standard",
                "Umbreon\nPitch Black · 012/165 · Reverse Holo",
                "Umbreon\nPitch Black · 012/165 · Staff Stamp",
                "Umbreon\nPitch Black · 170/165 · Standard"), texts(find(species, "Umbreon\n")));
        find(species, "Umbreon\nPitch Black · 012/165 · Reverse Holo").get(0).performClick();
        Intent opened = shadowOf(species).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The reverse holo's id travels as the card extra.
        assertEquals("62228c4e-e8b0-4a14-9d40-f8ff0f59c576",
                opened.getStringExtra(MainActivity.EXTRA_CARD_ID));
        // That printing shows one species, so its card view offers "See me".
        find(Robolectric.buildActivity(MainActivity.class, opened).setup().get(),
                "See me in Pokédex");
    }

    @Test public void exploreListsEverySpeciesByNumber() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(home, "More").get(0).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The item is picked by title, so its position in the menu does not matter.
        for (int i = 0; i < more.getMenu().size(); i++) {
            MenuItem item = more.getMenu().getItem(i);
            if (item.getTitle().toString().equals("Explore")) {
                shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        Activity index = Robolectric.buildActivity(PokedexActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Each index row starts with "#0" because numbers are padded to four digits. The rows come
        // in dex order.
        List<View> rows = find(index, "#0");
        assertEquals(Arrays.asList("#0006  Charizard", "#0025  Pikachu", "#0094  Gengar",
                "#0133  Eevee", "#0197  Umbreon", "#0228  Houndour"), texts(rows));
        // Row 3 is Eevee, so 133 is the extra sent.
        rows.get(3).performClick();
        assertEquals(133, shadowOf(index).getNextStartedActivity().getIntExtra("dexNumber", 0));
    }

    @Test public void unknownNumberSaysSo() throws Exception {
        // An unknown number still opens the screen, which then names that number in its message.
        find(Robolectric.buildActivity(PokedexActivity.class,
                new Intent().putExtra("dexNumber", 9999)).setup().get(),
                "No Pokédex entry for #9999.");
    }

    /**
     * Visible views whose text or description contains the words, waiting up to about three
     * seconds for the activity's worker.
     */
    private static List<View> find(Activity activity, String words) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // Up to 300 tries with a 10 ms sleep after each miss give about three seconds.
        // findViewsWithText adds to found, so the first hit ends the loop.
        for (int i = 0; i < 300 && found.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            activity.getWindow().getDecorView().findViewsWithText(found, words,
                    View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (found.isEmpty()) Thread.sleep(10);
        }
        // Fails with the words as its message when nothing showed.
        assertFalse(words, found.isEmpty());
        return found;
    }

    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        // Casts each view to TextView, so callers must pass text views only.
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }
}
