import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import se.datadosen.jalbum.JAFilter;
import se.datadosen.jalbum.ModifiesSize;
import se.datadosen.util.Colors;

/**
 * Filter that adds borders, frames, a drop shadow and a tiled background to images.
 *      <br>
 *      cacheMax determines the total number of cache elements, each one holding
 *      a (width,height,bgXOffset,bgYOffset) combination as its key.
 */
public class XBorderFilter implements JAFilter, ModifiesSize {
    int counter = 0;

    @Override
    public String getName() {
        return "eXtended Border filter";
    }

    @Override
    public String getDescription() {
        return "Add a variety of borders to images";
    }

    @Override
    public Dimension getModifiedSize(Dimension d, Map params) {
        /* Init used borders and margins, once for the instance as in filter: */
        if (!paramsInterpreted)
            interpretParams();

        // Example: a 100×80 image with frame "5,3" on all sides, shadow width 6 and excess 2 gives
        // 100 + 8 + 8 + 6 + 2 = 124 wide.
        int ret_w = d.width + frameWidthSumE + frameWidthSumW + shadowWidthX + shadowExcessX;
        int ret_h = d.height + frameWidthSumN + frameWidthSumS + shadowWidthY + shadowExcessY;

        return new Dimension(ret_w, ret_h);
    }

    /*
     * Parameter methods 
     */
    /**
     * This method can be used to set the entire borderWidth strings
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   borderWidths A string containing comma-separated integer array
     * @see #getBoWidth()
     * @exclude 
     */
    public void setBoWidth(String borderWidths) {
        this.borderWidths = borderWidths;
    }

    /**
     * This method can be used to set the N-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   borderWidthsN A string containing comma-separated integer array
     * @see #getBoWidthN()
     */
    public void setBoWidthN(String borderWidthsN) {
        this.borderWidthsN = borderWidthsN;
    }

    /**
     * This method can be used to set the E-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   borderWidthsE A string containing comma-separated integer array
     * @see #getBoWidthE()
     */
    public void setBoWidthE(String borderWidthsE) {
        this.borderWidthsE = borderWidthsE;
    }

    /**
     * This method can be used to set the S-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   borderWidthsS A string containing comma-separated integer array
     * @see #getBoWidthS()
     */
    public void setBoWidthS(String borderWidthsS) {
        this.borderWidthsS = borderWidthsS;
    }

    /**
     * This method can be used to set the W-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   borderWidthsW A string containing comma-separated integer array
     * @see #getBoWidthW()
     */
    public void setBoWidthW(String borderWidthsW) {
        this.borderWidthsW = borderWidthsW;
    }

    /**
     * This method can be used to set the border transparency
     * <br>
     * This string should consist of comma-separated integer values.
     * <p>
     * @param   borderTranss A string containing comma-separated integer array
     * @see #getBoTrans()
     */
    public void setBoTrans(String borderTranss) {
        this.borderTranss = borderTranss;
    }

    /**
     * This method can be used to set the entire border color string
     * <br>
     * This string should consist of comma-separated HTML like color values (case insensitive).
     * <p>
     * @param   borderColors An (i)HTML style color definition string
     * @see #getBoCol()
     */
    public void setBoCol(String borderColors) {
        this.borderColors = borderColors;
    }

    /**
     * This method can be used to enable border colour blending.
     *
     * @param   borderBlend 'true' or 'false'
     * @see #getBoBlend()
     */
    public void setBoBlend(boolean borderBlend) {
        this.borderBlend = borderBlend;
    }

    /**
     * This method can be used to set the border margins
     * <br>
     * The container default margin is zero.
     * <p>
     * @param   borderMargin An integer value
     * @see #getBoMargin()
     */
    public void setBoMargin(int borderMargin) {
        this.borderMargin = borderMargin;
    }

    /**
     * This method can be used to set the border clipping
     * <br>
     * <i>Note: Large clipping values can be slow.
     * <p>
     * @param   borderClip An integer value
     * @see #getBoClip()
     */
    public void setBoClip(int borderClip) {
        this.borderClip = borderClip;
    }

    /**
     * This method can be used to set the entire frame width string
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameWidths A string containing comma-separated integer array
     * @see #getFrWidth()
     */
    public void setFrWidth(String frameWidths) {
        this.frameWidths = frameWidths;
    }

    /**
     * This method can be used to set the N-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameWidthsN A string containing comma-separated integer array
     * @see #getFrWidthN()
     */
    public void setFrWidthN(String frameWidthsN) {
        this.frameWidthsN = frameWidthsN;
    }

    /**
     * This method can be used to set the E-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameWidthsE A string containing comma-separated integer array
     * @see #getFrWidthE()
     */
    public void setFrWidthE(String frameWidthsE) {
        this.frameWidthsE = frameWidthsE;
    }

    /**
     * This method can be used to set the S-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameWidthsS A string containing comma-separated integer array
     * @see #getFrWidthS()
     */
    public void setFrWidthS(String frameWidthsS) {
        this.frameWidthsS = frameWidthsS;
    }

    /**
     * This method can be used to set the W-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameWidthsW A string containing comma-separated integer array
     * @see #getFrWidthW()
     */
    public void setFrWidthW(String frameWidthsW) {
        this.frameWidthsW = frameWidthsW;
    }

    /**
     * This method can be used to set the frame transparency
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @param   frameTranss A string containing comma-separated integer array
     * @see #getFrTrans()
     */
    public void setFrTrans(String frameTranss) {
        this.frameTranss = frameTranss;
    }

    /**
     * This method can be used to set the entire frame color string
     * <br>
     * This string should consist of comma-separated HTML like color values (case insensitive).
     * <p>
     * @param   frameColors An (i)HTML style color definition string
     * @see #getFrCol()
     */
    public void setFrCol(String frameColors) {
        this.frameColors = frameColors;
    }

    /**
     * This method can be used to enable frame colour blending.
     *
     * @param   frameBlend 'true' or 'false'
     * @see #getFrBlend()
     */
    public void setFrBlend(boolean frameBlend) {
        this.frameBlend = frameBlend;
    }

    /**
     * This method can be used to set the shadow width
     * <br>
     * This value presets both X and Y shadows.
     * <p>
     * @param   shadowWidth A number
     * @see #getShWidth()
     */
    public void setShWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    /**
     * This method can be used to set the shadow X-width
     * <br>
     * <p>
     * @param   shadowWidthX A number
     * @see #getShWidthX()
     */
    public void setShWidthX(int shadowWidthX) {
        this.shadowWidthX = shadowWidthX;
    }

    /**
     * This method can be used to set the shadow Y-width
     * <br>
     * <p>
     * @param   shadowWidthY A number
     * @see #getShWidthY()
     */
    public void setShWidthY(int shadowWidthY) {
        this.shadowWidthY = shadowWidthY;
    }

