/*
 * Runs XBorderFilter through the same calls a host makes and checks the result pixel by pixel.
 * filter() sets bean properties from text through FilterExample.set, picture() makes a solid GREEN
 * input, and run() asks getModifiedSize before filter and fails when the two sizes differ. Probes
 * read colours with a tolerance of 2 per channel, mostly over the white background, so an alpha
 * blend can be read back as a grey or tinted value. The tests before the rules marker cover whole
 * features; the ones after it pin the arithmetic those features rest on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.jalbum.JAFilter;
import se.datadosen.jalbum.ModifiesSize;

/**
 * Runs XBorderFilter the way the host does: bean properties set by name from text, then
 * getModifiedSize and filter for every image on one instance.
 */
public class XBorderFilterTest {
    /**
     * Solid fill of every test picture, distinct from the frame, border, shadow and tile colours,
     * so a probe can tell picture pixels from added ones and see a border's blend onto the
     * picture.
     */
    static final Color GREEN = new Color(10, 200, 30);
    static final Color WHITE = Color.white;

    /**
     * JUnit creates a new temporary directory for each test and deletes it afterwards; tile() and
     * the background tests write their files here.
     */
    @TempDir
    File dir;

    /**
     * Creates a filter and sets its "name=value" settings through the example host.
     */
    static XBorderFilter filter(String... settings) throws Exception {
        XBorderFilter f = new XBorderFilter();
        for (String s : settings) {
            // Splits at the first '=' only, so a value may itself contain '='; a setting without
            // '=' makes indexOf give -1 and substring throw. The whole setting is the failure
            // message when the filter has no such property.
            int eq = s.indexOf('=');
            assertTrue(FilterExample.set(f, s.substring(0, eq), s.substring(eq + 1)), s);
        }
        return f;
    }

    static BufferedImage picture(int w, int h) {
        // TYPE_INT_RGB has no alpha channel, so the input is opaque and every transparent effect
        // shows either in the added area or as a blend onto green.
        BufferedImage in = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = in.createGraphics();
        g.setColor(GREEN);
        g.fillRect(0, 0, w, h);
        return in;
    }

    /**
     * Asks for the modified size, filters, and checks that the two sizes agree.
     */
    static BufferedImage run(XBorderFilter f, BufferedImage in) {
        // The size is asked for before filtering, with a fresh empty params map each time; the
        // assertEquals below fails whenever the reported size and the real output disagree.
        Dimension d = f.getModifiedSize(new Dimension(in.getWidth(), in.getHeight()), new HashMap());
        BufferedImage out = f.filter(in, new HashMap());
        assertEquals(d, new Dimension(out.getWidth(), out.getHeight()));
        return out;
    }

    static BufferedImage run(int w, int h, String... settings) throws Exception {
        return run(filter(settings), picture(w, h));
    }

    /**
     * Each channel within 2 of the expected value, for anti-aliasing and rounding.
     */
    static void assertColor(Color expected, BufferedImage img, int x, int y) {
        // Color(int) takes only the low 24 bits of getRGB's ARGB value, so alpha is never
        // compared.
        Color c = new Color(img.getRGB(x, y));
        String msg = "at " + x + "," + y + ": " + c;
        assertTrue(Math.abs(c.getRed() - expected.getRed()) <= 2, msg);
        assertTrue(Math.abs(c.getGreen() - expected.getGreen()) <= 2, msg);
        assertTrue(Math.abs(c.getBlue() - expected.getBlue()) <= 2, msg);
    }

    static Color gray(int v) {
        return new Color(v, v, v);
    }

    /* The jobs */

    @Test
    void loadAndList() throws Exception {
        // Loaded by name from the default package through its no-argument constructor, and it must
        // implement ModifiesSize so a caller can ask for its size.
        Object f = Class.forName("XBorderFilter").getDeclaredConstructor().newInstance();
        assertTrue(f instanceof ModifiesSize);
        assertEquals("eXtended Border filter", ((JAFilter) f).getName());
        assertEquals("Add a variety of borders to images", ((JAFilter) f).getDescription());
    }

