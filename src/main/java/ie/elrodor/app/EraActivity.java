/*
 * Loads a bundled JSON snapshot of eras and their sets and shows it as one scrolling ListView. The
 * snapshot is flattened into `rows`: one header row per era, followed by rows holding up to two
 * sets each, which the adapter maps position by position onto two recycled view types. Tapping a
 * set opens MainActivity for connected sets; for any other set, the list is hidden and a summary
 * page is laid over it, which back removes before the activity finishes. Scroll position and the
 * open summary's set id go into the saved instance state, and are reapplied once the rows have
 * been rebuilt from the asset. Logos are decoded from assets on demand into one small cache shared
 * by tiles, era headings and the summary.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline, era-grouped browser for the set catalogue snapshot.
 */
public final class EraActivity extends Activity {
    /**
     * Release dates in the snapshot are ISO strings read with LocalDate.parse, and this formats
     * them in the medium localized style for the UK locale, whatever the device locale.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.UK);

    /**
     * Each era adds one header row, then one row per pair of sets, so five sets give three pair
     * rows. The adapter indexes this list directly, which also counts the list's own header view.
     */
    private final List<EraRow> rows = new ArrayList<>();
    /**
     * LruCache with a plain int and no sizeOf override counts entries, so at most 24 decoded
     * bitmaps are kept, keyed by asset path.
     */
    private final LruCache<String, Bitmap> logos = new LruCache<>(24);
    private FrameLayout content;
    private ScrollView summary;
    /**
     * Non-null only while a summary page is attached; its id is what onSaveInstanceState stores
     * under "set".
     */
    private CatalogueRow selected;
    private ListView catalogue;
    /**
     * Loaded in onCreate before any row is built, because every SetName reads it in its
     * constructor.
     */
    private Typeface setNameTypeface;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setNameTypeface = getResources().getFont(R.font.nunito);
        // From API 30 the window draws behind the system bars, and the insets listener below pads
        // the root back inside them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(MainActivity.PAPER);
        getWindow().setNavigationBarColor(MainActivity.PAPER);
        // From API 33 back arrives through this callback, and on older releases through
        // onBackPressed; both lead to goBack.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }

        content = new FrameLayout(this);
        content.setBackgroundColor(MainActivity.PAPER);
        content.addView(BinderTheme.backdrop(this),
                new FrameLayout.LayoutParams(-1, -1));
        // Pads the root by the bar and cutout insets so the list and summary stay clear of them.
        // Below API 30 no padding is applied here, and the insets are returned unconsumed either
        // way.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        catalogue = new ListView(this);
        catalogue.setDivider(null);
        // Rows report themselves disabled, so clicks and focus come from the focusable SetTile
        // children; this lets those children take focus inside list items.
        catalogue.setItemsCanFocus(true);
        catalogue.setPadding(dp(20), 0, dp(20), dp(16));
        // With clipping off, the last rows scroll into the bottom padding instead of being cut off
        // at it.
        catalogue.setClipToPadding(false);

        LinearLayout header = column();
        header.setPadding(0, dp(14), 0, dp(6));
        add(header, backButton("‹  Search"), 0);
        add(header, BinderTheme.heading(this,
                heading("Catalogue", 35), R.drawable.binder_lipstick), 7);
        // If reading or parsing fails part way, eras already added are cleared, so the list shows
        // only the header plus this notice rather than a partial catalogue.
        try {
            readCatalogue();
        } catch (IOException | JSONException error) {
            rows.clear();
            Log.w("BinderBeast", "Could not read the offline set catalogue", error);
            add(header, text("The offline catalogue is unavailable.", 15, MainActivity.INK), 8);
        }
        // Added as a non-selectable header before the adapter is set, so it scrolls with the rows
        // and occupies list position 0.
        catalogue.addHeaderView(header, null, false);
        catalogue.setAdapter(new CatalogueAdapter());

        content.addView(catalogue, new FrameLayout.LayoutParams(-1, -1));
        AppChrome.mount(this, content, "More");
        BinderTheme.darkBars(this, content);
        content.requestApplyInsets();

