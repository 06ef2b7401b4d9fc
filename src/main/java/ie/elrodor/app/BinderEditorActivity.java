/*
 * Hosts a single-page editor in a WebView that can only show what this activity serves itself.
 * Every request to the fixed asset host goes through localResource, which returns packaged assets,
 * proxied set art, account artwork or card images; every other request gets an empty 404. The page
 * calls into native code through the EditorBridge methods, which check their arguments, move work
 * to the UI thread, and answer asynchronously by calling global JavaScript functions through
 * script(). The loaded flag is set once the catalogue reaches the page, and from then on resume,
 * back and navigation go through the page instead of acting natively.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the bundled binder editor web app in a WebView and bridges it to native features. */
public final class BinderEditorActivity extends Activity {
    static final String EXTRA_SCREEN = "workspaceScreen";
    static final String EXTRA_PRINTING = "workspacePrinting";
    private static final String HOST = "appassets.androidplatform.net";
    private static final String EDITOR = "https://" + HOST + "/editor/index.html";
    private static final int CHOOSE_COVER_IMAGE = 809;
    private static final int SCAN_DEAL = 821;
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase id does not match; the
     * artwork path check repeats the same pattern inline.
     */
    private static final Pattern UUID_FORM = Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    private WebView editor;
    /**
     * Becomes true only after a catalogue is delivered to the page and is never cleared; until
     * then back finishes the activity and navigate bypasses the page.
     */
    private boolean loaded;
    /**
     * Holds the file chooser callback that still awaits an answer; it is answered and cleared by a
     * newer chooser request, the picker result, a failed launch or onDestroy.
     */
    private ValueCallback<Uri[]> imageChooser;
    /**
     * Keeps the side a deal scan was started for, because the scanner's result only arrives later
     * in onActivityResult; it starts as "want".
     */
    private String dealScanSide = "want";

