/*
 * Connects the SDL-hosted app to Android views and services through static methods. A call records
 * its state at once, in volatile fields, atomics or lock-guarded variables, and posts any view
 * work to the main looper through one Handler. Native text fields live in twelve fixed slots whose
 * EditTexts are built lazily. The caller polls their text, focus, change and action flags. The
 * player WebView sends messages over a WebMessagePort into a deduplicated queue that the caller
 * drains, while audio state sits behind one lock and is read by polling. Network calls block the
 * caller's thread, share a host allowlist with audio, and can all be aborted by a shutdown flag.
 */
package app.mibelix.odin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/** Android endpoints for native text fields, text metrics and rasterization, the network client, the embedded
    YouTube player and audio playback.

Text metrics and rasterization come from one android.text.StaticLayout per operation, so measurement
and drawing always agree. */
public final class SelahNative {
  private SelahNative() {}

  /**
   * A null array reads as the empty string, so every byte[] parameter decoded here tolerates null;
   * malformed UTF-8 is replaced rather than thrown.
   */
  private static String str(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }
  private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /**
   * Callers check this for null and return early when it is.
   */
  private static Context context() { return SelahActivity.instance; }
  private static ViewGroup content() { return (ViewGroup) SDLActivity.getContentView(); }
  /**
   * Places a view absolutely inside the content view by margins; sizes are rounded and floored at
   * 1 px, so a width of -1.2 becomes 1 instead of -1, which RelativeLayout would read as
   * MATCH_PARENT.
   */
  private static RelativeLayout.LayoutParams frame(float x, float y, float w, float h) {
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
    p.leftMargin = Math.round(x);
    p.topMargin = Math.round(y);
    return p;
  }

  /** Release every native object on the UI thread. */
  static void dispose() {
    // Posted as one task so the three teardowns run in order on the UI thread, where the views
    // they remove must be touched; audio teardown also takes its own lock.
    ui.post(() -> {
      edDisposeNow();
      playerDisposeNow();
      audioStopNow();
    });
  }

  // ================= Native text fields =================

  /** Number of field slots, and the slot of the search field. */
  private static final int SLOTS = 12, SEARCH = 11;

  /** Shared between the caller's thread and the UI thread, so the fields are volatile. */
  static final class Slot {
    /**
     * Last known text, kept in step by the view's watcher and by edPresent and edSetText, so the
     * caller reads it without touching the view.
     */
    volatile String text = "";
    /**
     * focused mirrors the view's focus; changed is set by user edits and cleared by edText or a
     * fresh appearance; shown means presented and not hidden; created means presented since the
     * last dispose, and gates edSetText and edText.
     */
    volatile boolean focused, changed, shown, created;
    /**
     * Pending action code, 0 for none; edAction takes and clears it in one step, so a newer action
     * overwrites an unread one.
     */
    final AtomicInteger action = new AtomicInteger();
    EditText edit;        // touched only on the UI thread
    /**
     * The kind of field the current view was built as; edPresent rebuilds the view when the
     * requested kind differs.
     */
    boolean multiline;
    boolean suppress;     // setText fired the watcher; not a user edit
    /**
     * Colors live in the slot so a field created after edStyle still receives them through
     * applyStyle.
     */
    int fg = Color.BLACK, bg = Color.WHITE, accent = Color.BLUE;
  }

  /**
   * Filled once by the static block; only each slot's EditText comes and goes.
   */
  private static final Slot[] slots = new Slot[SLOTS];
  /**
   * Every view operation is posted through this main-looper handler, so the posted tasks run in
   * the order they were posted.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());
  static {
    for (int i = 0; i < SLOTS; i++) slots[i] = new Slot();
  }
  /**
   * Font size in pixels for new fields; 0 or less means the EditText default.
   */
  private static volatile float fontPx = 0;
  /**
   * Out-of-range indexes give null, which the indexed entry points check.
   */
  private static Slot slot(int i) { return (i < 0 || i >= SLOTS) ? null : slots[i]; }

  private static void applyStyle(Slot s) {
    if (s.edit == null) return;
    s.edit.setTextColor(s.fg);
    // The hint takes the foreground RGB at alpha 0x80, e.g. fg 0xFF202020 gives 0x80202020; the
    // selection highlight takes the accent RGB at alpha 0x5A.
    s.edit.setHintTextColor((s.fg & 0xFFFFFF) | 0x80000000);
    s.edit.setBackgroundColor(s.bg);
    s.edit.setHighlightColor((s.accent & 0xFFFFFF) | 0x5A000000);
  }

