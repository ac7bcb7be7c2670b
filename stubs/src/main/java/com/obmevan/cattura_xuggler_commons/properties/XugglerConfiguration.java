// Replaces the com.obmevan Xuggler settings: the pixel format that pictures are made in.
package com.obmevan.cattura_xuggler_commons.properties;

import com.xuggle.xuggler.IPixelFormat;

public class XugglerConfiguration {

    public static final IPixelFormat.Type DEFAULT_PIXEL_FORMAT = IPixelFormat.Type.BGR24;
}
