// Replaces the com.obmevan media data utilities: copies of video pictures.
package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.xuggle.xuggler.IVideoPicture;

public class MediaDataUtils {

    public static class VideoPicture {

        public static IVideoPicture copy(IVideoPicture picture) {
            IVideoPicture copy = IVideoPicture.make(XugglerConfiguration.DEFAULT_PIXEL_FORMAT, picture.getWidth(), picture.getHeight());
            copy.getByteBuffer().put(picture.getByteBuffer());
            return copy;
        }
    }
}
