package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the image hosts (img.example posters and logos, the panel's icons, logo and
 * background, TMDb's image host, ESPN's logos, the team photos): every .png/.jpg/.webp path
 * answers a small PNG drawn from the path (its colour from the path's hash, its shape from what
 * kind of image the path names). Other paths answer 404.
 */
final class Images {
    private Images() {}

    static void serve(Req r) throws Exception {
        String p = StandIn.lower(r.path);
        if (!(p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".webp"))) {
            r.text(404, "No encontrado");
            return;
        }
        // Every matching path gets PNG bytes labelled image/png, including .jpg, .jpeg and .webp
        // paths, which a real image host answers in the format the extension names.
        r.send(200, "image/png", draw(r.host + r.path));
    }

    /** Size and look by the kind of image the path names. */
    static byte[] draw(String key) {
        String k = StandIn.lower(key);
        int hash = key.hashCode();
        int color = hsv((hash & 0x7fffffff) % 360, 0.55f, 0.80f);
        if (k.contains("/player/") || k.contains("/nav/")) return png(96, 96, color, 10 + shape(k));
        if (k.contains("/movie/") || k.contains("/series/")) return png(200, 300, color, 2);
        if (k.contains("fondo")) return png(180, 320, color, 4);
        if (k.contains("/backdrop/") || k.contains("/episode/")) return png(320, 180, color, 2);
        if (k.contains("logo") && k.startsWith("panel.example")) return png(360, 120, color, 3);
        return png(128, 128, color, 3);
    }

    /** Icon shapes, so icons tell apart: 0 disc, 1 play, 2 pause, 3 back, 4 cross, 5 frame, 6 ring, 7 house. */
    static int shape(String k) {
        String n = k.substring(k.lastIndexOf('/') + 1).replace(".png", "");
        if (n.matches("play|next|forward|cast|envivo")) return 1;
        if (n.matches("pause|series|list|categories")) return 2;
        if (n.matches("rewind|previous|back|reload")) return 3;
        if (n.matches("close|mute|eye_off|fav_off|acc_logout")) return 4;
        if (n.matches("fullscreen.*|aspect.*|pip|acc_pip|peliculas|acc_video|downloads|acc_downloads")) return 5;
        if (n.matches("search|settings|eye|audio|volume|subtitles|acc_.*")) return 6;
        if (n.matches("inicio")) return 7;
        return 0;
    }

    static boolean inShape(int shape, float u, float v) {
        float r2 = u * u + v * v;
        switch (shape) {
            case 1: return u > -0.55f && u < 0.65f && Math.abs(v) < (0.65f - u) * 0.6f;
            case 2: return Math.abs(v) < 0.6f && ((u > -0.5f && u < -0.15f) || (u > 0.15f && u < 0.5f));
            case 3: return u < 0.55f && u > -0.65f && Math.abs(v) < (u + 0.65f) * 0.6f;
            case 4: return r2 < 0.5f && (Math.abs(u - v) < 0.2f || Math.abs(u + v) < 0.2f);
            case 5: return Math.max(Math.abs(u), Math.abs(v)) < 0.62f && Math.max(Math.abs(u), Math.abs(v)) > 0.45f;
            case 6: return (r2 < 0.4f && r2 > 0.22f) || r2 < 0.03f;
            case 7: return (v > -0.05f && v < 0.6f && Math.abs(u) < 0.45f) || (v <= -0.05f && v > -0.65f && Math.abs(u) < (v + 0.65f) * 1.1f);
            default: return r2 < 0.52f;
        }
    }

    static int hsv(float h, float s, float v) {
        float c = v * s, x = c * (1 - Math.abs((h / 60f) % 2 - 1)), m = v - c;
        float r, g, b;
        if (h < 60) { r = c; g = x; b = 0; } else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; } else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; } else { r = c; g = 0; b = x; }
        return ((int) ((r + m) * 255) << 16) | ((int) ((g + m) * 255) << 8) | (int) ((b + m) * 255);
    }

    /**
     * style 10 + shape: white shape on transparent (icons); 2: vertical gradient with a light band (posters,
     * backdrops); 3: flat colour with a white disc (logos); 4: plain vertical gradient (background).
     */
    static byte[] png(int w, int h, int rgb, int style) {
        byte[] raw = new byte[h * (1 + w * 4)];
        int i = 0;
        float cx = w / 2f, cy = h / 2f, rad = Math.min(w, h) * 0.36f;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                boolean disc = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= rad * rad;
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255, a = 255;
                if (style >= 10) {
                    r = g = b = 255;
                    a = inShape(style - 10, (x - cx) / cx, (y - cy) / cy) ? 255 : 0;
                } else if (style == 2 || style == 4) {
                    float f = 1f - 0.55f * y / h;
                    r = (int) (r * f); g = (int) (g * f); b = (int) (b * f);
                    if (style == 2 && y > h * 0.70 && y < h * 0.78) { r = Math.min(255, r + 90); g = Math.min(255, g + 90); b = Math.min(255, b + 90); }
                } else if (disc) {
                    r = g = b = 255;
                }
                raw[i++] = (byte) r; raw[i++] = (byte) g; raw[i++] = (byte) b; raw[i++] = (byte) a;
            }
        }
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
