/*
 * One signed-out cart test: four adds over three printings, export under a name (a blank name is
 * refused), copying the list, then reopening, deleting it and emptying the cart. Two Umbreon
 * copies and one Reverse Holo merge into one 3x line, and Houndour is withheld for lacking a
 * Cardmarket identity. The h2000dp qualifier gives the activity 2000 dp of screen height.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Job 11: the signed-out cart, its Cardmarket export and the saved lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CartTest {
    @Test
    public void cartExportsNamedListsThenOpensDeletesAndEmpties() {
        CollectionStore store = freshStore();
        for (String id : new String[] {UMBREON, UMBREON, UMBREON_REVERSE, HOUNDOUR}) {
            store.addToCart(printing(id));
        }
        CollectionActivity cart = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra("cart", true)).setup().get();
        // Two Umbreon, one Reverse Holo and one Houndour make 4 copies over 3 printings.
        find(cart, "4 copies · 3 printings");

        tap(cart, "Export to Cardmarket");
        AlertDialog export = dialog("Name your Wants List");
        assertEquals("1 Cardmarket import lines · 1 withheld. All selected printings are saved.",
                message(export));
        EditText name = (EditText) Shadows.shadowOf(export).getView();
        // A name of spaces alone is refused with an error, and the dialog stays open.
        name.setText("  ");
        button(export, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a name", name.getError());
        assertTrue(export.isShowing());
        name.setText("Trade night");
        button(export, DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = dialog("Trade night");
        assertTrue(message(list), message(list).contains(
                "\n\n3x Umbreon [Moonlit Fang | Dark Pulse] (Pitch Black)\n\nWithheld from export\n"
                + "Houndour · 101/165 · Standard\nNo saved Cardmarket identity."));
        button(list, DialogInterface.BUTTON_POSITIVE);
        // Only the importable line is copied; the withheld text stays in the dialog.
        assertEquals("3x Umbreon [Moonlit Fang | Dark Pulse] (Pitch Black)",
                cart.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        tap(cart, "Cardmarket lists");
        choose(dialog("Cardmarket lists"), "Trade night");
        button(dialog("Trade night"), DialogInterface.BUTTON_NEUTRAL);
        button(dialog("Delete Trade night?"), DialogInterface.BUTTON_POSITIVE);
        // Once the only list is deleted, the list dialog shows its empty message.
        assertEquals("Export your cart to save your first Wants List.", message(dialog("Cardmarket lists")));

        tap(cart, "Empty cart");
        find(cart, "Add cards from Set view or Card view to start your cart.");
    }
}
