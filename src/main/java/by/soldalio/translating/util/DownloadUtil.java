/*
 * Downloads a URL into a local file over HttpURLConnection, failing unless the server answers 200
 * and copying the body in 4 KB chunks.
 */
package by.soldalio.translating.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    private DownloadUtil () {}

    /**
     * Any exception inside the try, including the non-200 one below, is logged and rethrown, so
     * the caller can remove a partly written file. Streams and the connection are always released.
     */
    public static void downloadFile(String url, String localFile) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {

            URL urlNew = new URL(url);
            urlConnection = (HttpURLConnection) urlNew.openConnection();
            // 120000 ms is two minutes for establishing the connection; it does not cover reading
            // the body.
            urlConnection.setConnectTimeout(120000);

            urlConnection.connect();

            // Checked before the output file is opened, so a non-200 reply leaves any existing
            // file at localFile untouched.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Bad server response");
            }

            in = urlConnection.getInputStream();
            out = new FileOutputStream(localFile);
            byte buffer[] = new byte[4096];
            int len;
            // Writes only the len bytes each read filled; -1 marks the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            urlConnection.disconnect();

        } catch (Exception ex) {
            Log.e(DownloadUtil.class.getSimpleName(), ex.getMessage(), ex);
            // Rethrowing an Exception fits the IOException clause because the try body throws only
            // IOException and unchecked exceptions.
            throw ex;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


}
