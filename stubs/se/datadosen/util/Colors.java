package se.datadosen.util;

import java.awt.Color;

import javax.swing.text.html.StyleSheet;

/**
 * Stand-in for the photo-album host's colour helper. The parsing is handed on to the JDK's
 * StyleSheet, which reads HTML colour names and #rrggbb values.
 */
public class Colors {
    private static final StyleSheet styleSheet = new StyleSheet();

    /**
     * Parses an HTML-like colour name or #rrggbb value, in any case.
     *
     * @throws IllegalArgumentException where the text names no colour
     */
    public static Color getHTMLColor(String color) {
        Color c = styleSheet.stringToColor(color);
        if (c == null)
            throw new IllegalArgumentException("Not a colour: " + color);
        return c;
    }
}