        // Only a recreated activity gets past here. Scroll is restored first, then the saved set
        // id is looked up in the freshly rebuilt rows. With no saved set the id is null and
        // findSet matches nothing; a match reopens the summary from a posted task, after onCreate
        // has returned.
        if (saved == null) return;
        catalogue.setSelectionFromTop(saved.getInt("position"), saved.getInt("offset"));
        String savedId = saved.getString("set");
        for (EraRow row : rows) {
            CatalogueRow savedSet = row.findSet(savedId);
            if (savedSet != null) {
                catalogue.post(() -> showSummary(savedSet));
                break;
            }
        }
    }

    /**
     * readLine drops the line breaks, so the whole asset becomes one string for the JSON parser.
     */
    private void readCatalogue() throws IOException, JSONException {
        StringBuilder raw = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("connected-era-catalogue.json"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) raw.append(line);
        }

        JSONArray eras = new JSONArray(raw.toString());
        for (int e = 0; e < eras.length(); e++) {
            JSONObject rawEra = eras.getJSONObject(e);
            JSONArray rawSets = rawEra.getJSONArray("sets");
            String name = rawEra.getString("name");
            EraTheme theme = EraTheme.forName(name);
            // The era's symbol is the logo of the set whose name equals symbolSource, which is
            // normally the era's own name; for one era a differently named set is used instead.
            // For another era a fixed bundled image is the starting value, which a set with a
            // matching name would still replace at the loop below.
            String symbolSource = name.equals("EX") ? "Ruby & Sapphire" : name;
            String symbol = name.equals("Wizards of the Coast")
                    ? "era-logos/wizards-era.webp" : "";
            // Sentinels that stay untouched when no set in the era has a date, which selects the
            // "unavailable" period text below.
            int earliest = Integer.MAX_VALUE;
            int latest = Integer.MIN_VALUE;
            List<CatalogueRow> catalogueSets = new ArrayList<>();
            for (int i = 0; i < rawSets.length(); i++) {
                JSONObject rawSet = rawSets.getJSONObject(i);
                CatalogueRow set = new CatalogueRow(rawSet.getString("id"),
                        rawSet.getString("name"), rawSet.getString("date"),
                        rawSet.optString("logo"), rawSet.getInt("count"),
                        rawSet.getBoolean("connected"));
                catalogueSets.add(set);
                // If several sets share that name, the last one read supplies the symbol.
                if (set.name.equals(symbolSource)) symbol = set.logo;
                // Sets with an empty date are skipped for the range. Dated sets from 2011 and 2013
                // give "2011–2013"; sets all from 2011 give just "2011".
                if (!set.date.isEmpty()) {
                    int year = LocalDate.parse(set.date).getYear();
                    earliest = Math.min(earliest, year);
                    latest = Math.max(latest, year);
                }
            }
            // An era without sets adds no rows at all, not even its header.
            if (catalogueSets.isEmpty()) continue;
            String period = earliest == Integer.MAX_VALUE ? "Release dates unavailable"
                            : earliest == latest ? Integer.toString(earliest)
                            : earliest + "–" + latest;
            rows.add(new EraRow(new EraHeader(name, symbol, period, theme), null, null, theme, false));
            // Pairs sets in order: five sets give (0,1), (2,3), (4,none), and only the row at i=4
            // is last, since 4+2 ≥ 5. With four sets, the row at i=2 is last, since 4 ≥ 4.
            for (int i = 0; i < catalogueSets.size(); i += 2) {
                CatalogueRow second = i + 1 < catalogueSets.size()
                        ? catalogueSets.get(i + 1) : null;
                rows.add(new EraRow(null, catalogueSets.get(i), second, theme,
                        i + 2 >= catalogueSets.size()));
            }
        }
    }

    /**
     * Connected sets open MainActivity with their id and name. Any other set gets the in-activity
     * summary page.
     */
    private void openSet(CatalogueRow set) {
        if (set.connected) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_SET_ID, set.id)
                    .putExtra(MainActivity.EXTRA_SET_NAME, set.name));
        } else {
            showSummary(set);
        }
    }

    /**
     * The position counts the header view. The offset is the first child's top measured from the
     * list's top padding, the form setSelectionFromTop expects on restore.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("position", catalogue.getFirstVisiblePosition());
        View first = catalogue.getChildAt(0);
        out.putInt("offset", first == null ? 0 : first.getTop() - catalogue.getPaddingTop());
        if (selected != null) out.putString("set", selected.id);
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Back works one level at a time: a showing summary is closed first, and only a back press
     * with no summary finishes the activity.
     */
    private void goBack() {
        if (summary == null) { finish(); return; }
        content.removeView(summary);
        summary = null;
        selected = null;
        catalogue.setVisibility(View.VISIBLE);
    }

    /**
     * The list is set to GONE rather than removed, so its adapter and scroll position are intact
     * when goBack makes it visible again.
     */
    private void showSummary(CatalogueRow set) {
        selected = set;
        LinearLayout page = column();
        page.setPadding(dp(22), dp(14), dp(22), dp(22));
        add(page, backButton("‹  Catalogue"), 0);
        // The logo block is left out entirely when the set has no logo path or the image can't be
        // decoded.
        Bitmap image = logo(set.logo);
        if (image != null) {
            ImageView art = new ImageView(this);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setImageBitmap(image);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(120));
            params.topMargin = dp(18);
            page.addView(art, params);
        }
        add(page, BinderTheme.heading(this, heading(set.name, 33), R.drawable.binder_cards), 10);
        add(page, text(set.releaseLabel(), 15, MainActivity.MUTED), 7);
        add(page, text(set.count + " catalogue cards", 15, MainActivity.MUTED), 5);
        // Built with backButton for its look; the goBack listener it sets is replaced here, so
        // this button opens the sealed view in MainActivity instead.
        Button sealed = backButton("Sealed");
        sealed.setOnClickListener(ignored -> startActivity(new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SEALED_SET, set.id)
                .putExtra(MainActivity.EXTRA_SEALED_NAME, set.name)));
        add(page, sealed, 12);
        add(page, text("No singles are available for this set yet.", 16, MainActivity.INK), 22);

        // The pane title gives accessibility services the set's name when this page appears.
        summary = new ScrollView(this);
        summary.setAccessibilityPaneTitle(set.name);
        summary.addView(page);
        catalogue.setVisibility(View.GONE);
        content.addView(summary, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * An empty path returns null without touching assets. A cache hit returns the shared bitmap. A
     * missing asset returns null, and a failed decode is not cached, so it is retried on the next
     * call.
     */
    private Bitmap logo(String assetPath) {
        if (assetPath.isEmpty()) return null;
        Bitmap cached = logos.get(assetPath);
        if (cached != null) return cached;
        Bitmap decoded = null;
        try (InputStream input = getAssets().open(assetPath)) {
            decoded = BitmapFactory.decodeStream(input);
            if (decoded != null) logos.put(assetPath, decoded);
        } catch (IOException ignored) {
            return null;
        }
        return decoded;
    }

    /**
     * Shared base for tile and heading logos; the bitmap and visibility are set later, in each
     * bind.
     */
    private ImageView logoView() {
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return art;
    }

    /**
     * Set names use the variable font at weight 950 via font variation settings; 19sp is the
     * default, and tiles lower it to 14.
     */
    private final class SetName extends AppCompatTextView {

        SetName() {
            super(EraActivity.this);
            setTypeface(setNameTypeface);
            setFontVariationSettings("'wght' 950");
            setTextSize(19);
            setTextColor(MainActivity.INK);
        }

    }

    /**
     * One half of a pair row: a 49dp logo strip, then the release label, then the name, over a
     * white rounded surface with a ripple.
     */
    private final class SetTile extends LinearLayout {
        private final ImageView art = logoView();
        private final TextView name = new SetName();
        private final TextView detail = text("", 13, MainActivity.MUTED);

        SetTile() {
            super(EraActivity.this);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(6), dp(8), dp(6), dp(8));
            setMinimumHeight(dp(104));
            setFocusable(true);
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x278CE8D5),
                    null, surface(Color.WHITE, 0)));
            addView(art, new LayoutParams(-1, dp(49)));
            detail.setGravity(Gravity.CENTER);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(14);
            add(this, detail, 4);
            add(this, name, 2);
        }

        /**
         * Runs on every recycle, so everything that depends on the set is reset here. The click
         * listener is replaced each time, so a tile always opens the set it currently shows. A
         * missing logo collapses the strip.
         */
        void bind(CatalogueRow set) {
            Bitmap image = logo(set.logo);
            art.setImageBitmap(image);
            art.setVisibility(image == null ? GONE : VISIBLE);
            name.setText(set.name);
            detail.setText(set.releaseLabel());
            setContentDescription(set.name + ", " + set.releaseLabel());
            setOnClickListener(ignored -> openSet(set));
        }
    }

    /**
     * Two tiles of width 0 and weight 1, so each takes exactly half of the row.
     */
    private final class SetPair extends LinearLayout {
        private final SetTile first = new SetTile();
        private final SetTile second = new SetTile();

        SetPair() {
            super(EraActivity.this);
            setPadding(dp(9), dp(1), dp(9), dp(1));
            addView(first, new LayoutParams(0, -1, 1));
            addView(second, new LayoutParams(0, -1, 1));
        }

        /**
         * The background and bottom padding depend on whether this row ends its era, which is what
         * closes that era's card. The second tile is made INVISIBLE, not GONE, so a lone first
         * tile keeps half the width.
         */
        void bind(EraRow row) {
            setBackground(eraSurface(row.theme, false, row.last));
            setPadding(dp(9), dp(1), dp(9), dp(row.last ? 8 : 1));
            first.bind(row.first);
            second.setVisibility(row.second == null ? INVISIBLE : VISIBLE);
            if (row.second != null) second.bind(row.second);
        }
    }

    /**
     * Era header: 18dp of gap above a panel holding either the era logo or the era name as a text
     * fallback, with the year range beneath.
     */
    private final class EraHeading extends LinearLayout {
        private final LinearLayout panel = column();
        private final ImageView art = logoView();
        private final TextView fallback = heading("", 24);
        private final TextView detail = text("", 14, MainActivity.INK);

        EraHeading() {
            super(EraActivity.this);
            setOrientation(VERTICAL);
            setPadding(0, dp(18), 0, 0);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            panel.setPadding(dp(20), dp(16), dp(20), dp(13));
            panel.setAccessibilityHeading(true);
            fallback.setTextColor(MainActivity.INK);
            fallback.setGravity(Gravity.CENTER);
            detail.setGravity(Gravity.CENTER);
            addView(panel, new LayoutParams(-1, -2));
            panel.addView(art, new LayoutParams(-1, dp(68)));
            add(panel, fallback, 0);
            add(panel, detail, 5);
        }

        /**
         * Exactly one of the logo and the name text is visible. The period text is tinted 25% of
         * the way from INK toward the era accent.
         */
        void bind(EraHeader era) {
            Bitmap image = logo(era.logo);
            art.setImageBitmap(image);
            art.setVisibility(image == null ? GONE : VISIBLE);
            fallback.setText(era.name);
            fallback.setVisibility(image == null ? VISIBLE : GONE);
            detail.setText(era.period);
            detail.setTextColor(ColorUtils.blendARGB(MainActivity.INK, era.theme.accent, .25f));
            panel.setContentDescription(era.name + ", " + era.period);
            panel.setBackground(eraSurface(era.theme, true, false));
        }
    }

    /**
     * View type 0 is an era heading and type 1 a set pair, matching the count of 2, so ListView
     * only recycles a view into a row of the same type.
     */
    private final class CatalogueAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public EraRow getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) {
            return getItem(position).header == null ? 1 : 0;
        }
        /**
         * Every row is disabled so the list itself never selects or clicks rows; the tiles inside
         * handle clicks.
         */
        @Override public boolean isEnabled(int position) { return false; }
        @Override public boolean areAllItemsEnabled() { return false; }

        /**
         * The casts rely on ListView passing back only a view of the requested type, which
         * getItemViewType guarantees.
         */
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            EraRow row = getItem(position);
            if (row.header != null) {
                EraHeading era = recycled == null
                        ? new EraHeading() : (EraHeading) recycled;
                era.bind(row.header);
                return era;
            }
            SetPair pair = recycled == null
                    ? new SetPair() : (SetPair) recycled;
            pair.bind(row);
            return pair;
        }
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView heading(String value, int sp) {
        TextView view = text(value, sp, MainActivity.INK);
        view.setTypeface(MainActivity.DISPLAY);
        view.setLetterSpacing(-0.025f);
        view.setAccessibilityHeading(true);
        return view;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Every button made here goes back unless a caller replaces the listener. A fill of 0 and a
     * stroke of 0 give a transparent surface with no outline.
     */
    private Button backButton(String label) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(MainActivity.INK);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setBackground(surface(0, 0));
        view.setOnClickListener(ignored -> goBack());
        return view;
    }

    /**
     * Children span the parent's width, wrap their height and are spaced by a top margin given in
     * dp.
     */
    private void add(LinearLayout parent, View child, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(marginDp);
        parent.addView(child, params);
    }

    /**
     * Two layers: a border colour underneath and a face inset on top, so the border shows only
     * where the face is inset. That is 1dp at the sides, 3dp across the top for headers and 1dp at
     * the bottom of an era's last row. Headers round their top corners and last rows their bottom
     * corners, so header, pair rows and last row read as one card.
     */
    private LayerDrawable eraSurface(EraTheme theme, boolean header, boolean bottom) {
        int stroke = ColorUtils.blendARGB(Color.WHITE, theme.accent, .42f);
        GradientDrawable border = new GradientDrawable();
        border.setColor(header ? theme.accent : stroke);
        GradientDrawable face = header
                ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                        ColorUtils.blendARGB(Color.WHITE, theme.accent, .19f),
                        ColorUtils.blendARGB(Color.WHITE, theme.secondary, .10f) })
                : new GradientDrawable();
        if (!header) face.setColor(Color.WHITE);
        float top = header ? dp(15) : 0;
        float lower = bottom ? dp(15) : 0;
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
        // first four values are the top corners and the last four the bottom ones.
        border.setCornerRadii(new float[] {
                top, top, top, top, lower, lower, lower, lower });
        face.setCornerRadii(new float[] {
                top, top, top, top, lower, lower, lower, lower });
        LayerDrawable layers = new LayerDrawable(new Drawable[] { border, face });
        layers.setLayerInset(1, dp(1), header ? dp(3) : 0, dp(1), bottom ? dp(1) : 0);
        return layers;
    }

    /**
     * A stroke of 0 means no outline is drawn.
     */
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(14));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 15dp is 41.25 and becomes 41.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class EraHeader {
        final String name;
        final String logo;
        final String period;
        final EraTheme theme;

        EraHeader(String name, String logo, String period, EraTheme theme) {
            this.name = name; this.logo = logo; this.period = period; this.theme = theme;
        }
    }

    private static final class CatalogueRow {
        final String id;
        final String name;
        final String date;
        final String logo;
        final int count;
        final boolean connected;

        CatalogueRow(String id, String name, String date, String logo, int count, boolean connected) {
            this.id = id; this.name = name; this.date = date;
            this.logo = logo; this.count = count; this.connected = connected;
        }

        /**
         * Parses the date again on each call; an empty date gives the fixed text instead of a
         * formatted date.
         */
        String releaseLabel() {
            return date.isEmpty() ? "Release date unavailable"
                    : DATE.format(LocalDate.parse(date));
        }
    }

    /**
     * A header row has header set and no sets. A pair row has no header, a non-null first and an
     * optional second, and last marks the final pair row of its era.
     */
    private static final class EraRow {
        final EraHeader header;
        final CatalogueRow first;
        final CatalogueRow second;
        final EraTheme theme;
        final boolean last;

        EraRow(EraHeader header, CatalogueRow first, CatalogueRow second,
               EraTheme theme, boolean last) {
            this.header = header; this.first = first; this.second = second;
            this.theme = theme; this.last = last;
        }

        /**
         * Checks both slots; with a null id nothing matches, because equals(null) is false.
         */
        CatalogueRow findSet(String id) {
            if (first != null && first.id.equals(id)) return first;
            return second != null && second.id.equals(id) ? second : null;
        }
    }

    private static final class EraTheme {
        final int accent;
        final int secondary;

        EraTheme(int accent, int secondary) { this.accent = accent; this.secondary = secondary; }

        /**
         * Names not listed fall to the default theme, and each call builds a new instance.
         */
        static EraTheme forName(String name) {
            switch (name) {
                case "Wizards of the Coast": return new EraTheme(0xFFE5C58E, 0xFF7792DB);
                case "Black & White": return new EraTheme(0xFFE0E8EC, 0xFF8494A9);
                case "HeartGold & SoulSilver": return new EraTheme(0xFFEAC77C, 0xFFC5D6EE);
                case "Diamond & Pearl": return new EraTheme(0xFFA8CBFF, 0xFFEAB1E2);
                case "EX": return new EraTheme(0xFF8AE2AA, 0xFFE69979);
                case "Platinum": return new EraTheme(0xFFC6CEDF, 0xFFDA818F);
                case "XY": return new EraTheme(0xFF75DDDC, 0xFFE78B94);
                case "Sun & Moon": return new EraTheme(0xFFFFC47D, 0xFF8C87E6);
                case "Sword & Shield": return new EraTheme(0xFF77CFFF, 0xFFED78B2);
                case "Scarlet & Violet": return new EraTheme(0xFFFF9A87, 0xFFBC88FA);
                case "Mega Evolution": return new EraTheme(0xFFCBB4FF, 0xFF5293FF);
                default: return new EraTheme(0xFFA0F5D5, 0xFF52A3A1);
            }
        }
    }
}
