package hmi.apps.deviceBrowser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.FxTestSupport;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ping and the reuse of terminal windows, as the Device Browser's actions call them.
 */
class StartUtilitiesTest {

    private final StartUtilities startUtilities = new StartUtilities();

    @BeforeAll
    static void startFx() {
        FxTestSupport.start();
    }

    @Test
    void pingShowsReachable() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        FxTestSupport.run(() -> startUtilities.ping("127.0.0.1", null));
        assertTrue(FxTestSupport.waitFor(() -> !FxTestSupport.alerts().isEmpty(), 10000));
        assertEquals(List.of("The device answers."), FxTestSupport.call(() -> {
            List<String> alerts = FxTestSupport.alerts();
            FxTestSupport.closeAlerts();
            return alerts;
        }));
        // the check's worker thread ends with it
        assertTrue(FxTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")), 5000));
    }

    @Test
    void telnetToSameAddressReusesItsWindowUntilClosed() throws Exception {
        EventQueue.invokeAndWait(() -> run(() -> startUtilities.telnet("127.0.0.12")));
        EventQueue.invokeAndWait(() -> run(() -> startUtilities.telnet("127.0.0.12")));
        List<Frame> windows = telnetWindows();
        assertEquals(1, windows.size());
        EventQueue.invokeAndWait(windows.get(0)::dispose);
        EventQueue.invokeAndWait(() -> run(() -> startUtilities.telnet("127.0.0.12")));
        assertEquals(1, telnetWindows().size());
        EventQueue.invokeAndWait(() -> telnetWindows().forEach(Frame::dispose));
    }

    private static List<Frame> telnetWindows() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isDisplayable() && f.getTitle().startsWith("telnet 127.0.0.12"))
                .collect(Collectors.toList());
    }

    private interface Action {
        void run() throws Exception;
    }

    private static void run(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
