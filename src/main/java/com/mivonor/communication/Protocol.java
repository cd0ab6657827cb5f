/*
 * Protocol constants for streaming; UPSCALE_V1 or higher turns on scaled drawing in BitmapDrawer.
 */
package com.mivonor.communication;

public class Protocol {

    public static final int HEADER_SIZE = 8;
    public static final int STREAM_VERSION = 4;
    public static final int STREAM_VERSION_NOVIDEO = 3;
    public static final int DISCOVERY_VERSION = 5;
    public static final int UPSCALE_V1 = 1;
    public static final int MAX_SUPPORTED_UPSCALE_VERSION = UPSCALE_V1;

}
