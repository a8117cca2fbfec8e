package com.aldatra.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Capacitor plugin for the Shum native shell.
//
//   getInfo            versions / server / channel / features
//   mediaAction        event — lock-screen / notification Play, Pause, skip, seek
//   setMetadata        lock-screen / notification "what's playing"
//   setPlaybackState   playing / paused / none
//   setPositionState   timeline for the seek bar
//   setActions         which buttons the media controls show
//   canInstall         is installing updates from outside the store allowed?
//   openInstallSettings  open that switch in Settings
//   downloadUpdate     update APK from our own server into app storage
//   installUpdate      verify what's on disk once more, then hand it to the installer
//   setChannel         switch between the main and the test channel
//   saveFile           save a file through the system picker (or straight to Downloads)
//   shareFile          the system share sheet
//   listen             native speech recognition, or a clean capability reject
//   stopListening      end listening now, hand over what was heard so far
//   cancelListening    end listening now, drop the audio
//   openAppSettings    this app's page in Settings — the cure when a permission is off for good
@CapacitorPlugin(name = "ShumNative",
    permissions = @Permission(alias = ShumNativePlugin.MIC, strings = Manifest.permission.RECORD_AUDIO))
public class ShumNativePlugin extends Plugin {

  // Plugin API level reported by getInfo.
  static final int API = 2;

  // What `features` can contain. Each present only where it really works — `share` on every
  // build, `listen` only on phones with speech recognition.
  static final String FEATURE_SHARE = "share";
  static final String FEATURE_LISTEN = "listen";

  // Permission alias for the microphone — `listen` asks for it itself.
  static final String MIC = "microphone";

  // How long after a test-channel link the page's confirmation still counts as the answer to it.
  private static final long ASKED_MS = 120_000;

  // Bad caller input never reaches the platform layer.
  private static final Pattern LISTEN_ID = Pattern.compile("^[A-Za-z0-9_-]{1,40}$");
  /**
   * Accepts x, X or × between the numbers.
   */
  private static final Pattern SIZES = Pattern.compile("(\\d{1,5})\\s*[xX×]\\s*(\\d{1,5})");

  // How long one open share chooser blocks another before it is treated as abandoned.
  private static final long SHARE_STALE_MS = 10 * 60 * 1000L;
  private static final String SHARE_TITLE = "Поделиться";

  private static final String PREFS = "shum_shell";
  private static final String KEY_CHANNEL = "channel";

  private MediaHub hub;
  /**
   * Kept in a field so handleOnDestroy can detach the same instance. A fresh method reference
   * would be a different object.
   */
  private final MediaHub.Listener mediaListener = this::onMediaAction;

  // Speech recognition engine; its callbacks answer the pending listen calls.
  private SpeechListener speech;
  // Background thread for file and update work.
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final AtomicBoolean downloading = new AtomicBoolean(false);

  private WebViewListener pageListener;
  // Set before a load whose history should be cleared once it lands on the server origin.
  private boolean clearHistoryOnLoad;
  // When a test-channel link was last opened, 0 if none is pending.
  private long channelAskedAt;

  private ScriptHandler channelScript;

  /**
   * Runs only under /app or /app-test and only on pages with the shum-safe-area meta. It appends
   * viewport-fit=cover once, e.g. "width=device-width" becomes "width=device-width,
   * viewport-fit=cover". It watches the DOM until the viewport meta appears and gives up at
   * DOMContentLoaded.
   */
  static final String COVER_JS = "(function(){if(!/^[/]app(-test)?([/]|$)/.test(location.pathname))return;" +
      "var fix=function(){if(!document.querySelector('meta[name=shum-safe-area]'))return false;" +
      "var m=document.querySelector('meta[name=viewport]');if(!m)return false;" +
      "var c=m.getAttribute('content')||'';if(!/viewport-fit *= *cover/.test(c))" +
      "m.setAttribute('content',c+(c?', ':'')+'viewport-fit=cover');return true;};" +
      "if(fix())return;var o=new MutationObserver(function(){if(fix())o.disconnect();});" +
      "o.observe(document,{childList:true,subtree:true});" +
      "document.addEventListener('DOMContentLoaded',function(){o.disconnect();fix();},{once:true});})();";
  private boolean chosenRegistered;
  private final Handler main = new Handler(Looper.getMainLooper());

