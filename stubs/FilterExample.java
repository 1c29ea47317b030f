import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Example start that does the photo-album host's part, which can't be had here:
 * <br>
 * java -cp target/classes FilterExample OUT_DIR IMAGE... [property=value...]
 * <p>
 * It creates one XBorderFilter, sets its bean properties from text, then for each image asks
 * for the modified size, filters it and writes the result into OUT_DIR in the input's format.
 */
public class FilterExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: FilterExample OUT_DIR IMAGE... [property=value...]");
            System.exit(2);
        }
        XBorderFilter filter = new XBorderFilter();
        System.out.println(filter.getName() + ": " + filter.getDescription());

        Vector images = new Vector();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0)
                images.addElement(args[i]);
            else if (!set(filter, args[i].substring(0, eq), args[i].substring(eq + 1))) {
                System.err.println("XBorderFilter has no property " + args[i].substring(0, eq));
                System.exit(1);
            }
        }

        File outDir = new File(args[0]);
        outDir.mkdirs();
        Map params = new HashMap();
        for (int i = 0; i < images.size(); i++) {
            File file = new File((String) images.get(i));
            BufferedImage in = ImageIO.read(file);
            Dimension d = filter.getModifiedSize(new Dimension(in.getWidth(), in.getHeight()), params);
            System.out.println(file + ": " + in.getWidth() + "x" + in.getHeight() + ", modified size " + d.width + "x" + d.height);
            BufferedImage out = filter.filter(in, params);
            String format = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            File outFile = new File(outDir, file.getName());
            ImageIO.write(out, format, outFile);
            System.out.println(outFile + ": " + out.getWidth() + "x" + out.getHeight());
        }
    }

    /**
     * Sets a bean property from text, as the host does: the text is converted to the setter's
     * own type (int, boolean or String).
     *
     * @return false where the bean has no such property
     */
    static boolean set(Object bean, String name, String value) throws Exception {
        PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        for (int i = 0; i < pds.length; i++) {
            if (pds[i].getName().equals(name) && pds[i].getWriteMethod() != null) {
                PropertyEditor editor = PropertyEditorManager.findEditor(pds[i].getPropertyType());
                editor.setAsText(value);
                pds[i].getWriteMethod().invoke(bean, new Object[] { editor.getValue() });
                return true;
            }
        }
        return false;
    }
}