    @Test
    void everySetterIsABeanPropertyReadBackByItsGetter() throws Exception {
        XBorderFilter f = new XBorderFilter();
        // Properties whose text and read-back differ: colours take HTML names or #rrggbb and read
        // back in java.awt.Color's toString form, and direction and drop names are normalised to
        // upper-case constants, such as northWest to NORTH_WEST.
        HashMap special = new HashMap();
        special.put("shCol", new String[] { "NAVY", "java.awt.Color[r=0,g=0,b=128]" });
        special.put("bgCol", new String[] { "#FFCC00", "java.awt.Color[r=255,g=204,b=0]" });
        special.put("shDir", new String[] { "northWest", "NORTH_WEST" });
        special.put("shDrop", new String[] { "hard", "HARD" });
        int count = 0;
        for (PropertyDescriptor pd : Introspector.getBeanInfo(XBorderFilter.class).getPropertyDescriptors()) {
            if (pd.getWriteMethod() == null)
                continue;
            assertNotNull(pd.getReadMethod(), pd.getName());
            String[] texts = (String[]) special.get(pd.getName());
            if (texts == null) {
                // Every other property gets text its type can parse: 7 for int, true for boolean,
                // 3,2 for the rest, and must read it back unchanged.
                String text = pd.getPropertyType() == int.class ? "7" : pd.getPropertyType() == boolean.class ? "true" : "3,2";
                texts = new String[] { text, text };
            }
            assertTrue(FilterExample.set(f, pd.getName(), texts[0]));
            assertEquals(texts[1], String.valueOf(pd.getReadMethod().invoke(f)), pd.getName());
            count++;
        }
        // Exactly 33 writable properties, each with a getter; adding or removing a setter changes
        // this count.
        assertEquals(33, count);
        // Anything else means SOUTH_EAST and SOFT:
        assertTrue(FilterExample.set(f, "shDir", "up"));
        assertTrue(FilterExample.set(f, "shDrop", "gentle"));
        assertEquals("SOUTH_EAST", f.getShDir());
        assertEquals("SOFT", f.getShDrop());
    }

    @Test
    void framesLieAroundThePicture() throws Exception {
        // Two frame parts per side, 3 and 2 wide, give 20+2*(3+2)=30 by 10+2*5=20. Red covers
        // columns 0 to 2, blue 3 and 4, and the picture starts at 5 and ends at 24,14.
        BufferedImage out = run(20, 10, "frWidth=3,2", "frCol=red,blue", "frTrans=0,50");
        assertEquals(30, out.getWidth());
        assertEquals(20, out.getHeight());
        assertColor(Color.red, out, 0, 7);
        assertColor(Color.red, out, 29, 7);
        assertColor(Color.red, out, 12, 0);
        // The inner part is blue at half transparency over the white background:
        assertColor(new Color(127, 127, 255), out, 4, 7);
        assertColor(new Color(127, 127, 255), out, 12, 4);
        assertColor(GREEN, out, 5, 5);
        assertColor(GREEN, out, 24, 14);
    }

    @Test
    void bordersLieOverThePictureEdge() throws Exception {
        // boTrans defaults to 50: black at half opacity over green. boMargin insets the border.
        BufferedImage out = run(40, 30, "boWidth=2", "boCol=black", "boMargin=3");
        assertEquals(40, out.getWidth());
        assertEquals(30, out.getHeight());
        assertColor(GREEN, out, 1, 15);
        // Margin 3 leaves columns 0 to 2 green, then the 2-wide border covers 3 and 4: black at
        // half opacity over (10,200,30) halves each channel to about (5,100,15).
        assertColor(new Color(5, 100, 15), out, 3, 15);
        assertColor(GREEN, out, 20, 15);
        // boClip rounds the corners and halves the opacity:
        out = run(40, 30, "boWidth=2", "boCol=black", "boTrans=0", "boClip=4");
        assertColor(new Color(5, 100, 15), out, 0, 15);
        assertTrue(new Color(out.getRGB(0, 0)).getGreen() > 150);
        assertColor(Color.black, run(40, 30, "boWidth=2", "boCol=black", "boTrans=0"), 0, 15);
    }

