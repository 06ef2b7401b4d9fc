/*
 * Builds the shared frame around each screen: mount wraps a content view in a vertical layout with
 * a five-item bottom bar, pads it for system bars, cutouts and the keyboard, and hides the bar
 * while the keyboard is up. Bar taps and More popup entries both go through navigate, which defers
 * to BinderEditorActivity's own navigate when that is the host and otherwise lets navigateDirect
 * turn the label into an Intent. The selected label marks the active item, and tapping it does
 * nothing unless it is More.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

final class AppChrome {
    static final String OPEN_HOME = "openHome";
    static final String OPEN_SCAN = "openScanner";
    private AppChrome() {}
    static void mount(Activity host, View rootContent, String selected) {
        // Drawing behind the system bars means the insets listener below must supply all padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(host.getWindow(), false);
        LinearLayout root=new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(MainActivity.PAPER);
        // Height 0 with weight 1 gives the content all space left after the wrap-content
        // navigation bar.
        root.addView(rootContent, new LinearLayout.LayoutParams(-1,0,1f));
        View nav=navigation(host, selected); root.addView(nav, new LinearLayout.LayoutParams(-1,-2));
        // Padding uses the combined system bars, cutout and keyboard insets, and returning
        // CONSUMED stops child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,insets)->{Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()|WindowInsetsCompat.Type.ime());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);nav.setVisibility(insets.isVisible(WindowInsetsCompat.Type.ime())?View.GONE:View.VISIBLE);return WindowInsetsCompat.CONSUMED;});
        // Requesting insets after setContentView makes the listener run once for the attached
        // root, so padding and bar visibility are set before any later insets change.
        host.setContentView(root); BinderTheme.darkBars(host, root); ViewCompat.requestApplyInsets(root);
    }
    private static View navigation(Activity host, String selected) {
        LinearLayout nav=new LinearLayout(host); nav.setGravity(Gravity.CENTER_VERTICAL); nav.setMinimumHeight(dp(host,76)); nav.setPadding(dp(host,6),dp(host,5),dp(host,6),dp(host,5));
        GradientDrawable surface=new GradientDrawable(); surface.setColor(Color.WHITE); surface.setStroke(dp(host,1),MainActivity.RULE); nav.setBackground(surface);
        String[] labels={"Home","Collection","Scan","Deals","More"}; int[] icons={R.drawable.ic_home,R.drawable.ic_collection,R.drawable.ic_scan,R.drawable.ic_deals,R.drawable.ic_more};
        for(int i=0;i<labels.length;i++){final String label=labels[i]; Button item=new Button(host); item.setText(label); item.setAllCaps(false); item.setTextSize(11); item.setTypeface(Typeface.DEFAULT, Typeface.BOLD); item.setMinWidth(0); item.setMinHeight(dp(host,58)); item.setPadding(0,dp(host,6),0,dp(host,4));
            // Scan is always tinted blue, even when not selected; mutate keeps the tint from
            // reaching other users of the same drawable resource.
            item.setContentDescription(label.equals("Scan")?"Open card scanner":label); boolean active=label.equals(selected); int color=active||label.equals("Scan")?MainActivity.BLUE:MainActivity.MUTED; item.setSelected(active); item.setTextColor(color); Drawable icon=host.getDrawable(icons[i]).mutate(); icon.setTint(color); icon.setBounds(0,0,dp(host,23),dp(host,23)); item.setCompoundDrawables(null,icon,null,null); item.setCompoundDrawablePadding(dp(host,3));
            // Zero width with weight 1 splits the bar width evenly among the five items.
            GradientDrawable chip=new GradientDrawable(); chip.setColor(active?MainActivity.PALE_BLUE:Color.WHITE); chip.setCornerRadius(dp(host,16)); item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22264cc9), chip, null)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1f); params.setMargins(dp(host,2),0,dp(host,2),0); nav.addView(item, params);
            // Haptic feedback and navigation fire only for an item other than the selected one,
            // while More always opens its popup.
            item.setOnClickListener(v->{if(!label.equals(selected))v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);if(label.equals("More"))more(host,item);else if(!label.equals(selected))navigate(host,label);});}
        return nav;
    }
    static void navigate(Activity host, String label) {
        // BinderEditorActivity handles the label itself instead of starting a new activity here.
        if(host instanceof BinderEditorActivity) ((BinderEditorActivity)host).navigate(label); else navigateDirect(host,label);
    }
    static void navigateDirect(Activity host, String label) {
        // Any label without a case, including "Account" from the More menu, falls to
        // AccountActivity.
        Intent intent; switch(label) {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops activities above
            // it, and the extra tells it which screen to show.
            case "Home": intent=new Intent(host,MainActivity.class).putExtra(OPEN_HOME,true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); break;
            case "Scan": intent=new Intent(host,MainActivity.class).putExtra(OPEN_SCAN,true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); break;
            case "Collection": intent=new Intent(host,CollectionActivity.class); break;
            case "Sets": intent=new Intent(host,EraActivity.class); break;
            case "Binders": intent=new Intent(host,BinderEditorActivity.class); break;
            case "Wishlists": intent=new Intent(host,BinderEditorActivity.class).putExtra(BinderEditorActivity.EXTRA_SCREEN,"wishlists"); break;
            case "Deals": intent=new Intent(host,BinderEditorActivity.class).putExtra(BinderEditorActivity.EXTRA_SCREEN,"deals"); break;
            case "Cart": intent=new Intent(host,CollectionActivity.class).putExtra(CollectionActivity.EXTRA_CART,true); break;
            case "Explore": intent=new Intent(host,PokedexActivity.class); break;
            default: intent=new Intent(host,AccountActivity.class); break;
        }
        host.startActivity(intent);
    }
    static void more(Activity host, View anchor) {
        PopupMenu menu=new PopupMenu(host,anchor); for(String label:new String[]{"Sets","Binders","Wishlists","Cart","Account","Explore"}) menu.getMenu().add(label);
        // The item title is passed as the label, so each menu title must match a navigateDirect
        // case or it opens the account screen.
        menu.setOnMenuItemClickListener(item->{navigate(host,item.getTitle().toString());return true;}); menu.show();
    }
    /**
     * Converts dp to pixels by rounding; for example 76 dp at density 2.625 is 199.5, which rounds
     * to 200 px.
     */
    private static int dp(Activity host,int v){return Math.round(v*host.getResources().getDisplayMetrics().density);}
}
