// Replaces Xuggler's IPixelFormat: the one pixel type that the project uses.
package com.xuggle.xuggler;

public class IPixelFormat {

    public enum Type { BGR24 }
}
