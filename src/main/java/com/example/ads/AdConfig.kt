/*
 * Holds the Start.io app id and a flag, read by AdMobManager, that turns on test ads.
 */
package com.example.ads

object AdConfig {
    const val STARTIO_APP_ID = "YOUR_STARTIO_APP_ID"

    // When true, the Start.io SDK serves test ads
    const val STARTIO_TEST_ADS_ENABLED = true
}
