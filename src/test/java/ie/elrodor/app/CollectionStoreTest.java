/*
 * Tests CollectionStore's counting rules directly, without screens. The first test checks that add
 * and addToCart return running counts, that decrements stop at zero and remove the row, that cart
 * counts are separate, and that a signed-out store queues nothing. The second uses a named account
 * store, so each change becomes an outbox op.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the collection and cart rest on. */
@RunWith(RobolectricTestRunner.class)
public class CollectionStoreTest {
    @Test
    public void quantitiesCountUpAndTheLastCopyRemovesTheRow() throws Exception {
        CollectionStore store = freshStore();
        CardResult umbreon = printing(UMBREON);
        assertEquals(1, store.add(umbreon));
        assertEquals(2, store.add(umbreon));
        assertEquals(1, store.addToCart(umbreon));
        // A third decrement, after the count reaches 0, leaves it at 0, and the cart copy is
        // untouched.
        store.changeQuantity(UMBREON, false, false);
        assertEquals(1, store.quantity(UMBREON));
        store.changeQuantity(UMBREON, false, false);
        store.changeQuantity(UMBREON, false, false);
        assertEquals(0, store.quantity(UMBREON));
        assertTrue(store.entries(false).isEmpty());
        assertEquals(1, store.cartQuantity(UMBREON));
        // Signed out, nothing is queued for sync.
        assertEquals(0, store.outbox().length());
    }

    @Test
    public void signedInChangesQueueOperationsAndBulkAddsKeepQuantities() throws Exception {
        freshStore();
        CollectionStore store = CollectionStore.forAccount(context(), "issue3-rules");
        CardResult umbreon = printing(UMBREON);
        store.add(umbreon);
        store.add(umbreon);
        // Returns 1 because only Pikachu was new; Umbreon keeps its 2 rather than gaining one.
        assertEquals(1, store.addVisible(Arrays.asList(umbreon, printing(PIKACHU)), false));
        assertEquals(2, store.quantity(UMBREON));
        assertEquals(1, store.quantity(PIKACHU));
        store.changeQuantity(PIKACHU, false, true);
        JSONArray outbox = store.outbox();
        // Four ops: two single owned adjusts, one bulk_owned listing both printings, and one cart
        // change of −1 from the true third argument.
        assertEquals(4, outbox.length());
        JSONObject add = outbox.getJSONObject(0);
        assertEquals("adjust owned " + UMBREON + " 1", add.getString("action") + " "
                + add.getString("kind") + " " + add.getString("printing") + " " + add.getInt("delta"));
        JSONObject bulk = outbox.getJSONObject(2);
        assertEquals("bulk_owned", bulk.getString("action"));
        assertEquals(new JSONArray().put(UMBREON).put(PIKACHU).toString(), bulk.getJSONArray("printings").toString());
        assertEquals("cart -1", outbox.getJSONObject(3).getString("kind") + " " + outbox.getJSONObject(3).getInt("delta"));
    }
}
