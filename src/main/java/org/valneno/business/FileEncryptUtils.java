package org.valneno.business;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

/**
 * Stand-in for the cipher the data files and background images are read through. The files that
 * ship with this project are plain, so the cipher passes the bytes through unchanged. It holds no
 * key and decodes nothing. NullCipher keeps no state, so one instance serves any number of streams.
 */
public class FileEncryptUtils {
    public static Cipher getDecodeAESCipher() throws Exception {
        return new NullCipher();
    }
}
