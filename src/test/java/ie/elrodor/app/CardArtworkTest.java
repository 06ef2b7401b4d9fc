package ie.elrodor.app;

import static ie.elrodor.app.MarketPricesTest.await;
import static ie.elrodor.app.MarketPricesTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ie.elrodor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Remote card art on the card view and in the Gallery, with the illustrator's credit. */
@RunWith(RobolectricTestRunner.class)
public class CardArtworkTest {
    @Before public void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test public void remoteArtShowsOnCardViewAndInGalleryWithTheIllustrator() throws Exception {
        MainActivity view = MarketPricesTest.card("be245948-32be-4044-a548-1a75bec8312d", "Gengar");
        LinearLayout holder = find(view, LinearLayout.class,
            layout -> "Open Gengar in Gallery view".equals(layout.getContentDescription()));
        ImageView art = (ImageView) holder.getChildAt(0);
        // The view starts with an empty BitmapDrawable; the remote art replaces it.
        BitmapDrawable shown = await(() -> art.getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) art.getDrawable()).getBitmap() != null ? (BitmapDrawable) art.getDrawable() : null);
        // The server's image is 240 pixels wide, decoded at half size.
        assertEquals(120, shown.getBitmap().getWidth());
        await(view, "Illustrated by Ren Tachibana");
        holder.performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
            shadowOf(view).getNextStartedActivity()).setup().get();
        await(() -> find(gallery, View.class,
            image -> String.valueOf(image.getContentDescription()).startsWith("Gengar card image")));
    }
}
