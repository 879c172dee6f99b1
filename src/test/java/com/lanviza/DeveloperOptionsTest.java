/*
 * Tests how OptionsParser merges DeveloperOptions over option strings from the server. Each test
 * builds DeveloperOptions, parses them through the helper and checks the resulting Options. The
 * expected numbers pin several mappings: quality names to JPEG quality, the bounds on the
 * screenshot interval, and how the session length cap is chosen.
 */
package com.lanviza;

import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Developer options change the session's options over what the server said.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    /**
     * Builds a new parser on each call against the Robolectric application. This lets one
     * DeveloperOptions object be parsed again after it is changed between asserts.
     */
    private static Options parse(DeveloperOptions developerOptions, String... serverOptions) {
        return new OptionsParser(RuntimeEnvironment.getApplication(), developerOptions).parseSessionOptions(serverOptions);
    }

    @Test
    public void developerOptionsOverrideServerOptions() {
        DeveloperOptions developerOptions = new DeveloperOptions();
        developerOptions.enableMetric("logcat");
        developerOptions.enableVideo("wifi", "medium", 0.5f);
        developerOptions.setMaxSessionLength(90);
        developerOptions.disableAutoUpdate();

        // The server asks for high quality, a 3 interval and 5m. The expected values follow the
        // developer side: 48 for medium, 0.5 scaling, a 2000 ms interval and a 2-minute cap.
        Options options = parse(developerOptions, "video", "video-quality=high", "screenshot-interval=3", "session-length=5m");

        assertTrue(options.isLogcatEnabled());
        assertTrue(options.isVideoEnabled());
        assertTrue(options.isVideoOnlyWifiEnabled());
        // 48 is expected for "medium". Other tests expect 72 when the name is not accepted and
        // StartTest expects 32 for "low".
        assertEquals(48, options.getJpegQuality());
        assertEquals(0.5f, options.getVideoScaling(), 0);
        assertEquals(2000, options.getScreenshotInterval());
        assertEquals(2 * 60 * 1000, options.getSessionLengthCap());
        assertTrue(options.isIgnoreAutoUpdate());
    }

    @Test
    public void lastEnableOrDisableOfMetricWins() {
        DeveloperOptions developerOptions = new DeveloperOptions();
        developerOptions.enableMetric("logcat");
        developerOptions.disableMetric("logcat");
        assertFalse(parse(developerOptions, "logcat").isLogcatEnabled());

        developerOptions.enableMetric("logcat");
        assertTrue(parse(developerOptions).isLogcatEnabled());

        // Unsupported metrics leave both lists as they were.
        developerOptions.disableMetric("bogus");
        assertTrue(parse(developerOptions).isLogcatEnabled());
    }

    @Test
    public void disableVideoWinsUntilEnableVideo() {
        DeveloperOptions developerOptions = new DeveloperOptions();
        developerOptions.disableVideo();
        assertFalse(parse(developerOptions, "video").isVideoEnabled());

        // Every argument rejected: only the disable flag is cleared.
        developerOptions.enableVideo("never", "best", 5f);
        // Rejected wifi mode, quality and scaling leave the defaults: video not limited to wifi,
        // quality 72 and a 1000 ms interval.
        Options options = parse(developerOptions, "video");
        assertTrue(options.isVideoEnabled());
        assertFalse(options.isVideoOnlyWifiEnabled());
        assertEquals(72, options.getJpegQuality());
        assertEquals(1000, options.getScreenshotInterval());
    }

    @Test
    public void sessionLengthOnlyShortensTheCap() {
        DeveloperOptions developerOptions = new DeveloperOptions();
        developerOptions.setMaxSessionLength(30 * 60);
        // A 30-minute developer limit is longer than the 15-minute default, so the cap stays at
        // 900000 ms.
        assertEquals(15 * 60 * 1000, parse(developerOptions).getSessionLengthCap());
        // With no developer limit, "session-length=unlimited" comes out as -1.
        assertEquals(-1, parse(new DeveloperOptions(), "session-length=unlimited").getSessionLengthCap());
        // Too short a length is refused.
        developerOptions.setMaxSessionLength(30);
        // The refused 30 seconds leaves the earlier 30*60 limit in force, which shortens the
        // server's 40m to 30 minutes.
        assertEquals(30 * 60 * 1000, parse(developerOptions, "session-length=40m").getSessionLengthCap());
        // An unlimited session is shortened too.
        assertEquals(30 * 60 * 1000, parse(developerOptions, "session-length=unlimited").getSessionLengthCap());
    }

    @Test
    public void serverValuesAreClampedAndDefaulted() {
        // An interval of 25 is expected to clamp to 10000 ms and one of 0.2 to 500 ms. Unknown
        // "ultra" falls back to 72 and unparsable "soon" falls back to the 15-minute cap.
        // data-only-wifi also makes video wifi-only.
        Options options = parse(new DeveloperOptions(), "screenshot-interval=25", "video-quality=ultra", "session-length=soon", "data-only-wifi");
        assertEquals(10000, options.getScreenshotInterval());
        assertEquals(72, options.getJpegQuality());
        assertEquals(15 * 60 * 1000, options.getSessionLengthCap());
        assertTrue(options.isDataOnlyWifiEnabled());
        assertTrue(options.isVideoOnlyWifiEnabled());
        assertEquals(500, parse(new DeveloperOptions(), "screenshot-interval=0.2").getScreenshotInterval());
    }
}
