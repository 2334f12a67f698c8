// Stand-in for the persistent cookie jar library, which no registry serves here: an OkHttp
// CookieJar that can be emptied.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * The library's interface also declares clearSession(), which drops only session cookies; this
 * stub has clear() alone.
 */
public interface ClearableCookieJar extends CookieJar {
    void clear();
}