    /**
     * This method can be used to set the excess shadow X-width
     * <br>
     * The X-excess shadow area should be drawn towards the opposite site of the shadow direction.
     * <p>
     * @param   shadowExcessX A number
     * @see #getShExX()
     */
    public void setShExX(int shadowExcessX) {
        this.shadowExcessX = shadowExcessX;
    }

    /**
     * This method can be used to set the excess shadow Y-witdh
     * <br>
     * <p>
     * @param   shadowExcessY A number
     * @see #getShExY()
     */
    public void setShExY(int shadowExcessY) {
        this.shadowExcessY = shadowExcessY;
    }

    /**
     * This method can be used to set the shadow color
     * <br>
     * The shadow gets blended with the background.
     * <br>
     * This string should consist of one HTML like color value (case insensitive).
     * <p>
     * @param   color An (i)HTML style color definition string
     * @see #getShCol()
     */
    public void setShCol(String color) {
        // The colour is parsed immediately, whereas width, colour and transparency lists are
        // parsed only when the filter runs.
        shadowColor = Colors.getHTMLColor(color);
    }

    /**
     * This method can be used to set the shadow transparency
     * <br>
     * <p>
     * @param   shadowTrans A percentage between 0 and 100
     * @see #getShTrans()
     */
    public void setShTrans(int shadowTrans) {
        this.shadowTrans = shadowTrans;
    }

    /**
     * This method can be used to set the shadow direction
     * <br>
     * This string should be choosen from NE,SE,SW,NW or the combos listed in setShDir()
     * <p>
     * @param   direction A string
     * @see #getShDir()
     */
    public void setShDir(String direction) {
        // Any unrecognised text, including SOUTH_EAST and SE, selects SOUTH_EAST. Matching ignores
        // case.
        shadowDir = SOUTH_EAST;
        if (direction.equalsIgnoreCase("SOUTH_WEST"))
            shadowDir = SOUTH_WEST;
        if (direction.equalsIgnoreCase("SOUTHWEST"))
            shadowDir = SOUTH_WEST;
        if (direction.equalsIgnoreCase("SW"))
            shadowDir = SOUTH_WEST;
        if (direction.equalsIgnoreCase("NORTH_WEST"))
            shadowDir = NORTH_WEST;
        if (direction.equalsIgnoreCase("NORTHWEST"))
            shadowDir = NORTH_WEST;
        if (direction.equalsIgnoreCase("NW"))
            shadowDir = NORTH_WEST;
        if (direction.equalsIgnoreCase("NORTH_EAST"))
            shadowDir = NORTH_EAST;
        if (direction.equalsIgnoreCase("NORTHEAST"))
            shadowDir = NORTH_EAST;
        if (direction.equalsIgnoreCase("NE"))
            shadowDir = NORTH_EAST;
    }

    /**
     * This method can be used to set the shadow dropness
     * <br>
     * This string should be choosen from SOFT, NORM or HARD
     * <p>
     * @param   drop A string
     * @see #getShDrop()
     */
    public void setShDrop(String drop) {
        // Unrecognised text selects SOFT, although the field itself starts as NORM.
        shadowDrop = DROP_SOFT;
        if (drop.equalsIgnoreCase("SOFT"))
            shadowDrop = DROP_SOFT;
        if (drop.equalsIgnoreCase("NORM"))
            shadowDrop = DROP_NORM;
        if (drop.equalsIgnoreCase("HARD"))
            shadowDrop = DROP_HARD;
    }

    /**
     * This method can be used to set the background filename
     * <br>
     * This string should be the file name or URL of an image which can be tiled. 
     * @param   bgFile An image filename
     * @see #getBgFile()
     */
    public void setBgFile(String bgFile) {
        this.bgFile = bgFile;
    }

    /**
     * This method can be used to set the (x-)background offset.
     * <p>
     * @param   bgXOffset The amount of horizontal offset in pixels
     * @see #getBgXOffset()
     */
    public void setBgXOffset(int bgXOffset) {
        this.bgXOffset = bgXOffset;
    }

    /**
     * This method can be used to set the (y-)background offset.
     * <p>
     * @param   bgYOffset The amount of vertical offset in pixels
     * @see #getBgYOffset()
     */
    public void setBgYOffset(int bgYOffset) {
        this.bgYOffset = bgYOffset;
    }

    /**
     * This method can be used to set the default background colour.
     * <br>
     * This string should consist of one HTML like color value (case insensitive).
     * <p>
     * @param   color An (i)HTML style color definition string
     * @see #getBgCol()
     */
    public void setBgCol(String color) {
        // bgColor is used only for the fallback tile when no background image can be read.
        bgColor = Colors.getHTMLColor(color);
    }

    /**
     * This method can be used to enable round borders.
     * <br>
     * Clip sets the frame radius. Frame cliping should be equal or grater then border clipping.
     * <br>
     * <i>Note: Large values can be slow.
     * <p><br>
     *
     * @param   clip number between 0 and 20ish
     * @see #getClip()
     */
    public void setClip(int clip) {
        // clip sets the arc of the image's clip, the frame's base radius and part of the shadow
        // radius. 0 disables rounding and the frame blur.
        this.clip = clip;
    }

    /**
     * This method can be used to set the maximum number of cache elements.
     *
     * @param   cacheMax number of cache elements, 0 disables the cache
     * @see #getCacheMax()
     */
    public void setCacheMax(int cacheMax) {
        // With 0, caches are still built per image but nothing is recorded in the maps.
        this.cacheMax = cacheMax;
    }
    /*
     *  Getters
     */
    /**
     * This method can be used to get the entire borderWidth strings
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoWidth(String)
     * @exclude 
     */
    public String getBoWidth() {
        return borderWidths;
    }

    /**
     * This method can be used to get the N-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoWidthN(String)
     */
    public String getBoWidthN() {
        return borderWidthsN;
    }

    /**
     * This method can be used to get the E-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoWidthE(String)
     */
    public String getBoWidthE() {
        return borderWidthsE;
    }

    /**
     * This method can be used to get the S-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoWidthS(String)
     */
    public String getBoWidthS() {
        return borderWidthsS;
    }

    /**
     * This method can be used to get the W-border width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoWidthW(String)
     */
    public String getBoWidthW() {
        return borderWidthsW;
    }

    /**
     * This method can be used to get the border transparency
     * <br>
     * This string should consist of comma-separated integer values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setBoTrans(String)
     */
    public String getBoTrans() {
        return borderTranss;
    }

    /**
     * This method can be used to get the entire border color string
     * <br>
     * This string should consist of comma-separated HTML like color values.
     * <p>
     * @return   A string containing comma-separated color values
     * @see #setBoCol(String)
     */
    public String getBoCol() {
        return borderColors;
    }