    @Override protected void onCreate(Bundle state) { super.onCreate(state);
        editor = new WebView(this);
        editor.setBackgroundColor(BinderTheme.PAPER);
        editor.getSettings().setJavaScriptEnabled(true);
        editor.getSettings().setDomStorageEnabled(true);
        editor.getSettings().setAllowFileAccess(false);
        editor.getSettings().setAllowContentAccess(true);
        // Network loads by the WebView itself are blocked; the content the page needs is supplied
        // by shouldInterceptRequest below.
        editor.getSettings().setBlockNetworkLoads(true);
        editor.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Console output is logged only in debug builds; returning true marks the message
                // as handled.
                if (BuildConfig.DEBUG) Log.d("BinderEditor", message.message()+" at "+message.sourceId()+":"+message.lineNumber());
                return true;
            }
            @Override public boolean onShowFileChooser(WebView ignored, ValueCallback<Uri[]> callback,
                WebChromeClient.FileChooserParams parameters) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // the page is not left waiting on it.
                if (imageChooser != null) imageChooser.onReceiveValue(null);
                imageChooser = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/png", "image/jpeg", "image/webp"});
                // The picked image returns through onActivityResult under CHOOSE_COVER_IMAGE; if
                // no app can open documents, the callback is answered with null at once.
                try { startActivityForResult(pick, CHOOSE_COVER_IMAGE); }
                catch (ActivityNotFoundException cannotOpen) {
                    imageChooser = null; callback.onReceiveValue(null);
                }
                return true;
            }
            // Every JavaScript prompt is cancelled, so prompt() in the page never receives text.
            @Override public boolean onJsPrompt(WebView ignored, String url, String message, String value,
                JsPromptResult result) { result.cancel(); return true; }
        });
        editor.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from following any link or redirect to another
            // page.
            @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only https URLs on HOST are looked up. Anything else, and any path localResource
                // cannot serve, becomes an empty 404 rather than null, because null would let the
                // WebView fetch the URL itself.
                WebResourceResponse response = ("https".equals(url.getScheme()) && HOST.equals(url.getHost()))
                    ? localResource(url.getPath()) : null;
                return response != null ? response : new WebResourceResponse("text/plain", "UTF-8", 404,
                    "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        });
        // Exposes EditorBridge to page scripts as the global AndroidBinder object; onDestroy
        // removes it again.
        editor.addJavascriptInterface(new EditorBridge(), "AndroidBinder");
        FrameLayout workspace = new FrameLayout(this);
        workspace.setBackgroundColor(BinderTheme.PAPER);
        workspace.addView(editor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the container by the system bars, display cutout and keyboard so the editor stays
        // inside the visible area; API 30 and later read the typed insets, older versions the
        // system window insets.
        workspace.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        String selected = getIntent().getStringExtra(EXTRA_SCREEN);
        // Maps the requested screen to a chrome label: "deals" becomes Deals, "collection" becomes
        // Collection, and anything else, including a missing extra, becomes More.
        AppChrome.mount(this, workspace,
            "deals".equals(selected) ? "Deals" : "collection".equals(selected) ? "Collection" : "More");
        BinderTheme.darkBars(this, workspace);
        workspace.requestApplyInsets();
        // On API 33 and later, back gestures arrive through the dispatcher; older versions call
        // onBackPressed. Both paths end in back().
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        String printing = getIntent().getStringExtra(EXTRA_PRINTING);
        // Only the four listed screens are passed on. For screen "deals" with a valid printing id,
        // the URL becomes index.html?screen=deals&printing=<id>; printing is added only with a
        // known screen because it relies on the "?" that the screen part supplies.
        boolean known = Arrays.asList("collection", "cart", "deals", "wishlists").contains(screen);
        editor.loadUrl(EDITOR+(known?"?screen="+screen:"")
            +(known&&CardArtwork.validId(printing)?"&printing="+printing:""));
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, so work that touches
     * views, activities or the clipboard is posted with runOnUiThread.
     */
    private final class EditorBridge {
        @JavascriptInterface public void navigate(String destination) {
            // Destinations outside this list are silently ignored.
            if (!Arrays.asList("Home","Scan","Collection","Deals","Sets","Binders",
                "Wishlists","Cart","Account","Explore").contains(destination)) return;
            runOnUiThread(() -> AppChrome.navigateDirect(BinderEditorActivity.this, destination));
        }
        @JavascriptInterface public void scanForDeal(String side) {
            // Any side other than "want" or "offer" is ignored; the accepted side is stored so
            // onActivityResult can report it together with the scanned ids.
            if (!"want".equals(side) && !"offer".equals(side)) return;
            runOnUiThread(() -> {
                dealScanSide = side;
                startActivityForResult(new Intent(BinderEditorActivity.this, LiveScanActivity.class),
                    SCAN_DEAL);
            });
        }
        @JavascriptInterface public void artwork(String requestId, String method, String path, String data) {
            // Without a well-formed request id the page could not match a reply, so no reply is
            // sent at all.
            if (requestId == null || !UUID_FORM.matcher(requestId).matches()) return;
            try {
                // The path must be "binder-art" alone or followed by one id. Size is capped twice:
                // 500,000 Base64 characters decode to at most 375,000 bytes, and the decoded body
                // must also fit in 350 KiB (358,400 bytes).
                if (!Arrays.asList("GET","POST","DELETE").contains(method) || path == null ||
                    (!path.equals("binder-art") && !path.matches("binder-art/"+
                        "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) || data == null ||
                    data.length() > 500_000) throw new IOException("Invalid image request.");
                // Empty data gives an empty body; malformed Base64 throws and falls into the
                // generic error reply.
                byte[] body = data.isEmpty() ? new byte[0] : Base64.decode(data,
                    Base64.DEFAULT);
                if (body.length > 350 * 1024) throw new IOException("Choose a smaller image.");
                // The result goes back as receiveNativeArt(id, json, error). The request id and
                // the error are quoted as JavaScript strings, and json is inserted as a literal.
                AccountSync.artworkOperation(BinderEditorActivity.this,
                    AccountSync.username(BinderEditorActivity.this), method, path, body, (json, failure) ->
                    script("receiveNativeArt("+JSONObject.quote(requestId)+","+
                        (json == null ? "null" : json)+","+(failure != null ? JSONObject.quote(failure) : "null")+")"));
            } catch (Exception failure) {
                // Every validation or decoding failure reports the same fixed message, not the
                // exception text.
                runOnUiThread(() -> script("receiveNativeArt("+JSONObject.quote(requestId)+
                    ",null,'Invalid image request.')"));
            }
        }
        @JavascriptInterface public void openCard(String printingId, String cardName) {
            // Opening a card needs a valid printing id and a name of at most 200 characters.
            if (!CardArtwork.validId(printingId) || cardName == null || cardName.length() > 200) return;
            runOnUiThread(() -> startActivity(new Intent(BinderEditorActivity.this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_CARD_ID, printingId)
                .putExtra(MainActivity.EXTRA_CARD_NAME, cardName)));
        }
        @JavascriptInterface public void openSet(String setId, String setName) {
            // Set ids must match UUID_FORM too.
            if (!UUID_FORM.matcher(setId).matches() || setName == null || setName.length() > 200) return;
            runOnUiThread(() -> startActivity(new Intent(BinderEditorActivity.this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SET_ID, setId)
                .putExtra(MainActivity.EXTRA_SET_NAME, setName)));
        }
        @JavascriptInterface public void copyText(String text) {
            // Text longer than 200,000 characters is dropped without copying.
            if (text == null || text.length() > 200_000) return;
            runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Cardmarket wants", text)));
        }
        /**
         * Combines the bundled era list with the fixture collection cards into one object with
         * "eras" and "cards" keys; try-with-resources closes both the catalogue and the asset
         * stream.
         */
        @JavascriptInterface public void catalogue() { try (FixtureCatalogue cards = new FixtureCatalogue(BinderEditorActivity.this)) {
            try (InputStream input = getAssets().open("connected-era-catalogue.json")) {
                JSONArray eras = new JSONArray(new String(readBytes(input), StandardCharsets.UTF_8));
                JSONObject data = new JSONObject().put("eras", eras).put("cards", cards.collectionCards());
                runOnUiThread(() -> {
                    // loaded is set on the UI thread just before delivery, and collection prices
                    // are requested only after the catalogue has been sent.
                    loaded = true; script("receiveCatalogue("+data+")");
                    AccountSync.collectionPrices((json, failure) -> script("receiveCollectionPrices("+(json == null ? "null" : json)+","+(failure != null ? JSONObject.quote(failure) : "null")+")"));
                });
            }} catch (IOException | JSONException ignored) {
                // On a read or parse failure the page gets no reply and loaded stays false; only a
                // toast informs the user.
                runOnUiThread(() -> Toast.makeText(BinderEditorActivity.this, "The binder catalogue could not load.", Toast.LENGTH_LONG).show());
            } }
        @JavascriptInterface public void library() {
            // A null change asks AccountSync for the current library without applying anything.
            runOnUiThread(() -> BinderEditorActivity.this.library(null));
        }
        @JavascriptInterface public void save(String json) {
            try { JSONObject change = new JSONObject(json);
                String type = change.getString("action");
                // Only the listed action names, or any name starting with "inventory_", are
                // forwarded; a missing action also throws JSONException and gets the same error
                // reply.
                if (!("binder_save".equals(type) || "binder_delete".equals(type) ||
                    "binder_assign".equals(type) || type.startsWith("inventory_") ||
                    "adjust".equals(type) || "empty".equals(type) || "cart_restore".equals(type) ||
                    "ack_sync_conflicts".equals(type) || "save".equals(type) || "delete".equals(type) ||
                    "wishlist_save".equals(type) || "wishlist_cart".equals(type))) throw new JSONException("Invalid binder action");
                // The parsed change is handed to library(), whose outcome comes back through
                // receiveLibrary.
                runOnUiThread(() -> BinderEditorActivity.this.library(change));
            } catch (JSONException ignored) {
                runOnUiThread(() -> script("receiveLibrary(null,'Invalid binder change.')"));
            } }
        @JavascriptInterface public void account() { runOnUiThread(() -> startActivity(new Intent(BinderEditorActivity.this, AccountActivity.class))); }
        @JavascriptInterface public void close() { runOnUiThread(BinderEditorActivity.this::finish); }
    }

    /**
     * Skips the call once the activity is finishing or the WebView has been destroyed, so late
     * asynchronous callbacks never reach a torn-down page.
     */
    private void script(String javascript) { if (!isFinishing() && editor != null) editor.evaluateJavascript(javascript, null); }

    @Override protected void onResume() {
        super.onResume();
        // Each resume after the first catalogue delivery asks the page to refresh its library.
        if (loaded) script("refreshLibrary()");
    }

    @Override public void onBackPressed() { back(); }
    /**
     * Before the page has loaded there is nothing to hand back to, so the activity simply closes;
     * afterwards the page's editorBack() decides.
     */
    private void back() { if (loaded) script("editorBack()"); else finish(); }

    @Override protected void onDestroy() {
        // Answers any pending chooser with null before the WebView goes away, then removes the
        // bridge and destroys the WebView. Setting editor to null turns later script() calls into
        // no-ops.
        if (imageChooser != null) { imageChooser.onReceiveValue(null); imageChooser = null; }
        if (editor != null) { editor.removeJavascriptInterface("AndroidBinder"); editor.destroy(); editor = null; }
        super.onDestroy();
    }

    private void library(JSONObject change) {
        String username = AccountSync.username(this);
        // The change (or null) and the username go to AccountSync; the reply is delivered as
        // receiveLibrary(data, error), with the error quoted.
        AccountSync.binderLibrary(this, username, change, (data, failure) -> script(
            "receiveLibrary(" + (data == null ? "null" : data) + "," +
            (failure != null ? JSONObject.quote(failure) : "null") + ")"));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Scanned printing ids are sent as a JSON array together with the side saved by
        // scanForDeal, for example receiveDealScan(["id1"],"offer").
        if (request == SCAN_DEAL && result == RESULT_OK && data != null) {
            String[] ids = data.getStringArrayExtra(LiveScanActivity.EXTRA_PRINTINGS);
            if (ids != null) editor.evaluateJavascript("receiveDealScan("+new JSONArray(
                Arrays.asList(ids))+","+JSONObject.quote(dealScanSide)+")",null);
        }
        // Chooser results are handled only while a callback is pending; parseResult yields null
        // when the picker was cancelled.
        if (request != CHOOSE_COVER_IMAGE || imageChooser == null) return;
        imageChooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        imageChooser = null;
    }

    /**
     * Once the page has loaded, it is asked to leave through leaveWorkspace with the quoted
     * target; otherwise the app navigates directly.
     */
    void navigate(String target) {
        if (loaded) script("leaveWorkspace("+JSONObject.quote(target)+")");
        else AppChrome.navigateDirect(this, target);
    }

    private WebResourceResponse localResource(String path) {
        if (path == null) return null;
        // Paths under /editor/ and /brand/ skip the branches below and are served from assets
        // without the leading slash, so "/editor/index.html" becomes asset "editor/index.html".
        // Every other path must match one of the branches, and each branch returns.
        if (!path.startsWith("/editor/") && !path.startsWith("/brand/"))
            if (path.matches("/art/set/[a-zA-Z0-9_/-]+\\.(?:webp|png|jpg)")) {
                HttpURLConnection source = null;
                try {
                    URL target = new URL(BuildConfig.BINDER_API + path);
                    source = (HttpURLConnection) target.openConnection();
                    // The 10-second connect and 15-second read timeouts stop a stalled server from
                    // holding this request open indefinitely.
                    source.setConnectTimeout(10_000); source.setReadTimeout(15_000);
                    if (source.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    return new WebResourceResponse(
                        path.endsWith(".webp") ? "image/webp" : path.endsWith(".png")
                            ? "image/png" : "image/jpeg",
                        null, new ByteArrayInputStream(readBytes(source.getInputStream())));
                } catch (IOException ignored) {
                    return serveAsset("dex/image-unavailable.png");
                } finally { if (source != null) source.disconnect(); }
            } else if (path.startsWith("/api/binder-art/")) {
                // Serves account artwork for one printing id with no-store caching; any failure
                // becomes a 404.
                String printingId = path.substring("/api/binder-art/".length());
                if (!UUID_FORM.matcher(printingId).matches()) return null;
                try {
                    return new WebResourceResponse("image/webp", null, 200, "OK",
                        Collections.singletonMap("Cache-Control", "private, no-store"),
                        new ByteArrayInputStream(
                            AccountSync.binderArtwork(this, printingId)));
                } catch (Exception failure) { return null; }
            } else {
                if (path.startsWith("/printing/")) {
                    String printingId = path.substring("/printing/".length());
                    if (!CardArtwork.validId(printingId))
                        return null;
                    try {
                        // Tries the remote card image first; if it cannot be read, the packaged
                        // copy is used, then the placeholder.
                        HttpURLConnection source = CardArtwork.connectRemote(printingId);
                        try {
                            return new WebResourceResponse("image/webp", null,
                                new ByteArrayInputStream(
                                    readBytes(source.getInputStream())));
                        } finally { source.disconnect(); }
                    } catch (IOException expected) {
                        WebResourceResponse packaged = serveAsset("cards/pitch-black/"+printingId+".img");
                        if (packaged == null) packaged = serveAsset("dex/image-unavailable.png");
                        return packaged;
                    }
                }
                if (path.startsWith("/card/")) {
                    String printingId = path.substring("/card/".length());
                    if (!CardArtwork.validId(printingId))
                        return null;
                    // /card/ uses only packaged images, falling back to the placeholder when the
                    // id has no packaged file.
                    WebResourceResponse packaged = serveAsset("cards/pitch-black/"+printingId+".img");
                    if (packaged == null) packaged = serveAsset("dex/image-unavailable.png");
                    return packaged;
                }
                // Any other path outside /editor/ and /brand/ is not served.
                return null;
            }
        return serveAsset(path.substring(1));
    }

    private WebResourceResponse serveAsset(String name) {
        // Names containing ".." or a backslash are refused, so a request cannot step outside the
        // asset directory it names.
        if (name.contains("..") || name.contains("\\")) return null;
        try {
            // A missing asset makes open throw, which becomes null here and a 404 in the caller.
            InputStream input = getAssets().open(name);
            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1, so
            // the whole name is looked up. Packaged ".img" files are always sent as
            // application/octet-stream, and only text or JavaScript types get a UTF-8 encoding.
            String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith(".img")) mime = "application/octet-stream";
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
                mime != null && (mime.startsWith("text/") || mime.contains("javascript")) ? "UTF-8" : null, input);
        } catch (IOException missing) { return null; }
    }

    /**
     * Reads the stream to its end in 8 KiB chunks. The try-with-resources takes ownership of the
     * passed stream and closes it, even on failure.
     */
    static byte[] readBytes(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;)
                output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
}
