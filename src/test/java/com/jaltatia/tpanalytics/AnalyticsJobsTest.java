/*
 * Runs the analytics library under Robolectric against a MockWebServer that plays both the time
 * server and the upload endpoint. Each test starts from fresh library singletons, records events,
 * and drives the event looper with idleModel. It starts jobs by hand through runJob, queueing one
 * canned response for each request it expects. The tests then check the two event tables, the zip
 * files left on disk, job scheduling and the upload format.
 */
package com.jaltatia.tpanalytics;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.database.Cursor;
import android.os.PersistableBundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltatia.tpanalytics.db.EventDatabase;
import com.jaltatia.tpanalytics.model.EventModel;
import com.jaltatia.tpanalytics.store.EventStore;
import com.jaltatia.tpanalytics.upload.UploadJobService;
import com.jaltatia.tpanalytics.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The analytics library as WeatherApp starts it: events are stored, the time-sync job (320) and
 * the upload job (321) run against a local HTTP peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsJobsTest {

    /** A whole second, as the Date header carries it. */
    private static final long SERVER_TIME = 1_700_000_000_000L;

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private EventRecorder recorder;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Both URLs point at the one local server, so its queue of canned responses is consumed in
        // request order across the time job and the upload job.
        System.setProperty("analytics.time.url", server.url("/").toString());
        System.setProperty("analytics.upload.url", server.url("/").toString());
        // The library's singletons outlive a test in Robolectric's shared class loader.
        for (Class<?> type : new Class<?>[]{Analytics.class, ServerClock.class, EventDatabase.class, EventStore.class}) {
            clear(type, "instance");
        }
        clear(AnalyticsProvider.class, "recorder");
        app = RuntimeEnvironment.getApplication();
        // Batch size 30 is the threshold that reachingTheBatchSizeSchedulesAnUpload counts up to.
        AnalyticsProvider.initialize(app, new AnalyticsConfig.AnalyticsConfigBuilder().setMode(1)
                .setBatchSize(30L).setChannel("").build());
        recorder = AnalyticsProvider.getRecorder(app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void recordedEventsAreUploadedAsJsonLinesAndRemoved() throws Exception {
        recorder.recordEvent("tpweather_detail_jump_by_day");
        // The sync falls between the two events, so one row is stored before it and one after it,
        // and both are expected to end up in correct_time_table.
        syncClock();
        recorder.recordEvent("tpweather_widget_big_by_week");
        idleModel();
        assertEquals(2, count("correct_time_table"));

        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        runJob(UploadJobService.class, 321);

        // The first request taken is the time request from syncClock; only the second one is the
        // upload.
        server.takeRequest();
        RecordedRequest upload = server.takeRequest();
        assertEquals("/app-usage-phone/uploadFile", upload.getPath());
        Map<String, String> parts = parts(upload);
        // The body was read as ISO-8859-1, which maps each byte to one char and back, so the zip
        // bytes come out unchanged.
        byte[] zip = parts.get("file").getBytes(ISO_8859_1);
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))),
                parts.get("fileMD5"));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        assertNotNull(in.getNextEntry());
        List<String> lines = new BufferedReader(new InputStreamReader(in, UTF_8)).lines().collect(Collectors.toList());
        assertEquals(2, lines.size());
        JsonObject first = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        assertEquals("tpweather_detail_jump_by_day", first.get("eventId").getAsString());
        assertEquals(app.getPackageName(), first.get("appId").getAsString());
        assertEquals("tpweather_widget_big_by_week",
                JsonParser.parseString(lines.get(1)).getAsJsonObject().get("eventId").getAsString());

        // A successful upload, with code 0, is expected to empty both tables and leave no zip in
        // the normal directory.
        assertEquals(0, count("correct_time_table") + count("incorrect_time_table"));
        assertTrue(FileUtils.listFiles(FileUtils.getDirPath(app, "normal"), "zip").isEmpty());
    }

    @Test
    public void debugAndNormalRowsAreEachUploaded() throws Exception {
        syncClock();
        recorder.recordEvent("normal");
        idleModel();
        // The debug row is written straight into correct_time_table, bypassing the recorder. Two
        // success responses are queued, one for each expected upload.
        EventDatabase.getInstance(app).insert("correct_time_table",
                new EventModel("debug", 0, "{}", null, SERVER_TIME, "US", "en", true).convertToContentValues());
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        runJob(UploadJobService.class, 321);

        // the time request and one upload per kind
        assertEquals(3, server.getRequestCount());
        assertEquals(0, count("correct_time_table"));
    }

    @Test
    public void rowsRecordedBeforeTheSyncMoveOverWithTheOffset() throws Exception {
        recorder.recordEvent("early");
        idleModel();
        assertEquals(1, count("incorrect_time_table"));

        // The device clock moves 5 s between recording and syncing. The offset is SERVER_TIME
        // minus (t0 + 5000), so the row recorded at t0 moves over as t0 plus that offset, which is
        // SERVER_TIME - 5000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        syncClock();

        assertEquals(0, count("incorrect_time_table"));
        Cursor cursor = EventDatabase.getInstance(app).query("correct_time_table", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(SERVER_TIME - 5000, cursor.getLong(cursor.getColumnIndex("updateTime")));
        cursor.close();
    }

    @Test
    public void reachingTheBatchSizeSchedulesAnUpload() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The initialize call in setUp is expected to have scheduled job 321 already. The job is
        // cancelled so that only a new schedule can make it pending again.
        assertNotNull(scheduler.getPendingJob(321));
        syncClock();
        scheduler.cancel(321);

        // 29 events stay below the batch size of 30 and leave nothing pending; the 30th must
        // schedule the job.
        for (int i = 0; i < 29; i++) {
            recorder.recordEvent("event" + i);
        }
        idleModel();
        assertNull(scheduler.getPendingJob(321));
        recorder.recordEvent("event29");
        idleModel();
        assertNotNull(scheduler.getPendingJob(321));
    }

    @Test
    public void aRefusedUploadKeepsItsFile() throws Exception {
        syncClock();
        recorder.recordEvent("refused");
        // Four refusals cover the upload and its three retries. Code 101 is not 0, so the zip is
        // expected to stay on disk while the rows are still removed.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("{\"code\":\"101\"}"));
        }
        runJob(UploadJobService.class, 321);

        // the time request, the upload and its three retries
        assertEquals(5, server.getRequestCount());
        assertEquals(1, FileUtils.listFiles(FileUtils.getDirPath(app, "normal"), "zip").size());
        assertEquals(0, count("correct_time_table"));
    }

    private void syncClock() throws Exception {
        // The time response carries only a Date header, in RFC 1123 form and in UTC, as HTTP dates
        // are written.
        server.enqueue(new MockResponse().setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(SERVER_TIME).atOffset(ZoneOffset.UTC))));
        runJob(ServerClock.ServerTimeSynchronizer.class, 320);
    }

    /** Starts the job as the system would and waits until it calls jobFinished(params, false). */
    private void runJob(Class<? extends JobService> type, int jobId) throws Exception {
        idleModel();
        JobService service = Robolectric.setupService(type);
        // The JobParameters constructor is hidden from app code, so it is found by reflection as
        // the one that takes a PersistableBundle.
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getConstructors())
                .filter(c -> Arrays.asList(c.getParameterTypes()).contains(PersistableBundle.class))
                .findFirst().get();
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Int parameters get the job id, booleans get false, the bundle gets an empty one and
            // everything else gets null, whatever their count.
            args[i] = types[i] == int.class ? (Object) jobId : types[i] == boolean.class ? (Object) false
                    : types[i] == PersistableBundle.class ? new PersistableBundle() : null;
        }
        assertTrue(service.onStartJob((JobParameters) constructor.newInstance(args)));
        ShadowJobService shadow = shadowOf(service);
        // Polls every 10 ms for up to 1000 rounds, about 10 s, and then fails if the job has not
        // finished.
        for (int i = 0; i < 1000 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadow.getIsJobFinished());
        assertEquals(false, shadow.getIsRescheduleNeeded());
        idleModel();
    }

    private void idleModel() {
        // Runs every message queued on the EventTracker looper, so events recorded so far are
        // processed before rows are counted.
        shadowOf(EventTracker.getLooper()).idle();
    }

    private long count(String table) {
        return EventDatabase.getInstance(app).count(table, null, null);
    }

    private static Map<String, String> parts(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        String body = request.getBody().readString(ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        // Splits the body on "--" plus the boundary, which starts 9 chars after "boundary=". Each
        // name starts 6 chars after name=", and its value starts 4 chars after the blank line,
        // less the 2-char trailing CRLF.
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int start = part.indexOf("name=\"");
            int split = part.indexOf("\r\n\r\n");
            if (start >= 0 && split >= 0) {
                parts.put(part.substring(start + 6, part.indexOf('"', start + 6)),
                        part.substring(split + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
