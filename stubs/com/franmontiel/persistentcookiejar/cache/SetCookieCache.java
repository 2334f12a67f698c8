// Stand-in for the persistent cookie jar library, which no registry serves here: the jar's cookies
// in memory, where a cookie replaces the one of the same name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /**
     * The library also compares secure and hostOnly; here, cookies differing only in those replace
     * each other.
     */
    public static String key(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.remove(key(cookie));
            cookies.put(key(cookie), cookie);
        }
    }

    public synchronized void removeAll(Collection<Cookie> gone) {
        for (Cookie cookie : gone) {
            cookies.remove(key(cookie));
        }
    }

    public synchronized void clear() {
        cookies.clear();
    }

    /**
     * Iterates over a copy, so other threads may change the cache meanwhile.
     */
    @Override
    public synchronized Iterator<Cookie> iterator() {
        return new ArrayList<>(cookies.values()).iterator();
    }
}
