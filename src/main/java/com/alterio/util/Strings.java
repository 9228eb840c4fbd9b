/*
 * Gathers string helpers: resource text read through AutoUpdate.activity, bodies fetched as text
 * by HTTP GET, human-readable byte sizes and date formatting. The shorter URL overloads fall
 * through to the three-argument form, which defaults the charset to utf-8 and sends no cookies.
 */
package com.alterio.util;

import android.webkit.CookieManager;

import com.alterio.autoupdate.AutoUpdate;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Strings {

    public static String getString(int id) {
        return AutoUpdate.activity.getResources().getString(id);
    }

    public static String format(int id, Object... args) {
        return String.format(getString(id), args);
    }

    public static String stringWithContentsOfURL(String url) {
        return stringWithContentsOfURL(url, "utf-8", null);
    }

    public static String stringWithContentsOfURL(String url, String charset) {
        return stringWithContentsOfURL(url, charset, null);
    }

    public static String stringWithContentsOfURL(String url, String charset, String refererUrl) {
        HttpGet httpGet = new HttpGet(url);
        // Cookies stored for refererUrl are copied into the request only when that URL is
        // non-empty.
        if (refererUrl != null && !"".equals(refererUrl)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            httpGet.setHeader("Cookie", cookieManager.getCookie(refererUrl));
        }
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse respone = client.execute(httpGet);
            // The status code is not checked, so any response body is decoded with charset;
            // protocol or I/O errors are printed and give null.
            return EntityUtils.toString(respone.getEntity(), charset);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getUnitFileSize(long fileByte) {
        if (fileByte <= 0) return "0 B";
        String[] units = new String[]{
                "B",
                "KB",
                "MB",
                "GB",
                "TB"
        };

        // The power of 1024 picks the unit. 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so
        // the index is 1, the size is 1.5 and the text is 1.5 KB.
        int unitIndex = (int) (Math.log10(fileByte) / Math.log10(1024));
        double size = fileByte / Math.pow(1024, unitIndex);
        // The format allows one optional decimal and uses locale-dependent grouping, so 1023 bytes
        // prints as 1,023 B in an English locale.
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size) + " " + units[unitIndex];
    }

    public static String stringWithContentsOfURLOfHttps(String url, String charset, String refererUrl) {
        HttpGet httpGet = new HttpGet(url);
        if (refererUrl != null && !"".equals(refererUrl)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            httpGet.setHeader("Cookie", cookieManager.getCookie(refererUrl));
        }
        // Differs from the plain overload only in taking its client from HttpClientHelper instead
        // of creating a DefaultHttpClient.
        HttpClient client = HttpClientHelper.getHttpClient();
        try {
            HttpResponse respone = client.execute(httpGet);
            return EntityUtils.toString(respone.getEntity(), charset);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String dateToString(Date date, String patter) {
        // A null date or pattern gives null, and an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        if (date == null || patter == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat(patter);
        return sdf.format(date);
    }
}
