// Replaces the com.obmevan HTTP utilities: a connectivity probe.
package com.obmevan.cattura_commons.utilities.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPUtilities {

    /** True when the URL gives any HTTP answer within the timeout. */
    public static boolean checkForConnectivity(String url, int timeoutMillis) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
