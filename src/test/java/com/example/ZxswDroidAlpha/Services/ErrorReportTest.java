package com.example.ZxswDroidAlpha.Services;

import static com.example.ZxswDroidAlpha.StandInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.example.ZxswDroidAlpha.StandInTest;

import java.util.Map;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: crash reports through ACRA and ErrorReportService reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends StandInTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The intent the app asked the system to start a service with; the service must be declared. */
    private Intent startedService() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // resolveService returns null when no service in the manifest matches the intent.
        assertNotNull(app.getPackageManager().resolveService(sent, 0));
        return sent;
    }

    private ErrorReportService start(Intent intent) {
        app.startService(intent);
        // Robolectric only records startService, so the service is built from the recorded intent
        // and onStartCommand runs with flags 0 and start id 1.
        return Robolectric.buildService(ErrorReportService.class, startedService()).create().startCommand(0, 1).get();
    }

    @Test
    public void crashReportReachesServer() {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("测试崩溃"));
        // handleSilentException only starts SenderService; handleIntent does the actual send, so
        // the server has the report when it returns.
        Robolectric.buildIntentService(SenderService.class, startedService()).create().handleIntent();
        assertEquals(1, server.getErrorReports().size());
        Map<String, String> report = server.getErrorReports().get(0);
        assertTrue(report.get("stack_trace").contains("IllegalStateException: 测试崩溃"));
        assertEquals("com.example.ZxswDroidAlpha", report.get("package_name"));
        // The reported version code is the app's build version.
        assertEquals("1", report.get("app_version_code"));
    }

    @Test
    public void serviceReportsItsErrorsAndStops() {
        ErrorReportService service = start(new Intent(app, ErrorReportService.class)
                .putExtra("serverUrl", server.baseUrl())
                .putExtra("error", new String[]{"错误一", "错误二", "错误三"}));
        // The report is counted only after the service has stopped itself, which waitFor reaches
        // by idling the main looper.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, server.getErrorReports().size());
        Map<String, String> report = server.getErrorReports().get(0);
        // The first string goes under "error" and the later ones under "error0", "error1", so the
        // third message carries suffix 1.
        assertEquals("错误一", report.get("error"));
        assertEquals("错误二", report.get("error0"));
        assertEquals("错误三", report.get("error1"));
    }

    /** Restarted by the system, the service is handed no intent: it stops without sending. */
    @Test
    public void serviceWithoutExtrasStops() {
        ErrorReportService restarted = Robolectric.buildService(ErrorReportService.class).create().get();
        // A null intent must end in stopSelf with nothing posted.
        restarted.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(restarted).isStoppedBySelf());
        assertTrue(server.getErrorReports().isEmpty());
    }
}
