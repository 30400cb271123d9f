package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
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
 * over 200 KiB), signed with APK Signature Scheme v2 and a throwaway key.
 */
final class Apk {
    private Apk() {}

    static byte[] build(String pkg, int versionCode, String versionName) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            stored(out, "AndroidManifest.xml", manifest(pkg, versionCode, versionName));
            // Unlike a real dex file, classes.dex here is only the dex magic followed by a filler
            // pattern, so its header fields, such as the checksum, are not values computed from
            // the file, and it holds no class data.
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

    private static java.util.concurrent.FutureTask<Object[]> keys;

    /** Starts making the signing key (keytool takes a few seconds); every APK of this run uses it. */
    static synchronized void prepare() {
        if (keys != null) return;
        keys = new java.util.concurrent.FutureTask<>(Apk::makeKey);
        Thread t = new Thread(keys, "standin-apk-key");
        t.setDaemon(true);
        t.start();
    }

    private static Object[] makeKey() throws Exception {
        File dir = Files.createTempDirectory("standin-apk").toFile();
        File file = new File(dir, "keys.p12");
        try {
            String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
            Process p = new ProcessBuilder(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-alias", "standin", "-dname", "CN=Stand-in", "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException("keytool");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, "standin".toCharArray());
            }
            return new Object[]{store.getKey("standin", "standin".toCharArray()), store.getCertificate("standin")};
        } finally {
            file.delete();
            dir.delete();
        }
    }

    /**
     * Signs with APK Signature Scheme v2 (the signing block before the central directory) using the
     * throwaway key; the APK stays unsigned when keytool can't run.
     */
    private static byte[] sign(byte[] zip, String pkg) {
        try {
            prepare();
            Object[] k = keys.get(150, TimeUnit.SECONDS);
            return signV2(zip, (PrivateKey) k[0], (X509Certificate) k[1]);
        } catch (Exception e) {
            // When the key cannot be made in time or signing throws, the zip is returned unsigned.
            // Android's package installer refuses unsigned APKs, while the real APKs it stands in
            // for would be signed.
            return zip;
        }
    }

    /**
     * Only an APK Signature Scheme v2 block is added, with no v1 JAR signature under META-INF.
     * Android versions before 7.0 check only v1, so they would see this APK as unsigned, even
     * though its manifest declares minSdkVersion 21.
     */
    static byte[] signV2(byte[] zip, PrivateKey key, X509Certificate cert) throws Exception {
        int eocd = zip.length - 22;
        while (eocd >= 0 && !(zip[eocd] == 0x50 && zip[eocd + 1] == 0x4b && zip[eocd + 2] == 5 && zip[eocd + 3] == 6)) eocd--;
        ByteBuffer z = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int cd = z.getInt(eocd + 16);
        // Chunked digest of the entries, the central directory and the end record (RSA PKCS#1 SHA-256: 0x0103).
        List<byte[]> chunks = new ArrayList<>();
        int[][] sections = {{0, cd}, {cd, eocd}, {eocd, zip.length}};
        for (int[] sec : sections) {
            for (int at = sec[0]; at < sec[1]; at += 1 << 20) {
                int n = Math.min(1 << 20, sec[1] - at);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update((byte) 0xa5);
                md.update(le32(n));
                md.update(zip, at, n);
                chunks.add(md.digest());
            }
        }
        MessageDigest top = MessageDigest.getInstance("SHA-256");
        top.update((byte) 0x5a);
        top.update(le32(chunks.size()));
        for (byte[] c : chunks) top.update(c);
        byte[] digest = top.digest();
        byte[] signedData = cat(
                prefixed(prefixed(cat(le32(0x0103), prefixed(digest)))),
                prefixed(prefixed(cert.getEncoded())),
                prefixed(new byte[0]));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(signedData);
        byte[] signer = cat(prefixed(signedData),
                prefixed(prefixed(cat(le32(0x0103), prefixed(rsa.sign())))),
                prefixed(cert.getPublicKey().getEncoded()));
        byte[] value = prefixed(prefixed(signer));
        long pairLength = 4 + value.length;
        long blockSize = 8 + pairLength + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) (8 + blockSize)).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).putLong(pairLength).putInt(0x7109871a).put(value).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        byte[] b = block.array();
        ByteBuffer out = ByteBuffer.allocate(zip.length + b.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, cd).put(b).put(zip, cd, zip.length - cd);
        out.putInt(eocd + b.length + 16, cd + b.length);
        return out.array();
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] prefixed(byte[] b) {
        return cat(le32(b.length), b);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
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
