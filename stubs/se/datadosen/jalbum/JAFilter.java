package se.datadosen.jalbum;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Stand-in for the photo-album host's filter interface, which can't be had here.
 * Only the members that XBorderFilter uses.
 */
public interface JAFilter {
    String getName();

    String getDescription();

    BufferedImage filter(BufferedImage in, Map params);
}
