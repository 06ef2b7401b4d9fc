/*
 * Drives BinderEditorActivity end to end under Robolectric against the StubServer. Each test makes
 * a new account, shapes its library through AccountSync before the activity opens, then works the
 * page through XPath lookups and text checks. The fields workspace and web are set by open and
 * read by shows, element, click and type, so open must run before any of them, and each later open
 * replaces both. AccountSync reports back through callbacks, which the tests wait on with until,
 * running the main looper between checks. Intent extras pick the screen the workspace starts on,
 * and checks on CollectionStore confirm that what the page did reached the phone's store.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import ie.elrodor.stub.HtmlUnitWebView;
import ie.elrodor.stub.StubServer;

import java.io.File;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlInput;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 14 to 17 and the workspace side of 18: BinderEditorActivity, its page (run by the WebView
 * stand-in) and the stub server, joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * JUnit makes a new instance for each test method, so each test signs up under its own name,
     * for example "w1f0c2a9b" from the first eight characters of a random UUID, and never sees
     * binders or carts an earlier test left on the server.
     */
    private final String user = "w" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Null until open runs; open replaces it each time a new workspace is built.
     */
    private BinderEditorActivity workspace;
    private HtmlUnitWebView web;

    @Before
    public void server() throws Exception {
        StubServer.ensureStarted();
        // Sign-in imports the phone's collection, so it must not hold an earlier test's cards.
        freshStore();
    }

    @Test
    public void binderIsCreatedAndGetsACard() throws Exception {
        signIn();
        // One owned copy means that once it is put in the binder, none is left unplaced, which is
        // why the picker then says every copy is already kept.
        change("{action: 'adjust', kind: 'owned', printing: '" + GENGAR + "', delta: 1}");
        open(new Intent());
        shows("No binders yet.");
        type("New binder name", "Trades");
        click("Create binder");
        shows("Trades 0 cards");
        click("Open");
        click("Put in binder");
        shows("Every copy you own is already kept somewhere.");
        shows("In this binder Gengar Pitch Black · 094/165 · Holo");

        // The cover: the file input opens the activity's picker, whose image goes up to the server.
        element("//input[@type='file']").click();
        // The click reaches the activity asynchronously, so the test polls for the picker intent
        // instead of reading it straight away.
        until(() -> shadowOf(workspace).peekNextStartedActivity() != null);
        Intent pick = started(workspace);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands the picker back a real PNG file as if the user chose it; the cover only gets a
        // positive width once that upload has come back and the image has loaded.
        shadowOf(workspace).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("src/main/assets/dex/image-unavailable.png"))));
        assertTrue(((HtmlImage) element("//img[@class='cover']")).getWidth() > 0);
        click("Remove cover");
        // Removal is also asynchronous, so the test waits for the img to disappear rather than
        // checking once.
        web.await(() -> web.page().getFirstByXPath("//img[@class='cover']") == null);

        // The first back leaves the binder for the list, where the count now reads 1 because of
        // the copy put in earlier. The second back leaves the activity.
        workspace.onBackPressed();
        shows("Trades 1 card");
        workspace.onBackPressed();
        until(workspace::isFinishing);
    }

    @Test
    public void wishlistGoesToTheCart() throws Exception {
        signIn();
        // EXTRA_SCREEN chooses the screen the workspace opens on; without it, as in the first
        // test, the binder list shows.
        open(new Intent().putExtra(BinderEditorActivity.EXTRA_SCREEN, "wishlists"));
        type("New wishlist name", "Birthday");
        click("Create wishlist");
        click("Open");
        type("Find a card by name or number", "pikachu");
        click("Add");
        shows("Remove");
        click("Send to cart");
        shows("Cart (1)");
        // Checks the phone's store for this account, not only the page, so the cart change is
        // known to have been written through.
        assertEquals(1, CollectionStore.forAccount(context(), user).cartQuantity(PIKACHU));

        // The bottom bar leaves through the page's leaveWorkspace.
        tap(workspace, "Home");
        until(() -> shadowOf(workspace).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(workspace).getComponent().getClassName());
    }

    @Test
    public void dealIsKeptAcrossOpeningsAndAScanAddsTheChosenFinish() throws Exception {
        // No sign-in here: the deal is built from the card view. The second addToDeal opens a new
        // workspace, so a total above the first card's €5.95 shows the first addition survived
        // closing.
        addToDeal(GENGAR_PROMO);
        // Totals are the server's latest Cardmarket prices (stubs/data/market/prices.tsv).
        shows("I want · €5.95 Gengar");
        workspace.onBackPressed();
        addToDeal(GENGAR);
        shows("I want · €26.35 Gengar");

        element("(//button[.='Scan'])[2]").click();
        until(() -> shadowOf(workspace).peekNextStartedActivity() != null);
        Intent scan = started(workspace);
        assertEquals(LiveScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner gives every finish of the card it matched; one copy of the chosen one is added.
        shadowOf(workspace).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(
                LiveScanActivity.EXTRA_PRINTINGS, new String[] {UMBREON, UMBREON_REVERSE, UMBREON_STAFF}));
        shows("Which finish? Umbreon · 012/165");
        click("Reverse Holo");
        shows("I offer · €7.35 Umbreon");
        // The balance is the offer minus the want: €7.35 − €26.35 = −€19.00.
        shows("Balance -€19.00");
    }

    /** "+ Add to deal" on the card view of a printing, which opens the workspace's deal. */
    private void addToDeal(String printing) {
        MainActivity card = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_CARD_ID, printing)
                .putExtra(MainActivity.EXTRA_CARD_NAME, "Gengar")).setup().get();
        tap(card, "+ Add to deal");
        // open re-targets the intent the card view started to BinderEditorActivity and keeps its
        // extras.
        open(started(card));
    }

    @Test
    public void signedInCartIsEmptiedAndRestored() throws Exception {
        signIn();
        // Two copies, so the wants list reads "2x" and the restored cart shows 2.
        change("{action: 'adjust', kind: 'cart', printing: '" + PIKACHU + "', delta: 2}");
        open(new Intent().putExtra(BinderEditorActivity.EXTRA_SCREEN, "cart"));
        click("Copy wants list");
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        // The copy reaches the clipboard asynchronously.
        until(clipboard::hasPrimaryClip);
        assertEquals("2x Pikachu [Thunder Jolt | Quick Spark] (Pitch Black)",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("Save list");
        // The saved list has one line for the one printing, although it holds two copies.
        shows("1 line");
        click("Empty cart");
        shows("Your cart is empty.");
        // Emptying the cart must also clear the account's store, not just the page.
        assertEquals(0, CollectionStore.forAccount(context(), user).cartQuantity(PIKACHU));
        click("Restore to cart");
        shows("Cart (2)");
        assertEquals(2, CollectionStore.forAccount(context(), user).cartQuantity(PIKACHU));
    }

    @Test
    public void signedInCollectionShowsWhereCopiesAreKeptAndMovesThem() throws Exception {
        signIn();
        // A fresh random binder id, so it cannot collide with one saved earlier on the shared
        // server.
        String binder = UUID.randomUUID().toString();
        change("{action: 'adjust', kind: 'owned', printing: '" + GENGAR + "', delta: 2}");
        change("{action: 'binder_save', id: '" + binder + "', name: 'Trades'}");
        // One of the two owned copies goes into Trades, leaving one unplaced, hence the two rows
        // checked below.
        change("{action: 'binder_assign', binder: '" + binder + "', printing: '" + GENGAR + "', quantity: 1}");
        // As the set view's "-" opens it when every copy it could remove is kept somewhere.
        open(new Intent().putExtra(BinderEditorActivity.EXTRA_SCREEN, "collection")
                .putExtra(BinderEditorActivity.EXTRA_PRINTING, GENGAR));
        shows("×2 owned Trades ×1");
        shows("Not kept anywhere ×1");
        // The row whose bold name is Trades. Removing its copy leaves one owned and unplaced, so
        // the Trades row disappears from the text.
        element("//div[b='Trades']/button[.='Remove one']").click();
        shows("×1 owned Not kept anywhere ×1");
        // Moving the unplaced copy puts it into Trades, which becomes the only row.
        element("//div[b='Not kept anywhere']/button[.='Move one']").click();
        shows("×1 owned Trades ×1");
    }

    /** Signs in and syncs through AccountSync as AccountActivity does, as a new account. */
    private void signIn() {
        // "waiting" marks a callback not yet run. A null result means success and any other string
        // is the failure, which assertNull then shows. The one-slot array lets the lambda write
        // it.
        String[] failure = {"waiting"};
        AccountSync.signIn(context(), user, "secret", result -> failure[0] = result);
        until(() -> !"waiting".equals(failure[0]));
        assertNull(failure[0]);
        // Reset before the second call, or the wait below would end at once on the first result.
        failure[0] = "waiting";
        // Sync follows sign-in, so the store freshStore emptied is what gets imported.
        AccountSync.sync(context(), CollectionStore.forAccount(context(), user), result -> failure[0] = result);
        until(() -> !"waiting".equals(failure[0]));
        assertNull(failure[0]);
    }

    /** A change to the account's library before the workspace opens. */
    private void change(String json) throws Exception {
        String[] failure = {"waiting"};
        // The returned library state is ignored; only the failure string is checked.
        AccountSync.binderLibrary(context(), user, new JSONObject(json), (state, result) -> failure[0] = result);
        until(() -> !"waiting".equals(failure[0]));
        assertNull(failure[0]);
    }

    private void open(Intent intent) {
        // setClass changes the intent it is given, so a caller's intent now names
        // BinderEditorActivity.
        workspace = Robolectric.buildActivity(BinderEditorActivity.class,
                intent.setClass(context(), BinderEditorActivity.class)).setup().get();
        web = HtmlUnitWebView.in(workspace);
        // The page may still be loading when setup returns.
        web.await(() -> web.page() != null);
    }

    private void shows(String text) {
        // Newlines become spaces, so a phrase written with spaces still matches text the page
        // shows split across lines, for example "Trades 0 cards".
        web.await(() -> web.text().replace('\n', ' ').contains(text));
    }

    /** The page's first element at path, once there is one. */
    private HtmlElement element(String path) {
        // The path is queried again after the wait, so the element returned is whatever matches at
        // that moment.
        web.await(() -> web.page().getFirstByXPath(path) != null);
        return web.page().getFirstByXPath(path);
    }

    /** Clicks the page's first button reading label. */
    private void click(String label) throws Exception {
        // normalize-space ignores whitespace around the label in the markup. The label is placed
        // inside a single-quoted XPath literal, so it must not contain an apostrophe.
        element("//button[normalize-space(.)='" + label + "']").click();
    }

    /**
     * Finds the input by its placeholder text and types into it key by key.
     */
    private void type(String placeholder, String text) throws Exception {
        ((HtmlInput) element("//input[@placeholder='" + placeholder + "']")).type(text);
    }

    /**
     * Polls for up to 10 seconds. Each round first runs whatever is queued on the main looper, so
     * callbacks posted there can fire, then sleeps 20 ms. A condition that is already true returns
     * at once. A timeout, or an interrupt during the sleep, fails the test with an AssertionError.
     */
    private static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }
}
