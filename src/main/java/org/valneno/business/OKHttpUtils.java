package org.valneno.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttp client for the whole app.
 */
public class OKHttpUtils {
    private static OKHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OKHttpUtils get() {
        if (instance == null) {
            instance = new OKHttpUtils();
        }
        return instance;
    }

    /**
     * Downloads url into file on the calling thread. True when the whole body was written; on any
     * failure the partial file is removed and false is returned.
     */
    public boolean downloadSmallFileSynchronous(String url, File file) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }
}
