package com.lanviza;

public interface DistributionStatusListener {

    /**
     * Called once per request; a failed request gives a disabled status.
     */
    void onResponse(DistributionStatus status);
}
