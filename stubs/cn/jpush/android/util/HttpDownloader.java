// Stand-in for the JPush SDK's HttpDownloader (cn.jpush.android.util): fetches a url with HttpURLConnection, retrying; null when every try fails.
package cn.jpush.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    public static byte[] download(String url, int retries, long timeoutMillis, int maxRedirects) {
        for (int attempt = 0; attempt < retries; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout((int) timeoutMillis);
                connection.setReadTimeout((int) timeoutMillis);
                connection.setInstanceFollowRedirects(maxRedirects > 0);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                return out.toByteArray();
            } catch (IOException e) {
                // tried again below
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
