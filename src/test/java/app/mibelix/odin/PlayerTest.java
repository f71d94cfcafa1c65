/*
 * Tests the embedded video player. playerLoad builds an HTML page in a WebView that is added to
 * SDL's content view. Place, hide and eval calls take effect on the main thread. Messages the page
 * posts over its web-message port are filtered and queued for playerTake. web() finds the WebView
 * among the content view's children, or gives null when there is none.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.fakes.RoboWebMessagePort;

public class PlayerTest extends AppTest {
  static WebView web() {
    ViewGroup content = (ViewGroup) SDLActivity.getContentView();
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
    }
    return null;
  }

  static String take() {
    byte[] m = SelahNative.playerTake();
    return m == null ? null : new String(m, StandardCharsets.UTF_8);
  }

  @Test
  public void loadPlaceRunTakeStopAndDispose() {
    assertTrue(SelahNative.playerLoad("abc_DEF-123".getBytes(), 12.5, 3));
    idle();
    WebView web = web();
    String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
    // The id goes into the embed path, and the generation and start go into the page script. The
    // view stays hidden until playerHidden(false).
    assertTrue(page.contains("/embed/abc_DEF-123?") && page.contains("var gen=3,start=12.5,"));
    assertEquals(View.GONE, web.getVisibility());

    // The test expects 320 for a width of 320.4, and 1 for a height of 0.3.
    SelahNative.playerPlace(5, 6, 320.4f, 0.3f);
    SelahNative.playerHidden(false);
    SelahNative.playerEval("go()".getBytes());
    idle();
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) web.getLayoutParams();
    assertEquals(5, p.leftMargin);
    assertEquals(320, p.width);
    assertEquals(1, p.height);
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals("go()", shadowOf(web).getLastEvaluatedJavascript());

    // Finishing the page load opens the message channel. Index 1 of the first port pair created is
    // the page's end.
    web.getWebViewClient().onPageFinished(web, "http://localhost/");
    RoboWebMessagePort pageEnd = shadowOf(web).getCreatedPorts().get(0)[1];
    for (String m : new String[] {
        "{\"type\":\"state\",\"value\":1,\"gen\":3}",
        "{\"type\":\"progress\",\"position\":1,\"gen\":3}",
        "{\"type\":\"state\",\"value\":2,\"gen\":3}",
        "{\"type\":\"state\",\"value\":3,\"gen\":2}",
        "{\"type\":\"other\",\"gen\":3}",
        "not json" }) {
      pageEnd.postMessage(new WebMessage(m));
    }
    idle();
    // Of the six messages posted, the test expects only these two, in posting order. The first
    // state message, the gen 2 message, the unknown type and the non-JSON text are all dropped.
    assertEquals("{\"type\":\"progress\",\"position\":1,\"gen\":3}", take());
    assertEquals("{\"type\":\"state\",\"value\":2,\"gen\":3}", take());
    assertNull(take());

    pageEnd.postMessage(new WebMessage("{\"type\":\"ready\",\"gen\":3}"));
    idle();
    // After a ready message, stop empties the queue at once. On idle it then hides the view and
    // loads a page whose base URL is null.
    SelahNative.playerStop();
    assertNull(take());
    idle();
    assertEquals(View.GONE, web.getVisibility());
    assertNull(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

    SelahNative.playerDispose();
    idle();
    assertNull(web());
  }

  @Test
  public void loadRefusesBadIdsAndStartsAndClampsANegativeStart() {
    // Refused: an id with < and >, a 5-character id, and a NaN start. A start of -4 is accepted
    // and written as 0.0.
    assertFalse(SelahNative.playerLoad("abc<DEF>123".getBytes(), 0, 1));
    assertFalse(SelahNative.playerLoad("short".getBytes(), 0, 1));
    assertFalse(SelahNative.playerLoad("abcdefghijk".getBytes(), Double.NaN, 1));
    assertTrue(SelahNative.playerLoad("abcdefghijk".getBytes(), -4, 1));
    idle();
    assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("var gen=1,start=0.0,"));
  }
}
