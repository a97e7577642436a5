/*
 * Sends a backup file to a Telegram chat through the Bot API's sendDocument, as a multipart POST
 * with chat_id, caption and the document under its file name. apiBase is the one setting for the
 * Bot API's address, read by this class and by AlarmReceiver.sendTelegramMessage: the system
 * property planner.telegram.api, or the real Bot API when it is not set.
 */
package online.telletia.planner.alarms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

abstract class TelegramSender {

    static String apiBase() {
        return System.getProperty("planner.telegram.api", "https://api.telegram.org");
    }

    /** null = отправлено; иначе описание ошибки, как у AlarmReceiver.sendTelegramMessage. */
    static String sendDocument(String token, String chatId, String filename, String content, String caption) {
        HttpURLConnection conn = null;
        String boundary = "planner" + System.nanoTime();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writePart(body, boundary, "chat_id", null, chatId);
            writePart(body, boundary, "caption", null, caption);
            writePart(body, boundary, "document", filename, content);
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            conn = (HttpURLConnection) new URL(apiBase() + "/bot" + token + "/sendDocument").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream os = conn.getOutputStream()) {
                body.writeTo(os);
            }
            int code = conn.getResponseCode();
            return code >= 200 && code < 300 ? null : httpError(conn, code);
        } catch (Exception e) {
            return "Нет сети: " + e.getClass().getSimpleName();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void writePart(ByteArrayOutputStream out, String boundary, String name, String filename,
                                  String value) throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename == null ? "" : "; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** "HTTP <code>" with the Bot API's description from the error body, when it can be read. */
    static String httpError(HttpURLConnection conn, int code) {
        String desc = "";
        // The error body gets a single read of up to 2048 bytes. If that read is not complete JSON,
        // parsing fails and desc stays empty.
        try (InputStream es = conn.getErrorStream()) {
            if (es != null) {
                byte[] buf = new byte[2048];
                int n = es.read(buf);
                if (n > 0) {
                    desc = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8)).optString("description");
                }
            }
        } catch (Exception ignored) {}
        return "HTTP " + code + (desc.isEmpty() ? "" : ": " + desc);
    }
}
