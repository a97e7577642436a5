/*
 * Downloads a calendar URL into a FetchResult holding either an HTTP status with body text or an
 * error name, which toJson turns into the object the background page reads. fetch does not throw;
 * failures land in the result. contentHash gives a SHA-256 hex digest that ignores DTSTAMP lines
 * and line-ending style, so copies differing only there hash alike.
 */
package online.telletia.planner.alarms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/** Загрузка календарей по HTTP и хэш их содержимого. */
abstract class CalendarFetcher {

    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * 20 MiB cap on the buffered body; exceeding it ends the read with error "too large".
     */
    private static final int MAX_RESPONSE_BYTES = 20 * 1024 * 1024;

    static final class FetchResult {
        int status;
        String error;
        /**
         * Stays empty when the body is not read, so toJson sends "" for, e.g., a 404.
         */
        String data = "";

        boolean isSuccess() {
            // Needs no error and a 2xx status; both 304 and 404 count as failure.
            return error == null && status >= 200 && status < 300;
        }

        /** JSON для страницы: либо error, либо status и data. */
        String toJson() {
            JSONObject o = new JSONObject();
            try {
                if (error != null) {
                    o.put("error", error);
                } else {
                    o.put("status", status);
                    o.put("data", data);
                }
            } catch (JSONException ignored) {
            }
            return o.toString();
        }
    }

    static FetchResult fetch(String urlString) {
        FetchResult result = new FetchResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "text/calendar, text/plain, */*");

            result.status = connection.getResponseCode();
            // For 4xx and 5xx the result keeps the status with no error and empty data; the body
            // is not read.
            if (result.status >= 400) return result;

            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    baos.write(chunk, 0, read);
                    // Checked after each write, so the buffer can pass the cap by up to one
                    // 16384-byte chunk before aborting.
                    if (baos.size() > MAX_RESPONSE_BYTES) {
                        result.error = "too large";
                        return result;
                    }
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                result.data = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, is recorded as its simple class
            // name, e.g. "SocketTimeoutException".
            result.error = e.getClass().getSimpleName();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    /** SHA-256 текста календаря без строк DTSTAMP, в hex. */
    static String contentHash(String ics) {
        StringBuilder stable = new StringBuilder(ics.length());
        boolean first = true;
        // Splits on LF or CRLF with limit -1 so trailing empty lines survive; rejoining with "\n"
        // makes CRLF and LF files hash the same.
        for (String line : ics.split("\r?\n", -1)) {
            if (isDtstampLine(line)) continue;
            if (!first) stable.append('\n');
            stable.append(line);
            first = false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(stable.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // Two lowercase hex digits per byte, 64 characters in all.
            for (byte b : bytes) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            // Any digest failure yields an empty string instead of throwing.
            return "";
        }
    }

    private static boolean isDtstampLine(String line) {
        // Case-insensitive DTSTAMP followed by ':' or ';', so "dtstamp;X=1:..." matches but
        // "DTSTAMPX" does not; length at least 8 guarantees charAt(7) exists.
        return line.length() >= 8
                && line.regionMatches(true, 0, "DTSTAMP", 0, 7)
                && (line.charAt(7) == ':' || line.charAt(7) == ';');
    }
}