    /**
     * This method can be used to get the border blending state
     *
     * @return   true or false
     * @see #setBoBlend(boolean)
     */
    public boolean getBoBlend() {
        return borderBlend;
    }

    /**
     * This method can be used to get the border margins
     * <br>
     * The container default margin is zero.
     * <p>
     * @return   An integer value
     * @see #setBoMargin(int)
     */
    public int getBoMargin() {
        return borderMargin;
    }

    /**
     * This method can be used to get the border clipping
     * <br>
     * <i>Note: Large clipping values can be slow.
     * <p>
     * @return   An integer value
     * @see #setBoClip(int)
     */
    public int getBoClip() {
        return borderClip;
    }

    /**
     * This method can be used to get the entire frame width string
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrWidth(String)
     */
    public String getFrWidth() {
        return frameWidths;
    }

    /**
     * This method can be used to get the N-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrWidthN(String)
     */
    public String getFrWidthN() {
        return frameWidthsN;
    }

    /**
     * This method can be used to get the E-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrWidthE(String)
     */
    public String getFrWidthE() {
        return frameWidthsE;
    }

    /**
     * This method can be used to get the S-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrWidthS(String)
     */
    public String getFrWidthS() {
        return frameWidthsS;
    }

    /**
     * This method can be used to get the W-frame width
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrWidthW(String)
     */
    public String getFrWidthW() {
        return frameWidthsW;
    }

    /**
     * This method can be used to get the frame transparency
     * <br>
     * This string should consist of comma-separated integer array values.
     * <p>
     * @return   A string containing comma-separated integer array
     * @see #setFrTrans(String)
     */
    public String getFrTrans() {
        return frameTranss;
    }

    /**
     * This method can be used to get the entire frame color string
     * <br>
     * This string should consist of comma-separated HTML like color values.
     * <p>
     * @return   A string containing comma-separated color values
     * @see #setFrCol(String)
     */
    public String getFrCol() {
        return frameColors;
    }

    /**
     * This method can be used to get the frame colour blending state
     *
     * @return   true or false
     * @see #setFrBlend(boolean)
     */
    public boolean getFrBlend() {
        return frameBlend;
    }

    /**
     * This method can be used to get the shadow width
     * <br>
     * This value presets both X and Y shadows.
     * <p>
     * @return   A number
     * @see #setShWidth(int)
     */
    public int getShWidth() {
        return shadowWidth;
    }

    /**
     * This method can be used to get the shadow X-width
     * <br>
     * <p>
     * @return   A number
     * @see #setShWidthX(int)
     */
    public int getShWidthX() {
        // Returns shadowWidthX. After a westward direction has been applied, this holds the
        // swapped excess value.
        return shadowWidthX;
    }

    /**
     * This method can be used to get the shadow Y-width
     * <br>
     * <p>
     * @return   A number
     * @see #setShWidthY(int)
     */
    public int getShWidthY() {
        return shadowWidthY;
    }

    /**
     * This method can be used to get the excess shadow X-width
     * <br>
     * The X-excess shadow area should be drawn towards the opposite site of the shadow direction.
     * <p>
     * @return   A number
     * @see #setShExX(int)
     */
    public int getShExX() {
        return shadowExcessX;
    }

    /**
     * This method can be used to get the excess shadow Y-witdh
     * <br>
     * The Y-excess shadow area should be drawn towards the opposite site of the shadow direction.
     * <p>
     * @return   A number
     * @see #setShExY(int)
     */
    public int getShExY() {
        return shadowExcessY;
    }

    /**
     * This method can be used to get the shadow color
     * <br>
     * The shadow gets blended with the background.
     * <p>
     * @return   The string form of the shadow color
     * @see #setShCol(String)
     */
    public String getShCol() {
        // Returns Color.toString(), e.g. java.awt.Color[r=128,g=128,b=128] for the default gray.
        return shadowColor.toString();
    }

    /**
     * This method can be used to get the shadow transparency
     * <br>
     * <p>
     * @return   A percentage between 0 and 100
     * @see #setShTrans(int)
     */
    public int getShTrans() {
        return shadowTrans;
    }

    /**
     * This method can be used to get the shadow direction
     * <br>
     * The result is one of SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST.
     * <p>
     * @return   A string
     * @see #setShDir(String)
     */
    public String getShDir() {
        if (shadowDir == SOUTH_WEST)
            return "SOUTH_WEST";
        if (shadowDir == NORTH_WEST)
            return "NORTH_WEST";
        if (shadowDir == NORTH_EAST)
            return "NORTH_EAST";
        return "SOUTH_EAST";
    }

    /**
     * This method can be used to get the shadow dropness
     * <br>
     * The result is one of SOFT, NORM or HARD.
     * <p>
     * @return   A string
     * @see #setShDrop(String)
     */
    public String getShDrop() {
        if (shadowDrop == DROP_NORM)
            return "NORM";
        if (shadowDrop == DROP_HARD)
            return "HARD";
        return "SOFT";
    }

    /**
     * This method can be used to get the background filename
     * <br>
     * This string should be the file name or URL of an image which can be tiled. 
     * @return   An image filename
     * @see #setBgFile(String)
     */
    public String getBgFile() {
        return bgFile;
    }

    /**
     * This method can be used to get the (x-)background offset.
     * @return   The amount of horizontal offset in pixels
     * @see #setBgXOffset(int)
     */
    public int getBgXOffset() {
        return bgXOffset;
    }

    /**
     * This method can be used to get the (y-)background offset.
     * @return   The amount of vertical offset in pixels
     * @see #setBgYOffset(int)
     */
    public int getBgYOffset() {
        return bgYOffset;
    }

    /**
     * This method can be used to get the default background colour.
     * @return   The string form of the background color
     * @see #setBgCol(String)
     */
    public String getBgCol() {
        return bgColor.toString();
    }

    /**
     * This method can be used to retrieve the frame clipping.
     * <br>
     * Clipping sets the frame radius. Frame cliping should be equal or grater then border clipping.
     * <br>
     * <i>Note: Large values can be slow.
     * <br><br>
     * @return   number between 0 and 20ish
     * @see #setClip(int)
     */
    public int getClip() {
        return clip;
    }

    /**
     * This method can be used to retrieve the maximum number of cache elements.
     *
     * @return   Number of cache elements, 0 means no cache
     * @see #setCacheMax(int)
     */
    public int getCacheMax() {
        return cacheMax;
    }

