/*
 * Tests the Cardmarket Wants List export from the OfflineUi fixtures. The first test feeds seven
 * entries to CardmarketExport.show and checks the summary and the named list: entries of the same
 * card merge, and staff promos, printings without an identity and quantities over the import limit
 * are withheld. The second saves a 301-line list in the store, opens it through showSaved and
 * copies single batches of at most 150 lines to the clipboard.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Cardmarket Wants List snapshot: merged identities, withheld rows, limits and batches. */
@RunWith(RobolectricTestRunner.class)
public class CardmarketExportTest {
    @Test
    public void snapshotMergesIdentitiesAndWithholdsWhatCannotBeImported() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Pikachu 2 and 1 merge into one 3x line. Umbreon 600,000 and 500,000 merge to 1,100,000
        // and are withheld as a combined total. Gengar 1,000,001 fails alone. Staff Stamp and
        // Houndour are withheld for their own reasons, giving 1 line and 4 withheld.
        CardmarketExport.show(host, Arrays.asList(
                entry(UMBREON, "Umbreon", "Standard", 600_000),
                entry(UMBREON_REVERSE, "Umbreon", "Reverse Holo", 500_000),
                entry(PIKACHU, "Pikachu", "Standard", 2),
                entry(PIKACHU_REVERSE, "Pikachu", "Reverse Holo", 1),
                entry(UMBREON_STAFF, "Umbreon", "Staff Stamp", 1),
                entry(HOUNDOUR, "Houndour", "Standard", 1),
                entry(GENGAR, "Gengar", "Holo", 1_000_001)));
        AlertDialog export = dialog("Name your Wants List");
        assertEquals("1 Cardmarket import lines · 4 withheld. All selected printings are saved.",
                message(export));
        button(export, DialogInterface.BUTTON_POSITIVE);
        // The list dialog's title carries today's date, so the expected title is built with
        // LocalDate.now().
        String listed = message(dialog("Cardmarket " + java.time.LocalDate.now()));
        assertEquals("1 Wants List lines · 4 withheld.\n"
                + "Foil, language and condition preferences are set in Cardmarket after pasting.\n\n"
                + "3x Pikachu [Thunder Jolt | Quick Spark] (Pitch Black)\n\n"
                + "Withheld from export\n"
                + "Umbreon · 012/165 · Staff Stamp\nStaff promos are not sold on Cardmarket.\n\n"
                + "Houndour · 101/165 · Standard\nNo saved Cardmarket identity.\n\n"
                + "Gengar · 094/165 · Holo\nQuantity exceeds the import limit.\n\n"
                + "Umbreon [Moonlit Fang | Dark Pulse] (Pitch Black)\nCombined quantity exceeds the import limit.",
                listed);
    }

    @Test
    public void longListsAreCopiedInBatchesOf150() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        CollectionStore store = freshStore();
        JSONArray lines = new JSONArray();
        for (int i = 1; i <= 301; i++) lines.put(i + "x Card " + i);
        store.saveCardmarketList("Big", new JSONObject().put("lines", lines).toString());
        CardmarketExport.showSaved(host, store);
        choose(dialog("Cardmarket lists"), "Big");
        button(dialog("Big"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog batches = dialog("Cardmarket allows 150 lines per list");
        choose(batches, "Batch 3");
        assertEquals("301x Card 301", copied(host));
        // The list dialog is opened again, since a batch choice closes it.
        button(dialog("Big"), DialogInterface.BUTTON_POSITIVE);
        choose(dialog("Cardmarket allows 150 lines per list"), "Batch 2");
        String[] second = copied(host).split("\n");
        assertEquals(150, second.length);
        assertEquals("151x Card 151", second[0]);
    }

    /**
     * Set, number and language come from the fixture printing; only the name, finish and quantity
     * are supplied.
     */
    private static CollectionStore.Entry entry(String id, String name, String finish, int quantity) {
        CardResult card = printing(id);
        return new CollectionStore.Entry(id, name, card.set, card.number, card.language, finish, quantity);
    }

    /**
     * Reads the text of the first item of the clipboard's primary clip.
     */
    private static String copied(Activity host) {
        return host.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
