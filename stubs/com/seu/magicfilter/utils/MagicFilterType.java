// Stand-in for the filter names of the camera/encoder/RTMP library, which can't be had here: NONE
// and the filters that StreamOptionsFragment offers.
package com.seu.magicfilter.utils;

/**
 * Holds fewer constants than the library's enum.
 */
public enum MagicFilterType {
    NONE,
    SKETCH, AMARO, BRANNAN, INKWELL, KEVIN, PIXAR, SUTRO, EARLYBIRD, FREUD, SUNRISE, SUNSET,
    WHITECAT, BLACKCAT, SKINWHITEN, BEAUTY, HEALTHY, ROMANCE, SAKURA, WARM, ANTIQUE, NOSTALGIA,
    CALM, LATTE, TENDER, COOL
}
