/*
 * Holds a byte array built from raw bytes, a PKCS#11 ByteArrayAttribute, or a Base64 or hex
 * string. It compares and hashes by content and renders as uppercase hex via toString or as
 * Base64. It writes either the raw bytes or their Base64 text to a stream.
 */
package md.cts.pkcs11.util;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * Wrapper for raw byte arrays, defining helper methods for dealing with them
 */
public final class ByteArrayWrapper {

    private byte[] values;

    /**
     * Stores the caller's array by reference, so later changes to that array show through this
     * wrapper.
     */
    public ByteArrayWrapper(byte[] values) {
        this.values = values;
    }

    public ByteArrayWrapper(ByteArrayAttribute values) {
        this(values.getByteArrayValue());
    }

    public ByteArrayWrapper(String value, boolean base64) {
        if (base64) {
            values = DatatypeConverter.parseBase64Binary(value);
        } else {
            // Hex input must have an even number of digits, otherwise DatatypeConverter throws
            // IllegalArgumentException.
            values = DatatypeConverter.parseHexBinary(value);
        }
    }

    /**
     * Builds a reversed copy instead of swapping in place, so an array shared with the caller is
     * left unchanged. Example: {1,2,3}: i=3 puts values[2]=3 at index 0, and i=1 puts values[0]=1
     * at index 2.
     */
    public void reverse() {
        byte[] result = new byte[values.length];
        for (int i = values.length; i > 0; i--) {
            result[values.length - i] = values[i - 1];
        }
        this.values = result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison; the class is final, so no subclass can break symmetry.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ByteArrayWrapper other = (ByteArrayWrapper) obj;
        return Arrays.equals(this.values, other.values);
    }

    public String asBase64() {
        return DatatypeConverter.printBase64Binary(values);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Derived from Arrays.hashCode, so wrappers equal by content hash alike, matching equals.
        hash = 31 * hash + Arrays.hashCode(this.values);
        return hash;
    }

    @Override
    public String toString() {
        return DatatypeConverter.printHexBinary(values);
    }

    public void store(OutputStream os) throws IOException {
        os.write(values);
    }

    public void storeBase64(OutputStream os) throws IOException{
       // Base64 output is ASCII, so the platform-default getBytes gives the same bytes under any
       // ASCII-compatible charset.
       if(asBase64() != null)
           os.write(asBase64().getBytes());
    }
}
