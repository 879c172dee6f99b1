package com.lanviza.modules.capture;

/**
 * The wait between screenshots. It never drops below the configured interval and grows when
 * captures take long, so that capturing takes at most a fifth of the time.
 */
public class AdaptiveInterval {

    private static final int CAPTURE_SHARE = 5;

    private final long configuredInterval;
    private long interval;

    public AdaptiveInterval(long configuredInterval) {
        this.configuredInterval = configuredInterval;
        this.interval = configuredInterval;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * For example, with 1000 ms configured, a 300 ms capture gives 1500 ms and a 100 ms capture
     * gives 1000 ms again.
     */
    public void updateInterval(long captureDuration) {
        interval = Math.max(configuredInterval, captureDuration * CAPTURE_SHARE);
    }
}
