/*
 * Builds the account screen in code and rebuilds it whenever the sign-in state changes. onCreate
 * sets up the scrolling page once, then show() fills it from AccountSync.username. Signed out, the
 * form calls AccountSync.signIn, and its callback calls show() again. Signed in, each build starts
 * AccountSync.sync for that account's CollectionStore and reports the outcome in a status line.
 * All callbacks run on the UI thread, so they check the activity and their views are still live
 * before touching them.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Signed out, a name and password form; signed in, who is signed in and Sign out. Signing in
 * syncs the account's collection at once, the local one included on this device's first sign-in.
 */
public final class AccountActivity extends Activity {
    /**
     * Column that show() empties and refills; it must exist before the first show() call.
     */
    private LinearLayout page;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(14), dp(22), dp(22));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(page);
        FrameLayout content = BinderTheme.backdrop(this);
        content.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        AppChrome.mount(this, content, "More");
        // Called last because show() fills the page created above.
        show();
    }

    /** Builds the page for the current state; signing in and out rebuild it. */
    private void show() {
        // Clearing first keeps a rebuild from stacking a second copy of the page; views from the
        // old build are detached but still referenced by pending callbacks.
        page.removeAllViews();
        Button back = button("‹  Back");
        back.setOnClickListener(ignored -> finish());
        add(back, 0);
        TextView title = text("Account", 30);
        title.setAccessibilityHeading(true);
        add(title, 10);
        String user = AccountSync.username(this);
        if (user.isEmpty()) {
            add(text("Sign in to keep your collection, cart and binders in step across your devices.", 15), 8);
            EditText name = field("Name", InputType.TYPE_CLASS_TEXT);
            EditText password = field("Password",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView message = text("", 15);
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            Button signIn = button("Sign in");
            signIn.setOnClickListener(ignored -> {
                String enteredName = name.getText().toString().trim();
                String enteredPassword = password.getText().toString();
                if (enteredName.isEmpty() || enteredPassword.isEmpty()) {
                    message.setText("Enter your name and password.");
                    return;
                }
                // Disabled so a second tap can't start a parallel sign-in; it is only re-enabled
                // on failure, because success replaces the whole page.
                signIn.setEnabled(false);
                message.setText("Signing in…");
                AccountSync.signIn(this, enteredName, enteredPassword, failure -> {
                    // The reply can arrive after the user has left the screen; touching a
                    // destroyed activity's views is skipped.
                    if (isDestroyed()) return;
                    if (failure != null) {
                        signIn.setEnabled(true);
                        message.setText(failure);
                        return;
                    }
                    // username is now non-empty, so this rebuild takes the signed-in branch, which
                    // starts the first sync right away.
                    show();
                });
            });
            add(name, 14);
            add(password, 8);
            add(signIn, 12);
            add(message, 10);
        } else {
            add(text("Signed in as " + user, 18), 12);
            TextView status = text("Syncing your collection…", 15);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(status, 6);
            Button signOut = button("Sign out");
            signOut.setOnClickListener(ignored -> {
                // signOut clears the stored name before returning, so the rebuild shows the
                // sign-in form without waiting for the server.
                AccountSync.signOut(this);
                show();
            });
            add(signOut, 14);
            // Each visit sends what waits in the outbox; after sign-in that is the import.
            AccountSync.sync(this, CollectionStore.forAccount(this, user), failure -> {
                // After a sign-out or another rebuild, this status view is no longer on screen, so
                // a late sync result is dropped rather than written to a discarded view.
                if (!isDestroyed() && status.isAttachedToWindow()) {
                    status.setText(failure == null ? "Your collection is in sync." : failure);
                }
            });
        }
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        return field;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(MainActivity.INK);
        return view;
    }

    private Button button(String label) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(MainActivity.INK);
        view.setGravity(Gravity.CENTER);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(MainActivity.WHITE);
        surface.setCornerRadius(dp(14));
        surface.setStroke(dp(1), MainActivity.RULE);
        view.setBackground(surface);
        return view;
    }

    private void add(View child, int marginDp) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(marginDp);
        page.addView(child, params);
    }

    private int dp(int value) {
        // Converts density-independent pixels to real pixels, rounded: at density 2.0, dp(14)
        // gives 28 and dp(1) gives 2; at 1.5, dp(1) rounds 1.5 up to 2.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