    /*
     * The filter functions
     */
    /**
     * Paints background, shadow, the (clipped) image, frame and border into a new image.
     * <p>
     * @param   in the source image
     * @param   params not used
     * @return  Result as a <code>BufferedImage</code>
     */
    public BufferedImage filter(BufferedImage in, Map params) {
        // Parameters are parsed on the first getModifiedSize or filter call only. Setter calls made
        // afterwards do not affect later images from this instance.
        if (!paramsInterpreted)
            interpretParams();

        // The caches for this image size are taken from the cache maps or built before painting,
        // and they then match the output size computed below.
        refreshCache(in.getWidth(), in.getHeight());
        /* At this point, we already have the correct backgroundCache, borderCache and the entire frameCache
         * in matching sizes:
         */

        int out_w = in.getWidth() + frameWidthSumE + frameWidthSumW + shadowWidthX + shadowExcessX;
        int out_h = in.getHeight() + frameWidthSumN + frameWidthSumS + shadowWidthY + shadowExcessY;

        // The image sits after the west frame and the west or north shadow excess. The frame cache
        // is translated by the excess alone because it already includes the frame widths.
        int offset_x = frameWidthSumW + shadowExcessX;
        int offset_y = frameWidthSumN + shadowExcessY;

        // The output has no alpha channel. Transparent parts of the shadow, frame and border
        // caches show the tiled background through them.
        BufferedImage out = new BufferedImage(out_w, out_h, BufferedImage.TYPE_INT_RGB);
        Graphics2D outG = out.createGraphics();
        outG.setComposite(AlphaComposite.SrcOver);

        /* At first, we paint the background cache.
         */
        outG.drawRenderedImage(backgroundCache, AffineTransform.getTranslateInstance(0, 0));

        /* The shadow occurs between the current back- and fronground.
         * It should only be painted if options are available.
         */
        if (shadowParts > 0)
            outG.drawRenderedImage(shadowCache, AffineTransform.getTranslateInstance(0, 0));

        /* Now add the submitted image, clipped to a rounded rectangle: */
        outG.setClip(new RoundRectangle2D.Double(offset_x, offset_y, in.getWidth(), in.getHeight(), clip, clip));
        // With clip 0 the rounded clip is a plain rectangle and the whole image is drawn.
        outG.drawRenderedImage(in, AffineTransform.getTranslateInstance(offset_x, offset_y));
        // Reset the clip:
        outG.setClip(new Rectangle(0, 0, out_w, out_h));

        /* Paint the frame before the border cache, so the border lies on top.
         */
        if (frameParts > 0)
            outG.drawRenderedImage(frameCache, AffineTransform.getTranslateInstance(shadowExcessX, shadowExcessY));

        /* Finally, we paint the border cache.
         */
        if (borderParts > 0)
            outG.drawRenderedImage(borderCache, AffineTransform.getTranslateInstance(offset_x, offset_y));

        return out;
    }

    /**************************************************************************************************
     * file-local methods
     **************************************************************************************************/
    /**
     * Takes the caches for the given image size from the LRU cache maps, or creates all of them
     * and records them there.
     *
     * @param w Width of the source image
     * @param h Height of the source image
     */
    private void refreshCache(int w, int h) {
        // Increment the LRU priority
        lru++;
        lastCacheW = w;
        lastCacheH = h;
        // Cache key, e.g. "640,480,0,0". Images of the same size with the same background offsets
        // share a key.
        String id = "" + w + "," + h + "," + bgXOffset + "," + bgYOffset; // Identifier

        // A key already held reuses its caches and becomes the most recently used:
        if (keyMap.containsKey(id)) {
            lruMap.remove(keyMap.put(id, Integer.valueOf(lru)));
            lruMap.put(Integer.valueOf(lru), id);
            backgroundCache = (BufferedImage) backgroundCacheMap.get(id);
            shadowCache = (BufferedImage) shadowCacheMap.get(id);
            frameCache = (BufferedImage) frameCacheMap.get(id);
            borderCache = (BufferedImage) borderCacheMap.get(id);
            return;
        }

        // Caches are built even when the cache is disabled, because filter paints from these
        // fields.
        createBGCache(w, h);
        createShadowCache(w, h);
        createFrameCache(w, h);
        createBorderCache(w, h);
        // Shortcut for disabled cache:
        if (cacheMax == 0)
            return;

        // Check if there are too many elements:
        if (keyMap.size() == cacheMax) {
            // LRU counters only grow, so the smallest key in sorted order belongs to the oldest
            // entry, which is evicted from every map.
            Integer lowestPriority = (Integer) new TreeSet(lruMap.keySet()).first();
            String lowestKey = (String) lruMap.get(lowestPriority);
            keyMap.remove(lowestKey);
            lruMap.remove(lowestPriority);
            backgroundCacheMap.remove(lowestKey);
            shadowCacheMap.remove(lowestKey);
            frameCacheMap.remove(lowestKey);
            borderCacheMap.remove(lowestKey);
        }

        // Add new data:
        keyMap.put(id, new Integer(lru));
        lruMap.put(new Integer(lru), id);
        backgroundCacheMap.put(id, backgroundCache);
        shadowCacheMap.put(id, shadowCache);
        frameCacheMap.put(id, frameCache);
        borderCacheMap.put(id, borderCache);
    }

