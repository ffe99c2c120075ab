// Stand-in for the phone's system WebView, which turns a file chooser's result into URIs; Robolectric's
// WebView has no provider behind FileChooserParams.parseResult. Registered for every test in
// robolectric.properties.
package se.miroro.aya;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  /** The picked URIs: every item of the result's clip data, else its data; null on a cancel or when none came. */
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    List<Uri> uris = new ArrayList<>();
    ClipData clip = data.getClipData();
    for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
      if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
    }
    if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
    return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
  }
}
