/*
 * Runs the planner's Telegram sending against BotApiStub, a local HTTP server that accepts one
 * token and one chat and records each call. Before each test the server starts and
 * planner.telegram.api points the app at it; after the test the server stops and the property is
 * cleared. The tests cover a due reminder sent as a message, a rejected token, and a backup that
 * is either sent as a document or comes back with its error.
 */
package online.telletia.planner.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import online.telletia.planner.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telegram.BotApiStub;

@RunWith(RobolectricTestRunner.class)
public class TelegramTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Used only for its helpers that store jobs and fire the alarm receiver.
     */
    private final AlarmReceiverTest alarms = new AlarmReceiverTest();
    private BotApiStub telegram;

    @Before
    public void startTelegram() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl() reads the one actually bound.
        telegram = new BotApiStub(0, "777:secret", "42");
        System.setProperty("planner.telegram.api", telegram.baseUrl());
    }

    @After
    public void stopTelegram() {
        telegram.stop();
        System.clearProperty("planner.telegram.api");
    }

    @Test
    public void dueReminderArrivesAsMessage() throws Exception {
        Page page = new Page(null);
        long now = System.currentTimeMillis();
        // The job is due now and flagged for Telegram with its own HTML text, so firing sends it
        // at once.
        page.call("sync", "{\"token\":\"777:secret\",\"chatId\":\"42\",\"jobs\":["
                + AlarmReceiverTest.job("call", now, ",\"tg\":true,\"tgText\":\"<b>Созвон</b> в 10:00\"") + "]}");

        alarms.fire();

        assertEquals(1, telegram.received().size());
        Map<String, String> sent = telegram.received().get(0).fields;
        assertEquals("sendMessage", telegram.received().get(0).method);
        assertEquals("42", sent.get("chat_id"));
        assertEquals("<b>Созвон</b> в 10:00", sent.get("text"));
        // After a success the status has a send time, an empty error and nothing pending.
        JSONObject status = page.call("status", "{}").getJSONObject("data");
        assertTrue(status.getLong("lastSentAt") >= now);
        assertEquals("", status.getString("lastError"));
        assertEquals(0, status.getInt("pending"));
    }

    @Test
    public void rejectedTokenGivesUp() throws Exception {
        // This token differs from the server's, so it answers 401.
        alarms.store("777:wrong", "42", AlarmReceiverTest.job("call", System.currentTimeMillis(), ",\"tg\":true,\"tgText\":\"x\""));

        alarms.fire();

        assertEquals("HTTP 401: Unauthorized", PlannerStore.getLastError(ctx));
        // After that failure the job is dropped rather than kept for a retry, and no send time is
        // stored.
        assertTrue(PlannerStore.loadJobs(ctx).isEmpty());
        assertEquals(0, PlannerStore.getLastSent(ctx));
    }

    @Test
    public void backupArrivesAsDocumentOrComesBackWithItsError() throws Exception {
        Page page = new Page(null);
        String backup = "{\"events\":[{\"title\":\"Созвон\"}]}";

        // The backup goes as multipart form data, and the server records its file part as filename
        // and content.
        JSONObject sent = page.call("sendDocument", "{\"token\":\"777:secret\",\"chatId\":\"42\","
                + "\"filename\":\"planner-2026-12-25.json\",\"caption\":\"Резервная копия\",\"content\":" + JSONObject.quote(backup) + "}");

        assertTrue(sent.toString(), sent.getBoolean("success"));
        BotApiStub.Received document = telegram.received().get(0);
        assertEquals("sendDocument", document.method);
        assertEquals("42", document.fields.get("chat_id"));
        assertEquals("planner-2026-12-25.json", document.fields.get("filename"));
        assertEquals("Резервная копия", document.fields.get("caption"));
        assertEquals(backup, document.fields.get("content"));

        // Chat 13 is not the server's chat, so it answers 400 and the description comes back as
        // the error message.
        JSONObject wrongChat = page.call("sendDocument", "{\"token\":\"777:secret\",\"chatId\":\"13\",\"content\":\"{}\"}");
        assertFalse(wrongChat.getBoolean("success"));
        assertEquals("HTTP 400: Bad Request: chat not found", wrongChat.getJSONObject("error").getString("message"));

        // With nothing listening the connection fails, and the error names the exception class.
        System.setProperty("planner.telegram.api", AlarmReceiverTest.nothingListening());
        JSONObject offline = page.call("sendDocument", "{\"token\":\"777:secret\",\"chatId\":\"42\",\"content\":\"{}\"}");
        assertEquals("Нет сети: ConnectException", offline.getJSONObject("error").getString("message"));
    }
}