    @Test
    void dropShadowFallsOffBySoftness() throws Exception {
        // Width 4 southeast: rings of alpha 128, 64 and 0 outwards for NORM.
        BufferedImage out = run(20, 10, "shWidth=4", "shCol=black", "shDrop=NORM");
        assertEquals(24, out.getWidth());
        assertEquals(14, out.getHeight());
        assertColor(GREEN, out, 0, 0);
        assertColor(gray(127), out, 20, 5);
        assertColor(gray(191), out, 22, 5);
        assertColor(WHITE, out, 23, 5);
        assertColor(gray(127), out, 10, 10);
        // HARD is darker, SOFT lighter, an unknown name is SOFT:
        assertColor(gray(94), run(20, 10, "shWidth=4", "shCol=black", "shDrop=HARD"), 20, 5);
        assertColor(gray(165), run(20, 10, "shWidth=4", "shCol=black", "shDrop=SOFT"), 20, 5);
        assertColor(gray(165), run(20, 10, "shWidth=4", "shCol=black", "shDrop=steep"), 20, 5);
        // shTrans 50 halves the alpha:
        assertColor(gray(191), run(20, 10, "shWidth=4", "shCol=black", "shTrans=50"), 20, 5);
    }

    /**
     * An 8x8 tile: 4x4 squares, dark at top left and bottom right.
     */
    File tile() throws Exception {
        BufferedImage t = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setColor(Color.yellow);
        g.fillRect(0, 0, 8, 8);
        g.setColor(Color.blue);
        g.fillRect(0, 0, 4, 4);
        g.fillRect(4, 4, 4, 4);
        File file = new File(dir, "tile.png");
        ImageIO.write(t, "png", file);
        return file;
    }

    @Test
    void backgroundIsTiledUnderFramesAndShifted() throws Exception {
        // A fully transparent frame shows the background.
        String bg = "bgFile=" + tile().getPath();
        // frTrans 100 makes the 4-wide frame invisible, so the 8x8 tile shows from 0,0: its
        // 4-pixel squares alternate blue and yellow along each axis, and the picture starts at
        // 4,4.
        BufferedImage out = run(20, 10, "frWidth=4", "frTrans=100", bg);
        assertColor(Color.blue, out, 0, 0);
        assertColor(Color.yellow, out, 4, 0);
        assertColor(Color.blue, out, 8, 0);
        assertColor(Color.yellow, out, 0, 4);
        assertColor(GREEN, out, 4, 4);
        // The offsets shift where the tile is sampled: pixel (x,y) reads tile ((x+2) mod 8, (y+1)
        // mod 8). So x=1 reads column 3, blue, and x=2 reads column 4, yellow, while y=3 reads row
        // 4, which swaps the colours.
        out = run(20, 10, "frWidth=4", "frTrans=100", bg, "bgXOffset=2", "bgYOffset=1");
        assertColor(Color.blue, out, 1, 0);
        assertColor(Color.yellow, out, 2, 0);
        assertColor(Color.blue, out, 2, 3);
        assertColor(Color.yellow, out, 1, 3);
        // And under the shadow, where it fades out:
        out = run(20, 10, "shWidth=4", bg);
        assertColor(Color.blue, out, 23, 5);
    }

    @Test
    void roundedCornersClipPictureFrameAndShadow() throws Exception {
        // 48 = 40+2*4. clip 10 rounds the picture's corners, so its first pixel at 4,4 shows the
        // red frame; the unclipped run below keeps it green.
        BufferedImage out = run(40, 30, "frWidth=4", "frCol=red", "clip=10");
        assertEquals(48, out.getWidth());
        // The picture's corner is rounded off into the frame:
        assertTrue(new Color(out.getRGB(4, 4)).getRed() > 200);
        assertColor(GREEN, out, 24, 15);
        // The frame's edge is softened into the picture's first row:
        Color soft = new Color(out.getRGB(24, 4));
        assertTrue(soft.getGreen() < 190 && soft.getGreen() > 150, soft.toString());
        assertColor(GREEN, run(40, 30, "frWidth=4", "frCol=red"), 4, 4);
        // The shadow shows in the picture's rounded corner:
        out = run(40, 30, "clip=10", "shWidth=4", "shCol=black");
        assertColor(WHITE, out, 0, 0);
        assertColor(gray(127), out, 38, 29);
        assertColor(GREEN, run(40, 30, "shWidth=4", "shCol=black"), 38, 29);
    }

