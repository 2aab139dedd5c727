/*
 * Reads a whole input stream into one string, line by line, using the platform default charset.
 */
package by.soldalio.translating.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseUtil {

    private ResponseUtil() {
    }

    public static String getStringFromInputStream(InputStream inputStream) {
        StringBuilder strBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            // readLine strips line breaks and they are not added back, so "a\nb" becomes "ab".
            // After an IOException, the text read so far is returned and the error is logged.
            while ((str = reader.readLine()) != null) {
                strBuilder.append(str);
            }
            reader.close();
        } catch (IOException e) {
            Log.e(ResponseUtil.class.getSimpleName(), e.getMessage(), e);
        }
        return strBuilder.toString();
    }

}
