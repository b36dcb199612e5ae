package mallstub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The image service of the mall server's replacement: the PNG files in img/ beside the server and
 * the images the server makes (QR codes), scaled and cropped for "?imageView2/1/w/W/h/H" and
 * measured for "?imageInfo".
 */
public class Images {
    private static final Pattern VIEW = Pattern.compile("imageView2/1/w/(\\d+)/h/(\\d+)");
    private final File dir;
    private final Map<String, BufferedImage> made = new ConcurrentHashMap<>();

    Images(File dir) {
        this.dir = dir;
    }

    /** Keeps an image the server made, to be served as /img/name. */
    public void put(String name, BufferedImage image) {
        made.put(name, image);
    }

    byte[] serve(String name, String query) throws IOException {
        BufferedImage image = made.get(name);
        if (image == null) {
            File file = new File(dir, name);
            if (name.contains("..") || !file.isFile()) {
                return null;
            }
            image = ImageIO.read(file);
        }
        if ("imageInfo".equals(query)) {
            return ("{\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight() + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        Matcher m = query == null ? null : VIEW.matcher(query);
        if (m != null && m.find()) {
            image = cropScale(image, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Scales the image to cover w×h and crops the middle. */
    static BufferedImage cropScale(BufferedImage src, int w, int h) {
        double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        int sw = (int) Math.ceil(src.getWidth() * scale);
        int sh = (int) Math.ceil(src.getHeight() * scale);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
        g.dispose();
        return out;
    }
}
