// Replaces the com.obmevan Xuggler image utilities: reads an image file into a picture.
package com.obmevan.cattura_xuggler_commons.utilities;

import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class XugglerImageUtilities {

    /** The image from the classpath, else from that file path, as a picture of the type; absent when unreadable. */
    public static Optional<IVideoPicture> load(String name, IPixelFormat.Type type) {
        try {
            URL resource = Thread.currentThread().getContextClassLoader().getResource(name);
            BufferedImage image = resource != null ? ImageIO.read(resource) : ImageIO.read(new File(name));
            if (image == null) {
                return Optional.absent();
            }
            BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            bgr.createGraphics().drawImage(image, 0, 0, null);
            IVideoPicture picture = IVideoPicture.make(type, image.getWidth(), image.getHeight());
            picture.getByteBuffer().put(((DataBufferByte) bgr.getRaster().getDataBuffer()).getData());
            return Optional.of(picture);
        } catch (IOException e) {
            return Optional.absent();
        }
    }
}
