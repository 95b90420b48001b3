/*
 * Static helpers for the current user: a numeric language code taken from the device locale, a
 * no-network toast, and a random identifier created once per install. getUUID caches the
 * identifier in the static UUID field after reading it from, or creating it in, the default shared
 * preferences. appendUUIDParameter adds that identifier to a URL as a query parameter.
 */
package cgn.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cgn.app.R;

import java.util.Locale;

public class UserUtil {
    /**
     * Process-wide cache filled by getUUID; null until its first call in this process.
     */
    public static String UUID = null;

    /**
     * Prüfe die aktuelle Locale des Users und gebe die passende Sprache zurück
     */
    public static String getLanguage() {
        // German maps to "1", Dutch to "3" and every other language to "2"; a locale of nl_BE, for
        // example, gives "3".
        String language = "2";
        Locale locale = Locale.getDefault();
        if ("de".equals(locale.getLanguage().toLowerCase())) {
            language = "1";
        } else if ("nl".equals(locale.getLanguage().toLowerCase())) {
            language = "3";
        }
        return language;

    }

    public static void noNetworkNotify(Activity activity) {
        if (activity != null) {
            Toast.makeText(activity, activity.getString(R.string.str_no_network),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Erzeuge, speichere und gebe die UUID des Users zurück, wenn dieser noch
     * keine besitzt
     */
    public static String getUUID(Context context) {
        String uuid = null;
        if (UUID != null) {
            uuid = UUID;
        } else {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // A stored value outlives the process, so the same identifier comes back after the
            // static cache is lost.
            uuid = settings.getString("uuid", null);
            boolean store = false;
            if (uuid != null) {
                UUID = uuid;
            } else {
                store = true;
            }
            if (store) {
                // create uuid
                uuid = java.util.UUID.randomUUID().toString();
                if (uuid != null) {
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("uuid", uuid);
                    // commit writes synchronously, so the new identifier is on disk before it is
                    // returned.
                    edit.commit();
                    UUID = uuid;
                }
            }

        }
        return uuid;
    }

    /**
     * Hänge den UUID Parameter an den übergebenen URL an
     */
    public static String appendUUIDParameter(String url, Context context) {
        String result = null;
        if (url == null) {
            result = null;
        } else {
            // Starts with "&" so it can follow existing parameters; for a URL without "?" the
            // result has the form url?&tx_cgnapp_pi1[uid]=<uuid>.
            String ap = "&tx_cgnapp_pi1[uid]=" + UserUtil.getUUID(context);
            if (url.contains("?")) {
                result = url + ap;
            } else {
                result = url + "?" + ap;
            }
        }
        return result;
    }

}
