package com.evbevex.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a licence. The data needed to verify a licence is not available to this build, so every
 * read is refused with an <code>IOException</code> and no instance can exist. No key, file,
 * property or default lets a licence pass.
 */
public class LicenseReader {

    private static final String REFUSED = "the licence cannot be verified";

    private LicenseReader() {
    }

    /**
     * Reads a licence from a stream; always refused.
     */
    public static LicenseReader read(InputStream in) throws IOException {
        throw new IOException(REFUSED);
    }

    /**
     * Reads a licence from a file path; always refused.
     */
    public static LicenseReader read(String path) throws IOException {
        throw new IOException(REFUSED);
    }

    /**
     * Reads a licence from its text; always refused.
     */
    public static LicenseReader fromString(String text) throws IOException {
        throw new IOException(REFUSED);
    }
}
