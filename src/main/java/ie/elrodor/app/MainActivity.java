/*
 * The activity builds every screen in code: a home search screen, a grid of a whole set, a
 * single-card view with price panels and collection controls, and sealed-product list and detail
 * pages. Each screen is built from scratch by its show method. The fields card, setPrintings,
 * sealedSetId and selectedSealed record which screen is showing, and goBack and
 * onSaveInstanceState read them. Catalogue lookups, price fetches and asset reads run on one
 * single-thread worker and post back with runOnUiThread. Depending on the screen, a result is
 * checked before use against closed, the page captured at request time, the current card or the
 * browsed set. Sealed artwork loads on a separate three-thread pool, gated by the volatile
 * sealedImagePage.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Set id browsed when the launching intent carries no EXTRA_SET_ID; browseSetId and
     * browseSetName start as this id and its display name.
     */
    private static final String PITCH_BLACK_SET = "caec1283-ab6d-5995-b17e-9f3566e8cf6b";
    private static final int HOME_INK = 0xFF14284B;
    private static final int HOME_BLUE = 0xFF264CC9;
    static final int CREAM = 0xFFFFF0CB;
    /**
     * DARK and BLUE hold the same colour value, so the checks in button() that compare a fill
     * against either one behave the same for both.
     */
    static final int DARK = 0xFF264CC9;
    static final int FLASH = 0xFFDEFF39;
    static final int BLUE = 0xFF264CC9;
    static final int INK = 0xFF14284B;
    static final int PALE_BLUE = 0xFFEDF1FC;
    static final int MUTED = 0xFF57677C;
    static final int ORANGE = 0xFFFF7A35;
    static final int PAPER = 0xFFF7F9FE;
    static final int RULE = 0xFFD8DFED;
    static final int WHITE = 0xFFFFFFFF;
    /**
     * Weight-800 variant of the sans-serif family, used by title() and the larger home-screen
     * buttons; this weight overload of Typeface.create needs API 28 or later.
     */
    static final Typeface DISPLAY = Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 800, false);

    /**
     * The column that add() calls append to on the current screen. page(), startHome() and
     * showSet() replace it. Background callbacks compare a reference captured at request time
     * against it, so results meant for a screen that has since been rebuilt are dropped.
     */
    private LinearLayout page;
    /**
     * Exists only while the home screen is built; showSet() and showCard() set it to null, so
     * onSaveInstanceState falls back to the query field.
     */
    private EditText queryInput;
    private TextView feedback;
    private Button searchButton;
    private String query = "";
    /**
     * The printing on the card screen. A non-null value means the card screen is showing, which
     * goBack, onSaveInstanceState and the async card-view callbacks all test.
     */
    private CardResult card;
    /**
     * True from the start of a lookup or scanned-result fetch until finishLookup runs. While it is
     * set, lookup() and openLiveScanner() return at once, so only one lookup is in flight.
     */
    private boolean loading;
    private boolean closed;
    /**
     * The set screen's list; null on every other screen, which keeps refreshLiveSetPrices and
     * rememberSetPosition from acting outside the set view.
     */
    private ListView setGrid;
    /**
     * Every printing of the browsed set, grouped by groupKey in catalogue order. It stays
     * populated while a card from the set is open so that back returns to the grid; showSearch
     * clears it.
     */
    private Map<String, List<CardResult>> setPrintings;
    private boolean loadingSet;
    /**
     * Set browsed by the set screen and its Sealed shortcut; onCreate replaces it with
     * EXTRA_SET_ID and EXTRA_SET_NAME when present.
     */
    private String browseSetId = PITCH_BLACK_SET;
    private String browseSetName = "Pitch Black";
    /**
     * Card catalogue queried on the worker thread; onDestroy queues its close on the same thread,
     * so the close runs after any lookup already queued.
     */
    private CardLookup catalogue;
    /**
     * One thread, so tasks run one at a time in submission order. Lookups, price fetches, the lazy
     * species index load and the catalogue close never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Three threads used only for sealed artwork, so those loads run apart from worker's queue;
     * onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService sealedImages = Executors.newFixedThreadPool(3);
    /**
     * Counts entries, since LruCache's default sizeOf is 1, so it holds the 24 most recently used
     * sealed thumbnails, keyed by product id.
     */
    private final LruCache<String, Bitmap> sealedThumbnails = new LruCache<>(24);
    // Sized by decoded bitmap bytes rather than by entry count.
    private final LruCache<String, Bitmap> setThumbnails = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        // Each entry costs its allocated bitmap bytes. The 12 MiB limit of 12,582,912 bytes
        // therefore holds about 24 thumbnails of 300 × 420 ARGB_8888 pixels, at 504,000 bytes
        // each, before the least recently used ones are evicted.
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    /**
     * Price per printing id for the browsed set. It is first taken from SetPrices' cached copy
     * when the set loads, then from live refreshes. While it is null, tiles show the last point of
     * each printing's own eu list.
     */
    private Map<String, CardResult.PricePoint> latestSetPrices;
    /**
     * elapsedRealtime at the start of the last set price refresh. A value of 0 means none yet,
     * which lets the first call through the 30-second throttle.
     */
    private long lastSetPriceRefresh;
    private boolean fetchingSetPrices;
    /**
     * Printing id to open directly once a lookup's matches arrive. It is set from saved state, the
     * card-id extra or a recent-card tap. finishLookup clears it on every path, so it applies to
     * one lookup only.
     */
    private String restoreVersion;
    /**
     * True when the activity was opened to browse a set. Back from the set grid then finishes
     * instead of showing the home search, and the set header reads "Catalogue".
     */
    private boolean enteredFromEra;
    /**
     * Non-null while a sealed list or product screen is showing. goBack checks it before every
     * other case except the card opened by id.
     */
    private String sealedSetId;
    private String sealedSetName;
    /**
     * Null while the product list is loading and empty when the set has none; showSealedList shows
     * a different message for each case.
     */
    private List<SealedProduct> sealedProducts;
    private SealedProduct selectedSealed;
    /**
     * Page that sealed artwork may still be drawn into. It is volatile because tasks on the
     * sealedImages threads read it. Each new sealed page replaces it, and goBack and onDestroy set
     * it to null so pending tasks skip their work.
     */
    private volatile LinearLayout sealedImagePage;
    /**
     * Index into MarketPrices.Venue.values() for the price history tab. It also seeds the
     * asking-price spinner and is saved across recreation.
     */
    private int selectedMarket;

    private CollectionStore collection;
    /**
     * Finish filter; empty means all finishes, otherwise it must equal finishGroup of a printing.
     * setRarity works the same way against the raw rarity.
     */
    private String setFinish = "";
    private Button cardCartButton;
    private String setRarity = "";
    private boolean setPrices = true;
    /**
     * Set-grid group toggles. The defaults show the main and beyond-main numbered sections and
     * hide promos, extra promos and foil printings.
     */
    private boolean showUnowned;
    private boolean showMain = true;
    private boolean showFullArt = true;
    private boolean showPromos;
    private boolean showExtraPromos;
    private boolean showHolos;
    /**
     * Whitespace-separated words that must all appear in a printing's name, number or finish; it
     * changes only when the set search is submitted.
     */
    private String setQuery = "";
    /**
     * First visible list position, with the header page counted as position 0, and its pixel
     * offset below the list padding. setSelectionFromTop restores them each time the set screen is
     * rebuilt.
     */
    private int setScrollPosition;
    private int setScrollOffset;
    private Button scanButton;
    /**
     * Request code that onActivityResult uses to recognise results from LiveScanActivity.
     */
    private static final int LIVE_SCAN = 700;
    /**
     * True from launching the scanner until its result arrives. It is saved across recreation, so
     * a rebuilt home screen keeps the scan button disabled and lookups blocked while the scanner
     * is open.
     */
    private boolean cameraPending;
    /**
     * Mode the last scan ran in; the card screen's "Scan again" button reuses it.
     */
    private boolean lastScanCardShow;
    static final String EXTRA_SET_ID = "browseSetId";
    static final String EXTRA_SET_NAME = "browseSetName";
    static final String EXTRA_OPEN_PITCH_BLACK = "openPitchBlack";
    static final String EXTRA_CARD_ID = "openCardId";
    static final String EXTRA_CARD_NAME = "openCardName";
    static final String EXTRA_SEALED_SET = "sealedSet";
    static final String EXTRA_SEALED_NAME = "sealedName";

    /**
     * Sets up the catalogue and store, then picks one start screen in priority order. The order
     * is: a sealed screen (saved or from the intent), a scanner launch, a specific card, the set
     * grid, a restored card lookup, and otherwise the plain home search.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        catalogue = new CardLookup(this);
        collection = CollectionStore.get(this);
        // Either extra counts as arriving to browse a set, which changes the back behaviour and
        // the header label later.
        enteredFromEra = getIntent().getBooleanExtra(EXTRA_OPEN_PITCH_BLACK, false)
            || getIntent().hasExtra(EXTRA_SET_ID);
        if (getIntent().hasExtra(EXTRA_SET_ID)) {
            browseSetId = getIntent().getStringExtra(EXTRA_SET_ID);
            browseSetName = getIntent().getStringExtra(EXTRA_SET_NAME);
        }
        // Draws behind the system bars on API 30 and later; applyPageInsets then pads each screen
        // by the bar, cutout and keyboard insets.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        // On API 33 and later, back gestures reach goBack through this callback; older versions
        // reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        if (saved != null) {
            query = saved.getString("query", "");
            restoreVersion = saved.getString("selectedVersion");
            // When "market" is absent, the boolean "eu" decides the index: true gives 0 and false
            // gives 1. With neither key present the result is 0.
            selectedMarket = saved.getInt("market", saved.getBoolean("eu", true) ? 0 : 1);
            setFinish = saved.getString("setFinish", "");
            setRarity = saved.getString("setRarity", "");
            setPrices = saved.getBoolean("setPrices", true);
            showUnowned = saved.getBoolean("showUnowned");
            showMain = saved.getBoolean("showMain", true);
            showFullArt = saved.getBoolean("showFullArt", true);
            showPromos = saved.getBoolean("showPromos", false);
            showExtraPromos = saved.getBoolean("showExtraPromos");
            showHolos = saved.getBoolean("showHolos", false);
            setQuery = saved.getString("setQuery", "");
            setScrollPosition = saved.getInt("setScrollPosition");
            setScrollOffset = saved.getInt("setScrollOffset");
            cameraPending = saved.getBoolean("cameraPending");
            lastScanCardShow = saved.getBoolean("lastScanCardShow");
        }
        // On recreation only the saved bundle decides whether a sealed screen was open; the intent
        // extra is read only on first creation.
        String initialSealed = saved == null
            ? getIntent().getStringExtra(EXTRA_SEALED_SET)
            : saved.getString("sealedSet");
        if (initialSealed != null) {
            sealedSetName = saved == null
                ? getIntent().getStringExtra(EXTRA_SEALED_NAME)
                : saved.getString("sealedName");
            // Returns before building the home screen, because openSealed builds its own page and
            // sealed state takes over back navigation.
            openSealed(initialSealed, sealedSetName,
                saved == null ? null : saved.getString("sealedProduct"));
            return;
        }
        // The home views are built first because lookup() and finishLookup() use queryInput,
        // searchButton and feedback from them.
        showSearch("");
        if (saved == null && getIntent().getBooleanExtra(AppChrome.OPEN_SCAN, false)) {
            // Removing the extra keeps a later read of the same intent from opening the scanner
            // again. The post defers the launch until the new views are attached.
            getIntent().removeExtra(AppChrome.OPEN_SCAN);
            page.post(() -> openLiveScanner(false));
            return;
        }
        if (saved == null && getIntent().hasExtra(EXTRA_CARD_ID)) {
            // The card id becomes restoreVersion, so that among all printings matching the name,
            // finishLookup opens this one directly.
            restoreVersion = getIntent().getStringExtra(EXTRA_CARD_ID);
            lookup(getIntent().getStringExtra(EXTRA_CARD_NAME));
            return;
        }
        // An empty query with entireSet true loads the whole browsed set. This happens on first
        // arrival for set browsing and when the set screen was showing before recreation.
        if ((saved == null && enteredFromEra) || (saved != null && saved.getBoolean("showSet"))) {
            lookup("", true);
        } else if (saved != null && saved.getBoolean("showCard")) {
            // Re-runs the saved query; the restoreVersion read from the bundle then reopens the
            // same printing.
            lookup(query);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // queryInput is null on the set and card screens, so the last submitted query is stored
        // instead.
        state.putString("query", queryInput == null ? query : queryInput.getText().toString());
        // A lookup still in flight counts as showing a card, so recreation repeats it instead of
        // landing on an empty home screen.
        state.putBoolean("showCard", card != null || loading);
        state.putBoolean("showSet", setPrintings != null || loadingSet);
        state.putString("setFinish", setFinish);
        state.putString("setRarity", setRarity);
        state.putBoolean("setPrices", setPrices);
        state.putBoolean("showUnowned", showUnowned);
        state.putBoolean("showMain", showMain);
        state.putBoolean("showFullArt", showFullArt);
        state.putBoolean("showPromos", showPromos);
        state.putBoolean("showExtraPromos", showExtraPromos);
        state.putBoolean("showHolos", showHolos);
        state.putString("setQuery", setQuery);
        // Reads the list position only while the grid itself is visible. When a card from the set
        // is open, the position recorded when its tile was tapped is kept.
        if (setPrintings != null && card == null) {
            rememberSetPosition();
        }
        state.putInt("setScrollPosition", setScrollPosition);
        state.putInt("setScrollOffset", setScrollOffset);
        // Stores only the printing id; onCreate restores the view by looking the query up again
        // and matching this id.
        state.putString("selectedVersion", card == null ? null : card.id);
        state.putInt("market", selectedMarket);
        state.putString("sealedSet", sealedSetId);
        state.putString("sealedName", sealedSetName);
        // Only the product id is saved; openSealed reloads the list and reopens the product with
        // that id.
        state.putString("sealedProduct", selectedSealed == null ? null : selectedSealed.id);
        state.putBoolean("cameraPending", cameraPending);
        state.putBoolean("lastScanCardShow", lastScanCardShow);
    }

    /**
     * Always replaces the stored intent, so later getIntent checks see the new one. Only a home or
     * scan request changes the screen: it leaves sealed mode, clears the query and rebuilds the
     * home screen, then opens the scanner if asked.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra(AppChrome.OPEN_SCAN, false)
                || intent.getBooleanExtra(AppChrome.OPEN_HOME, false)) {
            boolean scan = intent.getBooleanExtra(AppChrome.OPEN_SCAN, false);
            intent.removeExtra(AppChrome.OPEN_SCAN);
            intent.removeExtra(AppChrome.OPEN_HOME);
            sealedSetId = null;
            selectedSealed = null;
            query = "";
            showSearch("");
            if (scan) {
                // Posting waits until the rebuilt home views are attached, because openLiveScanner
                // disables the new scanButton.
                page.post(() -> openLiveScanner(false));
            }
        }
    }

    /**
     * closed is set first so callbacks that arrive later return early. The catalogue close is
     * queued on worker behind any pending lookups. shutdown then lets queued tasks finish while
     * refusing new ones, whereas the sealed pool is interrupted.
     */
    @Override protected void onDestroy() {
        closed = true;
        sealedImagePage = null;
        sealedImages.shutdownNow();
        worker.execute(catalogue::close);
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        goBack();
    }

    /**
     * Back checks run in priority order. A card opened by id from the intent finishes the
     * activity, and a sealed product returns to its list. A sealed list returns to the set grid if
     * it is loaded, finishes if the activity was opened for sealed products, or else goes home and
     * reloads the browsed set. A card from a set returns to the grid. A set reached from outside
     * finishes, as does the home screen. Anything else returns home.
     */
    private void goBack() {
        if (getIntent().hasExtra(EXTRA_CARD_ID) && card != null) {
            finish();
            return;
        }
        if (sealedSetId != null) {
            if (selectedSealed != null) {
                showSealedList();
                return;
            }
            // Clearing the gate makes pending sealed artwork tasks skip before sealed mode ends.
            sealedImagePage = null;
            sealedSetId = null;
            if (setPrintings != null) {
                showSet();
            } else if (getIntent().hasExtra(EXTRA_SEALED_SET)) {
                finish();
            } else {
                showSearch("");
                // showSearch runs first because the lookup needs the home search controls to
                // disable and report into; with entireSet true, the empty text is accepted.
                lookup("", true);
            }
        } else if (card != null && setPrintings != null) {
            showSet();
        } else if (setPrintings != null && enteredFromEra) {
            finish();
        } else if (card == null && setPrintings == null) {
            finish();
        } else {
            showSearch("");
        }
    }

    /**
     * Builds a vertically scrolling page over the themed backdrop, stores its inner column in page
     * and returns it; callers then add content to that column in order.
     */
    private LinearLayout page() {
        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(PAPER);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(true);
        applyPageInsets(scroller);
        page = column();
        page.setPadding(dp(22), dp(16), dp(22), dp(26));
        page.setFocusableInTouchMode(true);
        FrameLayout surface = BinderTheme.backdrop(this);
        surface.addView(page, new FrameLayout.LayoutParams(-1, -2));
        scroller.addView(surface, new FrameLayout.LayoutParams(-1, -2));
        AppChrome.mount(this, scroller, "");
        BinderTheme.darkBars(this, scroller);
        scroller.requestApplyInsets();
        return page;
    }

    /**
     * On API 30 and later, the view is padded by the combined system bar, display cutout and
     * keyboard insets; below that, no padding is applied. The insets are returned unconsumed so
     * child views still receive them.
     */
    private void applyPageInsets(View scroller) {
        scroller.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = insets.getInsets(
                    WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(system.left, system.top, system.right, system.bottom);
            }
            return insets;
        });
    }

    /**
     * Appends the header row with no top margin; each caller runs this right after creating a
     * page, so the header sits at the top. The zero-width spacer with weight 1 pushes the section
     * chip to the end, and the back button names where it leads.
     */
    private void header(String sectionTitle, String destination) {
        LinearLayout header = row();
        Button back = button("‹  " + destination, INK, 0);
        back.setOnClickListener(ignored -> goBack());
        header.addView(back);
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView section = text(sectionTitle, 12, BLUE, true);
        section.setPadding(dp(10), dp(6), dp(10), dp(6));
        section.setBackground(surface(PALE_BLUE, 16, 0));
        header.addView(section);
        add(page, header, 0);
    }

    /**
     * Like page(), but children may draw past the padding, the scrollbar is hidden and the chrome
     * marks "Home". It only sets page and returns nothing.
     */
    private void startHome() {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        applyPageInsets(scroller);
        FrameLayout background = BinderTheme.backdrop(this);
        page = column();
        page.setPadding(dp(24), dp(22), dp(24), dp(22));
        page.setFocusableInTouchMode(true);
        page.setClipChildren(false);
        page.setClipToPadding(false);
        background.addView(page, new FrameLayout.LayoutParams(-1, -2));
        scroller.addView(background, new FrameLayout.LayoutParams(-1, -2));
        scroller.setBackgroundColor(PAPER);
        AppChrome.mount(this, scroller, "Home");
        BinderTheme.darkBars(this, scroller);
        scroller.requestApplyInsets();
    }

    /**
     * The profile button reads "Sign in" when AccountSync reports an empty username and "Account"
     * otherwise; the wordmark takes all remaining width.
     */
    private void addHomeBrand() {
        PackishWordmark mark = new PackishWordmark(this);
        LinearLayout top = row();
        top.addView(mark, new LinearLayout.LayoutParams(0, dp(52), 1));
        String user = AccountSync.username(this);
        Button profile = button(user.isEmpty() ? "Sign in" : "Account", HOME_BLUE, 0);
        profile.setOnClickListener(ignored ->
            startActivity(new Intent(this, AccountActivity.class)));
        top.addView(profile, new LinearLayout.LayoutParams(-2, dp(52)));
        Button cart = button("", HOME_INK, 0);
        cart.setPadding(dp(12), 0, dp(12), 0);
        cart.setContentDescription("Cart");
        cart.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_cart, 0, 0, 0);
        cart.setCompoundDrawableTintList(ColorStateList.valueOf(HOME_INK));
        cart.setOnClickListener(ignored -> openCart());
        top.addView(cart, new LinearLayout.LayoutParams(dp(48), dp(52)));
        page.addView(top);
        add(page, text("BUY SMARTER. COLLECT YOUR WAY.", 11, MUTED, true), 19);
        add(page, title("Your next good find starts here.", 29), 8);
    }

    /**
     * The cart lives in CollectionActivity; the extra asks it to open on the cart.
     */
    private void openCart() {
        startActivity(new Intent(this, CollectionActivity.class)
            .putExtra(CollectionActivity.EXTRA_CART, true));
    }

    /**
     * Stores up to three recent printings as JSON in private preferences, newest first.
     */
    private void rememberRecentCard(CardResult printing) {
        try {
            SharedPreferences store = getSharedPreferences("recent_cards", MODE_PRIVATE);
            JSONArray old = new JSONArray(store.getString("items", "[]"));
            // The new card goes first, then older entries with a different id until three are
            // kept. Stored [B, A, C] and opening A yields [A, B, C], while stored [B, C, D] and
            // opening A yields [A, B, C]. On a JSON error nothing is written and the old list
            // stays.
            JSONArray next = new JSONArray();
            next.put(new JSONObject()
                .put("id", printing.id)
                .put("name", printing.name)
                .put("number", printing.number)
                .put("finish", printing.finish));
            // Keep at most three recent cards, newest first and without repeats.
            for (int i = 0; i < old.length() && next.length() < 3; i++) {
                if (!old.getJSONObject(i).optString("id").equals(printing.id)) {
                    next.put(old.getJSONObject(i));
                }
            }
            store.edit().putString("items", next.toString()).apply();
        } catch (JSONException error) {
            Log.d("BinderBeast", "Recent cards could not be saved", error);
        }
    }

    /**
     * Lists the stored recent cards under a heading and skips the section when the list is empty.
     * getString throws when an item lacks an id or name, which stops the loop; buttons already
     * added stay.
     */
    private void addRecentCards() {
        try {
            JSONArray items = new JSONArray(
                getSharedPreferences("recent_cards", MODE_PRIVATE).getString("items", "[]"));
            if (items.length() == 0) return;
            add(page, text("Pick up where you left off", 18, INK, true), 22);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");
                String name = item.getString("name");
                Button recent = button(
                    name + " · " + item.optString("number") + "  ›", INK, WHITE);
                recent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                recent.setMinHeight(dp(52));
                // A tap reopens the exact printing: restoreVersion is set before the name lookup,
                // so finishLookup picks it out of the matches.
                recent.setOnClickListener(ignored -> {
                    restoreVersion = id;
                    lookup(name);
                });
                add(page, recent, 6);
            }
        } catch (JSONException error) {
            Log.d("BinderBeast", "Recent cards could not load", error);
        }
    }

    /**
     * When CollectionStore.get hands back a different store than the one held, the activity resets
     * to the home screen using the new store. Sync, set rows, live set prices and the card cart
     * label are refreshed on every resume.
     */
    @Override protected void onResume() {
        super.onResume();
        CollectionStore current = CollectionStore.get(this);
        if (current != collection) {
            collection = current;
            showSearch("");
        }
        // After a successful sync, the visible counts and cart label are refreshed unless the
        // activity is finishing or destroyed; a failed sync changes nothing here.
        AccountSync.sync(this, collection, failure -> {
            if (!isFinishing() && !isDestroyed() && failure == null) {
                refreshSetRows();
                refreshHomeCollectionCount();
                if (card != null && cardCartButton != null) {
                    updateCartButton(cardCartButton, card);
                }
            }
        });
        refreshSetRows();
        refreshLiveSetPrices();
        if (card != null && cardCartButton != null) {
            updateCartButton(cardCartButton, card);
        }
    }

    /**
     * With a header view, the ListView wraps the adapter, so the SetRows inside is reached through
     * getWrappedAdapter. In unowned-only mode an ownership change can change which printings
     * qualify. The list is then recomputed and the screen rebuilt at the same scroll position.
     * Otherwise the rows are just redrawn, which re-reads counts and prices.
     */
    private void refreshSetRows() {
        if (setGrid == null || setGrid.getAdapter() == null) return;
        if (!(setGrid.getAdapter() instanceof WrapperListAdapter)) return;
        ListAdapter inner =
            ((WrapperListAdapter) setGrid.getAdapter()).getWrappedAdapter();
        if (inner instanceof SetRows) {
            SetRows rows = (SetRows) inner;
            if (showUnowned && setGrid.isShown()
                && !rows.matches.equals(setMatches())) {
                rememberSetPosition();
                showSet();
            } else {
                rows.notifyDataSetChanged();
            }
        }
    }

    /**
     * Count title on the home collection panel; null until the home screen is first built.
     */
    private TextView homeCountView;
    /**
     * The collection panel navigates to the collection through AppChrome. The three tabs share the
     * width equally, with 6 dp gaps and no trailing margin after the last one.
     */
    private void addHomeTabs() {
        LinearLayout collectionPanel = panel(WHITE);
        add(collectionPanel, text("YOUR COLLECTION", 11, MUTED, true), 0);
        homeCountView = title("Your cards, in order", 27);
        add(collectionPanel, homeCountView, 5);
        refreshHomeCollectionCount();
        String user = AccountSync.username(this);
        add(collectionPanel, text(user.isEmpty()
                ? "On this phone · Sign in to sync your collection"
                : "Signed in as " + user + " · Collection and wishlists sync",
            13, MUTED, false), 5);
        collectionPanel.setFocusable(true);
        collectionPanel.setContentDescription("Open your collection");
        collectionPanel.setOnClickListener(ignored ->
            AppChrome.navigate(this, "Collection"));
        add(page, collectionPanel, 20);
        LinearLayout row = row();
        String[] labels = { "Binders", "Wishlists", "Sets" };
        for (int i = 0; i < labels.length; i++) {
            final String label = labels[i];
            Button tab = button(label, INK, WHITE);
            tab.setMinHeight(dp(52));
            tab.setOnClickListener(ignored -> AppChrome.navigate(this, label));
            row.addView(tab, weighted(label.equals("Sets") ? 0 : 6));
        }
        add(page, row, 10);
    }

    /**
     * Sums quantities rather than counting entries: entries holding 2 and 3 copies give "5 cards
     * saved", and a total of 1 uses the singular. A RuntimeException from the store leaves a
     * generic label.
     */
    private void refreshHomeCollectionCount() {
        if (homeCountView == null) return;
        int total = 0;
        try {
            for (CollectionStore.Entry item : collection.entries(false)) {
                total += item.quantity;
            }
            homeCountView.setText(total + (total == 1
                ? " card saved" : " cards saved"));
        } catch (RuntimeException ignored) {
            homeCountView.setText("Open your collection");
        }
    }

    /**
     * Tall tab with its icon above the label. The ripple draws over a BinderTabDrawable in the
     * fill colour and uses a white one of the same shape as its mask, so the touch highlight stays
     * inside the tab outline. leftTab mirrors the shape.
     */
    private Button homeTab(String label, int icon, int fill, boolean leftTab,
            Runnable action) {
        Button tab = button(label, HOME_INK, fill);
        tab.setTextSize(15);
        tab.setTypeface(DISPLAY);
        tab.setMinHeight(dp(88));
        tab.setPadding(dp(5), dp(17), dp(5), dp(10));
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablePadding(dp(6));
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        Drawable shape = new BinderTabDrawable(fill, leftTab);
        tab.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x30006252), shape,
            new BinderTabDrawable(WHITE, leftTab)));
        tab.setOnClickListener(ignored -> action.run());
        return tab;
    }

    /**
     * Clears card and set state first, so goBack and onSaveInstanceState treat the activity as
     * being on the home screen, then rebuilds it. The status appears in the feedback line only
     * when it is non-empty.
     */
    private void showSearch(String status) {
        card = null;
        cardCartButton = null;
        setPrintings = null;
        setGrid = null;
        startHome();
        addHomeBrand();

        LinearLayout searchRow = row();
        searchRow.setBackground(surface(WHITE, 14, RULE));
        queryInput = new EditText(this);
        queryInput.setId(View.generateViewId());
        queryInput.setHint("Search name or card number");
        queryInput.setText(query);
        queryInput.setSingleLine(true);
        queryInput.setTextSize(16);
        queryInput.setTextColor(INK);
        queryInput.setHintTextColor(MUTED);
        queryInput.setPadding(dp(13), dp(8), 0, dp(8));
        queryInput.setMinHeight(dp(52));
        queryInput.setBackgroundColor(Color.TRANSPARENT);
        // Caps the query at 80 characters.
        queryInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(80)
        });
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action and the search button both submit the current text; other
        // editor actions fall through to default handling.
        queryInput.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                lookup(queryInput.getText().toString());
                return true;
            }
            return false;
        });
        searchRow.addView(queryInput, new LinearLayout.LayoutParams(0, -2, 1));
        searchButton = button("", INK, 0);
        searchButton.setPadding(dp(12), 0, dp(12), 0);
        searchButton.setContentDescription("Search cards");
        searchButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search, 0, 0, 0);
        searchButton.setOnClickListener(ignored -> lookup(queryInput.getText().toString()));
        searchRow.addView(searchButton, new LinearLayout.LayoutParams(dp(48), dp(52)));
        add(page, searchRow, 12);

        feedback = text(status, 14, INK, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        add(page, feedback, 8);

        LinearLayout scan = panel(DARK);
        LinearLayout scanText = row();
        LinearLayout scanLabel = column();
        TextView packishTitle = text("Know the card.\nKnow the price.", 25, WHITE, true);
        packishTitle.setTypeface(DISPLAY);
        add(scanLabel, packishTitle, 0);
        add(scanLabel, text("Scan it. Check it. Make your move.",
            14, WHITE, false), 7);
        scanText.addView(scanLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // Screen readers skip this decorative illustration; the button
        // below carries the action label.
        ImageView packish = new ImageView(this);
        packish.setImageResource(R.drawable.packish_guide);
        packish.setScaleType(ImageView.ScaleType.FIT_CENTER);
        packish.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scanText.addView(packish, new LinearLayout.LayoutParams(dp(96), dp(115)));
        add(scan, scanText, 0);
        scanButton = button("Open card scanner", DARK, WHITE);
        scanButton.setTextSize(17);
        scanButton.setTypeface(DISPLAY);
        scanButton.setMinHeight(dp(58));
        scanButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_scan, 0, 0, 0);
        scanButton.setCompoundDrawablePadding(dp(6));
        scanButton.setOnClickListener(ignored -> openLiveScanner(false));
        // Stays disabled while a scanner launched before recreation has not returned.
        scanButton.setEnabled(!cameraPending);
        scanButton.setGravity(Gravity.CENTER);
        add(scan, scanButton, 10);
        add(page, scan, 16);
        addHomeTabs();

        addRecentCards();
        // Nothing should be selected on arrival; an accidental keyboard must
        // not appear because focus happened to land in the search field.
        page.requestFocus();
    }

    /**
     * Both guards keep to one scanner or lookup at a time. The button is disabled before
     * launching. If no activity handles the intent, the flag and button are reset and the user is
     * told to search instead.
     */
    private void openLiveScanner(boolean cardShowMode) {
        if (loading || cameraPending) return;
        cameraPending = true;
        scanButton.setEnabled(false);
        try {
            startActivityForResult(
                new Intent(this, LiveScanActivity.class).putExtra(
                    LiveScanActivity.EXTRA_CARD_SHOW,
                    cardShowMode),
                LIVE_SCAN);
        } catch (ActivityNotFoundException ignored) {
            cameraPending = false;
            scanButton.setEnabled(true);
            showFeedback("Could not open the scanner. You can search manually.");
        }
    }

    /**
     * Ignores other request codes. Any scanner result, including a cancel, re-enables the button;
     * only RESULT_OK with data continues.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != LIVE_SCAN) return;
        cameraPending = false;
        scanButton.setEnabled(true);
        if (result != RESULT_OK || data == null) return;
        lastScanCardShow =
            data.getBooleanExtra(
                LiveScanActivity.EXTRA_CARD_SHOW,
                false);
        // A missing printing list or a lookup already running drops the result. Otherwise the ids
        // are resolved on worker through a FixtureCatalogue that try-with-resources closes. A
        // RuntimeException still ends in finishLookup with an empty list, which re-enables the
        // search controls.
        String[] ids = data.getStringArrayExtra(LiveScanActivity.EXTRA_PRINTINGS);
        if (ids == null || loading) return;
        loading = true;
        queryInput.setEnabled(false);
        searchButton.setEnabled(false);
        worker.execute(() -> {
            try (FixtureCatalogue fixture = new FixtureCatalogue(this)) {
                List<CardResult> matches = fixture.scanResults(ids);
                runOnUiThread(() -> finishLookup(matches, "Scanned card is unavailable.", false));
            } catch (RuntimeException error) {
                Log.w("BinderBeast", "Scanned printing lookup failed", error);
                runOnUiThread(() -> finishLookup(new ArrayList<>(),
                    "Could not open the scanned card.", false));
            }
        });
    }

    private void lookup(String text) { lookup(text, false); }

    /**
     * Rejects a blank query unless the whole set is wanted. A normal search stores the trimmed
     * text as the query. The set load searches by browseSetName and keeps only printings whose set
     * or related set equals that name exactly. Controls stay disabled until finishLookup runs on
     * the UI thread, and any exception becomes an empty result with a catalogue message.
     */
    private void lookup(String text, boolean entireSet) {
        if (loading || cameraPending) return;
        String trimmed = text.trim();
        if (trimmed.isEmpty() && !entireSet) {
            showFeedback("Enter a card name or number.");
            queryInput.requestFocus();
            return;
        }
        if (!entireSet) {
            query = trimmed;
            queryInput.setText(query);
        }
        InputMethodManager keyboard =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not cover the results or the choice dialog.
        keyboard.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
        loading = true;
        queryInput.setEnabled(false);
        searchButton.setEnabled(false);
        loadingSet = entireSet;
        showFeedback(entireSet ? "Loading " + browseSetName + "…" : "Looking up card…");
        worker.execute(() -> {
            try {
                List<CardResult> matches = catalogue.find(entireSet ? browseSetName : trimmed);
                if (entireSet) matches.removeIf(printing ->
                    !printing.set.equals(browseSetName) && !printing.relatedSet.equals(browseSetName));
                runOnUiThread(() -> finishLookup(
                    matches,
                    matches.isEmpty() ? "No matching cards." : "",
                    entireSet));
            } catch (Exception error) {
                Log.w("BinderBeast", "Card lookup failed", error);
                runOnUiThread(() -> finishLookup(new ArrayList<>(),
                    "The card catalogue is unavailable. Try again.",
                    entireSet));
            }
        });
    }

    /**
     * Runs on the UI thread and does nothing after onDestroy. An empty result shows its message in
     * the home feedback line and drops restoreVersion. Otherwise printings are grouped by groupKey
     * in arrival order, so the finishes of one card share a group.
     */
    private void finishLookup(List<CardResult> matches, String emptyText, boolean entireSet) {
        if (closed) return;
        loading = false;
        loadingSet = false;
        queryInput.setEnabled(true);
        searchButton.setEnabled(true);
        if (matches.isEmpty()) {
            restoreVersion = null;
            showFeedback(emptyText);
            return;
        }
        feedback.setVisibility(View.GONE);
        LinkedHashMap<String, List<CardResult>> groups = new LinkedHashMap<>();
        for (CardResult printing : matches) {
            groups.computeIfAbsent(groupKey(printing), ignored -> new ArrayList<>()).add(printing);
        }
        // For a set load, the groups become setPrintings, and the last cached set prices are shown
        // until refreshLiveSetPrices replaces them.
        if (entireSet) {
            setPrintings = groups;
            latestSetPrices = SetPrices.cached(this, browseSetId);
        }
        // A pending restoreVersion takes priority over every other path: the printing with that id
        // opens with its group's finishes. If no match has that id, the normal path continues.
        String target = restoreVersion;
        restoreVersion = null;
        if (target != null) {
            for (CardResult printing : matches) {
                if (printing.id.equals(target)) {
                    openPrinting(printing, groups.get(groupKey(printing)));
                    return;
                }
            }
        }
        if (entireSet) {
            showSet();
            return;
        }
        List<List<CardResult>> choices = new ArrayList<>(groups.values());
        // A single group skips the card picker. Several groups open a dialog labelled with name,
        // number, set and language; two same-named cards from different sets, for example, give
        // two rows.
        if (choices.size() == 1) {
            chooseFinish(choices.get(0));
            return;
        }
        String[] labels = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            CardResult first = choices.get(i).get(0);
            labels[i] = first.name + " · " + first.number
                + "\n" + first.set + " · " + first.language;
        }
        new AlertDialog.Builder(this)
            .setTitle("Matching cards")
            .setItems(labels, (dialog, which) -> chooseFinish(choices.get(which)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Identifies a card regardless of finish: set "S", number "12", name "N" and language "EN"
     * give "S|12|N|EN", so a normal and a reverse printing of it fall into one group.
     */
    private String groupKey(CardResult printing) {
        return String.join("|", printing.set, printing.number, printing.name, printing.language);
    }

    /**
     * Builds the set screen: all controls go into a header page placed above a ListView whose rows
     * pair two tiles. It clears card and queryInput, since neither the card screen nor the home
     * search exists any more. The saved setScrollPosition and setScrollOffset are reapplied, and a
     * live price refresh is attempted.
     */
    private void showSet() {
        card = null;
        cardCartButton = null;
        queryInput = null;
        setGrid = new ListView(this);
        setGrid.setBackgroundColor(Color.TRANSPARENT);
        setGrid.setDivider(null);
        setGrid.setDividerHeight(0);
        setGrid.setItemsCanFocus(true);
        setGrid.setClipToPadding(true);
        page = column();
        page.setPadding(dp(22), dp(16), dp(22), dp(8));
        header("Set view", enteredFromEra ? "Catalogue" : "Search");
        add(page, BinderTheme.heading(this,
            title(browseSetName, 35), R.drawable.riploader_collection_guide), 4);
        // setMatches and the filter labels are computed once per build; any filter change rebuilds
        // the whole screen.
        List<CardResult> matches = setMatches();
        List<String> activeFilters = activeSetFilterLabels();

        LinearLayout views = row();
        TextView cardsView = text("Cards", 14, INK, true);
        cardsView.setGravity(Gravity.CENTER);
        cardsView.setBackground(surface(PALE_BLUE, 12, 0));
        views.addView(cardsView, weighted(5));
        Button sealedView = button("Sealed", CREAM, DARK);
        sealedView.setOnClickListener(ignored -> {
            rememberSetPosition();
            openSealed(browseSetId, browseSetName, null);
        });
        views.addView(sealedView, weighted(5));
        // Shows how many filters are active, e.g. "Filters · 2".
        Button filterMenu = button(
            "Filters" + (activeFilters.isEmpty() ? "" : " · " + activeFilters.size()),
            CREAM, DARK);
        filterMenu.setOnClickListener(ignored -> showSetFilters());
        views.addView(filterMenu, weighted(5));
        Button setActions = button("More", CREAM, DARK);
        setActions.setContentDescription("Set actions");
        setActions.setOnClickListener(ignored -> showSetActions());
        views.addView(setActions, weighted(0));
        add(page, views, 8);

        LinearLayout setSearchRow = row();
        EditText setSearch = new EditText(this);
        setSearch.setSingleLine(true);
        setSearch.setTextSize(15);
        setSearch.setTextColor(INK);
        setSearch.setHintTextColor(MUTED);
        setSearch.setHint("Find in this set");
        setSearch.setContentDescription("Find a card in this set");
        setSearch.setText(setQuery);
        setSearch.setMinHeight(dp(48));
        setSearch.setBackground(surface(WHITE, 12, RULE));
        setSearch.setPadding(dp(14), dp(10), dp(14), dp(10));
        setSearchRow.addView(setSearch, new LinearLayout.LayoutParams(0, -2, 1));
        Button runSearch = button("Find", CREAM, DARK);
        setSearchRow.addView(runSearch, new LinearLayout.LayoutParams(-2, dp(48)));
        add(page, setSearchRow, 10);
        // Typing alone does not filter. Only the Find button or the keyboard search action stores
        // the trimmed text, hides the keyboard and rebuilds from the top.
        Runnable applySetSearch = () -> {
            setQuery = setSearch.getText().toString().trim();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(setSearch.getWindowToken(), 0);
            refreshSetGrid();
        };
        runSearch.setOnClickListener(ignored -> applySetSearch.run());
        setSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setSearch.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                applySetSearch.run();
                return true;
            }
            return false;
        });

        if (!activeFilters.isEmpty()) {
            add(page, text(String.join(" · ", activeFilters),
                12, MUTED, false), 8);
        }

        if (matches.isEmpty()) {
            // With every group toggle off nothing can match, so the prompt asks for a group
            // instead of offering Clear filters.
            boolean noGroupSelected = !showMain && !showFullArt
                && !showPromos && !showExtraPromos && !showHolos;
            TextView empty = text(noGroupSelected
                    ? "Choose a card group to start browsing."
                    : "No cards match these filters.", 15, CREAM, false);
            add(page, BinderTheme.heading(this, empty, R.drawable.binder_silly), 8);
            if (!noGroupSelected) {
                Button clear = button("Clear filters", WHITE, DARK);
                // Clearing also empties the set search text and returns to the top.
                clear.setOnClickListener(ignored -> {
                    resetSetFilters();
                    setScrollPosition = 0;
                    setScrollOffset = 0;
                    showSet();
                });
                add(page, clear, 8);
            }
        } else {
            TextView result = text(matches.size() + (matches.size() == 1
                    ? " result" : " results"), 14, MUTED, false);
            add(page, result, 2);
        }
        // Added as a non-selectable header so the controls scroll with the tiles. setAdapter
        // afterwards wraps SetRows, which is the wrapper refreshSetRows looks for.
        setGrid.addHeaderView(page, null, false);
        setGrid.setAdapter(new SetRows(matches));
        FrameLayout setSurface = BinderTheme.backdrop(this);
        applyPageInsets(setSurface);
        setSurface.addView(setGrid, new FrameLayout.LayoutParams(-1, -1));
        AppChrome.mount(this, setSurface, "More");
        BinderTheme.darkBars(this, setSurface);
        setSurface.requestApplyInsets();
        // Position 0 is the header page, so a fresh or reset build starts at the top of the
        // controls.
        setGrid.setSelectionFromTop(setScrollPosition, setScrollOffset);
        refreshLiveSetPrices();
    }

    /**
     * Returns one label per toggle that differs from resetSetFilters' defaults, plus the chosen
     * finish and rarity. Hiding the main set and showing holos, for example, gives two labels,
     * which showSet shows as "Filters · 2" and as a joined line.
     */
    private List<String> activeSetFilterLabels() {
        List<String> labels = new ArrayList<>();
        if (!showMain) labels.add("Main set hidden");
        if (!showFullArt) labels.add("Beyond main set hidden");
        if (showPromos) labels.add("Master promos");
        if (showExtraPromos) labels.add("Extra promos");
        if (showHolos) labels.add("Holos/reverses");
        if (showUnowned) labels.add("Unowned only");
        if (!setFinish.isEmpty()) labels.add(setFinish);
        if (!setRarity.isEmpty()) labels.add(setRarity);
        return labels;
    }

    /**
     * Restores the field defaults, including the set search text; the price display toggle is left
     * as it is.
     */
    private void resetSetFilters() {
        showMain = true;
        showFullArt = true;
        showPromos = false;
        showExtraPromos = false;
        showHolos = false;
        showUnowned = false;
        setFinish = "";
        setRarity = "";
        setQuery = "";
    }

    /**
     * Edits a copy of the seven toggles held in selected. Cancel discards the copy, while Apply
     * and the finish button write it back and rebuild. options, help and selected share indices,
     * and section headings go before indices 0, 4, 5 and 6.
     */
    private void showSetFilters() {
        // The rarity picker is offered only when at least one printing has a non-blank rarity.
        boolean rarities = setPrintings.values().stream()
            .flatMap(List::stream)
            .anyMatch(printing -> !printing.rarity.trim().isEmpty());
        String[] options = {
            "Main set",
            "Beyond the main set",
            "Master-set promos",
            "Extra promos",
            "Holos & reverse holos",
            "Unowned only",
            "Show Cardmarket prices"
        };

        String[] help = {
            "The main numbered checklist.",
            "Cards numbered above the set total.",
            "Promos linked to this set’s master checklist.",
            "Optional staff, league and special editions.",
            "Include foil printings in your results.",
            "Hide printings you already own.",
            "Display prices on the card tiles. This does not change your results."
        };
        boolean[] selected = {
            showMain, showFullArt, showPromos,
            showExtraPromos, showHolos, showUnowned, setPrices
        };
        Runnable apply = () -> {
            showMain = selected[0];
            showFullArt = selected[1];
            showPromos = selected[2];
            showExtraPromos = selected[3];
            showHolos = selected[4];
            showUnowned = selected[5];
            setPrices = selected[6];
            // With holos hidden, setMatches drops every reverse holo, so a reverse-holo finish
            // filter would match nothing; the filter is cleared.
            if (!showHolos && isReverseHolo(setFinish)) {
                setFinish = "";
            }
            refreshSetGrid();
        };

        LinearLayout filters = new LinearLayout(this);
        filters.setOrientation(LinearLayout.VERTICAL);
        filters.setPadding(dp(20), dp(8), dp(20), dp(18));
        filters.setBackgroundColor(WHITE);
        for (int i = 0; i < options.length; i++) {
            String section = i == 0 ? "Which parts of the set?"
                : i == 4 ? "Finishes"
                : i == 5 ? "Your collection"
                : i == 6 ? "Display" : "";
            if (!section.isEmpty()) {
                TextView heading = text(section, 16, DARK, true);
                heading.setPadding(0, dp(18), 0, dp(6));
                heading.setAccessibilityHeading(true);
                filters.addView(heading);
            }
            int index = i;
            CheckBox option = new CheckBox(this);
            option.setText(options[i]);
            option.setTextColor(INK);
            option.setTextSize(15);
            option.setMinHeight(dp(48));
            option.setButtonTintList(ColorStateList.valueOf(DARK));
            option.setChecked(selected[i]);
            option.setOnCheckedChangeListener((ignored, checked) ->
                selected[index] = checked);
            filters.addView(option, new LinearLayout.LayoutParams(-1, -2));
            TextView hint = text(help[i], 12, MUTED, false);
            hint.setPadding(dp(34), 0, 0, dp(8));
            filters.addView(hint);
        }

        ScrollView scroller = new ScrollView(this);
        scroller.addView(filters);
        new AlertDialog.Builder(this, R.style.BinderDialog)
            .setTitle("Filter cards")
            .setView(scroller)
            .setNegativeButton("Cancel", null)
            .setNeutralButton(rarities ? "Finish and rarity" : "Finish", (dialog, button) -> {
                // Applies the checkbox state first. It then asks whether to narrow by finish or by
                // rarity, or goes straight to the finish picker when no printing has a rarity.
                apply.run();
                if (rarities) {
                    new AlertDialog.Builder(this, R.style.BinderDialog)
                        .setTitle("Narrow it down")
                        .setItems(new String[] {
                            "Finish · " + filterLabel(setFinish),
                            "Rarity · " + filterLabel(setRarity)
                        }, (picker, which) ->
                            chooseSetFilter(which == 0))
                        .setNegativeButton("Cancel", null)
                        .show();
                } else {
                    chooseSetFilter(true);
                }
            })
            .setPositiveButton("Apply", (dialog, which) -> apply.run())
            .show();
    }

    /**
     * When no printing is visible, the menu is skipped and the cart opens. The visible list is
     * captured when the menu opens. Item 0 marks all of them owned, item 1 adds all of them to the
     * cart and item 2 opens the cart.
     */
    private void showSetActions() {
        List<CardResult> visible = setMatches();
        if (visible.isEmpty()) {
            openCart();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Set actions")
            .setItems(new String[] {
                "Mark " + visible.size() + " visible printings owned",
                "Visible to cart · " + visible.size() + " printings",
                "View cart"
            }, (dialog, which) -> {
                if (which == 2) openCart();
                else addVisibleTo(visible, which == 1);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Refreshes the set's prices at most once per 30 seconds, and only while the set screen shows
     * prices. The time is stamped at the start, so a failed fetch also waits. With the last
     * refresh at 100,000 ms, a call at 120,000 ms returns and one at 131,000 ms fetches.
     */
    private void refreshLiveSetPrices() {
        long now = SystemClock.elapsedRealtime();
        if (fetchingSetPrices || !setPrices || setGrid == null
            || (now - lastSetPriceRefresh < 30_000L && lastSetPriceRefresh != 0L)) {
            return;
        }
        fetchingSetPrices = true;
        lastSetPriceRefresh = now;
        String currentSet = browseSetId;
        worker.execute(() -> {
            Map<String, CardResult.PricePoint> fresh = null;
            try {
                fresh = SetPrices.refresh(this, currentSet);
            } catch (IOException | RuntimeException error) {
                // Keep the saved screen quiet; the last good price remains.
                Log.d("BinderBeast", "Using saved set prices", error);
            }
            Map<String, CardResult.PricePoint> result = fresh;
            // The in-flight flag is always reset. The result is dropped when the activity has
            // closed, the fetch failed or another set is now browsed; a new map redraws the rows.
            runOnUiThread(() -> {
                fetchingSetPrices = false;
                if (closed || result == null || !currentSet.equals(browseSetId)) return;
                latestSetPrices = result;
                refreshSetRows();
            });
        });
    }

    /**
     * Rebuilds the set screen from the top after a filter or search change, since the old position
     * may not exist in the new list.
     */
    private void refreshSetGrid() {
        setScrollPosition = 0;
        setScrollOffset = 0;
        showSet();
    }

    /**
     * Keeps the first visible position and its top relative to the list padding, which are the
     * values setSelectionFromTop expects. A list with no children records offset 0.
     */
    private void rememberSetPosition() {
        if (setGrid == null) return;
        setScrollPosition = setGrid.getFirstVisiblePosition();
        View first = setGrid.getChildAt(0);
        setScrollOffset = first == null ? 0 : first.getTop() - setGrid.getPaddingTop();
    }

    /**
     * collection.addVisible returns how many printings changed, and 0 means all were already
     * there. Rows are refreshed so counts update and, in unowned-only mode, newly owned printings
     * drop out.
     */
    private void addVisibleTo(List<CardResult> visible, boolean cart) {
        String destination = cart ? "cart" : "collection";
        try {
            int changed = collection.addVisible(visible, cart);
            Toast.makeText(this, changed == 0
                ? "All visible cards are already in your " + destination + "."
                : "Added " + changed + " to your " + destination + ".",
                Toast.LENGTH_SHORT).show();
            refreshSetRows();
        } catch (SQLiteException error) {
            Log.w("BinderBeast", "Bulk " + destination + " add failed", error);
            Toast.makeText(this, "Couldn't add these cards. Try again.",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filters each printing of setPrintings in order: search words, rarity, finish group, foil
     * exclusion, then the promo or numbered section. Promos are collected apart and appended after
     * the numbered cards, each part keeping catalogue order. The unowned-only step removes
     * anything with a quantity above zero last.
     */
    private List<CardResult> setMatches() {
        List<CardResult> numbered = new ArrayList<>();
        List<CardResult> promos = new ArrayList<>();
        for (List<CardResult> variants : setPrintings.values()) {
            for (CardResult printing : variants) {
                // Each search word must appear somewhere in "name number finish", lower-cased. A
                // query "12 rev" matches a printing named "N", numbered "12/100", with finish
                // "Reverse Holo", but not the same card numbered "13/100".
                String text = (printing.name + " " + printing.number + " " + printing.finish)
                    .toLowerCase(Locale.ROOT);
                if (!setQuery.isEmpty()
                        && !Arrays.stream(setQuery.toLowerCase(Locale.ROOT).split("\\s+"))
                            .allMatch(text::contains)) continue;
                if (!setRarity.isEmpty() && !setRarity.equals(printing.rarity)) continue;
                if (!setFinish.isEmpty() && !setFinish.equals(finishGroup(printing))) continue;
                // Foil printings, reverse holos included, are hidden unless showHolos is on, even
                // in a promo section.
                if (!showHolos && isFoilPrinting(printing.finish)) continue;
                if (isPromo(printing)) {
                    // Promos stay out of the numbered checklist and follow it.
                    if (displaySection(printing).equals("promo") ? showPromos : showExtraPromos) {
                        promos.add(printing);
                    }
                } else if (matchesNumberedSection(printing)) {
                    numbered.add(printing);
                }
            }
        }
        numbered.addAll(promos);
        if (showUnowned) {
            numbered.removeIf(printing -> collection.quantity(printing.id) > 0);
        }
        return numbered;
    }

    /**
     * A printing counts as a promo when displaySection gives "promo" or "extra_promo".
     */
    private boolean isPromo(CardResult printing) {
        return displaySection(printing).equals("promo")
            || displaySection(printing).equals("extra_promo");
    }

    /**
     * The finish "League Stamp" gives "extra_promo" even when the section is "main"; "Leaguer"
     * would not, because of the word boundaries.
     */
    private String displaySection(CardResult printing) {
        // Staff, league, prize and tournament finishes count as extra promos
        // whatever section the printing was filed under.
        return printing.finish.toLowerCase(Locale.ROOT).matches(
                ".*\\b(staff|league|championships?|prize pack|professor program|tournament|winner)\\b.*")
            ? "extra_promo" : printing.section;
    }

    /**
     * Removes "non-holo" or "non holo", in any case, first, so "Non-Holo" leaves nothing and is
     * not foil, while "Gold Foil" still contains "foil" and is. Reverse finishes count whatever
     * else they say.
     */
    private boolean isFoilPrinting(String finish) {
        String remainder = finish.replaceAll("(?i)non[ -]holo", "")
            .toLowerCase(Locale.ROOT);
        return isReverseHolo(finish) || remainder.matches(".*\\b(holo|holographic|foil)\\b.*");
    }

    /**
     * Any non-promo section other than "full_art", "main" included, follows showMain.
     */
    private boolean matchesNumberedSection(CardResult printing) {
        if (printing.section.equals("full_art")) return showFullArt;
        return showMain;
    }

    /**
     * Matches a finish that ends in "reverse", "reverse holo" or "reverse-holo", in any case.
     * "Standard Reverse" matches; "Reverse Holo Stamp" does not, because the word is not at the
     * end.
     */
    private boolean isReverseHolo(String finish) {
        return finish.toLowerCase(Locale.ROOT).matches(".*\\breverse(?:[ -]holo)?$");
    }

    /**
     * Empty filter values read as "All" in menus.
     */
    private String filterLabel(String value) {
        return value.isEmpty() ? "All" : value;
    }

    /**
     * Choices always start with "All", which maps back to an empty filter. Each distinct finish
     * group or non-empty rarity follows in first-seen order. If the current value is no longer in
     * the list, indexOf gives -1 and nothing is preselected. A pick rebuilds from the top.
     */
    private void chooseSetFilter(boolean finish) {
        // Choices come from the loaded printings rather than a fixed list.
        LinkedHashSet<String> available = new LinkedHashSet<>();
        available.add("All");
        for (List<CardResult> variants : setPrintings.values()) {
            for (CardResult printing : variants) {
                if (finish || !printing.rarity.isEmpty()) {
                    available.add(finish ? finishGroup(printing) : printing.rarity);
                }
            }
        }
        String[] labels = available.toArray(new String[0]);
        String selected = filterLabel(finish ? setFinish : setRarity);
        new AlertDialog.Builder(this, R.style.BinderDialog)
            .setTitle(finish ? "Filter by finish" : "Filter by rarity")
            .setSingleChoiceItems(labels, new ArrayList<>(available).indexOf(selected),
                (dialog, which) -> {
                    String value = which == 0 ? "" : labels[which];
                    if (finish) setFinish = value;
                    else setRarity = value;
                    dialog.dismiss();
                    setScrollPosition = 0;
                    setScrollOffset = 0;
                    showSet();
                })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Folds every finish starting with "Standard" into one filter choice, so "Standard Edition"
     * becomes "Standard"; other finishes stay as they are.
     */
    private String finishGroup(CardResult printing) {
        return printing.finish.startsWith("Standard") ? "Standard" : printing.finish;
    }

    /**
     * Builds one tile afresh each time the adapter asks. A tap records the grid position before
     * leaving, so back returns to the same place, and opens the printing with its group's
     * finishes.
     */
    private View setTile(CardResult printing) {
        LinearLayout tile = column();
        tile.setPadding(dp(9), dp(10), dp(9), dp(10));
        tile.setBackground(tappable(WHITE, 18, RULE));
        tile.setFocusable(true);
        tile.setScreenReaderFocusable(true);
        tile.setOnClickListener(ignored -> {
            rememberSetPosition();
            openPrinting(printing, setPrintings.get(groupKey(printing)));
        });
        // Local art is loaded synchronously on a cache miss and only for printings without remote
        // art. Remote art is not put in this cache; it loads into the image afterwards.
        Bitmap bitmap =
            setThumbnails.get(printing.id);
        if (bitmap == null && !printing.remoteArt) {
            bitmap = CardArtwork.load(this, printing.id, 2);
            if (bitmap != null) setThumbnails.put(printing.id, bitmap);
        }
        // Keep the fixed image slot so missing art does not make the grid
        // jump while bitmaps load.
        View art;
        // Only local art that could not be loaded gets the placeholder; remote printings always
        // get an ImageView, empty at first.
        if (bitmap == null && !printing.remoteArt) {
            TextView missing = text("Image unavailable", 12, MUTED, false);
            missing.setGravity(Gravity.CENTER);
            missing.setBackground(surface(PAPER, 8, 0));
            art = missing;
        } else {
            ImageView image = new ImageView(this);
            art = image;
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decorative art must not add a second focus layer on every tile.
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setImageBitmap(bitmap);
            if (bitmap == null) CardArtwork.loadRemote(image, printing.id, 4);
        }
        tile.addView(art, new LinearLayout.LayoutParams(-1, dp(166)));
        add(tile, text(printing.number, 12, BLUE, true), 7);
        TextView name = text(printing.name, 15, INK, true);
        name.setMinLines(2);
        add(tile, name, 2);
        // Promos, and any tile under a finish filter, show the finish group; other tiles show the
        // rarity. A main-set reverse holo also shows its finish when no finish filter is set.
        // "Common" then becomes "Common · Reverse Holo", which tells it apart from the normal
        // tile.
        String qualifier = isPromo(printing) || !setFinish.isEmpty()
            ? finishGroup(printing) : printing.rarity;
        if (setFinish.isEmpty() && printing.section.equals("main") && isReverseHolo(printing.finish)) {
            qualifier += " · " + printing.finish;
        }
        if (!qualifier.trim().isEmpty()) {
            add(tile, text(qualifier, 12, MUTED, false), 3);
        }
        if (setPrices) {
            // Set-level prices take over once they are loaded. Until then the last entry of the
            // printing's own eu list is used, and an empty list shows "No saved price". A price of
            // 125 minor units shows as "€1.25", followed by day and short month.
            CardResult.PricePoint price = latestSetPrices == null
                ? latestPrice(printing.eu)
                : latestSetPrices.get(printing.id);
            if (price == null) {
                add(tile, text("No saved price", 14, BLUE, true), 6);
            } else {
                String date = price.day.format(
                    DateTimeFormatter.ofPattern("d MMM", Locale.UK));
                add(tile, text(money(price.amountMinor, true) + " · " + date,
                    14, BLUE, true), 6);
            }
        }
        add(tile, setCollectionControls(printing), 8);
        add(tile, cartButton(printing), 4);
        return tile;
    }

    /**
     * A single finish opens directly. Otherwise a dialog titled with name and number lists each
     * finish, and the chosen printing opens with the full list so the card screen can offer Change
     * finish.
     */
    private void chooseFinish(List<CardResult> finishes) {
        if (finishes.size() == 1) {
            openPrinting(finishes.get(0), finishes);
            return;
        }
        CardResult first = finishes.get(0);
        String[] labels = finishes.stream().map(finish -> finish.finish).toArray(String[]::new);
        new AlertDialog.Builder(this)
            .setTitle(first.name + " · " + first.number)
            .setItems(labels, (dialog, which) -> openPrinting(finishes.get(which), finishes))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Clearing setGrid stops set-only refreshes while the card shows; setPrintings is kept so back
     * returns to the grid.
     */
    private void openPrinting(CardResult printing, List<CardResult> finishes) {
        card = printing;
        setGrid = null;
        showCard(finishes);
    }

    /**
     * Writes to the feedback line built by showSearch.
     */
    private void showFeedback(String text) {
        feedback.setText(text);
        feedback.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the list in its loading state at once, then fetches the products on worker. Results
     * apply only while the activity is open and the loading page is still current. If
     * restoreProduct names a loaded product, that product opens instead of the list. An
     * IOException rebuilds the page with a retry button that starts the whole load again.
     */
    private void openSealed(String setId, String setName, String restoreProduct) {
        sealedSetId = setId;
        sealedSetName = setName;
        sealedProducts = null;
        showSealedList();
        LinearLayout requestingPage = page;
        worker.execute(() -> {
            try {
                List<SealedProduct> products = SealedProduct.forSet(setId);
                runOnUiThread(() -> {
                    if (closed || page != requestingPage) return;
                    sealedProducts = products;
                    for (SealedProduct product : products) {
                        if (product.id.equals(restoreProduct)) {
                            showSealedProduct(product);
                            return;
                        }
                    }
                    showSealedList();
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (closed || page != requestingPage) return;
                    startSealedList();
                    add(page, text("Could not load sealed products.", 16, CREAM, false), 14);
                    Button retry = button("Try again", DARK, PALE_BLUE);
                    retry.setOnClickListener(ignored -> openSealed(setId, setName, restoreProduct));
                    add(page, retry, 8);
                });
            }
        });
    }

    /**
     * Clears the selected product so goBack treats this as the list. It then builds a new page and
     * points the artwork gate at it, so tasks for the previous page skip.
     */
    private void startSealedList() {
        selectedSealed = null;
        page();
        sealedImagePage = page;
        header("Sealed", "Set");
        add(page, BinderTheme.heading(this,
            title(sealedSetName, 32), R.drawable.riploader_collection_guide), 8);
    }

    /**
     * Null products means still loading, and an empty list means the set has none; each case shows
     * its own line instead of tiles. Only products with a non-empty image get a thumbnail slot.
     */
    private void showSealedList() {
        startSealedList();
        if (sealedProducts == null || sealedProducts.isEmpty()) {
            String message = sealedProducts == null
                ? "Loading sealed products…"
                : "No sealed products are available for this set yet.";
            add(page, text(message, 16, CREAM, false), 14);
            return;
        }
        add(page, text(sealedProducts.size() + " sealed products", 14, MUTED, false), 8);
        for (SealedProduct product : sealedProducts) {
            LinearLayout tile = row();
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setBackground(tappable(WHITE, 14, RULE));
            tile.setPadding(dp(10), dp(6), dp(8), dp(6));
            if (!product.image.isEmpty()) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tile.addView(image, new LinearLayout.LayoutParams(dp(76), dp(68)));
                showSealedArtwork(product, image, true);
            }
            TextView name = text(product.name, 16, CREAM, true);
            name.setPadding(dp(8), dp(8), dp(8), dp(8));
            tile.addView(name, weighted(0));
            tile.addView(text("›", 22, CREAM, true));
            tile.setFocusable(true);
            tile.setContentDescription(product.name);
            tile.setOnClickListener(ignored -> showSealedProduct(product));
            add(page, tile, 7);
        }
    }

    /**
     * Marks the product selected, so back returns to the list and its id is saved. It then builds
     * the page with the full-size artwork, which is not cached, and the shared market price
     * panels.
     */
    private void showSealedProduct(SealedProduct product) {
        selectedSealed = product;
        page();
        sealedImagePage = page;
        header("Sealed product", "Sealed");
        TextView name = title(product.name, 32);
        name.setTextColor(INK);
        add(page, name, 8);
        add(page, text(sealedSetName + " · Sealed", 15, MUTED, false), 4);
        if (!product.image.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(surface(PALE_BLUE, 14, RULE));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(210));
            layout.topMargin = dp(12);
            page.addView(image, layout);
            showSealedArtwork(product, image, false);
        }
        addMarketPrices(product.id);
    }

    /**
     * Only thumbnails are cached. The gate is checked on the pool thread before loading and again
     * on the UI thread before drawing, so artwork for a page the user has left is skipped or
     * dropped. A null bitmap leaves the image empty, and IO failures are only logged.
     */
    private void showSealedArtwork(SealedProduct product, ImageView image, boolean thumbnail) {
        Bitmap cached = thumbnail ? sealedThumbnails.get(product.id) : null;
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        LinearLayout requestingPage = page;
        sealedImages.execute(() -> {
            if (sealedImagePage != requestingPage) return;
            try {
                Bitmap bitmap = product.artwork(thumbnail);
                if (bitmap == null) return;
                if (thumbnail) sealedThumbnails.put(product.id, bitmap);
                runOnUiThread(() -> {
                    if (sealedImagePage == requestingPage) image.setImageBitmap(bitmap);
                });
            } catch (IOException error) {
                Log.w("BinderBeast", "Could not load sealed product artwork", error);
            }
        });
    }

    /**
     * Records the card as recent, then builds the card screen in order. The order is: identity
     * panel, optional Change finish, market panels, collection and cart actions, deal, view cart,
     * species links, graded prices and Scan again. The header leads back to "Set" when the card
     * came from a loaded set.
     */
    private void showCard(List<CardResult> finishes) {
        rememberRecentCard(card);
        queryInput = null;
        page();
        header("Card view", setPrintings == null ? "Search" : "Set");

        LinearLayout identity = column();
        identity.setBackground(surface(WHITE, 20, RULE));
        identity.setPadding(dp(14), dp(12), dp(14), dp(12));
        // artwork returns null when local art is missing; the detail panel then adds an
        // unavailable line.
        View image = artwork(card);
        if (image != null) identity.addView(image, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout detail = column();
        add(detail, text(card.set + " · " + card.number, 14, BLUE, true), 10);
        TextView name = title(card.name, 32);
        name.setTextColor(INK);
        add(detail, name, 3);
        add(detail, text(card.language + " · " + card.finish, 14, MUTED, false), 5);
        if (!card.rarity.trim().isEmpty()) {
            add(detail, text(card.rarity, 14, MUTED, false), 3);
        }
        addCardIllustrator(detail, card);
        // Passing 0xFFC5E7E2 makes text() use MUTED.
        if (image == null) add(detail, text("Image unavailable", 13, 0xFFC5E7E2, false), 5);
        identity.addView(detail, new LinearLayout.LayoutParams(-1, -2));
        add(page, identity, 8);

        LinearLayout actions = row();
        actions.setGravity(Gravity.TOP);
        // The card screen has no remove button, so quantity changes need no listener.
        actions.addView(collectionButton(card, false, ignored -> {}), weighted(8));
        cardCartButton = cartButton(card);
        actions.addView(cardCartButton, weighted(0));
        Button viewCart = button("View cart", CREAM, DARK);
        viewCart.setOnClickListener(ignored -> openCart());
        if (finishes.size() > 1) {
            Button finish = button("Change finish", DARK, WHITE);
            finish.setOnClickListener(ignored -> chooseFinish(finishes));
            add(page, finish, 8);
        }
        addMarketPrices(card.id);
        add(page, actions, 8);
        // Hands this printing to the editor's deals screen.
        Button deal = button("+ Add to deal", WHITE, DARK);
        deal.setOnClickListener(ignored -> startActivity(
                new Intent(this, BinderEditorActivity.class)
                        .putExtra(BinderEditorActivity.EXTRA_SCREEN, "deals")
                        .putExtra(BinderEditorActivity.EXTRA_PRINTING, card.id)));
        add(page, deal, 8);
        add(page, viewCart, 5);
        addCardSpeciesLinks(card);
        addGradedPrices(card.id);

        Button next = button("Scan again", WHITE, DARK);
        // Returns to the home screen first, because openLiveScanner disables the home scanButton,
        // then scans in the mode the last scan used.
        next.setOnClickListener(ignored -> {
            showSearch("");
            openLiveScanner(lastScanCardShow);
        });
        add(page, next, 12);
    }

    /**
     * The credit line stays hidden until AccountSync reports an illustrator. It is shown only when
     * the same card is still on screen and the line is attached.
     */
    private void addCardIllustrator(LinearLayout detail, CardResult result) {
        TextView creator = text("", 14, MUTED, true);
        creator.setVisibility(View.GONE);
        add(detail, creator, 5);
        AccountSync.illustratorCredit(result.id, illustrator -> {
            if (card == result && creator.isAttachedToWindow()) {
                creator.setText("Illustrated by " + illustrator);
                creator.setVisibility(View.VISIBLE);
            }
        });
    }

    // Species index read from assets on first use.
    private JSONObject cardSpeciesIndex;

    /**
     * The asset index is parsed once, on the worker, and kept for the activity's life; worker has
     * one thread, so two loads cannot race. An id with no entry or an empty list leaves the links
     * hidden. Buttons are added only if the same page and card are still showing.
     */
    private void addCardSpeciesLinks(CardResult result) {
        View currentPage = page;
        LinearLayout links = column();
        links.setVisibility(View.GONE);
        add(page, links, 8);
        worker.execute(() -> {
            try {
                if (cardSpeciesIndex == null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            getAssets().open("card-species.json"), StandardCharsets.UTF_8))) {
                        StringBuilder json = new StringBuilder();
                        char[] buffer = new char[8192];
                        // Reads the asset in 8,192-character chunks until read returns -1.
                        for (int length; (length = reader.read(buffer)) != -1; ) {
                            json.append(buffer, 0, length);
                        }
                        cardSpeciesIndex = new JSONObject(json.toString());
                    }
                }
                JSONArray species = cardSpeciesIndex.optJSONArray(result.id);
                if (species == null || species.length() == 0) return;
                runOnUiThread(() -> {
                    if (page != currentPage || card != result) return;
                    for (int i = 0; i < species.length(); i++) {
                        JSONObject entry = species.optJSONObject(i);
                        String name = entry.optString("name");
                        int dex = entry.optInt("number");
                        // A single species gets a short label, and several get one named button
                        // each; the spoken description always includes the name.
                        Button open = button(species.length() == 1
                                ? "See me in Pokédex"
                                : "See " + name + " in Pokédex", PALE_BLUE, DARK);
                        open.setContentDescription("See " + name + " in Pokédex");
                        open.setOnClickListener(ignored -> startActivity(
                                new Intent(this, PokedexActivity.class)
                                        .putExtra(PokedexActivity.EXTRA_DEX_NUMBER, dex)));
                        add(links, open, i == 0 ? 0 : 4);
                    }
                    links.setVisibility(View.VISIBLE);
                });
            } catch (IOException | JSONException error) {
                Log.w("BinderBeast", "Could not read Card View Pokédex links", error);
            }
        });
    }

    /**
     * The button toggles the content. The loading line is added before fetching, so the non-zero
     * child count stops a second fetch while one runs or after a success. On failure the content
     * is emptied and hidden, so the next tap fetches again.
     */
    private void addGradedPrices(String printingId) {
        LinearLayout graded = panel(CREAM);
        Button open = button("Graded prices", CREAM, DARK);
        LinearLayout content = column();
        content.setVisibility(View.GONE);
        add(graded, open, 0);
        add(graded, content, 4);
        add(page, graded, 12);
        open.setOnClickListener(ignored -> {
            if (content.getVisibility() == View.VISIBLE) {
                content.setVisibility(View.GONE);
                return;
            }
            content.setVisibility(View.VISIBLE);
            if (content.getChildCount() != 0) return;
            add(content, text("Loading saved graded prices…", 14, MUTED, false), 6);
            worker.execute(() -> {
                try {
                    Map<String, List<GradedPrices.Series>> series =
                        GradedPrices.fetch(printingId);
                    runOnUiThread(() -> renderGraded(content, series));
                } catch (IOException | RuntimeException error) {
                    runOnUiThread(() -> {
                        if (!content.isAttachedToWindow()) return;
                        content.removeAllViews();
                        Toast.makeText(this,
                            "Could not load graded prices. Tap again to retry.",
                            Toast.LENGTH_SHORT).show();
                        content.setVisibility(View.GONE);
                    });
                }
            });
        });
    }

    /**
     * Drops the result when the content was detached in the meantime. One-element arrays hold the
     * chosen grade and source, because the lambdas need shared state they can change.
     */
    private void renderGraded(LinearLayout content,
            Map<String, List<GradedPrices.Series>> series) {
        if (!content.isAttachedToWindow()) return;
        content.removeAllViews();
        if (series.isEmpty()) {
            add(content, text("No saved graded prices for this printing.", 14, MUTED, false), 6);
            return;
        }
        Button grade = button("", DARK, PALE_BLUE);
        Button source = button("", DARK, PAPER);
        add(content, grade, 6);
        add(content, source, 6);
        LinearLayout displayed = column();
        add(content, displayed, 8);
        // Starts on a preferred grade key when the map has it, otherwise on the first key in the
        // map's iteration order.
        String[] selectedGrade = { series.containsKey("PSA 10") ? "PSA 10" : series.keySet().iterator().next() };
        int[] selectedSource = { 0 };
        // Shows the newest point of the active series, which is taken as the last entry in points.
        Runnable render = () -> {
            displayed.removeAllViews();
            List<GradedPrices.Series> sources = series.get(selectedGrade[0]);
            GradedPrices.Series active = sources.get(selectedSource[0]);
            grade.setText("Grade · " + selectedGrade[0]);
            source.setText(active.label());
            source.setEnabled(sources.size() > 1);
            CardResult.PricePoint latest = active.points.get(active.points.size() - 1);
            boolean window = active.precision.equals("window");
            if (window) add(displayed, text("Window average · latest plotted date", 14, MUTED, true), 2);
            add(displayed, title(currencyMoney(latest.amountMinor, active.currency), 25), 2);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                active.precision.equals("month") ? "MMM yyyy" : "d MMM yyyy", Locale.UK);
            String detail = latest.day.format(formatter);
            // Window series never show a count. Month precision counts sales and the others count
            // listings: month with latestCount 1 gives "… · 1 sale", while day precision with 3
            // gives "… · 3 listings". A count of 0 adds nothing.
            if (!window && active.latestCount > 0) {
                detail += " · " + active.latestCount + (active.precision.equals("month")
                    ? (active.latestCount == 1 ? " sale" : " sales")
                    : (active.latestCount == 1 ? " listing" : " listings"));
            }
            add(displayed, text(window ? "Last-sold date anchor · " + detail : detail,
                14, MUTED, false), 2);
            if (window) {
                GradedPrices.WindowObservation latestWindow =
                    active.windows.get(active.windows.size() - 1);
                add(displayed, text("Provider-reported average · "
                    + latestWindow.start + " to " + latestWindow.end
                    + ". Dots are window averages, not individual sales. Overlapping windows are not independent sales.",
                    14, MUTED, false), 6);
                Button windows = button("View window details (" + active.windows.size() + ")", DARK, PAPER);
                add(displayed, windows, 6);
                windows.setOnClickListener(ignored -> {
                    String[] choices = active.windows.stream().map(point ->
                        point.point.day + " · " + currencyMoney(point.point.amountMinor, active.currency)
                            + " · listing " + point.listingId).toArray(String[]::new);
                    new AlertDialog.Builder(this)
                        .setTitle("Saved window averages")
                        .setItems(choices, (dialog, which) -> new AlertDialog.Builder(this)
                            .setTitle("Window average")
                            .setMessage(active.windows.get(which).detail())
                            .setPositiveButton("Close", null)
                            .show())
                        .setNegativeButton("Close", null)
                        .show();
                });
            }
            // Guide estimates get a note instead of a chart; window series use the chart's window
            // mode.
            if (active.precision.equals("guide")) {
                add(displayed, text("Saved guide estimate. No price history from this source.",
                    14, MUTED, false), 6);
            } else {
                PriceChart chart = new PriceChart(this);
                if (window) chart.setWindowSeries(active);
                else chart.setSeries(active.points, active.currency, active.label(),
                    active.precision.equals("month"));
                displayed.addView(chart, new LinearLayout.LayoutParams(-1, dp(160)));
            }
        };
        // Picking a grade resets the source to the first one, since each grade has its own source
        // list.
        grade.setOnClickListener(ignored -> new AlertDialog.Builder(this)
            .setTitle("Grade")
            .setItems(series.keySet().toArray(new String[0]), (dialog, which) -> {
                selectedGrade[0] = series.keySet().toArray(new String[0])[which];
                selectedSource[0] = 0;
                render.run();
            })
            .setNegativeButton("Cancel", null)
            .show());
        source.setOnClickListener(ignored -> {
            String[] choices = series.get(selectedGrade[0]).stream()
                .map(GradedPrices.Series::label).toArray(String[]::new);
            new AlertDialog.Builder(this)
                .setTitle("Price source")
                .setItems(choices, (dialog, which) -> {
                    selectedSource[0] = which;
                    render.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
        });
        render.run();
    }

    /**
     * Builds three panels for one printing: a row of per-venue quotes, an asking-price checker and
     * a price history chart with venue tabs. prices[0] stays empty until the worker fetch returns,
     * and update() redraws everything from it. Links arrive from a second fetch.
     */
    private void addMarketPrices(String printingId) {
        MarketPrices.Venue[] venues = MarketPrices.Venue.values();
        MarketPrices[] prices = new MarketPrices[1];
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        add(page, row, 12);

        LinearLayout compare = panel(CREAM);
        add(compare, title("Check an asking price", 23), 0);
        EditText valueInput = new EditText(this);
        valueInput.setTextSize(17);
        valueInput.setTextColor(INK);
        valueInput.setHintTextColor(MUTED);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        valueInput.setHint("Seller\u2019s price, e.g. 12.00");
        valueInput.setContentDescription("Seller's price in the selected market currency");
        valueInput.setMinHeight(dp(48));
        add(compare, valueInput, 8);
        Spinner comparisonMarket = new Spinner(this);
        // Spinner positions index MarketPrices.Venue.values(), so these labels must stay in the
        // same order as the venues.
        String[] labels = new String[] { "Cardmarket · EUR", "TCGplayer · USD", "CardTrader · EUR" };
        comparisonMarket.setAdapter(new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_dropdown_item, labels));
        comparisonMarket.setContentDescription("Compare asking price with market");
        comparisonMarket.setMinimumHeight(dp(48));
        comparisonMarket.setSelection(selectedMarket);
        add(compare, comparisonMarket, 5);
        TextView verdict = text("Enter a seller\u2019s price to compare it with a saved reference.",
            14, DARK, true);
        verdict.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(compare, verdict, 8);
        // The checker keeps its own venue, seeded from selectedMarket; tab clicks on the chart do
        // not move it.
        int[] comparisonVenue = new int[] { selectedMarket };
        // Validates the asking price, converts it to minor units and compares it with the latest
        // saved price at the checker venue. Up to two decimals are allowed, with a dot or comma:
        // "12,5" becomes 12.5 and then 1,250. Values above 1,000,000,000 minor units are refused.
        Runnable updateComparison = () -> {
            String input = valueInput.getText().toString().trim();
            if (input.isEmpty()) {
                verdict.setText("Enter a seller\u2019s price to compare it with a saved reference.");
                return;
            }
            if (!input.matches("[0-9]+(?:[.,][0-9]{1,2})?")) {
                verdict.setText("Enter a price with up to two decimal places.");
                return;
            }
            long askingMinor;
            try {
                askingMinor = new BigDecimal(input.replace(',', '.'))
                    .movePointRight(2).longValueExact();
            } catch (ArithmeticException | NumberFormatException ignored) {
                verdict.setText("Enter a valid smaller price.");
                return;
            }
            if (askingMinor > 1_000_000_000L) {
                verdict.setText("Enter a smaller price.");
                return;
            }
            MarketPrices.Venue venue = venues[comparisonVenue[0]];
            MarketPrices.Series series = prices[0] == null ? null : prices[0].forVenue(venue);
            CardResult.PricePoint latest = series == null ? null : series.latest();
            if (latest == null) {
                verdict.setText(prices[0] == null
                    ? "The saved reference is not loaded yet."
                    : "No saved reference for this market.");
                return;
            }
            // At a euro venue, asking 1,250 against a reference of 1,000 gives 250 above, shown as
            // "€2.50 above the reference · 25.0%". A reference of 0 drops the percentage.
            long difference = askingMinor - latest.amountMinor;
            String delta = difference == 0 ? "Matches the saved reference"
                : money((int) Math.abs(difference), venue.eur)
                    + (difference < 0 ? " below" : " above") + " the reference"
                    + (latest.amountMinor > 0
                        ? String.format(Locale.ROOT, " · %.1f%%",
                            Math.abs(difference) * 100.0 / latest.amountMinor)
                        : "");
            verdict.setText(delta + "\n" + venue.label + ": "
                + money(latest.amountMinor, venue.eur) + " · " + latest.day
                + "\n" + series.latestMeasure() + ". Confirm finish, condition and buying fees.");
        };
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateComparison.run();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Switching between a euro and a non-euro venue clears the input, since the amount was
        // typed in the other currency; switching between two euro venues keeps it. The Spinner
        // also calls this for its initial selection.
        comparisonMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                boolean changedCurrency = venues[comparisonVenue[0]].eur != venues[position].eur;
                comparisonVenue[0] = position;
                if (changedCurrency) valueInput.setText("");
                updateComparison.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        add(page, compare, 12);

        LinearLayout chartPanel = panel(CREAM);
        add(chartPanel, BinderTheme.heading(this,
            title("Price history", 23), R.drawable.riploader_chart_guide), 0);
        LinearLayout tabs = row();
        Button[] tabButtons = new Button[venues.length];
        // Tabs are stored by venue ordinal so the click handlers and styleMarket can find them;
        // the last one has no end margin.
        for (MarketPrices.Venue venue : venues) {
            int index = venue.ordinal();
            Button tab = button(venue.label, PAPER, DARK);
            tab.setPadding(dp(2), dp(5), dp(2), dp(5));
            tab.setTextSize(12);
            tabButtons[index] = tab;
            tabs.addView(tab, weighted(index == venues.length - 1 ? 0 : 4));
        }
        add(chartPanel, tabs, 9);
        TextView dataSource = text("", 13, MUTED, false);
        add(chartPanel, dataSource, 8);
        PriceChart chart = new PriceChart(this);
        chartPanel.addView(chart, new LinearLayout.LayoutParams(-1, dp(145)));
        Button retry = button("Try again", PAPER, DARK);
        add(chartPanel, retry, 4);
        add(page, chartPanel, 12);

        Map<MarketPrices.Venue, String> links = new EnumMap<>(MarketPrices.Venue.class);
        boolean[] failed = { false };
        // Rebuilds the quote row and tab styles, then sets up the chart for the selected venue.
        // The chart is hidden when there is no series, and retry shows only after a failed load.
        // The comparison re-runs so its verdict uses the newest data.
        Runnable update = () -> {
            row.removeAllViews();
            for (MarketPrices.Venue venue : venues) {
                MarketPrices.Series series = prices[0] == null ? null : prices[0].forVenue(venue);
                LinearLayout value = quote(venue, series, failed[0], links.get(venue));
                row.addView(value, weighted(venue.ordinal() == venues.length - 1 ? 0 : 4));
                styleMarket(tabButtons[venue.ordinal()], venue.ordinal() == selectedMarket);
            }
            MarketPrices.Venue venue = venues[selectedMarket];
            MarketPrices.Series series = prices[0] == null ? null : prices[0].forVenue(venue);
            chart.setVisibility(series == null ? View.GONE : View.VISIBLE);
            retry.setVisibility(failed[0] ? View.VISIBLE : View.GONE);
            dataSource.setText(series == null
                ? (failed[0] ? "Could not load saved prices." : "Loading saved prices…")
                : series.measure);
            if (series != null) chart.setSeries(series.points, venue.eur, venue.label);
            updateComparison.run();
        };
        for (MarketPrices.Venue venue : venues) {
            // A tab click changes selectedMarket, which is saved, and redraws.
            tabButtons[venue.ordinal()].setOnClickListener(ignored -> {
                selectedMarket = venue.ordinal();
                update.run();
            });
        }
        LinearLayout currentPage = page;
        // Each load, retries included, clears the failure and shows the loading state before
        // fetching. The result applies only while the same page is current and the row attached; a
        // null from a failure sets the failed state.
        Runnable load = () -> {
            failed[0] = false;
            update.run();
            worker.execute(() -> {
                MarketPrices loaded;
                try {
                    loaded = MarketPrices.fetch(printingId);
                } catch (IOException | RuntimeException error) {
                    Log.w("BinderBeast", "Could not read saved market prices", error);
                    loaded = null;
                }
                MarketPrices result = loaded;
                runOnUiThread(() -> {
                    if (page != currentPage || !row.isAttachedToWindow()) return;
                    prices[0] = result;
                    failed[0] = result == null;
                    update.run();
                });
            });
        };
        retry.setOnClickListener(ignored -> load.run());
        load.run();
        // Links are fetched once with no retry; on failure the quotes simply have no link.
        worker.execute(() -> {
            try {
                Map<MarketPrices.Venue, String> loadedLinks =
                    MarketPrices.fetchLinks(printingId);
                runOnUiThread(() -> {
                    if (page != currentPage || !row.isAttachedToWindow()) return;
                    links.putAll(loadedLinks);
                    update.run();
                });
            } catch (IOException | JSONException error) {
                Log.w("BinderBeast", "Could not read marketplace links", error);
            }
        });
    }

    /**
     * addToCart returns the new cart quantity, which relabels the button; a database error leaves
     * the label as it was and shows a toast.
     */
    private Button cartButton(CardResult printing) {
        Button add = button("", CREAM, DARK);
        updateCartButton(add, printing);
        add.setOnClickListener(ignored -> {
            try {
                showCartQuantity(
                    add,
                    printing,
                    collection.addToCart(printing));
            } catch (SQLiteException error) {
                Log.w("BinderBeast", "Could not add printing to cart", error);
                Toast.makeText(
                    this,
                    "Couldn't add this card to the cart.",
                    Toast.LENGTH_SHORT).show();
            }
        });
        return add;
    }

    /**
     * A database error reads as an empty cart.
     */
    private void updateCartButton(Button add, CardResult printing) {
        try {
            showCartQuantity(add, printing, collection.cartQuantity(printing.id));
        } catch (SQLiteException error) {
            Log.w("BinderBeast", "Could not read cart quantity", error);
            showCartQuantity(add, printing, 0);
        }
    }

    /**
     * Quantity 2 gives "+ Cart · 2 in cart", and 0 gives "Add to cart".
     */
    private void showCartQuantity(Button add, CardResult printing, int quantity) {
        String suffix = quantity > 0 ? " · " + quantity + " in cart" : "";
        add.setText(quantity > 0 ? "+ Cart" + suffix : "Add to cart");
        add.setContentDescription("Add " + printing.name + " · " + printing.finish
            + " to cart" + suffix);
    }

    /**
     * Add and remove controls for a set tile; remove is hidden whenever the quantity is 0. When
     * signed in, removal goes through the account library; when signed out, the local store is
     * changed directly.
     */
    private View setCollectionControls(CardResult printing) {
        LinearLayout controls = new LinearLayout(this);
        Button remove = button("−", DARK, PAPER);
        remove.setTextSize(20);
        remove.setContentDescription(
            "Remove one copy of " + printing.name + " · " + printing.finish);
        IntConsumer updateRemove = quantity -> remove.setVisibility(
            quantity > 0 ? View.VISIBLE : View.GONE);
        Button add = collectionButton(printing, true, updateRemove);
        add.setPadding(dp(4), dp(6), dp(4), dp(6));
        controls.addView(add, weighted(0));
        LinearLayout.LayoutParams removeLayout = new LinearLayout.LayoutParams(dp(48), -1);
        removeLayout.setMarginStart(dp(4));
        controls.addView(remove, removeLayout);
        remove.setOnClickListener(ignored -> {
            String signedInUser = AccountSync.username(this);
            if (!signedInUser.isEmpty()) {
                // Disabled during the requests, so repeated taps do not send more than one
                // removal.
                remove.setEnabled(false);
                AccountSync.binderLibrary(this, signedInUser, null, (state, failure) -> {
                    if (closed || !remove.isAttachedToWindow()) return;
                    if (failure != null || state == null) {
                        remove.setEnabled(true);
                        Toast.makeText(this, failure == null
                            ? "Sign in again." : failure, Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        int owned = state.getJSONObject("owned").optInt(printing.id);
                        JSONObject inventory = state.optJSONObject("inventory");
                        JSONObject places = inventory == null ? null
                                : inventory.optJSONObject("allocations");
                        JSONObject boxes = places == null ? null
                                : places.optJSONObject(printing.id);
                        // Sums the copies allocated to named places. Owned 3 with allocations {a:
                        // 1, b: 1} gives 2 boxed, so one unassigned copy can be removed here.
                        // Owned 2 with both copies boxed sends the user to the editor.
                        int boxed = 0;
                        if (boxes != null) {
                            for (Iterator<String> names = boxes.keys(); names.hasNext(); ) {
                                boxed += boxes.optInt(names.next());
                            }
                        }
                        if (owned == 0) {
                            showOwnedQuantity(add, printing, true, 0);
                            updateRemove.accept(0);
                            remove.setEnabled(true);
                        } else if (owned > boxed) {
                            // Removes one copy from the unassigned place. It sends the inventory
                            // revision the state reported, or 0 when there is none, and a new
                            // random op id each time.
                            JSONObject op = new JSONObject()
                                .put("op", UUID.randomUUID().toString())
                                .put("action", "inventory_remove")
                                .put("revision",
                                        inventory == null ? 0
                                                : inventory.optInt("revision"))
                                .put("printing", printing.id)
                                .put("place", "unassigned")
                                .put("quantity", 1);
                            AccountSync.binderLibrary(this, signedInUser, op, (updated, error) -> {
                                if (closed || !remove.isAttachedToWindow()) return;
                                remove.setEnabled(true);
                                if (error != null) {
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The new owned count is read from the returned state.
                                int now = updated.optJSONObject("owned").optInt(printing.id);
                                showOwnedQuantity(add, printing, true, now);
                                updateRemove.accept(now);
                            });
                        } else {
                            // Every copy sits in a location; removal happens in the editor.
                            remove.setEnabled(true);
                            startActivity(new Intent(this, BinderEditorActivity.class)
                                .putExtra(BinderEditorActivity.EXTRA_SCREEN, "collection")
                                .putExtra(BinderEditorActivity.EXTRA_PRINTING, printing.id));
                        }
                    } catch (JSONException error) {
                        remove.setEnabled(true);
                        Toast.makeText(this,
                                "Could not read collection locations. Try again.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            // When signed out, the local quantity is changed and then reread, so the label, the
            // remove button's visibility and the spoken feedback agree.
            try {
                collection.changeQuantity(printing.id, false, false);
                int quantity = collection.quantity(printing.id);
                showOwnedQuantity(add, printing, true, quantity);
                updateRemove.accept(quantity);
                add.announceForAccessibility(printing.name + ", " + quantity + " owned");
            } catch (SQLiteException error) {
                Log.w("BinderBeast", "Could not remove printing from collection", error);
                Toast.makeText(this, "Couldn't remove this card. Try again.",
                    Toast.LENGTH_SHORT).show();
            }
        });
        return controls;
    }

    /**
     * Reads the owned count to label the button and reports it to quantityChanged; a read error
     * counts as 0. Each tap calls collection.add, whose returned count relabels the button.
     */
    private Button collectionButton(CardResult printing, boolean compact,
            IntConsumer quantityChanged) {
        Button add = button("", INK, compact ? PALE_BLUE : ORANGE);
        try {
            int quantity = collection.quantity(printing.id);
            showOwnedQuantity(add, printing, compact, quantity);
            quantityChanged.accept(quantity);
        } catch (SQLiteException error) {
            Log.w("BinderBeast", "Could not read owned quantity", error);
            showOwnedQuantity(add, printing, compact, 0);
            quantityChanged.accept(0);
        }
        add.setOnClickListener(ignored -> {
            try {
                int quantity = collection.add(printing);
                showOwnedQuantity(add, printing, compact, quantity);
                quantityChanged.accept(quantity);
                add.announceForAccessibility(printing.name + ", " + quantity + " owned");
                // In the set grid with unowned-only on, the newly owned printing has to leave the
                // list.
                if (compact && showUnowned) refreshSetRows();
            } catch (SQLiteException error) {
                Log.w("BinderBeast", "Could not add printing to collection", error);
                Toast.makeText(this, "Couldn't add this card. Try again.",
                    Toast.LENGTH_SHORT).show();
            }
        });
        return add;
    }

    /**
     * Compact 0 reads "+ Add", compact 2 reads "+ 2 owned" and full 2 reads "Add to collection · 2
     * owned".
     */
    private void showOwnedQuantity(Button add, CardResult printing, boolean compact, int quantity) {
        String primary = compact ? "+ Add" : "Add to collection";
        add.setText(quantity == 0 ? primary
            : (compact ? "+" : primary + " ·") + " " + quantity + " owned");
        add.setContentDescription("Add one copy of " + printing.name + " · " + printing.finish
            + (quantity == 0 ? "" : " · " + quantity + " owned"));
    }

    /**
     * Selected tabs are dark with white text; the others are paper with dark text.
     */
    private void styleMarket(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? WHITE : DARK);
        button.setBackground(tappable(selected ? DARK : PAPER, 12, 0));
    }

    /**
     * The observation line uses the first case that applies: the latest date and measure, "No
     * saved price" when the series has no points, "Unavailable" after a failed load, or else
     * "Loading…". With a link, the whole cell opens it in a browser, and venue CT gets a different
     * label.
     */
    private LinearLayout quote(MarketPrices.Venue venue, MarketPrices.Series series,
            boolean failed, String purchaseUrl) {
        LinearLayout value = panel(CREAM);
        value.setPadding(dp(6), dp(9), dp(6), dp(9));
        add(value, text(venue.label, 12, BLUE, true), 0);
        CardResult.PricePoint latest = series == null ? null : series.latest();
        add(value, title(latest == null ? "—" : money(latest.amountMinor, venue.eur), 22), 2);
        String observation;
        if (latest != null) {
            String date = latest.day.format(
                DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
            observation = date + "\n" + series.latestMeasure();
        } else if (series != null) {
            observation = "No saved price";
        } else if (failed) {
            observation = "Unavailable";
        } else {
            observation = "Loading…";
        }
        add(value, text(observation, 11, MUTED, false), 2);
        if (purchaseUrl != null) {
            String action = venue == MarketPrices.Venue.CT
                ? "Listing filters ↗" : "View listings ↗";
            add(value, text(action, 11, BLUE, true), 5);
            value.setFocusable(true);
            value.setOnClickListener(ignored -> {
                try {
                    startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(purchaseUrl)));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(this, "No browser is available.",
                        Toast.LENGTH_SHORT).show();
                }
            });
        }
        return value;
    }

    /**
     * Treats the last point as the newest; an empty list gives null.
     */
    private CardResult.PricePoint latestPrice(List<CardResult.PricePoint> points) {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    /**
     * Formats minor units with UK number formatting, so the decimal separator is a dot: 1250 gives
     * "€12.50" with eur true and "$12.50" with false.
     */
    static String money(int minor, boolean eur) {
        return (eur ? "€" : "$") + String.format(Locale.UK, "%.2f", minor / 100.0);
    }

    /**
     * EUR and USD go through money(); any other code uses a UK currency formatter, so 999 in "GBP"
     * gives "£9.99". Currency.getInstance throws for a code that is not a known currency.
     */
    static String currencyMoney(int minor, String code) {
        if ("EUR".equals(code) || "USD".equals(code)) return money(minor, "EUR".equals(code));
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
        format.setCurrency(Currency.getInstance(code));
        return format.format(minor / 100.0);
    }

    /**
     * Returns null only when local art is missing. Remote art starts with an empty image and loads
     * into it, and a tap opens the gallery view.
     */
    private View artwork(CardResult printing) {
        Bitmap bitmap =
            printing.remoteArt ? null : CardArtwork.load(this, printing.id, 2);
        if (bitmap == null && !printing.remoteArt) return null;
        LinearLayout holder = column();
        holder.setGravity(Gravity.CENTER_HORIZONTAL);
        holder.setBackground(tappable(PALE_BLUE, 14, 0));
        holder.setFocusable(true);
        holder.setContentDescription("Open " + printing.name + " in Gallery view");
        holder.setOnClickListener(ignored -> startActivity(GalleryActivity.intent(this, printing)));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        if (printing.remoteArt) CardArtwork.loadRemote(image, printing.id, 2);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.addView(image, new LinearLayout.LayoutParams(-1, dp(230)));
        TextView hint = text("Tap to enlarge", 12, BLUE, true);
        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add(holder, hint, 4);
        return holder;
    }

    /**
     * CREAM panels draw as WHITE; every panel has a 20 dp radius and a RULE outline.
     */
    private LinearLayout panel(int color) {
        LinearLayout panel = column();
        panel.setBackground(surface(color == CREAM ? WHITE : color, 20, RULE));
        panel.setPadding(dp(14), dp(14), dp(14), dp(14));
        return panel;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal by default, with items centred vertically.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Appends the child at full width and wrap height, with a top margin in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(topDp);
        parent.addView(child, layout);
    }

    /**
     * Gives an equal share of the row width through zero width and weight 1, with an end margin in
     * dp.
     */
    private LinearLayout.LayoutParams weighted(int endDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
        layout.setMarginEnd(dp(endDp));
        return layout;
    }

    /**
     * Display typeface, slightly negative letter spacing and marked as a heading for screen
     * readers; the colour is INK.
     */
    private TextView title(String value, int size) {
        TextView title = text(value, size, INK, false);
        title.setTypeface(DISPLAY);
        title.setLetterSpacing(-.025f);
        title.setAccessibilityHeading(true);
        return title;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        // CREAM and the pale 0xFFC5E7E2 are remapped to text colors here, so callers can pass
        // them directly.
        view.setTextColor(color == CREAM ? INK : color == 0xFFC5E7E2 ? MUTED : color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Ripple background from tappable, with no press elevation animation and no all-caps.
     */
    private Button button(String value, int textColor, int fill) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setTextSize(14);
        // Text on DARK or BLUE fills is always white, whatever text color was asked for.
        button.setTextColor(fill == DARK || fill == BLUE ? WHITE
            : textColor == CREAM ? INK : textColor);
        button.setMinHeight(dp(48));
        button.setMinWidth(0);
        button.setPadding(dp(10), dp(6), dp(10), dp(6));
        button.setBackground(tappable(fill, 15, 0));
        return button;
    }

    /**
     * The mask is a white copy of the same rounded shape, so the ripple stays inside the rounded
     * corners.
     */
    private RippleDrawable tappable(int fill, int radiusDp, int stroke) {
        return new RippleDrawable(
            ColorStateList.valueOf(0x30008A78),
            surface(fill, radiusDp, stroke),
            surface(WHITE, radiusDp, 0));
    }

    /**
     * A stroke colour of 0 means no outline.
     */
    private GradientDrawable surface(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Converts dp to whole pixels for the device density: 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Two printings per visual row while scrolling one grid surface. */
    private final class SetRows extends BaseAdapter {
        private final List<CardResult> matches;
        SetRows(List<CardResult> matches) { this.matches = matches; }
        /**
         * Two tiles per row, rounding up: 5 matches give 3 rows, and the last row has an empty
         * right half.
         */
        @Override public int getCount() { return (matches.size() + 1) / 2; }
        /**
         * Row index i shows matches 2i and 2i + 1.
         */
        @Override public CardResult getItem(int index) { return matches.get(index * 2); }
        @Override public long getItemId(int index) { return index; }
        /**
         * Rows are not selectable; each tile handles its own clicks.
         */
        @Override public boolean isEnabled(int index) { return false; }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public View getView(int index, View reused,
                ViewGroup parent) {
            // A reused row is emptied and refilled, so tiles, counts and prices are rebuilt each
            // time a row is shown.
            LinearLayout pair = reused == null ? row() : (LinearLayout) reused;
            pair.removeAllViews();
            pair.setPadding(dp(22), dp(5), dp(22), dp(5));
            pair.setBaselineAligned(false);
            pair.setGravity(Gravity.TOP);
            pair.addView(setTile(getItem(index)), weighted(10));
            int rightIndex = index * 2 + 1;
            pair.addView(rightIndex < matches.size() ? setTile(matches.get(rightIndex))
                : new View(MainActivity.this), weighted(0));
            return pair;
        }
    }

    /**
     * Draws the tab outline from a fixed 160 × 104 path scaled to the bounds. The left part of the
     * top edge sits at y 0, then a curved step drops to a lower shoulder at y 10. leftTab mirrors
     * the shape horizontally.
     */
    private static final class BinderTabDrawable extends Drawable {
        private final Paint fill =
            new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean leftTab;

        BinderTabDrawable(int color, boolean leftTab) {
            fill.setColor(color);
            this.leftTab = leftTab;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Scale a fixed geometry so a narrow row compresses every shoulder
            // instead of leaving a fixed-width spacer to leak through.
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Bounds of 320 × 208 give a scale of 2 on each axis.
            canvas.scale(bounds.width() / 160f, bounds.height() / 104f);
            if (leftTab) {
                // Moving the origin to the far edge and then flipping x mirrors the path inside
                // the same box, so the raised section ends up on the other side.
                canvas.translate(160f, 0f);
                canvas.scale(-1f, 1f);
            }
            path.rewind();
            path.moveTo(0f, 20f);
            path.quadTo(0f, 0f, 20f, 0f);
            path.lineTo(74f, 0f);
            path.quadTo(80f, 0f, 84f, 6f);
            path.quadTo(87f, 10f, 92f, 10f);
            path.lineTo(143f, 10f);
            path.quadTo(160f, 10f, 160f, 27f);
            path.lineTo(160f, 90f);
            path.quadTo(160f, 104f, 146f, 104f);
            path.lineTo(14f, 104f);
            path.quadTo(0f, 104f, 0f, 90f);
            path.close();
            canvas.drawPath(path, fill);
            // Restores the canvas so the scale and flip do not affect later drawing.
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter); invalidateSelf();
        }
        /**
         * Corners outside the path stay transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
