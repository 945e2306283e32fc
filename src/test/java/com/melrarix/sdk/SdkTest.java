package com.melrarix.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import unnamed.StandIn;

/** Task callbacks against the cloud stand-in, and the colour and date helpers. */
class SdkTest {

    @Test
    void apiRequestReturnsReplyAndCallsBackOnTimerThread() throws Exception {
        StandIn.cloud();
        CompletableFuture<String> called = new CompletableFuture<>();
        WeaverSdk.WeaverSdkCallback callback = (taskId, result) ->
                called.complete(taskId + " " + Thread.currentThread().getName() + " " + result.getBoolean("success"));
        JSONObject params = new JSONObject().put("iot_device", "demo");
        JSONObject reply = new WeaverSdk.ApiRequest(7, WeaverSdk.URL_DEVICE_FETCH_BINDINGS(), params.toString(), "POST", 2000, callback).execute();
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getString("binding").contains("\"describe\""));
        assertEquals("7 WeaverSdk true", called.get(5, TimeUnit.SECONDS));
    }

    @Test
    void apiRequestToClosedPortGivesFailure() {
        JSONObject reply = new WeaverSdk.ApiRequest(8, "http://127.0.0.1:1/none", "{}", "POST", 1000, null).execute();
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getString("info").contains("Connection refused"));
    }

    @Test
    void rgbToHsb() {
        assertArrayEquals(new Float[] {0f, 1f, 1f}, ColorConverter.rgbToHsb(255, 0, 0));
        assertEquals(120f, ColorConverter.rgbToHsb(0, 255, 0)[0]);
        assertEquals(240f, ColorConverter.rgbToHsb(0, 0, 255)[0]);
        Float[] grey = ColorConverter.rgbToHsb(128, 128, 128);
        assertEquals(0f, grey[0]);
        assertEquals(0f, grey[1]);
        assertEquals(128 / 255f, grey[2], 1e-6);
        assertEquals(329.88f, ColorConverter.rgbToHsb(255, 0, 128)[0], 0.01f);    // negative before +360
    }

    @Test
    void hsbToRgb() {
        assertEquals(0xFF0000, ColorConverter.hsbToRgb(0, 1, 1));
        assertEquals(0x00FF00, ColorConverter.hsbToRgb(120, 1, 1));
        assertEquals(0x0000FF, ColorConverter.hsbToRgb(240, 1, 1));
        assertEquals(0xFF0000, ColorConverter.hsbToRgb(360, 1, 1));
        assertEquals(0x808080, ColorConverter.hsbToRgb(200, 0, 0.5f));
        assertEquals(0, ColorConverter.hsbToRgb(400, 1, 1));
        assertEquals(0, ColorConverter.hsbToRgb(10, 1.5f, 1));
    }

    @Test
    void isoDates() {
        assertEquals(Instant.parse("2024-03-05T10:20:30Z").toEpochMilli(),
                DateTimeFormatterEx.getCalendarFromISO("2024-03-05T10:20:30Z").getTimeInMillis());
        assertEquals(Instant.parse("2024-03-05T04:50:30Z").toEpochMilli(),
                DateTimeFormatterEx.getCalendarFromISO("2024-03-05T10:20:30+05:30").getTimeInMillis());
        assertNull(DateTimeFormatterEx.getCalendarFromISO("5 March 2024"));
        assertTrue(DateTimeFormatterEx.getCalendarInISO().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000"));
    }

    @Test
    void getTimeFormats() {
        Calendar calendar = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7);
        assertEquals("09:07", DateTimeFormatterEx.getTime(DateTimeFormatterEx.FORMAT_HOURS, calendar));
        assertEquals("2024 03 05 09:07", DateTimeFormatterEx.getTime(DateTimeFormatterEx.FORMAT_YEAR_NUMBER_MONTH, calendar));
    }
}
