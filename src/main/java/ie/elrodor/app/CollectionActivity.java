/*
 * Shows the local collection, or the cart when started with the cart extra, as a scrolling list
 * with plus and minus controls for each printing. Whenever an account username is present, it
 * hands off to BinderEditorActivity, both at creation and on each resume, and finishes itself.
 * Otherwise onCreate builds the header and list once. refresh then loads entries from
 * CollectionStore into the shared entries field, which the adapter, the status line and the
 * Cardmarket export all read. Quantity changes go through the store and then refresh. On resume a
 * local refresh runs first, and a second one follows when AccountSync.sync reports no error.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public final class CollectionActivity extends Activity {
    /**
     * Boolean intent extra: true selects the cart view, while absent or false selects the
     * collection.
     */
    static final String EXTRA_CART = "cart";

    /**
     * Thumbnail cache keyed by entry id; LruCache counts each entry as one by default, so it keeps
     * at most 24 bitmaps.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(24);
    private CollectionStore store;
    private CollectionRows rows;
    private TextView status;
    private Button export;
    private Button emptyCart;
    private ImageView emptyMascot;
    /**
     * Starts empty so the adapter can be bound before the first refresh; each successful refresh
     * replaces it wholesale.
     */
    private List<CollectionStore.Entry> entries = Collections.emptyList();
    /**
     * Set once from the intent in onCreate; it chooses the store query, the texts and which
     * buttons exist.
     */
    private boolean cart;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = CollectionStore.get(this);
        cart = getIntent().getBooleanExtra(EXTRA_CART, false);
        // Signed-in users are sent to the synced workspace instead.
        if (!AccountSync.username(this).isEmpty()) {
            // The UI is never built on this path, so rows stays null, which onResume checks before
            // touching views.
            startActivity(new Intent(this, BinderEditorActivity.class)
                    .putExtra(BinderEditorActivity.EXTRA_SCREEN,
                            cart ? "cart" : "collection"));
            finish();
            return;
        }
        // From API 30 the window draws behind the system bars; the insets listener below pads the
        // page by the bar and cutout sizes to keep content clear of them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(MainActivity.PAPER);
        getWindow().setNavigationBarColor(MainActivity.PAPER);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout background = BinderTheme.backdrop(this);
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // Below API 30 the window still fits system windows, so no padding is applied.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(22), dp(12), dp(22), dp(10));
        Button back = button("‹  Back", "Back");
        back.setOnClickListener(view -> finish());
        // In these layout params -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        header.addView(back, new LinearLayout.LayoutParams(-2, dp(48)));
        TextView title = text(cart ? "Cart" : "My collection", 34, MainActivity.INK);
        title.setTypeface(MainActivity.DISPLAY);
        title.setLetterSpacing(-0.025f);
        title.setAccessibilityHeading(true);
        title.setTextColor(MainActivity.INK);
        header.addView(title);
        status = text("", 15, MainActivity.MUTED);
        status.setPadding(0, dp(7), 0, dp(2));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        header.addView(status);
        TextView localOnly = text(
                "Saved on this phone. Sign in to use folders, decks and the same collection on the website.",
                14, MainActivity.MUTED);
        localOnly.setPadding(0, dp(10), 0, dp(8));
        header.addView(localOnly);
        Button signIn = button("Sign in to sync", "Sign in to sync your collection");
        signIn.setOnClickListener(view -> startActivity(
                new Intent(this, AccountActivity.class)));
        header.addView(signIn, new LinearLayout.LayoutParams(-1, dp(48)));

        // The export, lists and empty-cart buttons exist only in cart mode. export and emptyCart
        // stay null otherwise, which is why refresh guards them with cart.
        if (cart) {
            export = button("Export to Cardmarket", "Export to Cardmarket");
            export.setBackground(surface(MainActivity.ORANGE, 0));
            export.setTextColor(MainActivity.INK);
            // The lambda reads the entries field when tapped, so the export uses the most recently
            // refreshed list.
            export.setOnClickListener(view -> CardmarketExport.show(this, entries));
            LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(-1, dp(50));
            action.topMargin = dp(10);
            header.addView(export, action);
            Button lists = button("Cardmarket lists", "Cardmarket lists");
            lists.setOnClickListener(view -> CardmarketExport.showSaved(this, store));
            emptyCart = button("Empty cart", "Empty cart");
            emptyCart.setOnClickListener(view -> {
                // On success refresh reloads the now empty cart; on failure the list is left as it
                // was.
                try { store.emptyCart(); refresh(); }
                catch (SQLiteException error) {
                    Log.w("BinderBeast", "Could not empty cart", error);
                    Toast.makeText(this, "Couldn't empty your cart. Try again.",
                            Toast.LENGTH_SHORT).show();
                }
            });
            LinearLayout actions = new LinearLayout(this);
            LinearLayout.LayoutParams listsSize =
                    new LinearLayout.LayoutParams(0, -1, 1);
            listsSize.setMarginEnd(dp(8));
            actions.addView(lists, listsSize);
            actions.addView(emptyCart, new LinearLayout.LayoutParams(0, -1, 1));
            LinearLayout.LayoutParams actionsSize =
                    new LinearLayout.LayoutParams(-1, dp(48));
            actionsSize.topMargin = dp(6);
            header.addView(actions, actionsSize);
        }
        // The header and the empty-state mascot are wrapped in one non-selectable list header so
        // they scroll with the rows.
        LinearLayout listHeader = new LinearLayout(this);
        listHeader.setOrientation(LinearLayout.VERTICAL);
        listHeader.addView(header, new LinearLayout.LayoutParams(-1, -2));
        emptyMascot = new ImageView(this);
        emptyMascot.setImageResource(cart
                ? R.drawable.riploader_trade_guide
                : R.drawable.riploader_collection_guide);
        emptyMascot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emptyMascot.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Hidden until refresh finds no entries.
        emptyMascot.setVisibility(View.GONE);
        LinearLayout.LayoutParams mascot =
                new LinearLayout.LayoutParams(dp(152), dp(144));
        mascot.gravity = Gravity.END;
        mascot.topMargin = dp(14);
        mascot.setMarginEnd(dp(18));
        listHeader.addView(emptyMascot, mascot);

        ListView list = new ListView(this);
        list.setPadding(dp(20), 0, dp(20), dp(12));
        list.setClipToPadding(false);
        list.setDivider(null);
        // The adapter disables its rows, so this lets the plus and minus buttons inside each row
        // take focus.
        list.setItemsCanFocus(true);
        list.addHeaderView(listHeader, null, false);
        rows = new CollectionRows();
        list.setAdapter(rows);
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        background.addView(page, new FrameLayout.LayoutParams(-1, -1));
        AppChrome.mount(this, background, cart ? "More" : "Collection");
        BinderTheme.darkBars(this, background);
        // Requests a new insets pass so the listener pads the page now rather than on the next
        // layout change.
        page.requestApplyInsets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // rows is null when onCreate redirected without building views.
        if (isFinishing() || rows == null) return;
        // Checked again on every resume because a username may have appeared while this screen was
        // paused, for example after signing in through AccountActivity.
        if (!AccountSync.username(this).isEmpty()) {
            startActivity(new Intent(this, BinderEditorActivity.class)
                    .putExtra(BinderEditorActivity.EXTRA_SCREEN,
                            cart ? "cart" : "collection"));
            finish();
            return;
        }
        refresh();
        // The local data is shown first. The sync callback refreshes again only on success and
        // only while the activity is neither finishing nor destroyed, so it never touches views
        // that are gone.
        AccountSync.sync(this, store, error -> {
            if (!isFinishing() && !isDestroyed() && error == null) refresh();
        });
    }

    private void refresh() {
        try {
            // The cart flag makes the store query choose between cart rows and collection rows.
            entries = store.entries(cart);
            if (cart) {
                export.setEnabled(!entries.isEmpty());
                emptyCart.setEnabled(!entries.isEmpty());
            }
            emptyMascot.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            if (entries.isEmpty()) {
                status.setText(cart
                        ? "Add cards from Set view or Card view to start your cart."
                        : "Add cards from Set view or Card view to start your collection.");
            } else {
                // Example: quantities 1 and 3 give 4 copies · 2 printings, and a single entry of 1
                // gives 1 copy · 1 printing.
                int total = 0;
                for (CollectionStore.Entry entry : entries) total += entry.quantity;
                status.setText(total + (total == 1 ? " copy" : " copies") + " · "
                        + entries.size() + (entries.size() == 1
                        ? " printing" : " printings"));
            }
            rows.notifyDataSetChanged();
        } catch (SQLiteException error) {
            // entries keeps its previous value and the adapter is not notified, so rows loaded
            // earlier stay on screen under the error text.
            Log.w("BinderBeast", "Could not read personal collection", error);
            emptyMascot.setVisibility(View.GONE);
            if (cart) {
                export.setEnabled(false);
                emptyCart.setEnabled(false);
            }
            status.setText(cart
                    ? "Your cart could not be loaded."
                    : "Your collection could not be loaded.");
        }
    }

    /**
     * increment true adds one copy and false removes one, in the store for the current mode;
     * refresh then reloads every row and the totals.
     */
    private void changeQuantity(CollectionStore.Entry entry, boolean increment) {
        try {
            store.changeQuantity(entry.id, increment, cart);
            refresh();
        } catch (SQLiteException error) {
            Log.w("BinderBeast", "Could not update personal collection", error);
            Toast.makeText(this, cart
                    ? "Couldn't update your cart. Try again."
                    : "Couldn't update your collection. Try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flat text button on a rounded paper background; description is the accessible label and may
     * differ from the visible text.
     */
    private Button button(String label, String description) {
        Button button = new Button(this);
        button.setText(label);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setTextColor(MainActivity.BLUE);
        button.setBackground(surface(MainActivity.PAPER, 0));
        // Removes the default press elevation animation.
        button.setStateListAnimator(null);
        return button;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * A stroke of 0 means no outline, so colour value 0 cannot be used as a border colour.
     */
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(14));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(float value) {
        // Converts density-independent pixels to whole pixels; at density 2.75, dp(22) is 60.5,
        // which rounds to 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adapter over the activity's entries field; it holds no copy, so notifyDataSetChanged after
     * refresh is enough to show new data.
     */
    private final class CollectionRows extends BaseAdapter {
        @Override public int getCount() { return entries.size(); }
        @Override public CollectionStore.Entry getItem(int position) { return entries.get(position); }
        /**
         * Positions serve as ids, so ids are not stable across refreshes.
         */
        @Override public long getItemId(int position) { return position; }
        /**
         * Every row is disabled, leaving taps to the buttons inside it.
         */
        @Override public boolean isEnabled(int position) { return false; }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused as a CollectionRow and rebound to the entry at this
            // position.
            CollectionRow row = view == null ? new CollectionRow() : (CollectionRow) view;
            row.bind(getItem(position));
            return row;
        }
    }

    /**
     * One list row: a bordered tile holding artwork, three text lines, and minus, count and plus
     * controls.
     */
    private final class CollectionRow extends LinearLayout {
        private final ImageView artwork;
        private final TextView name;
        private final TextView set;
        private final TextView finish;
        private final TextView quantity;
        private final Button minus;
        private final Button plus;

        CollectionRow() {
            super(CollectionActivity.this);
            setOrientation(VERTICAL);
            setPadding(0, dp(4), 0, dp(4));
            LinearLayout tile = new LinearLayout(CollectionActivity.this);
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setPadding(dp(10), dp(10), dp(10), dp(10));
            tile.setBackground(surface(MainActivity.WHITE, MainActivity.RULE));
            addView(tile, new LayoutParams(-1, -2));
            artwork = new ImageView(CollectionActivity.this);
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            artwork.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams artSize = new LayoutParams(dp(48), dp(68));
            artSize.setMarginEnd(dp(10));
            tile.addView(artwork, artSize);
            LinearLayout labels = new LinearLayout(CollectionActivity.this);
            labels.setOrientation(VERTICAL);
            name = text("", 17, MainActivity.INK);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            set = text("", 12, MainActivity.MUTED);
            finish = text("", 12, MainActivity.MUTED);
            labels.addView(name);
            labels.addView(set);
            labels.addView(finish);
            tile.addView(labels, new LayoutParams(0, -2, 1));
            // Descriptions start empty and are filled for each entry in bind.
            minus = button("−", "");
            plus = button("+", "");
            quantity = text("", 15, MainActivity.INK);
            quantity.setGravity(Gravity.CENTER);
            tile.addView(minus, new LayoutParams(dp(48), dp(48)));
            tile.addView(quantity, new LayoutParams(-2, -2));
            tile.addView(plus, new LayoutParams(dp(48), dp(48)));
        }

        void bind(final CollectionStore.Entry entry) {
            // Checks the cache first, then CardArtwork.load; only a non-null bitmap is cached.
            Bitmap image = thumbnails.get(entry.id);
            if (image == null) {
                image = CardArtwork.load(CollectionActivity.this, entry.id, 4);
                if (image != null) thumbnails.put(entry.id, image);
            }
            // The tag marks which entry this row currently shows, so a late fetch for a row that
            // was recycled to another entry is ignored.
            artwork.setTag(entry.id);
            artwork.setImageBitmap(image);
            // Artwork is hidden until an image exists, letting the labels take the space.
            artwork.setVisibility(image == null ? View.GONE : View.VISIBLE);
            if (image == null) {
                CardArtwork.fetch(CollectionActivity.this, entry.id, 4,
                        () -> true, fetched -> {
                            // Applies the fetched bitmap only if it exists and the row still shows
                            // the same entry; otherwise the bitmap is dropped and not cached.
                            if (fetched != null && entry.id.equals(artwork.getTag())) {
                                thumbnails.put(entry.id, fetched);
                                artwork.setImageBitmap(fetched);
                                artwork.setVisibility(View.VISIBLE);
                            }
                        });
            }
            name.setText(entry.name);
            set.setText(entry.set + " · " + entry.number);
            finish.setText(entry.language + " · " + entry.finish);
            quantity.setText(Integer.toString(entry.quantity));
            quantity.setContentDescription(entry.quantity + (entry.quantity == 1 ? " copy" : " copies"));
            String printing = entry.name + " · " + entry.finish;
            minus.setContentDescription("Remove one copy of " + printing);
            plus.setContentDescription("Add one copy of " + printing);
            // Listeners are replaced on every bind so a recycled row acts on its current entry,
            // not on the one it showed before.
            minus.setOnClickListener(view -> changeQuantity(entry, false));
            plus.setOnClickListener(view -> changeQuantity(entry, true));
        }
    }
}
