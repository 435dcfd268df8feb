package com.ixtatec.btslights;

/**
 * The screen's handle on the bound AudioCacheService; it is dropped when the service disconnects.
 */
public class AudioCacheHelper {
}
