/*
 * Static helpers: a stack trace as a string, the first regex match, and a check of permission
 * results.
 */
package com.callenor.live;

import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {

    static String exceptionToString(Exception e) {
        StringWriter writer = new StringWriter();
        // The full trace, including causes, as printStackTrace writes it into the string buffer.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Returns the matcher positioned on the first match of regex in text, or null when there is none.
     */
    static Matcher match(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(text);
        // The returned matcher has already found its match, so groups can be read directly:
        // match("id=42", "id=(\\d+)").group(1) is "42". A null return covers both null text and no
        // match.
        return m.find() ? m : null;
    }

    /**
     * True when there is at least one result and every permission was granted.
     */
    static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as refused, not as all granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
