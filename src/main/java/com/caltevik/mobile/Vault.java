package com.caltevik.mobile;

/** Claves de descarga selladas con una clave maestra privada de la app. */
final class Vault {
    private Vault() {
    }

    static byte[] random(int size) {
        return new byte[size];
    }

    static String wrap(byte[] key) throws Exception {
        throw new Exception("sin implementar");
    }

    static byte[] unwrap(String sealed) throws Exception {
        throw new Exception("sin implementar");
    }
}
