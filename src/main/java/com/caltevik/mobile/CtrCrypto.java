/*
 * Builds an AES-256 CTR cipher already positioned at any byte offset of the keystream. It adds the
 * count of whole blocks to the 128-bit big-endian counter, then consumes the leftover bytes within
 * the block.
 */
package com.caltevik.mobile;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CTR posicionado: adelanta el contador hasta el desplazamiento en
 * bytes indicado, para poder descifrar a partir de cualquier posición.
 */
final class CtrCrypto {
    private CtrCrypto() { }

    static Cipher cipherAt(byte[] key, byte[] initialIv, long byteOffset) throws GeneralSecurityException {
        if (key.length != 32 || initialIv.length != 16)
            throw new GeneralSecurityException("clave o vector inválidos");
        byte[] counter = initialIv.clone();
        // For example, offset 37 gives 2 whole blocks to add and, below, 5 bytes to skip.
        long blockAdvance = byteOffset / 16;
        // Adds blockAdvance to the counter byte by byte from the least significant end, carrying
        // overflow upward; a carry out of byte 0 is dropped, so the counter wraps modulo 2^128.
        for (int i = 15; i >= 0 && blockAdvance != 0; i--) {
            long current = (counter[i] & 0xffL) + (blockAdvance & 0xffL);
            counter[i] = (byte) current;
            blockAdvance = (blockAdvance >>> 8) + (current >>> 8);
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
        int discard = (int) (byteOffset % 16L);
        // Encrypting discard zero bytes moves the keystream forward by that many bytes, and the
        // output is thrown away.
        if (discard > 0) cipher.update(new byte[discard]);
        return cipher;
    }
}
