package com.lanviza;

/**
 * The server's answer on whether this app is distributed and has an update to download.
 */
public interface DistributionStatus {

    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
