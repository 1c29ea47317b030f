package se.datadosen.jalbum;

import java.awt.Dimension;
import java.util.Map;

/**
 * Stand-in for the photo-album host's interface of filters that change an image's size.
 * The host asks it for the output size before filtering.
 */
public interface ModifiesSize {
    Dimension getModifiedSize(Dimension d, Map params);
}
