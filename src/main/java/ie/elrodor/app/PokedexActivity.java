package ie.elrodor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Pokédex as the bundled card-species.json knows it. With the dexNumber extra it shows that
 * species and the printings that show it; without one it lists every species by number.
 */
public final class PokedexActivity extends Activity {
    static final String EXTRA_DEX_NUMBER = "dexNumber";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = column();
        page.setPadding(dp(22), dp(14), dp(22), dp(22));
        Button back = button("‹  Back", 0);
        back.setOnClickListener(ignored -> finish());
        add(page, back, 0);
        // A TreeMap keeps the species in dex-number order for the list.
        Map<Integer, Species> species = new TreeMap<>();
        try {
            readSpecies(species);
            if (getIntent().hasExtra(EXTRA_DEX_NUMBER)) {
                int number = getIntent().getIntExtra(EXTRA_DEX_NUMBER, 0);
                showSpecies(page, number, species.get(number));
            } else {
                showIndex(page, species);
            }
        } catch (IOException | JSONException error) {
            Log.w("BinderBeast", "Could not read the Pokédex index", error);
            add(page, heading("Pokédex"), 10);
            add(page, text("The Pokédex is unavailable.", 16, MainActivity.INK), 12);
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(page);
        FrameLayout content = BinderTheme.backdrop(this);
        content.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        AppChrome.mount(this, content, "More");
    }

    /**
     * Each printing id names the species on that card. A species takes the name of its first
     * entry, and its printings keep the file's order.
     */
    private void readSpecies(Map<Integer, Species> species) throws IOException, JSONException {
        StringBuilder raw = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("card-species.json"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) raw.append(line);
        }
        JSONObject index = new JSONObject(raw.toString());
        for (Iterator<String> ids = index.keys(); ids.hasNext(); ) {
            String printingId = ids.next();
            JSONArray shown = index.getJSONArray(printingId);
            for (int i = 0; i < shown.length(); i++) {
                JSONObject entry = shown.getJSONObject(i);
                String name = entry.getString("name");
                species.computeIfAbsent(entry.getInt("number"), number -> new Species(name))
                        .printings.add(printingId);
            }
        }
    }

    private void showIndex(LinearLayout page, Map<Integer, Species> species) {
        add(page, BinderTheme.heading(this, heading("Pokédex"), R.drawable.binder_cards), 10);
        add(page, text(species.size() + " species on catalogue cards", 15, MainActivity.MUTED), 5);
        for (Map.Entry<Integer, Species> entry : species.entrySet()) {
            int number = entry.getKey();
            Button open = button(label(number) + "  " + entry.getValue().name, MainActivity.RULE);
            open.setOnClickListener(ignored -> startActivity(
                    new Intent(this, PokedexActivity.class).putExtra(EXTRA_DEX_NUMBER, number)));
            add(page, open, 8);
        }
    }

    private void showSpecies(LinearLayout page, int number, Species entry) {
        if (entry == null) {
            add(page, heading("Pokédex"), 10);
            add(page, text("No Pokédex entry for " + label(number) + ".", 16, MainActivity.INK), 12);
            return;
        }
        add(page, heading(entry.name), 10);
        add(page, text(label(number), 15, MainActivity.MUTED), 5);
        // The sample catalogue is small, so the printings are read here rather than on a worker.
        Map<String, CardResult> cards;
        try (FixtureCatalogue catalogue = new FixtureCatalogue(this)) {
            cards = catalogue.collectionIdentities(new HashSet<>(entry.printings));
        }
        for (String printingId : entry.printings) {
            CardResult card = cards.get(printingId);
            // A printing missing from the catalogue has no card view to open, so it is left out.
            if (card == null) continue;
            // The finish tells apart printings that share a set and number.
            Button open = button(card.name + "\n" + card.set + " · " + card.number
                    + " · " + card.finish, MainActivity.RULE);
            open.setCompoundDrawables(artwork(card.id), null, null, null);
            open.setCompoundDrawablePadding(dp(12));
            open.setOnClickListener(ignored -> startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_CARD_ID, card.id)
                    .putExtra(MainActivity.EXTRA_CARD_NAME, card.name)));
            add(page, open, 8);
        }
    }

    /**
     * The packaged card image, or the placeholder for printings without one (including those
     * whose art is only on the server); null when even the placeholder cannot be read.
     */
    private Drawable artwork(String printingId) {
        Bitmap image = CardArtwork.load(this, printingId, 4);
        if (image == null) {
            try (InputStream input = getAssets().open("dex/image-unavailable.png")) {
                image = BitmapFactory.decodeStream(input);
            } catch (IOException missing) {
                return null;
            }
            if (image == null) return null;
        }
        Drawable art = new BitmapDrawable(getResources(), image);
        // A 44 by 62 dp thumbnail, the shape of a card.
        art.setBounds(0, 0, dp(44), dp(62));
        return art;
    }

    /** Dex numbers read with four digits, e.g. 25 as "#0025". */
    private static String label(int number) {
        return String.format(Locale.ROOT, "#%04d", number);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView heading(String value) {
        TextView view = text(value, 33, MainActivity.INK);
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

    /** A stroke of 0 gives the plain, borderless back button; rows are white with a border. */
    private Button button(String label, int stroke) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(MainActivity.INK);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(stroke == 0 ? 0 : MainActivity.WHITE);
        surface.setCornerRadius(dp(14));
        if (stroke != 0) surface.setStroke(dp(1), stroke);
        view.setBackground(surface);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        return view;
    }

    private void add(LinearLayout parent, View child, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(marginDp);
        parent.addView(child, params);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** One species: its name and the printing ids that show it. */
    private static final class Species {
        final String name;
        final List<String> printings = new ArrayList<>();

        Species(String name) {
            this.name = name;
        }
    }
}
