package com.caltevik.mobile;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Sella las claves de las descargas con una clave maestra que solo vive en el almacenamiento
// privado de la app (sin copia de seguridad), así DownloadStore nunca guarda una clave en claro.
final class Vault {
    private Vault() {}

    static final String PREFIX = "v1:";
    static final SecureRandom RANDOM = new SecureRandom();
    static byte[] master;

    static byte[] random(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String wrap(byte[] key) throws Exception {
        byte[] nonce = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master(), "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(key);
        byte[] out = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
        return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // Throws for any text wrap did not make with this install's master key.
    static byte[] unwrap(String text) throws Exception {
        if (text == null || !text.startsWith(PREFIX)) throw new GeneralSecurityException("Clave no reconocida");
        byte[] in = Base64.decode(text.substring(PREFIX.length()), Base64.NO_WRAP);
        if (in.length < 12 + 16) throw new GeneralSecurityException("Clave no reconocida");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(master(), "AES"), new GCMParameterSpec(128, in, 0, 12));
        return cipher.doFinal(in, 12, in.length - 12);
    }

    static synchronized byte[] master() throws Exception {
        if (master != null) return master;
        File file = new File(context().getNoBackupFilesDir(), "vault.key");
        byte[] key = new byte[32];
        if (file.length() == key.length) {
            try (FileInputStream in = new FileInputStream(file)) {
                if (in.read(key) == key.length) return master = key;
            }
        }
        key = random(32);
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(key);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) throw new GeneralSecurityException("No se pudo guardar la clave");
        return master = key;
    }

    // The download service can run without an activity, so the process's application is the
    // fallback when RpApp has no context yet.
    static Context context() throws Exception {
        Context app = RpApp.app;
        if (app != null) return app;
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
