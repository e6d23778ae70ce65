/*
 * Stand-in for the native drawing engine (libklview_jni), which is not to be had: a Robolectric
 * shadow of com.fentalix.klview.KLViewJni, named in robolectric.properties. It renders nothing.
 * It reads a drawing as text in DXF-style pairs of lines (group code, value): each entity starts
 * at group 0 (its type) and takes its layer from group 8 and its point from groups 10 and 20.
 * The view maps a drawing point to the screen as ((x - originX) * scale, (y - originY) * scale).
 * init, uninit, setFontPath and setTexturePath keep no state: Robolectric makes them do nothing.
 */
package stubs;

import com.fentalix.klview.KLViewJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@Implements(value = KLViewJni.class, isInAndroidSdk = false)
public class ShadowKLViewJni {

    private static class Entity {
        String type;
        String layer = "0";
        double x;
        double y;
    }

    private static List<Entity> entities = new ArrayList<>();
    private static final Map<String, Boolean> layers = new LinkedHashMap<>();
    private static int width;
    private static int height;
    private static double scale = 1;
    private static double originX;
    private static double originY;
    private static int renderMode;

    /** The file's entities, or null when it cannot be read. */
    private static List<Entity> read(String path) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            List<Entity> read = new ArrayList<>();
            Entity entity = null;
            for (int i = 0; i + 1 < lines.size(); i += 2) {
                String code = lines.get(i).trim();
                String value = lines.get(i + 1).trim();
                if (code.equals("0")) {
                    entity = new Entity();
                    entity.type = value;
                    read.add(entity);
                } else if (entity != null && code.equals("8")) {
                    entity.layer = value;
                } else if (entity != null && code.equals("10")) {
                    entity.x = Double.parseDouble(value);
                } else if (entity != null && code.equals("20")) {
                    entity.y = Double.parseDouble(value);
                }
            }
            return read;
        } catch (Exception e) {
            return null;
        }
    }

    /** Puts the drawing box's lowest corner at the screen origin and fits the box in the renderer. */
    private static void fit(double minX, double minY, double maxX, double maxY) {
        originX = minX;
        originY = minY;
        scale = Math.min(width / (maxX - minX), height / (maxY - minY));
        if (width == 0 || height == 0 || Double.isInfinite(scale)) {
            scale = 1;
        }
    }

    /** The entities' box: {minX, minY, maxX, maxY}, all 0 when there are none. */
    private static double[] bounds(List<Entity> list) {
        if (list.isEmpty()) {
            return new double[4];
        }
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Entity e : list) {
            box[0] = Math.min(box[0], e.x);
            box[1] = Math.min(box[1], e.y);
            box[2] = Math.max(box[2], e.x);
            box[3] = Math.max(box[3], e.y);
        }
        return box;
    }

    private static void fitEntities() {
        double[] box = bounds(entities);
        fit(box[0], box[1], box[2], box[3]);
    }

    @Implementation
    protected static boolean open(String filePath) {
        List<Entity> read = read(filePath);
        if (read == null) {
            return false;
        }
        entities = read;
        layers.clear();
        for (Entity e : entities) {
            layers.putIfAbsent(e.layer, true);
        }
        if (layers.isEmpty()) {
            layers.put("0", true);
        }
        fitEntities();
        return true;
    }

    @Implementation
    protected static boolean close() {
        return true;
    }

    @Implementation
    protected static boolean createRenderer(int w, int h) {
        width = w;
        height = h;
        return true;
    }

    @Implementation
    protected static boolean pan(long dx, long dy) {
        originX -= dx / scale;
        originY -= dy / scale;
        return true;
    }

    /** Scales the view about the renderer's centre. */
    @Implementation
    protected static boolean zoom(double zoomFactor) {
        if (zoomFactor <= 0) {
            return false;
        }
        double centreX = originX + width / 2.0 / scale;
        double centreY = originY + height / 2.0 / scale;
        scale *= zoomFactor;
        originX = centreX - width / 2.0 / scale;
        originY = centreY - height / 2.0 / scale;
        return true;
    }

    @Implementation
    protected static boolean zoomExtent() {
        fitEntities();
        return true;
    }

    @Implementation
    protected static boolean zoomWindow(long x0, long x1, long y0, long y1) {
        if (x0 == x1 || y0 == y1) {
            return false;
        }
        fit(originX + Math.min(x0, x1) / scale, originY + Math.min(y0, y1) / scale,
                originX + Math.max(x0, x1) / scale, originY + Math.max(y0, y1) / scale);
        return true;
    }

    @Implementation
    protected static boolean setRenderMode(int mode) {
        renderMode = mode;
        return true;
    }

    @Implementation
    protected static int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected static boolean renderFrame() {
        return true;
    }

    @Implementation
    protected static double distance(long x0, long y0, long x1, long y1) {
        return Math.hypot(x1 - x0, y1 - y0) / scale;
    }

    /** The entity on a visible layer nearest the screen point, within 10 px. */
    @Implementation
    protected static String selectEntity(long x, long y) {
        Entity nearest = null;
        double best = 10;
        for (Entity e : entities) {
            double d = Math.hypot((e.x - originX) * scale - x, (e.y - originY) * scale - y);
            if (layers.get(e.layer) != Boolean.FALSE && d <= best) {
                nearest = e;
                best = d;
            }
        }
        return nearest == null ? "" : "Type\t" + nearest.type + "\nLayer\t" + nearest.layer;
    }

    @Implementation
    protected static boolean setLayerOnOff(byte[] layer, boolean on) {
        return layers.replace(new String(layer, StandardCharsets.UTF_8), on) != null;
    }

    @Implementation
    protected static String getLayers() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> layer : layers.entrySet()) {
            sb.append(layer.getKey()).append('\t').append(layer.getValue() ? "1" : "0").append('\n');
        }
        return sb.toString();
    }

    /** A 64 x 64 PNG with a dot at each entity's point; null when the file can't be read or is empty. */
    @Implementation
    protected static byte[] getThumbnail(String initPath, String filename) {
        List<Entity> read = read(filename);
        if (read == null || read.isEmpty()) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        double[] box = bounds(read);
        double s = 56 / Math.max(1, Math.max(box[2] - box[0], box[3] - box[1]));
        for (Entity e : read) {
            g.fillRect(2 + (int) ((e.x - box[0]) * s), 58 - (int) ((e.y - box[1]) * s), 4, 4);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            return null;
        }
        return png.toByteArray();
    }
}
