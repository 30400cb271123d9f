package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the APK files the APK host serves (app update and partner apps): a zip with a
 * binary AndroidManifest.xml naming the package and versionCode, filler classes.dex (so it is
 * over 200 KiB), signed with a throwaway key by the JDK's keytool and jarsigner (JAR signature,
 * which Android accepts for targetSdk 23).
 */
final class Apk {
    private Apk() {}

    static byte[] build(String pkg, int versionCode, String versionName) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            stored(out, "AndroidManifest.xml", manifest(pkg, versionCode, versionName));
            byte[] dex = new byte[256 * 1024];
            byte[] magic = {'d', 'e', 'x', '\n', '0', '3', '5', 0};
            System.arraycopy(magic, 0, dex, 0, magic.length);
            for (int i = magic.length; i < dex.length; i++) dex[i] = (byte) (i * 31 + versionCode);
            stored(out, "classes.dex", dex);
        }
        return sign(zip.toByteArray(), pkg);
    }

    private static void stored(ZipOutputStream out, String name, byte[] bytes) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(bytes);
        out.closeEntry();
    }

    /** Signs with the JDK's tools; an unsigned APK when they can't run. */
    private static byte[] sign(byte[] unsigned, String pkg) {
        try {
            File dir = Files.createTempDirectory("standin-apk").toFile();
            File apk = new File(dir, "app.apk"), keys = new File(dir, "keys.p12");
            Files.write(apk.toPath(), unsigned);
            String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
            run(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-alias", "standin", "-dname", "CN=" + pkg, "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin");
            run(bin + "jarsigner", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                    "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk.getPath(), "standin");
            byte[] signed = Files.readAllBytes(apk.toPath());
            apk.delete();
            keys.delete();
            dir.delete();
            return signed;
        } catch (Exception e) {
            return unsigned;
        }
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException(cmd[0] + " falló");
    }

    // --- Binary XML (AXML) of <manifest package versionCode versionName><uses-sdk/><application/></manifest>

    private static final String NS = "http://schemas.android.com/apk/res/android";

    static byte[] manifest(String pkg, int versionCode, String versionName) {
        // Attribute names with resource ids come first, in the order of the resource map.
        List<String> strings = new ArrayList<>();
        String[] attrs = {"versionCode", "versionName", "minSdkVersion", "targetSdkVersion", "label"};
        int[] ids = {0x0101021b, 0x0101021c, 0x0101020c, 0x01010270, 0x01010001};
        for (String a : attrs) strings.add(a);
        int sAndroid = add(strings, "android"), sNs = add(strings, NS), sPackage = add(strings, "package"),
                sManifest = add(strings, "manifest"), sUsesSdk = add(strings, "uses-sdk"),
                sApplication = add(strings, "application"), sPkg = add(strings, pkg),
                sVersionName = add(strings, versionName), sLabel = add(strings, pkg);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, stringPool(strings));
        ByteBuffer map = chunk(0x0180, 8, 8 + 4 * ids.length);
        for (int id : ids) map.putInt(id);
        write(body, map.array());
        write(body, namespace(0x0100, sAndroid, sNs));
        write(body, start(sManifest, new int[][]{
                {sNs, 0, -1, 0x10, versionCode},
                {sNs, 1, sVersionName, 0x03, sVersionName},
                {-1, sPackage, sPkg, 0x03, sPkg}}));
        write(body, start(sUsesSdk, new int[][]{{sNs, 2, -1, 0x10, 21}, {sNs, 3, -1, 0x10, 23}}));
        write(body, end(sUsesSdk));
        write(body, start(sApplication, new int[][]{{sNs, 4, sLabel, 0x03, sLabel}}));
        write(body, end(sApplication));
        write(body, end(sManifest));
        write(body, namespace(0x0101, sAndroid, sNs));
        byte[] b = body.toByteArray();
        ByteBuffer xml = chunk(0x0003, 8, 8 + b.length);
        xml.put(b);
        return xml.array();
    }

    private static int add(List<String> strings, String s) {
        strings.add(s);
        return strings.size() - 1;
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static ByteBuffer chunk(int type, int headerSize, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) type).putShort((short) headerSize).putInt(size);
        return b;
    }

    private static byte[] stringPool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = data.size();
            String s = strings.get(i);
            ByteBuffer one = ByteBuffer.allocate(4 + 2 * s.length()).order(ByteOrder.LITTLE_ENDIAN);
            one.putShort((short) s.length());
            for (char c : s.toCharArray()) one.putChar(c);
            one.putShort((short) 0);
            write(data, one.array());
        }
        while (data.size() % 4 != 0) data.write(0);
        int start = 28 + 4 * offsets.length;
        ByteBuffer b = chunk(0x0001, 28, start + data.size());
        b.putInt(offsets.length).putInt(0).putInt(0).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        b.put(data.toByteArray());
        return b.array();
    }

    private static byte[] namespace(int type, int prefix, int uri) {
        ByteBuffer b = chunk(type, 16, 24);
        b.putInt(1).putInt(-1).putInt(prefix).putInt(uri);
        return b.array();
    }

    /** Each attribute: namespace, name, raw value, value type, value data. */
    private static byte[] start(int name, int[][] attributes) {
        ByteBuffer b = chunk(0x0102, 16, 36 + 20 * attributes.length);
        b.putInt(1).putInt(-1).putInt(-1).putInt(name);
        b.putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] a : attributes) {
            b.putInt(a[0]).putInt(a[1]).putInt(a[2]);
            b.putShort((short) 8).put((byte) 0).put((byte) a[3]).putInt(a[4]);
        }
        return b.array();
    }

    private static byte[] end(int name) {
        ByteBuffer b = chunk(0x0103, 16, 24);
        b.putInt(1).putInt(-1).putInt(-1).putInt(name);
        return b.array();
    }
}
