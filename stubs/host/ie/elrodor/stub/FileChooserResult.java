package ie.elrodor.stub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's reading of a file chooser's result
 * (WebChromeClient.FileChooserParams.parseResult), which under Robolectric has no engine behind it
 * and answers null: a Robolectric shadow, registered in robolectric.properties beside
 * HtmlUnitWebView. As the engine does, an OK result gives the Uri the picker returned, anything
 * else gives null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
