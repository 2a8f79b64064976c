// Stand-in for afinal's FinalHttp (net.tsz.afinal): downloads a url (through URLS.route) to a file on a background thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import com.syviria.dreambook.constant.URLS;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Writes the body to a temporary file beside target and renames it once complete, so target
     * exists only after a whole download. Callbacks run on the main thread.
     */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(target);
                File temp = new File(target + ".tmp");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        fail(callBack, null, code, connection.getResponseMessage());
                        return;
                    }
                    final long total = connection.getContentLength();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    long current = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            final long loaded = current;
                            // A progress callback is posted after every buffer read, at most 8192
                            // bytes apart, with no rate limit, whereas afinal calls onLoading only
                            // when the callback has progress enabled, throttled to its rate.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callBack != null) {
                                        callBack.onLoading(total, loaded);
                                    }
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!temp.renameTo(file)) {
                        fail(callBack, null, 0, "cannot write " + target);
                        return;
                    }
                    final File done = file;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onSuccess(done);
                            }
                        }
                    });
                } catch (Exception e) {
                    temp.delete();
                    fail(callBack, e, 0, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private void fail(final AjaxCallBack<File> callBack, final Throwable t, final int errorNo, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(t, errorNo, msg);
                }
            }
        });
    }
}