    /**
     *  Creates the background, stored in backgroundCache.
     *  Uses bgXOffset, bgYOffset, the background tile and the modified image size.
     *  
     * @param w Image Width 
     * @param h Image Height 
     */
    private void createBGCache(int w, int h) {

        // The target size:
        int cache_w = w + frameWidthSumE + frameWidthSumW + shadowWidthX + shadowExcessX;
        int cache_h = h + frameWidthSumN + frameWidthSumS + shadowWidthY + shadowExcessY;

        backgroundCache = new BufferedImage(cache_w, cache_h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = backgroundCache.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Src writes tile pixels as they are instead of blending them.
        g.setComposite(AlphaComposite.Src);

        /*
         *  Tile the background pattern over the whole cache.
         */
        int pw = backgroundFragment.getWidth();
        int ph = backgroundFragment.getHeight();
        // Tiles start at minus the offset, so the offset shifts the pattern left and up. One extra
        // tile covers the shift. Example: width 250, tile 100 and offset 30 give tiles at -30, 70
        // and 170, which cover up to 270.
        for (int i = 0; i <= (backgroundCache.getWidth() + bgXOffset) / pw; i++)
            for (int j = 0; j <= (backgroundCache.getHeight() + bgYOffset) / ph; j++)
                g.drawRenderedImage(backgroundFragment, AffineTransform.getTranslateInstance(i * pw - bgXOffset, j * ph - bgYOffset));
    }

    /**
     *  Creates the shadow, stored in shadowCache.
     *  Uses the shadow settings, clip and the modified image size.
     *  @param w Image Width 
     *  @param h Image Height 
     */
    private void createShadowCache(int w, int h) {

        // Define the used size
        int sw = w + frameWidthSumE + frameWidthSumW + shadowWidthX + shadowExcessX; // Shadow width
        int sh = h + frameWidthSumN + frameWidthSumS + shadowWidthY + shadowExcessY; // Shadow height
        // s is the widest of the four shadow extents and sets the number of rings. With s 0 the
        // loop is skipped and the fill is painted with alpha 0.
        int s = max(shadowWidthX, shadowWidthY);
        s = max(shadowExcessX, s);
        s = max(shadowExcessY, s);

        // If clipping, clip caches as well:
        int cl = clip + s;
        if (clip > 0)
            cl += frameWidthSum;

        // ARGB keeps untouched areas transparent, so the background shows through around the
        // shadow.
        shadowCache = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shadowCache.createGraphics();
        g.setStroke(new BasicStroke(2));
        // Src makes each ring and the final fill replace the pixels under the 2-pixel stroke
        // instead of stacking on them, so the alpha ramp stays as computed.
        g.setComposite(AlphaComposite.Src);

        g.setColor(shadowColor);

        // 2 = "soft"	(1.5)
        // 3 = "normal" (1.0)
        // 4 = "hard"	(2/3)
        float exponent = 0;
        // Exponents of the alpha ramp: hard 2/3, normal 1, soft 1.5.
        switch (shadowDrop) {
            case DROP_HARD:
                exponent = 2f / 3;
                break;
            case DROP_NORM:
                exponent = 1f;
                break;
            case DROP_SOFT:
                exponent = 3f / 2;
                break;
        }

        // Shadow transparency as a percentage maps to alpha: 0 gives 255, 50 gives 128 (255 -
        // 127), 100 gives 0. clamp maps percentages outside 0..100 into 0..255.
        int alpha = 0, base_s = 255 - 255 * shadowTrans / 100; // Base shadow alpha
        base_s = clamp(base_s);
        int ring;
        // Draws s rings from the outer edge inwards. Each ring uses the alpha computed in the
        // previous pass, so the outermost ring has alpha 0. Example with base_s 255, s 4 and
        // exponent 1: the rings get 0, 0, 64 and 128, and the fill gets 191. The fill therefore
        // reaches base_s * ((s - 1) / s)^exponent, never the full base_s.
        for (ring = 0; ring < s; ring++) {
            g.setColor(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), alpha));
            g.drawRoundRect(ring, ring, sw - 2 * ring, sh - 2 * ring, cl, cl);
            // Power-curve alpha ramp, used for the next ring inwards:
            alpha = Math.round((float) (base_s * Math.pow(1f * ring / s, exponent)));
            if (cl > 0)
                cl--;
        }
        // Fill the area:
        g.drawRoundRect(ring, ring, sw - 2 * ring, sh - 2 * ring, cl, cl);
        g.setColor(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), alpha));
        g.fillRoundRect(ring, ring, sw - 2 * ring, sh - 2 * ring, cl, cl);
    }

    /**
     *  Creates the frame, stored in frameCache.
     *  Uses the frame settings, blend, clip and the modified image size.
     *  
     *  @param w Image Width 
     *  @param h Image Height 
     */
    private void createFrameCache(int w, int h) {
        int w2 = w + frameWidthSumW + frameWidthSumE; // The total width
        int h2 = h + frameWidthSumN + frameWidthSumS; // The total height

        int cl = clip;
        float rcl = 0;
        float drcl = 0;
        // The frame cache covers the image plus the frame sums but not the shadow.
        BufferedImage source = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
        BufferedImage target = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

        // Starts from fully transparent pixels, because new ARGB content is drawn with Src
        // afterwards.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
        g.fillRect(0, 0, w2, h2);
        g.setStroke(new BasicStroke(2));
        g.setComposite(AlphaComposite.Src);

        if (cl > 0) {
            cl += min(frameWidthSumN, min(frameWidthSumE, min(frameWidthSumS, frameWidthSumW)));
            // The radius shrinks by min/max per drawn line. Example: all sides 8 and clip 10 give
            // a start radius of 18 and a step of 1. After the 8 lines the radius is back at 10,
            // which matches the image's rounded clip. Uneven sides (min 4, max 8) give a step of
            // 0.5.
            drcl = 1f * min(frameWidthSumN, min(frameWidthSumE, min(frameWidthSumS, frameWidthSumW))) / max(frameWidthSumN, max(frameWidthSumE, max(frameWidthSumS, frameWidthSumW)));
            rcl = cl;
        }

        // Offsets of the current part from the outer edge:
        int offN = 0, offE = 0, offS = 0, offW = 0;
        shadowClip = 0;

        for (int i = 0; i < frameParts; i++) {
            int widthN = ((Integer) frameWidthN.get(i)).intValue();
            int widthE = ((Integer) frameWidthE.get(i)).intValue();
            int widthS = ((Integer) frameWidthS.get(i)).intValue();
            int widthW = ((Integer) frameWidthW.get(i)).intValue();

            // The rectangle will shrink by the largest side width per part.
            int fw = max(widthN, max(widthE, max(widthS, widthW)));

            // cs = frameColor (start); ce = frameColor (end);
            Color cs = (Color) frameColor.get(i);
            Color ce = cs;

            // fas / fae = frame alpha (start / end)
            int fas = clamp(255 - 255 * ((Integer) frameTrans.get(i)).intValue() / 100);
            int fae = fas;

            if (frameBlend) {
                // Blending reads the entry after i. interpretParams pads colours and
                // transparencies to frameParts + 1 entries so this index always exists.
                ce = (Color) frameColor.get(i + 1);
                fae = clamp(255 - 255 * ((Integer) frameTrans.get(i + 1)).intValue() / 100);
            }

            // Draw the line layers with a linear blend from start to end colour:
            for (int j = 0; j < fw; j++) {
                // Linear blend from the start to the end colour with integer division. For fw 4
                // and red 255 fading to 0, the lines get 255, 191, 127 and 63. The end colour
                // itself is left to the next part's first line.
                int red = (fw - j) * cs.getRed() / fw + j * ce.getRed() / fw;
                int green = (fw - j) * cs.getGreen() / fw + j * ce.getGreen() / fw;
                int blue = (fw - j) * cs.getBlue() / fw + j * ce.getBlue() / fw;
                int alpha = clamp((fw - j) * fas / fw + j * fae / fw);

                g.setColor(new Color(red, green, blue, alpha));
                // Each side advances by its own width over the fw lines. Example: widthN 4 and
                // widthW 2 with fw 4 give north insets 0,1,2,3 and west insets 0,0,1,1. The
                // 2-pixel stroke covers the repeated steps. The -1 keeps drawRoundRect's extra
                // pixel inside the cache.
                g.drawRoundRect(offW + j * widthW / fw, offN + j * widthN / fw,
                        w2 - offW - offE - j * (widthW + widthE) / fw - 1,
                        h2 - offN - offS - j * (widthN + widthS) / fw - 1, cl, cl);

                // If clipping, shrink the frame:
                if (cl > 0) {
                    rcl -= drcl;
                    // Records the radius just used before it shrinks, so after the loop it holds
                    // the innermost line's radius.
                    shadowClip = cl;
                    cl = Math.round(rcl);
                }
            }

            // Move the drop-in points to the inner edge of this part:
            offN += widthN;
            offE += widthE;
            offS += widthS;
            offW += widthW;
        }
        // Clean out the interior area:
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
        // Clears exactly the region the image is clipped to in filter (same position, size and
        // arc), so the frame never covers the picture.
        g.fillRoundRect(frameWidthSumW, frameWidthSumN, w, h, clip, clip);

        if (clip > 0) {
            // Blur the edges of the slightly clipped rectangle:
            float data[] = { .05f, .05f, .05f, .05f, .60f, .05f, .05f, .05f, .05f };
            Kernel kernel = new Kernel(3, 3, data);
            ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
            // ConvolveOp cannot filter an image into itself, hence the separate source image that
            // becomes the result.
            cop.filter(target, source);
            target = source;
        }

        frameCache = target;
    }

    /**
     *  Creates the border, stored in borderCache.
     *  Uses the border settings, blend, borderClip, borderMargin and the image size.
     *  
     *  @param w Image Width 
     *  @param h Image Height 
     */
    private void createBorderCache(int w, int h) {
        borderCache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = borderCache.createGraphics();
        int cl = borderClip;
        float rcl = 0;
        float drcl = 0;

        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(2));
        g.setComposite(AlphaComposite.Src);

        // precalculations:
        if (cl > 0) {
            cl += min(borderWidthSumN, min(borderWidthSumE, min(borderWidthSumS, borderWidthSumW)));
            drcl = 1f * min(borderWidthSumN, min(borderWidthSumE, min(borderWidthSumS, borderWidthSumW))) / max(borderWidthSumN, max(borderWidthSumE, max(borderWidthSumS, borderWidthSumW)));
            rcl = cl;
        }

        // borderMargin insets every border part from the image edge. The border cache has the
        // image's own size and is painted over the picture.
        int offN = borderMargin, offE = borderMargin, offS = borderMargin, offW = borderMargin;
        for (int i = 0; i < borderParts; i++) {
            int widthN = ((Integer) borderWidthN.get(i)).intValue();
            int widthE = ((Integer) borderWidthE.get(i)).intValue();
            int widthS = ((Integer) borderWidthS.get(i)).intValue();
            int widthW = ((Integer) borderWidthW.get(i)).intValue();

            // The rectangle will shrink by the largest side width per part.
            int fw = max(widthN, max(widthE, max(widthS, widthW)));

            // cs, ce = borderColor (start, end)
            Color cs = (Color) borderColor.get(i);
            Color ce = cs;

            // fas / fae = border alpha (start, end)
            int fas = clamp(255 - 255 * ((Integer) borderTrans.get(i)).intValue() / 100);
            int fae = fas;

            if (borderBlend) {
                ce = (Color) borderColor.get(i + 1);
                fae = clamp(255 - 255 * ((Integer) borderTrans.get(i + 1)).intValue() / 100);
            }

            // Draw the line layers with a linear blend from start to end colour:
            for (int j = 0; j < fw; j++) {
                int red = clamp((fw - j) * cs.getRed() / fw + j * ce.getRed() / fw);
                int green = clamp((fw - j) * cs.getGreen() / fw + j * ce.getGreen() / fw);
                int blue = clamp((fw - j) * cs.getBlue() / fw + j * ce.getBlue() / fw);
                int alpha = clamp((fw - j) * fas / fw + j * fae / fw);

                // Half transparency for clipped borders.
                if (borderClip > 0)
                    alpha = clamp(((fw - j) * fas / fw + j * fae / fw) / 2f);
                g.setColor(new Color(red, green, blue, alpha));
                g.drawRoundRect(offW + j * widthW / fw, offN + j * widthN / fw,
                        w - offW - offE - j * (widthW + widthE) / fw - 1,
                        h - offN - offS - j * (widthN + widthS) / fw - 1, cl, cl);
                // If clipping, shrink the border:
                if (cl > borderClip) {
                    rcl -= drcl;
                    cl = Math.round(rcl);
                }
            }

            // Move the drop-in points to the inner edge of this part:
            offN += widthN;
            offE += widthE;
            offS += widthS;
            offW += widthW;
        }
    }

    /**
     * interprets frameWidths, frameWidthsN ... and frameColors etc.
     */
    private void interpretParams() {
        interpretParams(false);
    }

    /**
     * With modifiedSizeOnly set, colours, transparencies and the background image are not read.
     * A pass adds to the width lists and sums, so it must run only once per instance.
     */
    private void interpretParams(boolean modifiedSizeOnly) {
        // Only a full pass marks the parameters as read.
        if (modifiedSizeOnly == false)
            paramsInterpreted = true;

        /* borderSize */
        // The general size parameter:
        borderWidth = new Vector();
        StringTokenizer st = new StringTokenizer(borderWidths, ",");
        while (st.hasMoreTokens()) {
            // Integer.valueOf does not trim, so "4, 2" throws NumberFormatException. Values must
            // be written without spaces. An empty string yields no parts.
            Integer tmpInt = Integer.valueOf(st.nextToken());
            borderWidth.addElement(tmpInt);
            // Init the specific values:
            borderWidthN.addElement(tmpInt);
            borderWidthE.addElement(tmpInt);
            borderWidthS.addElement(tmpInt);
            borderWidthW.addElement(tmpInt);
            borderWidthSum += tmpInt.intValue();
            borderWidthSumN += tmpInt.intValue();
            borderWidthSumE += tmpInt.intValue();
            borderWidthSumS += tmpInt.intValue();
            borderWidthSumW += tmpInt.intValue();
        }
        // North
        int partN = 0;
        st = new StringTokenizer(borderWidthsN, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (borderWidthN.size() <= partN)
                borderWidthN.addElement(tmpInt);
            // set returns the replaced width, so the side sum is corrected by the difference.
            // Example: general "4,2" gives sum 6, and north "3" then gives 6 - (4 - 3) = 5. An
            // entry appended past the general list replaces itself, so it adds nothing to the sum.
            borderWidthSumN -= ((Integer) borderWidthN.set(partN, tmpInt)).intValue() - tmpInt.intValue();
            partN++;
        }
        // East
        int partE = 0;
        st = new StringTokenizer(borderWidthsE, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (borderWidthE.size() <= partE)
                borderWidthE.addElement(tmpInt);
            borderWidthSumE -= ((Integer) borderWidthE.set(partE, tmpInt)).intValue() - tmpInt.intValue();
            partE++;
        }
        // South
        int partS = 0;
        st = new StringTokenizer(borderWidthsS, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (borderWidthS.size() <= partS)
                borderWidthS.addElement(tmpInt);
            borderWidthSumS -= ((Integer) borderWidthS.set(partS, tmpInt)).intValue() - tmpInt.intValue();
            partS++;
        }
        // West
        int partW = 0;
        st = new StringTokenizer(borderWidthsW, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (borderWidthW.size() <= partW)
                borderWidthW.addElement(tmpInt);
            borderWidthSumW -= ((Integer) borderWidthW.set(partW, tmpInt)).intValue() - tmpInt.intValue();
            partW++;
        }
        // Now determine the number of parts given so far:
        borderParts = borderWidth.size();
        borderParts = min(borderParts, borderWidthN.size());
        borderParts = min(borderParts, borderWidthE.size());
        borderParts = min(borderParts, borderWidthS.size());
        borderParts = min(borderParts, borderWidthW.size());

        if (modifiedSizeOnly == false) {
            // After parameter numbers, do Colors:

            // Color String parsing:
            borderColor = new Vector();
            Color tmpColor = Color.white;
            st = new StringTokenizer(borderColors, ",");
            while (st.hasMoreTokens()) {
                tmpColor = Colors.getHTMLColor(st.nextToken());
                borderColor.addElement(tmpColor);
            }
            // Pad to borderParts + 1 entries with the last colour,
            // so blending can read the following entry:
            for (int i = borderColor.size(); i < borderParts + 1; i++)
                borderColor.addElement(tmpColor);

            // Now, for borderTrans:
            borderTrans = new Vector();
            st = new StringTokenizer(borderTranss, ",");
            Integer tmpInt = new Integer(0);
            while (st.hasMoreTokens()) {
                tmpInt = Integer.valueOf(st.nextToken());
                borderTrans.addElement(tmpInt);
            }

            // When no transparency is given, padding uses 0 (opaque). Otherwise it repeats the
            // last listed value.
            for (int i = borderTrans.size(); i < borderParts + 1; i++)
                borderTrans.addElement(tmpInt);

        }
        /* frameSize */
        // The general size parameter:
        frameWidth = new Vector();
        st = new StringTokenizer(frameWidths, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            frameWidth.addElement(tmpInt);
            // Init the specific values:
            frameWidthN.addElement(tmpInt);
            frameWidthE.addElement(tmpInt);
            frameWidthS.addElement(tmpInt);
            frameWidthW.addElement(tmpInt);
            frameWidthSum += tmpInt.intValue();
            frameWidthSumN += tmpInt.intValue();
            frameWidthSumE += tmpInt.intValue();
            frameWidthSumS += tmpInt.intValue();
            frameWidthSumW += tmpInt.intValue();
        }
        // North
        partN = 0;
        st = new StringTokenizer(frameWidthsN, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (frameWidthN.size() <= partN)
                frameWidthN.addElement(tmpInt);
            frameWidthSumN -= ((Integer) frameWidthN.set(partN, tmpInt)).intValue() - tmpInt.intValue();
            partN++;
        }
        // East
        partE = 0;
        st = new StringTokenizer(frameWidthsE, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (frameWidthE.size() <= partE)
                frameWidthE.addElement(tmpInt);
            frameWidthSumE -= ((Integer) frameWidthE.set(partE, tmpInt)).intValue() - tmpInt.intValue();
            partE++;
        }
        // South
        partS = 0;
        st = new StringTokenizer(frameWidthsS, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (frameWidthS.size() <= partS)
                frameWidthS.addElement(tmpInt);
            frameWidthSumS -= ((Integer) frameWidthS.set(partS, tmpInt)).intValue() - tmpInt.intValue();
            partS++;
        }
        // West
        partW = 0;
        st = new StringTokenizer(frameWidthsW, ",");
        while (st.hasMoreTokens()) {
            Integer tmpInt = Integer.valueOf(st.nextToken());
            // Overwrite values where necessary:
            if (frameWidthW.size() <= partW)
                frameWidthW.addElement(tmpInt);
            frameWidthSumW -= ((Integer) frameWidthW.set(partW, tmpInt)).intValue() - tmpInt.intValue();
            partW++;
        }
        // Now determine the number of parts given so far:
        frameParts = frameWidth.size();
        frameParts = min(frameParts, frameWidthN.size());
        frameParts = min(frameParts, frameWidthE.size());
        frameParts = min(frameParts, frameWidthS.size());
        frameParts = min(frameParts, frameWidthW.size());

        if (modifiedSizeOnly == false) {
            // After parameter numbers, do Colors:

            // Color String parsing:
            frameColor = new Vector();
            Color tmpColor = Color.white;
            st = new StringTokenizer(frameColors, ",");
            while (st.hasMoreTokens()) {
                tmpColor = Colors.getHTMLColor(st.nextToken());
                frameColor.addElement(tmpColor);
            }
            // Pad to frameParts + 1 entries with the last colour,
            // so blending can read the following entry:
            for (int i = frameColor.size(); i < frameParts + 1; i++)
                frameColor.addElement(tmpColor);

            // Now, for frameTrans:
            frameTrans = new Vector();
            st = new StringTokenizer(frameTranss, ",");
            Integer tmpInt = new Integer(0);
            while (st.hasMoreTokens()) {
                tmpInt = Integer.valueOf(st.nextToken());
                frameTrans.addElement(tmpInt);
            }

            for (int i = frameTrans.size(); i < frameParts + 1; i++)
                frameTrans.addElement(tmpInt);

            // Read in the tiled background image, as a file, then as a URL,
            // else use a plain tile of bgColor:
            BufferedImage bgImage;
            // bgFile is tried as a file path first, then as a URL. If both fail, or read what no
            // image reader supports, a 100×100 tile of bgColor is used, so bgColor must be set
            // before the first filter call.
            try {
                bgImage = ImageIO.read(new File(bgFile));
                // ImageIO.read returns null, not an exception, for an unsupported format:
                if (bgImage == null)
                    throw new IOException("Not an image: " + bgFile);
            } catch (IOException ioe) {
                try {
                    bgImage = ImageIO.read(new URL(bgFile));
                    if (bgImage == null)
                        throw new IOException("Not an image: " + bgFile);
                } catch (IOException ioe2) {
                    bgImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = bgImage.createGraphics();
                    g.setComposite(AlphaComposite.SrcOver);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 100, 100);
                }
            }
            // The tile is copied into an RGB image, so it carries no alpha into the background.
            backgroundFragment = new BufferedImage(bgImage.getWidth(), bgImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = backgroundFragment.createGraphics();
            g.setComposite(AlphaComposite.SrcOver);
            g.drawRenderedImage(bgImage, AffineTransform.getTranslateInstance(0, 0));

        }

        /*
         * Now the shadows:
         */
        if (shadowWidth != -1) {
            /* shadowWidth presets shadowWidthX/Y where they are not set. */
            if (shadowWidthX == -1)
                shadowWidthX = shadowWidth;
            if (shadowWidthY == -1)
                shadowWidthY = shadowWidth;
        }
        shadowWidthX = max(shadowWidthX, 0);
        shadowWidthY = max(shadowWidthY, 0);

        // shadowExcessX,shadowExcessY shouldn't be larger then the absolute width.
        shadowExcessX = min(shadowWidthX, shadowExcessX);
        shadowExcessY = min(shadowWidthY, shadowExcessY);

        // Swap sides according to the shadow direction:
        if (shadowDir == SOUTH_WEST) {
            int tmp_x = shadowWidthX;
            shadowWidthX = shadowExcessX;
            shadowExcessX = tmp_x;
        }
        if (shadowDir == NORTH_WEST) {
            int tmp_x = shadowWidthX;
            shadowWidthX = shadowExcessX;
            shadowExcessX = tmp_x;
            int tmp_y = shadowWidthY;
            shadowWidthY = shadowExcessY;
            shadowExcessY = tmp_y;
        }
        if (shadowDir == NORTH_EAST) {
            int tmp_y = shadowWidthY;
            shadowWidthY = shadowExcessY;
            shadowExcessY = tmp_y;
        }

        if ((shadowWidthX + shadowWidthY + shadowExcessX + shadowExcessY) > 0)
            // Activate the shadow:
            shadowParts = 1;

    }

    int max(int a, int b) {
        return Math.max(a, b);
    }

    int min(int a, int b) {
        return Math.min(a, b);
    }

    void swap(int a, int b) {
        a = a ^ b;
        b = a ^ b;
        a = a ^ b;
    }

    /**
     * Rounds to the nearest int and clamps into 0..255. int arguments are widened to float.
     */
    int clamp(float a) {
        return min(max(Math.round(a), 0), 255);
    }

    /**************************************************************************************************
     *
     * Here are the variables used in this filter
     *
     */
    private final String versionString = "XBorderFilter V0.94 - 2004 A.Sample";
    /**
     * Direction and drop constants overlap in value (3 and 4) but are kept in separate fields and
     * never compared with each other.
     */
    private final int SOUTH_EAST = 1;
    private final int SOUTH_WEST = 2;
    private final int NORTH_WEST = 3;
    private final int NORTH_EAST = 4;
    private final int DROP_HARD = 4;
    private final int DROP_NORM = 3;
    private final int DROP_SOFT = 2;
    private boolean paramsInterpreted = false;

    /**
     *   LRU priority counter.
     */
    private int lru = 0;

    /**
     * Number of maximum cache elements.
     */
    private int cacheMax = 4;

    /**
     * Tile used to paint the background.
     */
    private BufferedImage backgroundFragment;

    /**
     *  The width and height the caches were last created for
     */
    private int lastCacheW = 0, lastCacheH = 0;
    
    /**
     *   The caches for the current image size.
     */
    private BufferedImage backgroundCache;

    private BufferedImage borderCache;

    private BufferedImage frameCache;

    private BufferedImage shadowCache;

    /**
     *   HashMap to contain the LRUs.
     */
    private HashMap lruMap = new HashMap(cacheMax);

    /**
     * HashMap to cache the image's key.
     */
    private HashMap keyMap = new HashMap(cacheMax);

    /**
     *   HashMaps to hold the old cache images
     */
    private HashMap backgroundCacheMap = new HashMap(cacheMax);

    private HashMap borderCacheMap = new HashMap(cacheMax);

    private HashMap frameCacheMap = new HashMap(cacheMax);

    private HashMap shadowCacheMap = new HashMap(cacheMax);

    /*************************************************************************************************
     *   borders
     */
    private Vector borderWidth = new Vector();

    /**
     * Empty width strings mean no border parts are drawn.
     */
    private String borderWidths = "";

    private int borderWidthSum = 0;

    private Vector borderWidthN = new Vector();

    private String borderWidthsN = "";

    private int borderWidthSumN = 0;

    private Vector borderWidthE = new Vector();

    private String borderWidthsE = "";

    private int borderWidthSumE = 0;

    private Vector borderWidthS = new Vector();

    private String borderWidthsS = "";

    private int borderWidthSumS = 0;

    private Vector borderWidthW = new Vector();

    private String borderWidthsW = "";

    private int borderWidthSumW = 0;

    private Vector borderColor = new Vector();

    private String borderColors = "white";

    private Vector borderTrans = new Vector();

    /**
     * Borders default to 50% transparent, and frames (frameTranss) to opaque.
     */
    private String borderTranss = "50";

    private int borderMargin = 0;

    private boolean borderBlend = false;

    private int borderParts = 0;

    /**
     * border clip
     */
    private int borderClip = 0;
    /*************************************************************************************************
     *  frame
     */

    private Vector frameWidth = new Vector();

    private String frameWidths = "";

    private int frameWidthSum = 0;

    private Vector frameWidthN = new Vector();

    private String frameWidthsN = "";

    private int frameWidthSumN = 0;

    private Vector frameWidthE = new Vector();

    private String frameWidthsE = "";

    private int frameWidthSumE = 0;

    private Vector frameWidthS = new Vector();

    private String frameWidthsS = "";

    private int frameWidthSumS = 0;

    private Vector frameWidthW = new Vector();

    private String frameWidthsW = "";

    private int frameWidthSumW = 0;

    private Vector frameColor = new Vector();

    private String frameColors = "white";

    private Vector frameTrans = new Vector();

    private String frameTranss = "0";

    private int frameParts = 0;

    private boolean frameBlend = false;

    /**
     * frame clip
     */
    private int clip = 0;

    /**
     shadowWidth, which sets shadowWidthX/Y (below) to the same value - if they're not set
     */
    private int shadowWidth = -1;

    /**
     *   shadowWidthX/Y contain the max. absolute shadow size
     */
    private int shadowWidthX = -1;

    /**
     * -1 means unset. Width resolution happens in interpretParams.
     */
    private int shadowWidthY = -1;

    /**
     *   shadowExcess<size> contain the excess shadow size on the side opposite the shadow direction
     */
    private int shadowExcessX = 0;

    private int shadowExcessY = 0;

    /*************************************************************************************************
     *  background
     */
    private String bgFile = "";

    private int bgXOffset = 0;

    private int bgYOffset = 0;

    private Color bgColor = Color.white;

    /*************************************************************************************************
     *  shadow
     */

    private Color shadowColor = Color.gray;

    private int shadowTrans = 0;

    /* directions to point out where the shadow should be cast to. */
    private int shadowDir = SOUTH_EAST;

    /* softness of the shadow drop:
     * 2 = "soft"	(1.5)
     * 3 = "normal" (1.0)
     * 4 = "hard"	(2/3)
     */
    private int shadowDrop = DROP_NORM;

    /**
     * Should the shadow be painted at all?
     */
    private int shadowParts = 0;

    /**
     * Last clip radius used while drawing the frame.
     */
    private int shadowClip = 0;
}