    /**
     * Exact ARGB equality per pixel, with no tolerance, unlike assertColor.
     */
    static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "at " + x + "," + y);
    }

    @Test
    void sizeReportEqualsFilterOutputForEveryImage() throws Exception {
        // Frames are 5+3=8 wide on each side except north, whose override gives 2+3=5, and the
        // northwest shadow adds 6 plus an x excess of 2. So 100x80 becomes 100+8+8+8=124 by
        // 80+5+8+6=99, and 60x90 becomes 84x109; the border adds nothing.
        String[] settings = { "frWidth=5,3", "frWidthN=2", "frCol=navy,yellow", "clip=6", "boWidth=3", "boClip=4", "shWidth=6", "shExX=2", "shDir=NW" };
        XBorderFilter f = filter(settings);
        // Each row holds input width and height, then expected output width and height. The third
        // repeats the first, so a filter that has already handled other sizes must still give the
        // same output.
        int[][] sizes = { { 100, 80, 124, 99 }, { 60, 90, 84, 109 }, { 100, 80, 124, 99 } };
        for (int i = 0; i < sizes.length; i++) {
            BufferedImage in = picture(sizes[i][0], sizes[i][1]);
            BufferedImage out;
            if (i == 1) {
                // The host may filter first and ask for the size more than once:
                out = f.filter(in, new HashMap());
                f.getModifiedSize(new Dimension(60, 90), new HashMap());
                assertEquals(new Dimension(84, 109), f.getModifiedSize(new Dimension(60, 90), new HashMap()));
            } else {
                out = run(f, in);
            }
            assertEquals(sizes[i][2], out.getWidth());
            assertEquals(sizes[i][3], out.getHeight());
            // A new filter with the same settings is the reference, so earlier images on the
            // shared filter must leave no trace in the pixels.
            assertSamePixels(filter(settings).filter(in, new HashMap()), out);
        }
    }

    @Test
    void cacheReusesEachKeyAndDropsTheLeastRecentlyUsed() throws Exception {
        // The shadow colour is read when a shadow is built: after it changes, a dark shadow
        // shows caches taken from the maps, a white one caches built afresh.
        XBorderFilter f = filter("shWidth=4", "shCol=black", "cacheMax=2");
        // Builds and caches black shadows for 20x10 and then 30x10; each probe is the first shadow
        // column, just right of the picture.
        assertColor(gray(127), run(f, picture(20, 10)), 20, 5);
        assertColor(gray(127), run(f, picture(30, 10)), 30, 5);
        f.setShCol("white");
        // Still dark: the 20x10 shadow comes from the cache and becomes the most recently used.
        assertColor(gray(127), run(f, picture(20, 10)), 20, 5);
        // A third key drops the 30x10 one, used less recently than the 20x10 one:
        assertColor(WHITE, run(f, picture(40, 10)), 40, 5);
        // 20x10 is still cached, dark, while 30x10 was dropped and is rebuilt in white.
        assertColor(gray(127), run(f, picture(20, 10)), 20, 5);
        assertColor(WHITE, run(f, picture(30, 10)), 30, 5);
        // After the background offset changes, the 20x10 shadow is built again in white, so the
        // offset is part of what selects a cached shadow.
        f.setBgXOffset(3);
        assertColor(WHITE, run(f, picture(20, 10)), 20, 5);
        // cacheMax 0 keeps nothing:
        f = filter("shWidth=4", "shCol=black", "cacheMax=0");
        run(f, picture(20, 10));
        f.setShCol("white");
        // White: not even the size just used was kept.
        assertColor(WHITE, run(f, picture(20, 10)), 20, 5);
    }

    /* The rules the jobs rest on */

    @Test
    void perSideOverridesAndTheirSums() throws Exception {
        // North 2,3 = 5; east 1,1 = 2 (a part beyond the general list adds nothing); south and
        // west 5,3 = 8.
        BufferedImage out = run(20, 10, "frWidth=5,3", "frWidthN=2", "frWidthE=1,1,4", "frCol=red,blue");
        // 20+8+2=30 wide and 10+5+8=23 high.
        assertEquals(30, out.getWidth());
        assertEquals(23, out.getHeight());
        assertColor(Color.red, out, 12, 0);
        assertColor(Color.blue, out, 12, 3);
        assertColor(GREEN, out, 12, 5);
        // The inner blue part lies next to the picture: column 28 on the east, whose 2 columns are
        // 28 and 29, and rows 15 to 17 on the south.
        assertColor(Color.blue, out, 28, 8);
        assertColor(GREEN, out, 27, 8);
        assertColor(GREEN, out, 8, 14);
        assertColor(Color.blue, out, 12, 16);
    }

    @Test
    void shadowSidesSwapByDirectionAndExcessIsCapped() throws Exception {
        // Width 4, excess 1: the picture sits after the excess, or after the width on the
        // side the shadow is cast away from.
        String[][] cases = { { "SE", "1", "1" }, { "sw", "4", "1" }, { "NorthWest", "4", "4" }, { "NORTH_EAST", "1", "4" }, { "left", "1", "1" } };
        for (String[] c : cases) {
            BufferedImage out = run(20, 10, "shWidth=4", "shExX=1", "shExY=1", "shCol=black", "shDir=" + c[0]);
            assertEquals(25, out.getWidth());
            assertEquals(15, out.getHeight());
            int x = Integer.parseInt(c[1]), y = Integer.parseInt(c[2]);
            assertColor(GREEN, out, x, y);
            // The pixels left of and above the probe are not picture, so the probe is the
            // picture's exact corner.
            assertTrue(out.getRGB(x - 1, y) != GREEN.getRGB() && out.getRGB(x, y - 1) != GREEN.getRGB(), c[0]);
        }
        // An excess of 5 on a width of 2 counts as 2:
        BufferedImage out = run(20, 10, "shWidthX=2", "shWidthY=0", "shExX=5");
        assertEquals(24, out.getWidth());
        assertEquals(10, out.getHeight());
        assertColor(GREEN, out, 2, 0);
        assertColor(GREEN, out, 21, 0);
    }

    @Test
    void colourAndTransparencyPaddingForBlending() throws Exception {
        // One part per four columns. Part 0 fades from red into blue, part 1 has neither a
        // colour nor a transparency of its own and repeats blue at 50.
        BufferedImage out = run(20, 10, "frWidth=4,4", "frCol=red,blue", "frTrans=0,50", "frBlend=true");
        // The output is 28x18 and row 13 passes through the picture's rows, so columns 0 to 7 are
        // the west frame, with part 0 in columns 0 to 3.
        for (int x = 1; x < 4; x++)
            assertTrue(new Color(out.getRGB(x, 13)).getRed() < new Color(out.getRGB(x - 1, 13)).getRed());
        // Blue at alpha 128 over white gives (127,127,255) across part 1.
        assertColor(new Color(127, 127, 255), out, 5, 13);
        assertColor(new Color(127, 127, 255), out, 7, 13);
        // Without blending, a missing colour repeats the last one:
        out = run(20, 10, "frWidth=4,4", "frCol=red");
        assertColor(Color.red, out, 1, 13);
        assertColor(Color.red, out, 6, 13);
    }

    @Test
    void transparencyToAlphaIsClamped() throws Exception {
        // 150 acts as 100, so the white background shows; -50 acts as 0, solid black.
        assertColor(WHITE, run(20, 10, "frWidth=2", "frCol=black", "frTrans=150"), 0, 5);
        assertColor(Color.black, run(20, 10, "frWidth=2", "frCol=black", "frTrans=-50"), 0, 5);
        assertColor(WHITE, run(20, 10, "shWidth=4", "shCol=black", "shTrans=150"), 20, 5);
        // boTrans 100 hides the border entirely, leaving the picture green.
        assertColor(GREEN, run(20, 10, "boWidth=2", "boCol=black", "boTrans=100"), 0, 5);
    }

    @Test
    void backgroundFileThenUrlElseBgColTile() throws Exception {
        // bgFile also takes a file URI.
        BufferedImage out = run(20, 10, "frWidth=4", "frTrans=100", "bgFile=" + tile().toURI());
        assertColor(Color.blue, out, 0, 0);
        assertColor(Color.yellow, out, 4, 0);
        // The file does not exist, so a tile filled with bgCol navy shows at every frame pixel.
        out = run(20, 10, "frWidth=4", "frTrans=100", "bgFile=" + new File(dir, "none.png"), "bgCol=navy");
        assertColor(new Color(0, 0, 128), out, 0, 0);
        assertColor(new Color(0, 0, 128), out, 4, 0);
        // A file or URL that no image reader supports also gives the tile:
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        // The plain path and its URI form both fall back to the bgCol tile in the same way.
        for (Object bgFile : new Object[] { text, text.toURI() }) {
            out = run(20, 10, "frWidth=4", "frTrans=100", "bgFile=" + bgFile, "bgCol=navy");
            assertColor(new Color(0, 0, 128), out, 0, 0);
        }
    }
}