  private static void keyboard(View view, boolean show) {
    InputMethodManager im = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (im == null) return;
    // A missing input service skips this silently; hiding goes through the view's window token.
    if (show) im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    else im.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Runs on the UI thread and adds the view hidden; with no activity or content view it returns
   * leaving s.edit null, which edPresent checks.
   */
  private static void create(int index, Slot s, boolean multiline) {
    Context ctx = context();
    ViewGroup parent = content();
    if (ctx == null || parent == null) return;
    EditText edit = new EditText(ctx);
    s.edit = edit;
    s.multiline = multiline;
    edit.setPadding(16, 8, 16, 8);
    // Sizes are in raw pixels, so the system font-scale setting does not change them.
    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx > 0 ? fontPx : edit.getTextSize());
    if (multiline) {
      edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      edit.setGravity(Gravity.TOP | Gravity.START);
      edit.setSingleLine(false);
      edit.setVerticalScrollBarEnabled(true);
    } else {
      edit.setSingleLine(true);
      // Slot 8 and the search slot get the URI input variation.
      boolean uri = index == SEARCH || index == 8;
      edit.setInputType(InputType.TYPE_CLASS_TEXT | (uri ? InputType.TYPE_TEXT_VARIATION_URI : 0));
      // The search slot shows a search key, every other single-line slot Done; NO_EXTRACT_UI keeps
      // the full-screen landscape editor from covering the layout.
      edit.setImeOptions((index == SEARCH ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      // Every editor action, whatever its id, records action 2 and is consumed, so the IME's
      // default handling does not also run.
      edit.setOnEditorActionListener((v, actionId, event) -> { s.action.set(2); return true; });
    }
    edit.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence ch, int a, int b, int c) {}
      public void onTextChanged(CharSequence ch, int a, int b, int c) {}
      public void afterTextChanged(Editable e) {
        // Runs for programmatic setText as well, so s.text always follows the view.
        s.text = e.toString();
        if (!s.suppress) s.changed = true;   // setText fires the watcher; only the user's edits matter
      }
    });
    // Focus is mirrored into the slot so edFocused can answer without the UI thread.
    edit.setOnFocusChangeListener((v, has) -> s.focused = has);
    // Only key-down events map to actions; arrows and paging keys map only in the search slot,
    // Tab, Shift+Tab and Escape in every slot. An unmapped key returns false, so the EditText
    // still handles ordinary typing.
    edit.setOnKeyListener((v, code, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      int a = 0;
      switch (code) {
        case KeyEvent.KEYCODE_DPAD_UP: if (index == SEARCH) a = 5; break;
        case KeyEvent.KEYCODE_DPAD_DOWN: if (index == SEARCH) a = 6; break;
        case KeyEvent.KEYCODE_TAB: a = event.isShiftPressed() ? 4 : 3; break;
        case KeyEvent.KEYCODE_PAGE_UP: if (index == SEARCH) a = 7; break;
        case KeyEvent.KEYCODE_PAGE_DOWN: if (index == SEARCH) a = 8; break;
        case KeyEvent.KEYCODE_ESCAPE: a = 1; break;
      }
      if (a == 0) return false;
      s.action.set(a);
      return true;
    });
    // Starts hidden; edPresent shows it after setting its frame and text.
    edit.setVisibility(View.GONE);
    applyStyle(s);
    parent.addView(edit);
  }

  /**
   * Removes a slot's view; if it held focus, the keyboard is hidden and focus returned to the
   * surface first.
   */
  private static void drop(Slot s) {
    if (s.edit == null) return;
    final EditText edit = s.edit;
    if (edit.hasFocus()) {
      keyboard(edit, false);
      SelahActivity.focusSurface();
    }
    ViewGroup parent = (ViewGroup) edit.getParent();
    if (parent != null) parent.removeView(edit);
    s.edit = null;
  }

  /**
   * UI thread only, with s.edit present. The watcher fires inside setText, so raising suppress
   * around it updates s.text without marking a user change; the caret then moves to the end.
   */
  private static void setContent(Slot s, String value) {
    s.suppress = true;
    s.edit.setText(value);
    s.edit.setSelection(value.length());
    s.suppress = false;
  }

  /** Place, populate and make visible one field. The label becomes the field's contentDescription. */
  public static boolean edPresent(int index, float x, float y, float w, float h, boolean multiline, byte[] textUtf8, byte[] placeholderUtf8, byte[] labelUtf8) {
    Slot s = slot(index);
    if (s == null || context() == null) return false;
    // Slot 4 and the search slot are always single-line, whatever the caller asks.
    final boolean single = (!multiline) || index == 4 || index == SEARCH;
    final String value = str(textUtf8), hint = str(placeholderUtf8), name = str(labelUtf8);
    final boolean appearing = !s.shown;   // a field that is just appearing takes the given text
    if (appearing) {
      // These flags change on the caller's thread right away, so polls made before the posted task
      // runs already see the new text and cleared state.
      s.text = value;
      s.changed = false;   // edits and actions from an earlier appearance are discarded
      s.action.set(0);
      s.shown = true;
    }
    // created stays true through edHide and is cleared only by edDispose.
    s.created = true;
    ui.post(() -> {
      // s.multiline equal to single means the view is the wrong kind, e.g. multi-line where
      // single-line is now required, so it is dropped and rebuilt.
      if (s.edit != null && s.multiline == single) drop(s);
      if (s.edit == null) create(index, s, !single);
      final EditText edit = s.edit;
      // Still null when create found no activity or content view.
      if (edit == null) return;
      edit.setLayoutParams(frame(x, y, w, h));
      edit.setHint(hint);
      edit.setContentDescription(name);
      // Only a field that is appearing takes the stored text, so repeated calls keep the user's typing.
      if (appearing || edit.getVisibility() != View.VISIBLE) {
        // Uses s.text, not value, so a view rebuilt while already shown gets back what the user
        // had typed rather than the caller's text.
        setContent(s, s.text);
        edit.setVisibility(View.VISIBLE);
        // The search slot takes focus and raises the keyboard each time it appears.
        if (index == SEARCH) { edit.requestFocus(); keyboard(edit, true); }
      }
    });
    return true;
  }

  /**
   * Ignored until the slot has been presented; s.text changes at once for polls and the view
   * follows on the UI thread without setting changed.
   */
  public static void edSetText(int index, byte[] textUtf8) {
    Slot s = slot(index);
    if (s == null || !s.created) return;
    final String value = str(textUtf8);
    s.text = value;
    ui.post(() -> {
      if (s.edit != null) setContent(s, value);
    });
  }

  /**
   * shown clears immediately and the posted task checks it again, so an edPresent issued before
   * the task runs keeps the field visible. The view is hidden, not removed.
   */
  public static void edHide(int index) {
    Slot s = slot(index);
    if (s == null || !s.shown) return;
    s.shown = false;
    s.focused = false;
    ui.post(() -> {
      if (s.edit == null || s.shown) return;
      if (s.edit.hasFocus()) {
        s.edit.clearFocus();
        keyboard(s.edit, false);
        SelahActivity.focusSurface();
      }
      s.edit.setVisibility(View.GONE);
    });
  }

  /** Returns the text and resets the changed flag. */
  public static byte[] edText(int index) {
    Slot s = slot(index);
    // Null for a slot not presented since the last dispose or out of range. Reading clears
    // changed, so a poll loop sees each batch of edits once.
    if (s == null || !s.created) return null;
    s.changed = false;
    return utf8(s.text);
  }

  public static boolean edChanged(int index) {
    Slot s = slot(index);
    return s != null && s.changed;
  }

  public static boolean edFocused(int index) {
    Slot s = slot(index);
    // A hidden slot never reports focus, even before the UI thread has cleared the view's focus.
    return s != null && s.shown && s.focused;
  }

  public static boolean edAnyFocused() {
    for (Slot s : slots) {
      if (s.shown && s.focused) return true;
    }
    return false;
  }

  public static int edAction(int index) {
    Slot s = slot(index);
    // 0 means no pending action or a bad index.
    return s == null ? 0 : s.action.getAndSet(0);
  }

  /**
   * Only for a shown slot, checked again on the UI thread in case it was hidden in between.
   */
  public static void edFocus(int index) {
    Slot s = slot(index);
    if (s == null || !s.shown) return;
    ui.post(() -> {
      if (s.edit != null && s.shown) {
        s.edit.requestFocus();
        keyboard(s.edit, true);
      }
    });
  }

  /**
   * Flags clear at once so polls stop reporting focus immediately; the posted task clears focus
   * from every view and returns it to the surface even if no field held it.
   */
  public static void edBlur() {
    for (Slot s : slots) s.focused = false;
    ui.post(() -> {
      for (Slot s : slots) {
        if (s.edit != null && s.edit.hasFocus()) {
          s.edit.clearFocus();
          keyboard(s.edit, false);
        }
      }
      SelahActivity.focusSurface();
    });
  }

  public static void edStyle(int first, int last, int fg, int bg, int accent) {
    ui.post(() -> {
      // The range is clamped to valid slots, so first 3 and last 20 styles slots 3 to 11, and
      // first greater than last styles none.
      for (int i = Math.max(0, first); i <= Math.min(SLOTS - 1, last); i++) {
        Slot s = slots[i];
        s.fg = fg;
        s.bg = bg;
        s.accent = accent;
        applyStyle(s);
      }
    });
  }

  public static void edFont(float px) {
    // Fields created later pick this size up. A size of 0 keeps the EditText's default, and gives
    // it back to existing fields.
    fontPx = px;
    // Existing views are resized on the UI thread.
    ui.post(() -> {
      float size = px;
      for (Slot s : slots) {
        if (s.edit == null) continue;
        // The default is read once, from a throwaway EditText, for all existing fields.
        if (size <= 0) size = new EditText(s.edit.getContext()).getTextSize();
        s.edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
      }
    });
  }

  /**
   * Flags clear on the caller's thread first, so focus polls go quiet at once and edText and
   * edSetText ignore the slots until they are presented again.
   */
  public static void edDispose() {
    for (Slot s : slots) {
      s.shown = false;
      s.focused = false;
      s.created = false;
    }
    ui.post(SelahNative::edDisposeNow);
  }

  /**
   * UI thread only; removes each view but keeps the Slot objects for reuse.
   */
  private static void edDisposeNow() {
    for (Slot s : slots) drop(s);
  }

  // ================= Text metrics and rasterization =================

  /** Registered font faces. */
  private static final Typeface[] faces = new Typeface[4];
  /**
   * face must be 0 to 3. Each call overwrites that face's cache file and replaces its Typeface; on
   * failure the earlier entry for that face stays as it was.
   */
  public static boolean ctRegister(int face, byte[] bytes) {
    Context ctx = context();
    if (ctx == null || face < 0 || face >= faces.length || bytes == null) return false;
    try {
      // Typeface can only read from a file.
      File tmp = new File(ctx.getCacheDir(), "face-" + face + ".ttf");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(bytes);
      }
      faces[face] = Typeface.createFromFile(tmp);
      return true;
    } catch (Exception e) {
      // Layout then falls back to the serif face.
      return false;
    }
  }

  /**
   * A fresh TextPaint and layout per call, so measuring and rendering with the same arguments get
   * identical lines. An unregistered or out-of-range face uses serif, and leading is a
   * line-spacing multiplier, 1 when not positive.
   */
  private static StaticLayout layout(String text, int face, float size, float leading, float width) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(size);
    // Text is always drawn white; no color parameter exists.
    paint.setColor(Color.WHITE);
    Typeface base = (face >= 0 && face < faces.length) ? faces[face] : null;
    paint.setTypeface(base != null ? base : Typeface.SERIF);
    // Without a width, lines are effectively unbounded.
    int w = width > 0 ? (int) Math.ceil(width) : (1 << 20);
    // setIncludePad(false) leaves out the extra font padding above the first line and below the
    // last, so the height covers only the lines.
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setLineSpacing(0f, leading > 0 ? leading : 1f)
      .setIncludePad(false)
      .build();
  }

  /**
   * Width is the widest laid-out line, not the wrap width: lines of 40.2 and 55.7 px with a height
   * of 31.4 give {57, 33}.
   */
  public static float[] ctMeasure(byte[] utf8, int face, float size, float leading, float maxWidth) {
    StaticLayout l = layout(str(utf8), face, size, leading, maxWidth);
    float width = 0;
    for (int i = 0; i < l.getLineCount(); i++) width = Math.max(width, l.getLineWidth(i));
    // +1 so the glyph edge is never shaved by rounding.
    return new float[] { (float) Math.ceil(width) + 1, (float) Math.ceil(l.getHeight()) + 1 };
  }

  /**
   * The layout is built in unscaled units and the canvas is scaled, so at scale 2 a 57 by 33
   * measurement fills a 114 by 66 pixel bitmap when the caller sizes it that way. out needs
   * pixelWidth * pixelHeight * 4 bytes and is filled from position 0 after the rewind; the bitmap
   * is recycled even if the copy throws.
   */
  public static boolean ctRender(byte[] utf8, int face, float size, float leading, float width, float height, float scale, ByteBuffer out, int pixelWidth, int pixelHeight) {
    if (out == null || pixelWidth <= 0 || pixelHeight <= 0) return false;
    Bitmap bmp = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(bmp);
      canvas.scale(scale, scale);
      layout(str(utf8), face, size, leading, width).draw(canvas);
      out.rewind();
      bmp.copyPixelsToBuffer(out);
    } finally {
      bmp.recycle();
    }
    return true;
  }

  // ================= Network =================

  /** The only HTTPS hosts the network client and the audio player may reach. */
  private static final List<String> HOSTS = Arrays.asList(
    "meltha.app", "assets.mibelix.com", "web.mibelix.com",
    "www.youtube.com", "youtube.com", "m.youtube.com", "youtu.be",
    "i.ytimg.com", "img.youtube.com", "yt3.ggpht.com", "yt3.googleusercontent.com",
    "www.gotquestions.net", "gotquestions.net", "www.gotquestions.org", "gotquestions.org");

  /**
   * Rejects null, URLs with user info and empty hosts. With SELAH_TEST_NETWORK set to 1, loopback
   * hosts pass over http or https on any port; otherwise the scheme must be https, the port absent
   * or 443, and the lowercased host must equal a list entry exactly, so an unlisted subdomain is
   * refused.
   */
  private static boolean allowed(URL url) {
    if (url == null || url.getUserInfo() != null) return false;
    String host = url.getHost();
    if (host == null || host.isEmpty()) return false;
    String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
    host = host.toLowerCase(Locale.ROOT);
    if ("1".equals(System.getenv("SELAH_TEST_NETWORK")) && Arrays.asList("localhost", "127.0.0.1", "::1", "[::1]").contains(host)) {
      return scheme.equals("http") || scheme.equals("https");
    }
    return scheme.equals("https")
      && (url.getPort() == -1 || url.getPort() == 443)
      && HOSTS.contains(host);
  }

  // Every live request connection, so netShutdown can abort the ones in flight.
  private static final Set<HttpURLConnection> active = new HashSet<>();
  /**
   * Set by netShutdown; while true, new requests and redirect hops end with "request cancelled",
   * and exceptions are reported the same way.
   */
  private static volatile boolean stopped;

  /** [status u32 BE][ok u8][payload]. */
  private static byte[] result(int status, boolean ok, byte[] payload) {
    // Status is big-endian, e.g. 404 gives 00 00 01 94, then the ok byte, then the payload, 5 +
    // payload bytes in all.
    byte[] r = new byte[payload.length + 5];
    r[0] = (byte) (status >>> 24);
    r[1] = (byte) (status >>> 16);
    r[2] = (byte) (status >>> 8);
    r[3] = (byte) status;
    r[4] = (byte) (ok ? 1 : 0);
    System.arraycopy(payload, 0, r, 5, payload.length);
    return r;
  }

  /**
   * The message becomes the payload with ok 0; status 0 marks a failure before any HTTP status was
   * received.
   */
  private static byte[] failure(int status, String message) {
    return result(status, false, utf8(message));
  }

  /** GET with manually followed redirects: [status u32 BE][ok u8][body] for HTTP success, the error text otherwise. */
  public static byte[] netGet(byte[] utf8Url, double timeoutSeconds, long maxBytes) {
    // One deadline covers every redirect hop and the body read: a 10 s timeout with 4 s spent on
    // the first hop leaves 6000 ms for the next hop's connect and read timeouts.
    long deadline = System.nanoTime() + (long) (timeoutSeconds * 1e9);
    URL start;
    try { start = new URL(str(utf8Url)); } catch (Exception e) { return failure(0, "unsupported URL"); }
    if (!allowed(start)) return failure(0, "unsupported URL");
    URL url = start;
    // The first request plus at most five redirects; a redirect on the sixth response ends the
    // loop with "too many redirects".
    for (int hop = 0; hop < 6; hop++) {
      if (stopped) return failure(0, "request cancelled");
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) url.openConnection();
        // Registered before any I/O so netShutdown can disconnect it mid-request; the finally
        // block removes it on every exit path.
        synchronized (active) { active.add(conn); }
        // At least 1 ms, since a timeout of 0 means no timeout to HttpURLConnection.
        int remaining = (int) Math.max(1, (deadline - System.nanoTime()) / 1_000_000);
        conn.setConnectTimeout(remaining);
        conn.setReadTimeout(remaining);
        // Redirects are followed by hand so every target passes allowed().
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "Selah-Odin/1 (Android)");
        int status = conn.getResponseCode();
        // A 3xx without a Location header is treated as the final response and its body is read.
        if (status >= 300 && status < 400 && conn.getHeaderField("Location") != null) {
          // Location is resolved against the current URL, so a relative path stays on the same
          // host.
          URL next = new URL(url, conn.getHeaderField("Location"));
          boolean downgrade = url.getProtocol().equalsIgnoreCase("https") && !next.getProtocol().equalsIgnoreCase("https");
          if (!allowed(next) || downgrade) return failure(status, "redirect destination rejected");
          url = next;
          continue;
        }
        // An unknown length reads as -1 and passes; the read loop enforces the limit.
        if (conn.getContentLengthLong() > maxBytes) return failure(status, "response over the size limit");
        // Error statuses read the error stream, which can be null, leaving the body empty.
        InputStream input = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        if (input != null) {
          try (InputStream stream = input) {
            int n;
            while ((n = stream.read(buffer)) > 0) {
              // Checked before writing: with maxBytes 100, 90 bytes held and 20 more read, 110
              // exceeds 100 and the request fails.
              if ((long) body.size() + n > maxBytes) return failure(status, "response over the size limit");
              if (System.nanoTime() > deadline) return failure(status, "request timed out");
              body.write(buffer, 0, n);
            }
          }
        }
        // Only 2xx returns the body; other statuses return "HTTP <code>" with the body dropped.
        if (status >= 200 && status <= 299) return result(status, true, body.toByteArray());
        return failure(status, "HTTP " + status);
      } catch (SocketTimeoutException e) {
        return failure(0, "request timed out");
      } catch (Exception e) {
        // A disconnect by netShutdown shows up here as an I/O failure and is reported as a
        // cancellation.
        return failure(0, stopped ? "request cancelled" : (e.getMessage() == null ? "request failed" : e.getMessage()));
      } finally {
        if (conn != null) {
          synchronized (active) { active.remove(conn); }
          conn.disconnect();
        }
      }
    }
    return failure(0, "too many redirects");
  }

  /** [status u32 BE][ok u8][body length u32 BE][body][error text]. */
  private static byte[] apiResult(int status, boolean ok, byte[] body, String error) {
    byte[] b = body != null ? body : new byte[0];
    byte[] e = utf8(error != null ? error : "");
    // A 3-byte body with the error "HTTP 500" (8 bytes) gives 3 + 9 + 8 = 20 bytes; the error text
    // has no length field and runs to the end.
    byte[] r = new byte[b.length + 9 + e.length];
    r[0] = (byte) (status >>> 24);
    r[1] = (byte) (status >>> 16);
    r[2] = (byte) (status >>> 8);
    r[3] = (byte) status;
    r[4] = (byte) (ok ? 1 : 0);
    r[5] = (byte) (b.length >>> 24);
    r[6] = (byte) (b.length >>> 16);
    r[7] = (byte) (b.length >>> 8);
    r[8] = (byte) b.length;
    if (b.length > 0) System.arraycopy(b, 0, r, 9, b.length);
    if (e.length > 0) System.arraycopy(e, 0, r, b.length + 9, e.length);
    return r;
  }

  /** JSON GET or POST with an optional bearer token. Redirects are refused. */
  public static byte[] apiRequest(byte[] methodUtf8, byte[] utf8Url, byte[] bearerUtf8, byte[] reqBody, double timeoutSeconds, long maxBytes) {
    // Unlike netGet, every 3xx fails instead of being followed, a non-2xx response keeps its body
    // beside the error text, only GET and POST are accepted and maxBytes must be positive.
    long deadline = System.nanoTime() + (long) (timeoutSeconds * 1e9);
    String method = str(methodUtf8);
    if (!"GET".equals(method) && !"POST".equals(method)) return apiResult(0, false, new byte[0], "unsupported method");
    URL url;
    try { url = new URL(str(utf8Url)); } catch (Exception e) { return apiResult(0, false, new byte[0], "unsupported URL"); }
    if (!allowed(url)) return apiResult(0, false, new byte[0], "unsupported URL");
    if (maxBytes <= 0) return apiResult(0, false, new byte[0], "invalid max_bytes");
    if (stopped) return apiResult(0, false, new byte[0], "request cancelled");
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      synchronized (active) { active.add(conn); }
      int remaining = (int) Math.max(1, (deadline - System.nanoTime()) / 1_000_000);
      conn.setConnectTimeout(remaining);
      conn.setReadTimeout(remaining);
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      conn.setRequestMethod(method);
      conn.setRequestProperty("User-Agent", "Selah-Odin/1 (Android)");
      conn.setRequestProperty("Accept", "application/json");
      String bearer = str(bearerUtf8);
      // An empty token sends no Authorization header.
      if (!bearer.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + bearer);
      boolean hasBody = reqBody != null && reqBody.length > 0;
      // POST always declares JSON, even without a body.
      if ("POST".equals(method) || hasBody) conn.setRequestProperty("Content-Type", "application/json");
      if (hasBody) {
        conn.setDoOutput(true);
        // Fixed-length mode streams the body with a known Content-Length instead of buffering it
        // first.
        conn.setFixedLengthStreamingMode(reqBody.length);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(reqBody);
        }
      }
      int status = conn.getResponseCode();
      // No Location check here: any 3xx is refused with its status.
      if (status >= 300 && status < 400) return apiResult(status, false, new byte[0], "redirect destination rejected");
      if (conn.getContentLengthLong() > maxBytes) return apiResult(status, false, new byte[0], "response over the size limit");
      InputStream input = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[32768];
      if (input != null) {
        try (InputStream stream = input) {
          int n;
          while ((n = stream.read(buffer)) > 0) {
            if ((long) body.size() + n > maxBytes) return apiResult(status, false, new byte[0], "response over the size limit");
            if (System.nanoTime() > deadline) return apiResult(status, false, new byte[0], "request timed out");
            body.write(buffer, 0, n);
          }
        }
      }
      if (status >= 200 && status <= 299) return apiResult(status, true, body.toByteArray(), "");
      // The error body is kept so the caller can inspect what the server sent.
      return apiResult(status, false, body.toByteArray(), "HTTP " + status);
    } catch (SocketTimeoutException e) {
      return apiResult(0, false, new byte[0], "request timed out");
    } catch (Exception e) {
      return apiResult(0, false, new byte[0], stopped ? "request cancelled" : (e.getMessage() == null ? "request failed" : e.getMessage()));
    } finally {
      if (conn != null) {
        synchronized (active) { active.remove(conn); }
        conn.disconnect();
      }
    }
  }

  /**
   * stopped is set before disconnecting, so a request that throws from the disconnect already
   * reads the flag and reports cancellation.
   */
  public static void netShutdown() {
    stopped = true;
    synchronized (active) {
      for (HttpURLConnection conn : active) conn.disconnect();
    }
  }

  /** Hands an https link to the system browser. */
  public static boolean openUrl(byte[] utf8Url) {
    Context ctx = context();
    // Only an https scheme is handed off; the intent starts in a new task, and a missing browser
    // or any other failure returns false.
    Uri uri = Uri.parse(str(utf8Url));
    if (ctx == null || !"https".equals(uri.getScheme())) return false;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // ================= YouTube player =================

  private static final String PAGE = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='referrer' content='strict-origin-when-cross-origin'><meta name='viewport' content='width=device-width,initial-scale=1'><style>html,body{margin:0;height:100%%;background:#000;overflow:hidden}#p{border:0;width:100%%;height:100%%;display:block}</style></head><body><iframe id='p' src='https://www.youtube.com/embed/%s?playsinline=1&rel=0&enablejsapi=1&origin=http://localhost' allow='autoplay; encrypted-media; picture-in-picture; fullscreen' referrerpolicy='strict-origin-when-cross-origin' allowfullscreen></iframe><script>(function(){var gen=%d,start=%s,player=null,ready=false,timer=0,port=null,pending=[];window.addEventListener('message',function(e){if(e.origin===''&&e.data==='selah-port'&&e.ports&&e.ports[0]&&!port){port=e.ports[0];pending.forEach(function(m){port.postMessage(m)});pending=[]}});function send(m){m.gen=gen;var s=JSON.stringify(m);if(port)port.postMessage(s);else pending.push(s)}function progress(){if(!ready)return;try{var p=+player.getCurrentTime(),d=+player.getDuration();if(isFinite(p)&&isFinite(d))send({type:'progress',position:p,duration:d})}catch(e){}}window.selahPlayer={ play:function(){if(ready)try{player.playVideo()}catch(e){}}, pause:function(){if(ready)try{player.pauseVideo();progress()}catch(e){}}, seek:function(s){if(ready)try{player.seekTo(Math.max(0,s),true);progress()}catch(e){}}, destroy:function(){clearInterval(timer);try{player.stopVideo()}catch(e){}try{player.destroy()}catch(e){}ready=false}};window.onYouTubeIframeAPIReady=function(){try{player=new YT.Player('p',{events:{ onReady:function(){ready=true;send({type:'ready'});if(start>0)player.seekTo(start,true);player.playVideo();timer=setInterval(progress,500)}, onStateChange:function(e){send({type:'state',value:e.data});progress()}, onError:function(e){send({type:'error',code:e.data})}, onAutoplayBlocked:function(){send({type:'autoplayBlocked'})}}})}catch(e){send({type:'apiError',message:String(e&&e.message||e)})}};var s=document.createElement('script');s.src='https://www.youtube.com/iframe_api';s.onerror=function(){send({type:'apiError',message:'Could not load the YouTube player API'})};document.head.appendChild(s);setTimeout(function(){if(!ready)send({type:'apiError',message:'The player did not start within 15 seconds'})},15000);})();</script></body></html>";

  /** Message types the page may report. */
  private static final List<String> TYPES = Arrays.asList("ready", "state", "progress", "error", "apiError", "autoplayBlocked");
  // Pending player messages, newest of each type only.
  private static final ArrayList<String> messages = new ArrayList<String>();
  /**
   * web and port are touched only on the UI thread, through posted tasks and WebView callbacks.
   */
  private static WebView web;
  private static WebMessagePort port;
  /**
   * Written by playerLoad on the caller's thread and compared in the port callback on the UI
   * thread, so messages from an older load are dropped.
   */
  private static volatile long generation;

  /**
   * Exactly 11 characters from A-Z, a-z, 0-9, '_' and '-'; the id is formatted into the page
   * unchanged, so no other character may reach it.
   */
  private static boolean videoId(String id) {
    if (id.length() != 11) return false;
    for (char c : id.toCharArray()) {
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_' && c != '-') return false;
    }
    return true;
  }

  /**
   * Drops bodies over 2047 UTF-8 bytes, non-JSON, a gen other than the owning load's, and types
   * outside TYPES. Older queued messages of the same type are removed first, so the queue holds at
   * most one of each of the six types and a burst of progress updates keeps only the newest.
   */
  private static void queue(String body, long gen) {
    if (body == null || utf8(body).length > 2047) return;
    try {
      JSONObject m = new JSONObject(body);
      if (!m.has("gen") || m.getDouble("gen") != gen) return;
      String type = m.optString("type");
      if (!TYPES.contains(type)) return;
      synchronized (messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
          if (type.equals(new JSONObject(messages.get(i)).optString("type"))) messages.remove(i);
        }
        messages.add(body);
      }
    } catch (Exception e) {}
  }

  /**
   * Built lazily once and reused across loads. JavaScript and DOM storage are on and media may
   * start without a gesture, so the page can autoplay; file and content access are off. It is
   * added hidden in a 320 by 180 frame until playerPlace and playerHidden change it.
   */
  private static WebView webView() {
    if (web != null) return web;
    Context ctx = context();
    ViewGroup parent = content();
    if (ctx == null || parent == null) return null;
    web = new WebView(ctx);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    web.setBackgroundColor(Color.BLACK);
    web.setVerticalScrollBarEnabled(false);
    web.setHorizontalScrollBarEnabled(false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations, such as the embedded player's iframe, load normally.
        if (!request.isForMainFrame()) return false;
        // The top frame never leaves the local page.
        String url = request.getUrl().toString();
        return !url.equals("http://localhost/") && !url.equals("about:blank");
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Only the local page gets a port; the blank page from playerStop has no base URL and is
        // skipped.
        if (!"http://localhost/".equals(url)) return;
        // Closing the previous port cuts off messages from an earlier page.
        if (port != null) port.close();
        // Hand the page one end of a fresh channel for its messages.
        WebMessagePort[] channel = view.createWebMessageChannel();
        port = channel[0];
        // The generation is captured when the page finishes, so every message on this port is
        // checked against that load's generation, and a port whose load is no longer the current
        // one queues nothing.
        final long gen = generation;
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
          @Override
          public void onMessage(WebMessagePort p, WebMessage message) {
            if (gen == generation) queue(message.getData(), gen);
          }
        });
        // The page keeps only the first port it receives and queues its messages until then,
        // flushing them when the port arrives.
        view.postWebMessage(new WebMessage("selah-port", new WebMessagePort[] { channel[1] }), Uri.parse("http://localhost"));
      }
    });
    web.setVisibility(View.GONE);
    parent.addView(web, frame(0, 0, 320, 180));
    return web;
  }

  /**
   * Rejects a malformed id, a non-finite start or a missing activity. The generation is set and
   * the queue cleared before the load is posted, so nothing from the previous video is taken
   * afterwards.
   */
  public static boolean playerLoad(byte[] idUtf8, double start, long gen) {
    String id = str(idUtf8);
    if (!videoId(id) || Double.isNaN(start) || Double.isInfinite(start) || context() == null) return false;
    generation = gen;
    synchronized (messages) { messages.clear(); }
    // PAGE takes the id, the generation and the start in that order, with every literal percent
    // sign doubled; Locale.ROOT keeps ASCII digits, and a negative start becomes 0.0. The page
    // loads the IFrame API, seeks and plays once ready, posts progress every 500 ms, exposes play,
    // pause, seek and destroy on window.selahPlayer, and reports apiError if not ready within 15
    // s.
    final String page = String.format(Locale.ROOT, PAGE, id, gen, Double.toString(start > 0 ? start : 0.0));
    ui.post(() -> {
      WebView w = webView();
      // This base URL is the one the WebViewClient allows and onPageFinished recognizes.
      if (w != null) w.loadDataWithBaseURL("http://localhost/", page, "text/html", "utf-8", null);
    });
    return true;
  }

  public static void playerPlace(float x, float y, float w, float h) {
    ui.post(() -> {
      // Frames are in content-view pixels, like the text fields.
      if (web != null) web.setLayoutParams(frame(x, y, w, h));
    });
  }

  public static void playerHidden(boolean hidden) {
    ui.post(() -> {
      if (web != null) web.setVisibility(hidden ? View.GONE : View.VISIBLE);
    });
  }

  /**
   * Runs any script in the page; evaluateJavascript must be called on the UI thread, hence the
   * post.
   */
  public static void playerEval(byte[] script) {
    final String js = str(script);
    ui.post(() -> {
      if (web != null) web.evaluateJavascript(js, null);
    });
  }

  /**
   * Oldest queued message first, or null when empty; call repeatedly to drain.
   */
  public static byte[] playerTake() {
    synchronized (messages) {
      return messages.isEmpty() ? null : utf8(messages.remove(0));
    }
  }

  /**
   * The queue clears at once; on the UI thread the page's player is destroyed before a blank black
   * page replaces it, and the view is hidden but kept for the next load.
   */
  public static void playerStop() {
    synchronized (messages) { messages.clear(); }
    ui.post(() -> {
      if (web == null) return;
      web.evaluateJavascript("window.selahPlayer&&window.selahPlayer.destroy()", null);
      web.loadDataWithBaseURL(null, "<html><body style='background:#000'></body></html>", "text/html", "utf-8", null);
      web.setVisibility(View.GONE);
    });
  }

  public static void playerDispose() {
    ui.post(SelahNative::playerDisposeNow);
  }

  /**
   * The port is closed before the WebView is destroyed; both are nulled so the next playerLoad
   * builds a fresh view.
   */
  private static void playerDisposeNow() {
    if (port != null) {
      port.close();
      port = null;
    }
    if (web == null) return;
    ViewGroup parent = (ViewGroup) web.getParent();
    if (parent != null) parent.removeView(web);
    web.destroy();
    web = null;
  }

  // ================= Audio =================

  private static final int AUDIO_IDLE = 0;
  /**
   * State codes reported by audioPoll, which picks among them.
   */
  private static final int AUDIO_LOADING = 1;
  private static final int AUDIO_PLAYING = 2;
  private static final int AUDIO_PAUSED = 3;
  private static final int AUDIO_ENDED = 4;
  private static final int AUDIO_ERROR = 5;

  /**
   * Guards every audio field below; the MediaPlayer callbacks take it too.
   */
  private static final Object audioLock = new Object();
  private static MediaPlayer audioPlayer;
  /**
   * Set to the caller's generation by audioLoad and incremented by audioStopNow, so callbacks from
   * a stopped or replaced load no longer match.
   */
  private static long audioGen;
  /**
   * True from audioLoad until audioStopNow; while false with no error, audioPoll returns null.
   */
  private static boolean audioActive;
  private static boolean audioPrepared;
  private static boolean audioEnded;
  /**
   * Whether playback is requested; the prepared callback starts the player only when this is set.
   */
  private static boolean audioWantPlay;
  private static double audioRate = 1.0;
  private static double audioPendingSeek = -1.0;   // seconds, or negative for none
  private static String audioError = "";

  /**
   * Non-finite or non-positive rates become 1.0; others clamp to 0.5..2.5, so 3.0 gives 2.5 and
   * 0.2 gives 0.5.
   */
  private static double clampAudioRate(double rate) {
    if (Double.isNaN(rate) || Double.isInfinite(rate) || rate <= 0) return 1.0;
    return Math.max(0.5, Math.min(2.5, rate));
  }

  /**
   * A failure is ignored and playback keeps its previous speed.
   */
  private static void applyAudioRate(MediaPlayer mp, double rate) {
    try {
      PlaybackParams params = mp.getPlaybackParams();
      params.setSpeed((float) rate);
      mp.setPlaybackParams(params);
    } catch (Exception e) {}
  }

  /**
   * Callers here hold audioLock. reset and release are guarded separately, so a player in a bad
   * state is still released and the field always cleared.
   */
  private static void releaseAudioPlayerNow() {
    if (audioPlayer == null) return;
    try { audioPlayer.reset(); } catch (Exception e) {}
    try { audioPlayer.release(); } catch (Exception e) {}
    audioPlayer = null;
  }

  /**
   * Incrementing audioGen invalidates callbacks of the released player; clearing audioActive and
   * the error makes audioPoll return null.
   */
  public static void audioStopNow() {
    synchronized (audioLock) {
      audioGen++;
      audioPendingSeek = -1.0;
      audioWantPlay = false;
      audioPrepared = false;
      audioEnded = false;
      audioActive = false;
      audioError = "";
      releaseAudioPlayerNow();
    }
  }

  public static boolean audioLoad(byte[] utf8Url, double startSec, double rate, boolean autoplay, long gen) {
    Context ctx = context();
    final String urlStr = str(utf8Url);
    synchronized (audioLock) {
      // Any previous player is released first, so at most one exists.
      releaseAudioPlayerNow();
      audioGen = gen;
      audioRate = clampAudioRate(rate);
      audioPendingSeek = -1.0;
      audioWantPlay = false;
      audioPrepared = false;
      audioEnded = false;
      // Marked active before validation, so a rejected URL is still reported through audioPoll as
      // an error for this generation.
      audioActive = true;
      audioError = "";
      URL parsed = null;
      try { parsed = new URL(urlStr); } catch (Exception e) {}
      if (ctx == null || !allowed(parsed)) {
        audioError = "Unsupported audio URL.";
        return false;
      }
      // A negative or non-finite start leaves no seek and no autoplay; 0 autoplays from the
      // beginning, and 30.25 is kept and applied as seekTo(30250) once prepared.
      if (startSec >= 0 && !Double.isNaN(startSec) && !Double.isInfinite(startSec)) {
        audioPendingSeek = startSec > 0 ? startSec : -1.0;
        audioWantPlay = autoplay;
      }
      try {
        MediaPlayer mp = new MediaPlayer();
        // The player is stored at once, so the catch below releases it when a later step throws,
        // and before prepareAsync, so the prepared callback's identity check can pass.
        audioPlayer = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
        // Callbacks from a replaced player or an older load are ignored.
        mp.setOnPreparedListener(player -> {
          synchronized (audioLock) {
            // Applies any pending seek first, then starts only if play is still wanted and the
            // track has not ended, with the stored rate set just before.
            if (audioGen != gen || audioPlayer != player) return;
            audioPrepared = true;
            if (audioPendingSeek >= 0) {
              int ms = (int) Math.round(audioPendingSeek * 1000.0);
              audioPendingSeek = -1.0;
              try { player.seekTo(Math.max(0, ms)); } catch (Exception e) {}
            }
            if (audioWantPlay && !audioEnded) {
              applyAudioRate(player, audioRate);
              try { player.start(); } catch (Exception e) {}
            }
          }
        });
        mp.setOnCompletionListener(player -> {
          synchronized (audioLock) {
            if (audioGen != gen || audioPlayer != player) return;
            // Completion clears the play request; audioPlay clears audioEnded again.
            audioEnded = true;
            audioWantPlay = false;
          }
        });
        mp.setOnErrorListener((player, what, extra) -> {
          synchronized (audioLock) {
            if (audioGen == gen && audioPlayer == player) {
              audioWantPlay = false;
              audioError = "Audio playback failed.";
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
          }
        });
        // setDataSource or prepareAsync failures land in the catch, which keeps the message and
        // releases the player; later failures arrive through the error listener.
        mp.setDataSource(ctx, Uri.parse(urlStr));
        mp.prepareAsync();
        return true;
      } catch (Exception e) {
        audioError = e.getMessage() != null ? e.getMessage() : "Audio playback failed.";
        releaseAudioPlayerNow();
        return false;
      }
    }
  }

  /**
   * Ignored with no player or after an error. Before preparation, or with a seek pending, it only
   * records the request and the prepared callback starts playback.
   */
  public static void audioPlay() {
    synchronized (audioLock) {
      if (audioPlayer == null || !audioError.isEmpty()) return;
      audioEnded = false;
      audioWantPlay = true;
      if (audioPrepared && audioPendingSeek < 0) {
        applyAudioRate(audioPlayer, audioRate);
        try { audioPlayer.start(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Always clears the play request; pauses only a prepared player that is playing.
   */
  public static void audioPause() {
    synchronized (audioLock) {
      audioWantPlay = false;
      if (audioPlayer != null && audioPrepared) {
        try {
          if (audioPlayer.isPlaying()) audioPlayer.pause();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Negative targets clamp to 0. When prepared it seeks now and resumes if play is wanted, e.g.
   * 12.3456 s gives seekTo(12346); before preparation the newest target replaces any pending one.
   */
  public static void audioSeek(double seconds) {
    synchronized (audioLock) {
      if (audioPlayer == null || Double.isNaN(seconds) || Double.isInfinite(seconds)) return;
      double clamped = Math.max(0.0, seconds);
      audioEnded = false;
      if (audioPrepared) {
        audioPendingSeek = -1.0;
        try { audioPlayer.seekTo((int) Math.round(1000.0 * clamped)); } catch (Exception e) {}
        if (audioWantPlay) {
          applyAudioRate(audioPlayer, audioRate);
          try {
            if (!audioPlayer.isPlaying()) audioPlayer.start();
          } catch (Exception e) {}
        }
      } else {
        // Applied once the player is prepared.
        audioPendingSeek = clamped;
      }
    }
  }

  /**
   * The rate is always stored but applied now only while prepared, wanted and not ended; otherwise
   * it is set just before the next start.
   */
  public static void audioSetRate(double rate) {
    synchronized (audioLock) {
      audioRate = clampAudioRate(rate);
      if (audioPlayer != null && audioPrepared && audioWantPlay && !audioEnded) applyAudioRate(audioPlayer, audioRate);
    }
  }

  /** [generation i64][state i32][position f64][duration f64][error text], big-endian; null when idle. */
  public static byte[] audioPoll() {
    synchronized (audioLock) {
      // Null after audioStopNow or before any load. State is chosen in order: error gives ERROR,
      // no player IDLE, ended ENDED with position set to the duration, prepared with no pending
      // seek PLAYING if play is wanted and PAUSED if not, anything else LOADING.
      if (!audioActive && audioError.isEmpty()) return null;
      int state = AUDIO_PAUSED;
      double pos = 0, dur = 0;
      if (!audioError.isEmpty()) {
        state = AUDIO_ERROR;
      } else if (audioPlayer == null) {
        state = AUDIO_IDLE;
      } else {
        if (audioPrepared) {
          try {
            int dms = audioPlayer.getDuration();
            if (dms > 0) dur = dms / 1000.0;
            int pms = audioPlayer.getCurrentPosition();
            if (pms >= 0) pos = pms / 1000.0;
          } catch (Exception e) {}
        }
        // A pending seek is reported as the position, so the caller sees the target before the
        // player reaches it.
        if (audioPendingSeek >= 0) pos = audioPendingSeek;
        if (audioEnded) {
          state = AUDIO_ENDED;
          if (dur > 0) pos = dur;
        } else if (audioPrepared && audioPendingSeek < 0) {
          if (audioWantPlay) state = AUDIO_PLAYING;
        } else {
          state = AUDIO_LOADING;
        }
      }
      byte[] errBytes = utf8(audioError);
      // 8 + 4 + 8 + 8 = 28 header bytes, big-endian by ByteBuffer's default; with "Audio playback
      // failed." (22 bytes) the array is 50 bytes.
      ByteBuffer bb = ByteBuffer.allocate(errBytes.length + 28);
      bb.putLong(audioGen);
      bb.putInt(state);
      bb.putDouble(pos);
      bb.putDouble(dur);
      bb.put(errBytes);
      return bb.array();
    }
  }

  /**
   * Same as audioStopNow, which dispose also runs on the UI thread.
   */
  public static void audioStop() {
    audioStopNow();
  }
}