  // The token of the open share chooser and the package it was sent to, filled by the share
  // broadcast and read by shareResult. Volatile: they are touched from different threads.
  private volatile String shareToken;
  private volatile long shareStartedAt;
  private volatile String sharedWith;
  private final BroadcastReceiver chosenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      String token = i != null ? i.getStringExtra(ShareSender.EXTRA_TOKEN) : null;
      // Only the broadcast carrying the token of the chooser opened last is counted; a late or
      // foreign broadcast leaves sharedWith alone.
      if (token == null || !token.equals(shareToken)) return;
      ComponentName who = IntentCompat.getParcelableExtra(
          i, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
      // An empty string still means "shared". shareResult then reports "shared" without an `app`
      // field.
      sharedWith = who != null ? who.getPackageName() : "";
    }
  };

  // Pending listen calls by id.
  private final Map<String, PluginCall> listenCalls = new HashMap<>();

  @Override
  public void load() {
    hub = MediaHub.get(getContext());
    hub.attach(mediaListener, serverOrigin());

    coverEarly();

    // A channel link that launched the app, unless the launch was replayed from recents.
    Activity a = getActivity();
    Intent launch = a != null ? a.getIntent() : null;
    // Android replays the original intent when the app is reopened from recents, so without this
    // check an old channel link would switch the channel again.
    if (launch != null && (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      String ch = channelOf(launch.getData());
      if (ch != null) {
        saveChannel("test".equals(ch));
        noteChannelLink(ch);
        // Clearing the data stops the same intent from applying the link twice, for example after
        // recreate(), which keeps the activity's intent.
        launch.setData(null);
      }
    }

    installChannelScript();

    // Startup housekeeping off the main thread: leftover update and share files.
    Context appCtx = getContext().getApplicationContext();
    io.execute(() -> {
      UpdateInstaller.cleanup(appCtx);
      ShareSender.cleanup(appCtx, System.currentTimeMillis());
    });
    // The share chooser reports the chosen app through here; only a matching token is trusted.
    try {
      // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the token check in the
      // receiver is a second filter.
      ContextCompat.registerReceiver(appCtx, chosenReceiver,
          new IntentFilter(ShareSender.ACTION_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED);
      chosenRegistered = true;
    } catch (RuntimeException ex) {
      // Sharing still works, just without the app name.
      Log.w("ShumNative", "share: " + ex.getMessage());
    }

    speech = new SpeechListener(appCtx, new SpeechListener.Callback() {
      @Override
      public void update(String id, String partial, Double level, String state) {
        JSObject ev = new JSObject();
        ev.put("id", id);
        if (partial != null) ev.put("partial", partial);
        if (level != null) ev.put("level", level);
        if (state != null) ev.put("state", state);
        notifyListeners("listenUpdate", ev);
      }

      @Override
      public void done(String id, List<String> alts) {
        PluginCall c = listenCalls.remove(id);
        // The call was already answered or replaced.
        if (c == null) return;
        JSObject r = new JSObject();
        r.put("id", id);
        // The first alternative becomes `text`; the rest go into `alts`.
        r.put("text", alts.get(0));
        r.put("alts", new JSArray(alts.subList(1, alts.size())));
        c.resolve(r);
      }

      @Override
      public void fail(String id, String code, String message) {
        PluginCall c = listenCalls.remove(id);
        if (c != null) c.reject(message, code);
      }
    });
  }

  @Override
  protected void handleOnStart() {
    super.handleOnStart();
    // handleOnStart runs on every start; the listener is added to the bridge only once.
    if (pageListener != null) return;
    pageListener = new WebViewListener() {
      @Override
      public void onPageStarted(WebView view) {
        hub.setPlaybackState("none"); // a new page starts with nothing playing
        if (speech != null && speech.active()) speech.cancel(null);
      }

      @Override
      public void onPageLoaded(WebView view) {
        String loaded = view.getUrl();
        String errorUrl = getBridge().getErrorUrl();
        // Whenever the bridge's error page is showing, history is cleared so Back does not lead
        // from it into earlier pages.
        if (loaded != null && errorUrl != null && loaded.equals(errorUrl)) {
          view.clearHistory();
          return;
        }
        // One-shot: clear history once the requested load has landed on the server origin.
        if (clearHistoryOnLoad && loaded != null && loaded.startsWith(serverOrigin())) {
          clearHistoryOnLoad = false;
          view.clearHistory();
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(a::recreate); // rebuild the page rather than die
        // Returning true claims the crash; the dead WebView is then replaced by recreating the
        // activity.
        return true; // suppress the default (crash the whole app)
      }
    };
    getBridge().addWebViewListener(pageListener);
  }

  @Override
  protected void handleOnDestroy() {
    if (hub != null) hub.detachListener(mediaListener);
    if (speech != null) speech.destroy();
    if (chosenRegistered) {
      try { getContext().getApplicationContext().unregisterReceiver(chosenReceiver); }
      catch (RuntimeException ignored) { /* already unregistered */ }
      chosenRegistered = false;
    }
    // shutdown() lets tasks already queued finish but accepts no new ones.
    io.shutdown();
  }

  // Leaving the app cancels any listening in progress.
  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    if (speech != null && speech.active()) speech.cancel(null);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    if (hub != null) hub.onAppVisible();
  }

  // A channel link arriving while the app is already running. BridgeActivity also hands the launch
  // intent on here, so a launch replayed from recents is skipped as in load().
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    String ch = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        ? channelOf(intent.getData()) : null;
    if (ch != null) applyChannelLink(ch);
  }

  // null = allow the real load.
  @Override
  public Boolean shouldOverrideLoad(Uri url) {
    if (url == null) return null;
    if ("shum".equalsIgnoreCase(url.getScheme())) {
      if ("retry".equalsIgnoreCase(url.getHost())) {
        // Load the app start URL over the error page.
        WebView wv = getBridge().getWebView();
        // The flag stays set until a load lands on the server origin, so a load that ends
        // elsewhere does not use up the clearing.
        clearHistoryOnLoad = true; // pageListener clears once the load lands
        // The load is posted so it starts after this navigation callback has returned, not inside
        // it.
        wv.post(() -> wv.loadUrl(getBridge().getAppUrl()));
        return true;
      }

      String ch = channelOf(url);
      if (ch != null) {
        applyChannelLink(ch);
        return true;
      }
      return null; // any other `shum://` link gets the default handling
    }
    Uri app = Uri.parse(getBridge().getAppUrl());
    if (ShellRules.opensOutside(
        url.getScheme(), url.getHost(), url.getPort(), url.getEncodedPath(),
        app.getScheme(), app.getHost(), app.getPort())) {
      openInBrowser(url);
      return true;
    }
    return null;
  }

  private static String channelOf(Uri url) {
    return url == null ? null : ShellRules.channelLink(url.getScheme(), url.getHost());
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private boolean testChannel() {
    return "test".equals(prefs().getString(KEY_CHANNEL, null));
  }

  private void saveChannel(boolean test) {
    // For SharedPreferences, putString with null removes the key, so the main channel is stored as
    // "no value" and testChannel() reads it as false.
    prefs().edit()
        .putString(KEY_CHANNEL, test ? "test" : null)
        .apply();
    // Document-start scripts only affect pages loaded afterwards, so the script is re-added with
    // the new channel every time it is saved.
    installChannelScript();
  }

  private void installChannelScript() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      // The old script is removed first so only one channel script is active. The field is nulled
      // before the add so a failing add leaves no stale handle to remove later.
      if (channelScript != null) channelScript.remove();
      channelScript = null;
      channelScript = WebViewCompat.addDocumentStartJavaScript(
          getBridge().getWebView(), ShellRules.channelJs(testChannel()),
          Collections.singleton(serverOrigin()));
    } catch (RuntimeException ex) {
      Log.w("ShumNative", "channel: " + ex.getMessage());
    }
  }

  private void noteChannelLink(String ch) {
    boolean test = "test".equals(ch);
    // Only a test link arms the confirmation window. A main link resets it to 0.
    channelAskedAt = test ? SystemClock.elapsedRealtime() : 0;
    toast(test ? R.string.channel_test_opening : R.string.channel_main);
  }

  private void applyChannelLink(String ch) {
    boolean test = "test".equals(ch);
    saveChannel(test); // before the load, so the channel script is in place for the next page
    noteChannelLink(ch);

    WebView wv = getBridge().getWebView();
    Uri current = wv.getUrl() != null ? Uri.parse(wv.getUrl()) : null;
    String page = null;
    if (current != null
        && serverOrigin().equalsIgnoreCase(current.getScheme() + "://" + current.getEncodedAuthority())) {
      page = current.getEncodedPath();
    }
    // Matches "/app-test" and "/app-test/…", but not "/app-tester".
    boolean onTest = page != null && page.matches("^/app-test(/.*)?$");
    boolean onMain = page != null && ShellRules.isAppPath(page) && !onTest;
    // Already on the requested channel's app — nothing to reload.
    if (test ? onTest : onMain) return;
    clearHistoryOnLoad = true;
    wv.post(() -> wv.loadUrl(serverOrigin() + "/app/"));
  }

  private void toast(int msgRes) {
    try {
      Toast.makeText(getContext(), msgRes, Toast.LENGTH_LONG).show();
    } catch (RuntimeException ignored) { /* a broken Toast must not block navigation */ }
  }

  // NEW_TASK is required when starting from a non-activity context. The package preference is
  // best-effort only; never let it suppress the open.
  private void openInBrowser(Uri uri) {
    Intent view = new Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String pkg = defaultBrowser();
    if (pkg != null) view.setPackage(pkg);
    try {
      getContext().startActivity(view);
    } catch (ActivityNotFoundException e) {
      if (pkg != null) {
        // Retried with no package, so any browser can take the link when the preferred one cannot.
        try { getContext().startActivity(view.setPackage(null)); }
        catch (ActivityNotFoundException ignored) { /* no handler — external links stay inert */ }
      }
    }
  }

  private String defaultBrowser() {
    try {
      // The example URL only probes which app handles https links; nothing is fetched.
      ResolveInfo ri = getContext().getPackageManager().resolveActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
              .addCategory(Intent.CATEGORY_BROWSABLE),
          PackageManager.MATCH_DEFAULT_ONLY);
      String pkg = ri != null && ri.activityInfo != null ? ri.activityInfo.packageName : null;
      // "android" is the package of the system resolver, returned when no default browser is
      // chosen. This app's own package is excluded so a link cannot come back into the shell.
      if (pkg == null || "android".equals(pkg) || pkg.equals(getContext().getPackageName())) return null;
      return pkg;
    } catch (RuntimeException e) { return null; }
  }

  // Adds viewport-fit=cover to the app pages that ask for it, before they render.
  private void coverEarly() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      WebViewCompat.addDocumentStartJavaScript(
          getBridge().getWebView(), COVER_JS, Collections.singleton(serverOrigin()));
    } catch (RuntimeException ex) {
      Log.w("ShumNative", "viewport-fit=cover: " + ex.getMessage());
    }
  }

  private String serverOrigin() {
    Uri u = Uri.parse(getBridge().getAppUrl());
    return u.getScheme() + "://" + u.getEncodedAuthority();
  }

  private void onMediaAction(String action, Double seekTime) {
    JSObject ev = new JSObject();
    ev.put("action", action);
    if (seekTime != null) ev.put("seekTime", seekTime);
    notifyListeners("mediaAction", ev);
  }

  private static String text(PluginCall call, String key, int limit) {
    String s = call.getString(key, "");
    if (s == null) return "";
    // Cut to the first `limit` chars, e.g. 300 for titles.
    return s.length() > limit ? s.substring(0, limit) : s;
  }

  // A number from the call data, or null when the key is missing or not a number.
  private static Double number(PluginCall call, String key) {
    Object v = call.getData().opt(key);
    // Numbers sent as strings, such as "12", count as missing.
    return v instanceof Number ? ((Number) v).doubleValue() : null;
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    Context ctx = getContext();
    JSObject info = new JSObject();
    info.put("api", API);
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      info.put("versionName", pi.versionName);
      info.put("versionCode", PackageInfoCompat.getLongVersionCode(pi));
    } catch (PackageManager.NameNotFoundException e) {
      info.put("versionName", null);
      // Without package info, versionName is null and versionCode is 0.
      info.put("versionCode", 0);
    }
    info.put("sdkInt", Build.VERSION.SDK_INT);
    PackageInfo wv = WebViewCompat.getCurrentWebViewPackage(ctx);
    info.put("webView", wv != null ? wv.versionName : null);
    info.put("appId", ctx.getPackageName());
    info.put("dev", false);
    info.put("server", serverOrigin());
    info.put("canInstall", UpdateInstaller.canInstall(ctx));
    info.put("channel", testChannel() ? "test" : "main");
    info.put("features", features(ctx));
    call.resolve(info);
  }

  // `share` everywhere, `listen` only where a speech recognizer actually exists.
  static JSArray features(Context ctx) {
    JSArray out = new JSArray();
    out.put(FEATURE_SHARE);
    if (SpeechListener.available(ctx)) out.put(FEATURE_LISTEN);
    return out;
  }

  @PluginMethod
  public void setChannel(PluginCall call) {
    String ch = call.getString("channel", "");
    if (!"test".equals(ch) && !"main".equals(ch)) {
      call.reject("channel: test или main", "bad_channel");
      return;
    }
    // `gone` reports that the page's channel no longer exists; only a recent test link turns that
    // into a toast.
    boolean gone = Boolean.TRUE.equals(call.getBoolean("gone", false));
    Activity a = getActivity();
    if (a == null) { call.reject("окна нет", "no_window"); return; }
    // saveChannel touches the WebView, so the work runs on the UI thread and the call is resolved
    // from there.
    a.runOnUiThread(() -> {
      // elapsedRealtime does not jump when the wall clock changes. Example: link at 1 000 000 ms,
      // confirmation at 1 100 000 (100 s) counts; at 1 130 000 (130 s) it does not.
      boolean asked = channelAskedAt > 0
          && SystemClock.elapsedRealtime() - channelAskedAt < ASKED_MS;
      saveChannel("test".equals(ch));
      if (gone && asked) toast(R.string.channel_gone);
      // A page that reports the channel gone always ends the wait, whether or not the toast was
      // shown.
      if (gone) channelAskedAt = 0;
      JSObject r = new JSObject();
      r.put("channel", ch);
      call.resolve(r);
    });
  }

  @PluginMethod
  public void setMetadata(PluginCall call) {
    hub.setMetadata(
        text(call, "title", 300), text(call, "artist", 300), text(call, "album", 300),
        pickArtwork(call));
    call.resolve();
  }

  // Prefers the largest artwork up to 512 px, otherwise the smallest one above that.
  private static String pickArtwork(PluginCall call) {
    Object v = call.getData().opt("artwork");
    if (v instanceof String) return (String) v; // string form — when the cover is one URL

    JSArray list = call.getArray("artwork", null);
    if (list == null) return null;
    String small = null;
    String large = null;
    int smallEdge = -1;
    int largeEdge = Integer.MAX_VALUE;
    for (int i = 0; i < list.length(); i++) {
      JSONObject entry = list.optJSONObject(i);
      if (entry == null) continue;
      String src = entry.optString("src", "");
      if (src.isEmpty()) continue;
      int edge = edge(entry.optString("sizes", ""));
      // ">=" lets a later entry of equal size win among the small ones. Entries with no usable
      // size count as 0 and lose to any sized entry up to 512. Example: 96, 256, 1024 gives 256;
      // 1024 and 2048 gives 1024.
      if (edge <= 512 && edge >= smallEdge) { smallEdge = edge; small = src; }
      else if (edge > 512 && edge < largeEdge) { largeEdge = edge; large = src; }
    }
    return small != null ? small : large;
  }

  // The longest edge the entry claims, or 0 when it sent no usable size.
  private static int edge(String sizes) {
    Matcher m = SIZES.matcher(sizes);
    if (!m.find()) return 0;
    // At most five digits per side, so parseInt cannot overflow. Only the first "WxH" counts:
    // "48x48 96x96" gives 48, and "512x256" gives 512.
    return Math.max(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
  }

  @PluginMethod
  public void setPlaybackState(PluginCall call) {
    String state = call.getString("state", "");
    if (!"playing".equals(state) && !"paused".equals(state) && !"none".equals(state)) {
      call.reject("state: playing, paused или none", "bad_state");
      return;
    }
    hub.setPlaybackState(state);
    call.resolve();
  }

  // A missing duration is passed on as -1.
  @PluginMethod
  public void setPositionState(PluginCall call) {
    Double duration = number(call, "duration");
    Double position = number(call, "position");
    Double rate = number(call, "playbackRate");
    hub.setPositionState(
        duration != null ? duration : -1,
        position != null ? position : 0,
        rate != null ? rate : 1);
    call.resolve();
  }

  @PluginMethod
  public void setActions(PluginCall call) {
    JSArray raw = call.getArray("actions", new JSArray());
    List<String> wanted = new ArrayList<>();
    for (int i = 0; i < raw.length(); i++) {
      String a = raw.optString(i, "");
      if (MediaHub.ALL_ACTIONS.contains(a)) wanted.add(a); // unknown actions are dropped
    }
    hub.setActions(wanted);
    call.resolve();
  }

  // ---- in-app update -----------------------------------------------------------------------------

  @PluginMethod
  public void canInstall(PluginCall call) {
    JSObject r = new JSObject();
    r.put("allowed", UpdateInstaller.canInstall(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    Context ctx = getContext();
    // The per-app "install unknown apps" switch exists from Android 8.0 (API 26). Older versions
    // have only the global switch in security settings.
    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.getPackageName()))
        : new Intent(Settings.ACTION_SECURITY_SETTINGS);
    try {
      // A null activity also ends up in the catch, as a NullPointerException.
      getActivity().startActivity(intent);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("настройки не открылись", "no_settings");
    }
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    final String url = call.getString("url");
    final String version = call.getString("version");
    final String sha512 = call.getString("sha512");
    final Double declared = number(call, "size");

    // Check the URL and the declared size before a single byte is fetched.
    String bad = UpdateInstaller.checkUrl(url, getBridge().getAppUrl(), version, false);
    if (bad != null) { call.reject(bad, "bad_url"); return; }
    // The size must be a positive whole number; 0, -5 and 1.5 are all refused before anything is
    // fetched.
    if (declared == null || declared <= 0 || declared != Math.floor(declared)) {
      call.reject("нет размера файла", "bad_size");
      return;
    }
    // Only one download at a time. The flag is released in the finally block whether the download
    // succeeds or fails.
    if (!downloading.compareAndSet(false, true)) {
      call.reject("обновление уже скачивается", "busy");
      return;
    }
    final Context app = getContext().getApplicationContext();
    final long size = declared.longValue();
    readyVersion = null; // a fresh download replaces whatever was verified before

    io.execute(() -> {
      try {
        File apk = UpdateInstaller.download(app, url, version, sha512, size,
            (received, total) -> {
              JSObject ev = new JSObject();
              ev.put("received", received);
              ev.put("total", total);
              notifyListeners("updateProgress", ev);
            });
        // The hash is taken only after checkArchive passes, and readySha is written before
        // readyVersion. installUpdate reads readyVersion first, so through the volatile writes it
        // also sees the matching hash.
        UpdateInstaller.checkArchive(app, apk, version);
        readySha = UpdateInstaller.sha512(apk);
        readyVersion = version;
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("version", version);
        r.put("size", apk.length());
        call.resolve(r);
      } catch (UpdateInstaller.UpdateError e) {
        call.reject(e.getMessage(), e.code);
      } catch (Exception e) {
        call.reject("обновление не скачалось: " + e.getMessage(), "io");
      } finally {
        downloading.set(false);
      }
    });
  }

  // What `downloadUpdate` verified: the file's hash and its version. readyVersion resets at the
  // start of every download, so a failed one leaves nothing to install.
  private volatile String readySha;
  private volatile String readyVersion;

  @PluginMethod
  public void installUpdate(PluginCall call) {
    String version = call.getString("version", "");
    Context ctx = getContext();
    File apk = UpdateInstaller.apk(ctx, version != null ? version : "");
    // Both the version verified by the last download and an existing file on disk are required.
    if (version == null || !version.equals(readyVersion) || !apk.isFile()) {
      call.reject("сначала скачайте обновление", "not_downloaded");
      return;
    }
    // Permission is checked before any hashing, so a refused install costs no file work.
    if (!UpdateInstaller.canInstall(ctx)) {
      call.reject("разрешите установку из этого источника", "not_allowed");
      return;
    }
    io.execute(() -> {
      try {
        String expected = readySha;
        // The file may have changed between download and install — recheck before the system sees it.
        if (!UpdateInstaller.sha512(apk).equals(expected)) {
          throw new UpdateInstaller.UpdateError("bad_hash", "файл обновления изменился");
        }
        UpdateInstaller.checkArchive(ctx, apk, version);
        // The installer is started from the UI thread with the activity.
        getActivity().runOnUiThread(() -> {
          try {
            UpdateInstaller.install(getActivity(), apk);
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
          } catch (UpdateInstaller.UpdateError e) {
            call.reject(e.getMessage(), e.code);
          }
        });
      } catch (UpdateInstaller.UpdateError e) {
        call.reject(e.getMessage(), e.code);
      } catch (Exception e) {
        call.reject("установка не началась: " + e.getMessage(), "io");
      }
    });
  }

  // ---- save / share / listen -----------------------------------------------------------------------

  // Decodes the base64 payload and drops the key from the call data. Rejects (with code) and
  // returns null on bad input.
  private static byte[] fileBytes(PluginCall call) {
    String b64 = call.getString("base64");
    // The payload is removed before any check, so even a rejected call stops holding it.
    call.getData().remove("base64"); // don't keep megabytes in the call data
    if (b64 == null || b64.isEmpty()) {
      call.reject("нет данных файла", "no_data");
      return null;
    }
    // A data URL carries a `data:…;base64,` prefix. A rough cap on the text length comes first;
    // the exact decoded length is checked against the 64 MB limit and the free heap before
    // anything is allocated.
    if (b64.length() > 89478492L) {
      call.reject("файл больше 64 МБ", "too_big");
      return null;
    }
    // Plain base64 starts at 0. For "data:text/plain;base64,SGk=" the comma is at 22, so decoding
    // starts at 23.
    int prefix = b64.startsWith("data:") ? b64.indexOf(',') : -1;
    int start = prefix + 1;
    long exact = Base64Data.decodedLength(b64, start);
    if (exact < 0) { call.reject("данные файла — не base64", "bad_data"); return null; }
    if (exact == 0) { call.reject("пустой файл", "no_data"); return null; }
    if (exact > 67108864L) {
      call.reject("файл больше 64 МБ", "too_big");
      return null;
    }
    Runtime rt = Runtime.getRuntime();
    // Free heap is the maximum heap minus what is in use now, not just freeMemory(), which only
    // covers the part already claimed.
    long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    if (exact > Base64Data.limit(free, 67108864L)) {
      call.reject("не хватает памяти для файла такого размера", "too_big");
      return null;
    }
    try {
      // The cast is exact because exact is at most 67 108 864 here.
      return Base64Data.decode(b64, start, (int) exact);
    } catch (OutOfMemoryError e) {
      call.reject("не хватает памяти для файла такого размера", "too_big");
      return null;
    }
  }

  @PluginMethod
  public void saveFile(PluginCall call) {
    byte[] data = fileBytes(call);
    if (data == null) return;
    String name = FileSaver.safeName(call.getString("name", ""));
    String mime = FileSaver.safeMime(call.getString("mime", ""));
    boolean wantPicker = Boolean.TRUE.equals(call.getBoolean("picker", false));
    Context app = getContext().getApplicationContext();

    // Straight to Downloads where FileSaver allows it, unless the page asked for the picker.
    if (FileSaver.directDownloads() && !wantPicker) {
      io.execute(() -> {
        try {
          Uri uri = FileSaver.saveToDownloads(app, name, mime, data);
          JSObject r = new JSObject();
          r.put("uri", uri.toString());
          r.put("name", name);
          r.put("where", "downloads");
          call.resolve(r);
        } catch (Exception e) {
          call.reject("файл не сохранился: " + e.getMessage(), "io");
        }
      });
      return;
    }

    // Otherwise the system picker chooses the place; the bytes wait until it answers.
    pendingSave = data;
    startActivityForResult(call, FileSaver.createDocument(name, mime), "saveDocResult");
  }

  private byte[] pendingSave;

  @ActivityCallback
  private void saveDocResult(PluginCall call, ActivityResult result) {
    // The slot is cleared before any early return, so the bytes never outlive this callback.
    byte[] data = pendingSave;
    pendingSave = null;
    if (call == null) return;
    Intent it = result.getData();
    Uri uri = it != null ? it.getData() : null;
    if (result.getResultCode() != Activity.RESULT_OK || uri == null || data == null) {
      call.reject("сохранение отменено", "cancelled");
      return;
    }
    Context app = getContext().getApplicationContext();
    io.execute(() -> {
      try {
        FileSaver.writeTo(app, uri, data);
        JSObject r = new JSObject();
        r.put("uri", uri.toString());
        r.put("name", call.getString("name", ""));
        r.put("where", "picker");
        call.resolve(r);
      } catch (Exception e) {
        call.reject("файл не сохранился: " + e.getMessage(), "io");
      }
    });
  }

  @PluginMethod
  public void shareFile(PluginCall call) {
    String b64 = call.getString("base64");
    boolean hasFile = b64 != null && !b64.isEmpty();
    // Text and link are shared together as one text.
    String text = ShareSender.joinText(text(call, "text", ShareSender.MAX_TEXT), ShareSender.safeUrl(call.getString("url", "")));
    String title = text(call, "title", ShareSender.MAX_TITLE).trim();
    // A share needs a file or some text; an empty title alone is not enough.
    if (!hasFile && text.isEmpty()) { call.reject("нечем поделиться", "no_data"); return; }

    byte[] data = hasFile ? fileBytes(call) : null;
    if (hasFile && data == null) return;

    Activity a = getActivity();
    if (a == null) { call.reject("окна нет", "no_window"); return; }

    // One chooser at a time. Without this a second tap stacks a new chooser over the open one and
    // `shareToken` / `sharedWith` get clobbered. Within SHARE_STALE_MS the running share wins and
    // the new call is refused.
    if (shareToken != null && SystemClock.elapsedRealtime() - shareStartedAt < SHARE_STALE_MS) {
      call.reject("окно «Поделиться» уже открыто", "busy");
      return;
    }
    // Held from here, not only once the chooser opens, so a call arriving during the write is
    // refused too; openChooser replaces it with the chooser's own token.
    shareToken = UUID.randomUUID().toString();
    shareStartedAt = SystemClock.elapsedRealtime();

    final String mime = FileSaver.safeMime(call.getString("mime", ""));
    final String name = FileSaver.safeName(call.getString("name", ""));
    Context app = getContext().getApplicationContext();

    // Write the file to private storage off the main thread, then bring its uri back to the UI
    // thread for the chooser.
    io.execute(() -> {
      Uri uri = null;
      try {
        // With no file the uri stays null and only text is shared.
        if (data != null) uri = ShareSender.uriFor(app, ShareSender.write(app, name, data));
      } catch (Exception e) {
        shareToken = null;
        call.reject("файл не записался: " + e.getMessage(), "io");
        return;
      }
      final Uri shareUri = uri;
      a.runOnUiThread(() -> openChooser(call, shareUri, mime, text, title));
    });
  }

  // Main thread only — it arms the state `shareResult` trusts.
  private void openChooser(PluginCall call, Uri uri, String mime, String text, String title) {
    // A fresh token per chooser ties the chosen-app broadcast and shareResult to this one chooser.
    String token = UUID.randomUUID().toString();
    shareToken = token;
    // Reset so an app reported for an earlier chooser is not reported for this one.
    sharedWith = null;
    shareStartedAt = SystemClock.elapsedRealtime();
    try {
      Intent send = ShareSender.sendIntent(uri, mime, text, title);
      startActivityForResult(call, ShareSender.chooser(getContext(), send, SHARE_TITLE, token),
          "shareResult");
    } catch (RuntimeException e) {
      // Nothing could open the chooser.
      shareToken = null;
      call.reject("окно «Поделиться» не открылось", "no_app");
    }
  }

  @ActivityCallback
  private void shareResult(PluginCall call, ActivityResult result) {
    // The chooser's broadcast may come just after this callback; when nothing has been reported
    // yet, give it a moment before answering "cancelled".
    String token = shareToken;
    // If the chooser's broadcast has already filled sharedWith, the answer goes out at once;
    // otherwise it waits 300 ms for a broadcast that arrives after this callback.
    main.postDelayed(() -> {
      // A newer chooser has replaced the token since this result came in, so this stale answer
      // must not clear the new chooser's state or report for it.
      if (token != null && !token.equals(shareToken)) return;
      String chosen = sharedWith;
      shareToken = null;
      sharedWith = null;
      if (call == null) return; // page or activity went away meanwhile
      JSObject r = new JSObject();
      r.put("result", chosen != null ? "shared" : "cancelled");
      if (chosen != null && !chosen.isEmpty()) r.put("app", chosen);
      call.resolve(r);
      getBridge().releaseCall(call);
    }, sharedWith != null ? 0 : 300);
  }

  // ---- native speech recognition -----------------------------------------------------------------
  // SpeechListener's callbacks become `listenUpdate` events and answer the pending listen call;
  // a call already answered or replaced is not answered again.

  @PluginMethod
  public void listen(PluginCall call) {
    String id = call.getString("id", "");
    // 1 to 40 chars of Latin letters, digits, "-" and "_".
    if (id == null || !LISTEN_ID.matcher(id).matches()) {
      call.reject("id: латиница, цифры, - и _", "bad_id");
      return;
    }
    if (!SpeechListener.available(getContext())) {
      call.reject("на этом телефоне нет распознавания речи", "unsupported");
      return;
    }
    if (getPermissionState(MIC) != PermissionState.GRANTED) {
      requestPermissionForAlias(MIC, call, "micPermission");
      return;
    }
    startListening(call);
  }

  @PermissionCallback
  private void micPermission(PluginCall call) {
    if (call == null) return;
    if (getPermissionState(MIC) == PermissionState.GRANTED) {
      startListening(call);
      return;
    }
    // After a denial, no rationale to show means the system will not ask again.
    Activity a = getActivity();
    // With no activity to ask, the denial is treated as permanent.
    boolean permanent = a == null
        || !ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.RECORD_AUDIO);
    JSObject extra = new JSObject();
    extra.put("permanent", permanent);
    call.reject(permanent
            ? "Микрофон запрещён для Shum — разрешите его в настройках Android"
            : "Без микрофона Shum не услышит вас",
        "mic_denied", extra);
  }

  private void startListening(PluginCall call) {
    String id = call.getString("id", "");
    String lang = SpeechListener.safeLang(call.getString("lang", "ru-RU"));
    // offline and partial are on unless sent as false; level is on only when sent as true.
    boolean offline = !Boolean.FALSE.equals(call.getBoolean("offline", true));
    boolean wantPartial = !Boolean.FALSE.equals(call.getBoolean("partial", true));
    boolean wantLevel = Boolean.TRUE.equals(call.getBoolean("level", false));
    // Any mode other than "command" becomes "line".
    String mode = "command".equals(call.getString("mode", "")) ? "command" : "line";
    long maxMs = SpeechListener.safeMs(number(call, "maxMs"));

    // listenCalls and the recognizer are only touched on the main thread.
    main.post(() -> {
      // One utterance at a time: a new start ends whatever was running.
      if (speech.active()) speech.cancel(null);
      // Reusing a pending id rejects the earlier call as aborted before the new one takes its
      // place.
      PluginCall stale = listenCalls.remove(id);
      if (stale != null) stale.reject("Остановлено", "aborted");
      listenCalls.put(id, call);
      speech.start(id, lang, offline, wantPartial, wantLevel, mode, maxMs);
    });
  }

  @PluginMethod
  public void stopListening(PluginCall call) {
    String id = call.getString("id", "");
    main.post(() -> {
      if (speech != null) speech.stop(id); // does not answer the listen call — done/fail does
      call.resolve();
    });
  }

  @PluginMethod
  public void cancelListening(PluginCall call) {
    String id = call.getString("id", "");
    main.post(() -> {
      if (speech != null) speech.cancel(id);
      call.resolve();
    });
  }

  /** The cure when a permission is off for good — the page cannot reach Settings itself. */
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Context ctx = getContext();
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName()));
    try {
      getActivity().startActivity(intent);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("настройки не открылись", "no_settings");
    }
  }
}
