/*
 * Robolectric tests that drive sign-in, sync and the server's inventory rules against the stub
 * server, through AccountActivity, the set view in MainActivity and AccountSync.binderLibrary
 * called directly. Each test signs in under a fresh user name, because the server keeps its state
 * between tests. The library helper sends an optional change and blocks on its callback. await
 * idles the main looper and polls for up to ten seconds. find searches the visible view tree for a
 * text, a content description or a hint. change builds an action with a random op id, so a repeat
 * must resend the same object.
 */
package ie.elrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ie.elrodor.stub.StubServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Signing in and out, syncing through the outbox and the server's account rules (stubs/ AccountRoutes). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A printing id and a set id that the fixture catalogue and the stub server both resolve.
     */
    private static final String UMBREON = "cd22667b-badb-4c7e-a275-25ca8e12a172";
    private static final String PITCH_BLACK = "caec1283-ab6d-5995-b17e-9f3566e8cf6b";
    private final Context context = RuntimeEnvironment.getApplication();
    /** A new account each test, as the server's state outlives the test. */
    private final String user = "ann" + System.nanoTime();

    /**
     * Runs before every test, so each test starts from the store OfflineUi.freshStore prepares,
     * while the server side persists.
     */
    @Before public void server() throws Exception {
        StubServer.ensureStarted();
        OfflineUi.freshStore();
    }

    /**
     * Refuses empty fields, then a name containing '/', then signs in with a valid name and checks
     * that the copy stored under account "" reached both the server and the account's store.
     */
    @Test public void signInRefusesEmptyFieldsThenImportsTheLocalCollectionAndSyncs() throws Exception {
        CollectionStore.forAccount(context, "").add(umbreon());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        tap(account, "Sign in");
        find(account, "Enter your name and password.");
        field(account, "Name").setText("ann/lee");
        field(account, "Password").setText("secret");
        tap(account, "Sign in");
        find(account, "Use only letters, digits, '.', '-' and '_' in your name.");
        field(account, "Name").setText(user);
        tap(account, "Sign in");
        find(account, "Signed in as " + user);
        find(account, "Your collection is in sync.");
        // The account's store started empty: its row is the server's reply to the import.
        CollectionStore store = CollectionStore.forAccount(context, user);
        assertEquals(1, store.quantity(UMBREON));
        assertEquals(0, store.outbox().length());
        // Passing null as the change only reads back the server's current library.
        assertEquals(1, library(null).state.getJSONObject("owned").getInt(UMBREON));
        tap(account, "Sign out");
        find(account, "Password");
        // After sign-out the stored user name reads back as empty.
        assertEquals("", AccountSync.username(context));
    }

    @Test public void aChangeWhileSignedInReachesTheServerThroughTheOutbox() throws Exception {
        signIn();
        MainActivity set = openSet();
        tap(set, "Add Umbreon · Standard to cart");
        // The server's cart is polled because the outbox is sent asynchronously; once it shows 1,
        // the local outbox must already be empty.
        await(() -> library(null).state.optJSONObject("cart").optInt(UMBREON) == 1);
        assertEquals(0, CollectionStore.get(context).outbox().length());
    }

    /**
     * The server gets two owned copies and one is assigned to a binder. The first minus removes
     * the free copy; the second cannot, so the workspace opens instead.
     */
    @Test public void signedInMinusOnASetTileRemovesAnUnassignedCopyElseOpensTheWorkspace() throws Exception {
        signIn();
        library(change("adjust", "kind", "owned", "printing", UMBREON, "delta", 2));
        String binder = UUID.randomUUID().toString();
        library(change("binder_save", "id", binder, "name", "Night"));
        library(change("binder_assign", "binder", binder, "printing", UMBREON, "quantity", 1));
        MainActivity set = openSet();
        tap(set, "Remove one copy of Umbreon · Standard");
        find(set, "+ 1 owned");
        assertEquals(1, library(null).state.getJSONObject("owned").getInt(UMBREON));
        // The last copy sits in the binder: the server keeps it and the workspace opens.
        tap(set, "Remove one copy of Umbreon · Standard");
        // peek waits without consuming the intent, and the get below then consumes it for the
        // checks.
        await(() -> shadowOf(set).peekNextStartedActivity() != null);
        Intent workspace = shadowOf(set).getNextStartedActivity();
        assertEquals(BinderEditorActivity.class.getName(), workspace.getComponent().getClassName());
        assertEquals("collection", workspace.getStringExtra("workspaceScreen"));
        assertEquals(UMBREON, workspace.getStringExtra("workspacePrinting"));
        assertEquals(1, library(null).state.getJSONObject("owned").getInt(UMBREON));
    }

    /**
     * The first op is sent and a second add stays pending. Acknowledging only the sent op returns
     * true and keeps quantity 2. Acknowledging the whole outbox returns false, and the store takes
     * the server's empty owned map, leaving 0.
     */
    @Test public void aPendingOutboxKeepsLocalRowsUntilItIsSent() throws Exception {
        // Not signed in as this account, so nothing is sent on its own.
        CollectionStore store = CollectionStore.forAccount(context, user);
        store.add(umbreon());
        org.json.JSONArray sent = store.outbox();
        store.add(umbreon());
        JSONObject server = new JSONObject("{\"owned\": {}, \"cart\": {}, \"lists\": []}");
        assertTrue(store.applyServerState(sent, server));
        assertEquals(2, store.quantity(UMBREON));
        assertFalse(store.applyServerState(store.outbox(), server));
        assertEquals(0, store.quantity(UMBREON));
    }

    /**
     * The same change object, and so the same op id, is sent twice and counted once. A revision
     * one behind the server's is refused as stale, and removing 2 when the server holds 1 is
     * refused too.
     */
    @Test public void theServerAppliesARepeatedOpOnceAndRefusesStaleOrUnfreeRemovals() throws Exception {
        signIn();
        JSONObject add = change("adjust", "kind", "owned", "printing", UMBREON, "delta", 1);
        library(add);
        JSONObject state = library(add).state;
        assertEquals(1, state.getJSONObject("owned").getInt(UMBREON));
        int revision = state.getJSONObject("inventory").getInt("revision");
        Reply stale = library(change("inventory_remove", "revision", revision - 1, "printing", UMBREON,
                "place", "unassigned", "quantity", 1));
        assertEquals("Your collection changed since this was shown. Try again.", stale.failure);
        Reply unfree = library(change("inventory_remove", "revision", revision, "printing", UMBREON,
                "place", "unassigned", "quantity", 2));
        assertEquals("Every copy of this card is kept in a place. Remove it from there.", unfree.failure);
        assertEquals(1, library(null).state.getJSONObject("owned").getInt(UMBREON));
    }

    /**
     * Filled by the AccountSync callback; done is separate because state and failure may each be
     * null.
     */
    private static final class Reply {
        JSONObject state;
        String failure;
        boolean done;
    }

    /** The account's library after the change, through AccountSync as the app calls it. */
    private Reply library(JSONObject change) {
        Reply reply = new Reply();
        AccountSync.binderLibrary(context, user, change, (state, failure) -> {
            reply.state = state;
            reply.failure = failure;
            reply.done = true;
        });
        await(() -> reply.done);
        return reply;
    }

    /**
     * fields alternate names and values; an odd count would run past the array on the last name.
     */
    private static JSONObject change(String action, Object... fields) throws Exception {
        JSONObject change = new JSONObject().put("action", action).put("op", UUID.randomUUID().toString());
        for (int i = 0; i < fields.length; i += 2) change.put((String) fields[i], fields[i + 1]);
        return change;
    }

    private void signIn() {
        // "waiting" stands apart from null, and null means success; a failure string keeps await
        // polling until it times out.
        String[] failure = {"waiting"};
        AccountSync.signIn(context, user, "secret", result -> failure[0] = result);
        await(() -> failure[0] == null);
    }

    /**
     * The set view once its live prices have redrawn the grid, as a redraw drops the tile that a
     * pending tap's reply would update.
     */
    private MainActivity openSet() throws Exception {
        MainActivity set = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_SET_ID, PITCH_BLACK)
                .putExtra(MainActivity.EXTRA_SET_NAME, "Pitch Black")).setup().get();
        // Reflection reads MainActivity's private refresh fields: a non-zero timestamp shows a
        // refresh began, and a false flag shows it finished.
        Field started = MainActivity.class.getDeclaredField("lastSetPriceRefresh");
        Field fetching = MainActivity.class.getDeclaredField("fetchingSetPrices");
        started.setAccessible(true);
        fetching.setAccessible(true);
        await(() -> {
            try {
                return started.getLong(set) != 0 && !fetching.getBoolean(set);
            } catch (IllegalAccessException unexpected) {
                throw new AssertionError(unexpected);
            }
        });
        return set;
    }

    private CardResult umbreon() {
        // try-with-resources closes the catalogue once the one identity has been looked up.
        try (FixtureCatalogue catalogue = new FixtureCatalogue(context)) {
            return catalogue.collectionIdentities(Collections.singleton(UMBREON)).get(UMBREON);
        }
    }

    private static void await(BooleanSupplier done) {
        // A ten-second deadline; idling the main looper runs posted callbacks, and the sleep gives
        // background threads time to reply.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    /** The shown view whose text or content description is text, once it shows. */
    private static View find(Activity activity, String text) {
        View[] found = {null};
        // The lambda stores the hit as it tests it, so the view is returned without a second
        // search.
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    private static View find(View view, String text) {
        // Any view that is not VISIBLE hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Content description is tried first, then TextView text, which covers an EditText's text,
        // then an EditText hint; a null hint becomes the string "null".
        if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        // Depth-first search in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View inside = find(((ViewGroup) view).getChildAt(i), text);
            if (inside != null) return inside;
        }
        return null;
    }

    private static EditText field(Activity activity, String hint) {
        return (EditText) find(activity, hint);
    }

    private static void tap(Activity activity, String text) {
        // Idling after the click runs the work the click posted before the next step.
        find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
