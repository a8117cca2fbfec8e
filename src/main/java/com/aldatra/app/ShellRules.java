package com.aldatra.app;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Решения оболочки, не зависящие от Android: навигация, каналы и
 * скрипт метки канала.
 */
final class ShellRules {
    private ShellRules() {
    }

    /** /app, /app-test и пути под ними. */
    static final Pattern APP_PATH = Pattern.compile("^/app(-test)?(/.*)?$");

    /** Порт навигации: явный, иначе дефолт схемы, иначе -1. */
    static int port(String scheme, int port) {
        if (port >= 0) return port;
        if ("https".equalsIgnoreCase(scheme)) return 443;
        if ("http".equalsIgnoreCase(scheme)) return 80;
        return -1;
    }

    /**
     * "/app", "/app/x" and "/app-test/" match, while "/apps" and "/app-test2" do not.
     */
    static boolean isAppPath(String path) {
        return path != null && APP_PATH.matcher(path).matches();
    }

    /**
     * true, если ссылка ведёт на домашний хост (та же схема и порт),
     * но вне /app и /app-test.
     */
    static boolean opensOutside(String childScheme, String childHost, int childPort,
                                String childPath, String homeScheme, String homeHost, int homePort) {
        if (childScheme == null || childHost == null
                || homeScheme == null || homeHost == null) return false;
        // Only the child scheme is lower-cased, and the comparisons below ignore case.
        String scheme = childScheme.toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
        // https://localhost на порту 443 никогда не уводим наружу
        if ("https".equals(scheme) && "localhost".equalsIgnoreCase(childHost)
                && port(scheme, childPort) == 443) return false;
        if (!scheme.equalsIgnoreCase(homeScheme)) return false;
        if (!childHost.equalsIgnoreCase(homeHost)) return false;
        if (port(scheme, childPort) != port(scheme, homePort)) return false;
        // An empty or null path is treated as "/", which lies outside /app, so the method returns
        // true.
        String path = childPath == null || childPath.isEmpty() ? "/" : childPath;
        return !isAppPath(path);
    }

    /** Канал по deep-link-хосту: shum://app-test — test, shum://app — main. */
    static String channelLink(String scheme, String host) {
        // A null host or any host other than app / app-test gives null.
        if (!"shum".equalsIgnoreCase(scheme) || host == null) return null;
        String token = host.toLowerCase(Locale.ROOT);
        if ("app-test".equals(token)) return "test";
        if ("app".equals(token)) return "main";
        return null;
    }

    private static final String CHANNEL_MARK = "%MARK%";

    /**
     * Ставит странице метку канала. На тест-канале под /app прячет страницу,
     * проверяет HEAD-запросом /app-test/ и переходит туда; на 404/410
     * переключает канал обратно на main.
     */
    static final String CHANNEL_JS = "(function(){var mark='%MARK%';try{Object.defineProperty(window,'__shumChannel',{value:mark,configurable:true});}catch(e){}"
            + "if(mark!=='test'||!/^[/]app([/]|$)/.test(location.pathname))return;var d=document,sheet=null,done=false;"
            + "try{sheet=new CSSStyleSheet();sheet.replaceSync('html{visibility:hidden!important}');d.adoptedStyleSheets=d.adoptedStyleSheets.concat([sheet]);}catch(e){sheet=null;}"
            + "var show=function(){if(done)return;done=true;if(sheet)try{d.adoptedStyleSheets=d.adoptedStyleSheets.filter(function(x){return x!==sheet;});}catch(e){}};"
            + "setTimeout(show,4000);"
            + "var drop=function(){try{Object.defineProperty(window,'__shumChannel',{value:'main',configurable:true});}catch(e){}"
            + "try{localStorage.removeItem('shum:androidChannel');}catch(e){}"
            + "try{var C=window.Capacitor,N=C&&C.Plugins&&C.Plugins.ShumNative;if(N&&N.setChannel)Promise.resolve(N.setChannel({channel:'main',gone:true})).catch(function(){});}catch(e){}};"
            + "var ctl=typeof AbortController==='function'?new AbortController():null;setTimeout(function(){if(ctl)ctl.abort();},2500);"
            + "fetch('/app-test/',{method:'HEAD',cache:'no-store',credentials:'same-origin',redirect:'manual',signal:ctl?ctl.signal:undefined}).then(function(r){"
            + "if(r.ok){var h=location.hash;location.replace('/app-test/'+(/^#[/]/.test(h)?h:''));return;}"
            + "if(r.status===404||r.status===410)drop();show();"
            + "},show);})();";

    /**
     * Only "test" or "main" is substituted, so no quoting is needed. The script does more only for
     * "test" under /app. It hides the page, shows it after at most 4000 ms, and aborts the HEAD
     * request after 2500 ms. A network failure or a non-404/410 status just shows the page. Only
     * 404/410 drop the channel to main.
     */
    static String channelJs(boolean test) {
        return CHANNEL_JS.replace(CHANNEL_MARK, test ? "test" : "main");
    }
}
