package com.cytelin.tuberlog2.util;

/**
 * Validates the XOR checksum appended as hex text after the last tab of a
 * received line.
 *
 */
public class CRC8 {


    /**
     * Checks if both <code>String</code> are equal.
     * @param expected
     * @param received
     * @return true if both <code>String</code> are equal.
     */
    private static boolean isEqual(String expected, String received) {
        return expected.equalsIgnoreCase(received);
    }

    /**
     * Check if line contains valid CRC.
     * @param line containts checksum
     * @return false if line is wrong or crc doesnt match
     */
    public static boolean isValid(String line) {

        if (line != null) {
            // The +1 keeps the tab inside the checked bytes, so the checksum covers everything up
            // to and including the last tab, and the received hex text starts right after it.
            int index = line.lastIndexOf('\t') + 1;
            String substring = line.substring(0, index);
            byte[] toCheck = substring.getBytes();
            int size = toCheck.length;
            // A line without a tab has nothing to check.
            if (size == 0)
                return false;

            byte crc = toCheck[0];
            for (int i = 1; i < size; i++) {
                crc = (byte) (crc ^ toCheck[i]);
            }
            // The byte is taken unsigned, e.g. 0x9C gives "9c"; a one-digit result is padded so it
            // matches two-digit text, e.g. 0x0A gives "a" and then "0a".
            String expected = Integer.toHexString(crc & 0xFF);
            if (expected.length() == 1)
                expected = String.format("%s%s", "0", expected);

            String received = line.substring(index);

            // The comparison ignores case, so "3F" and "3f" both match.
            if (isEqual(received, expected))
                return true;
            else {
                // The second attempt accepts a checksum that also covered a trailing CR LF, i.e.
                // crc ^ 0x0D ^ 0x0A.
                byte z = (byte) (crc ^ 0x0D);
                z = (byte) (z ^ 0x0A);
                expected = Integer.toHexString(z & 0xFF);
                if (expected.length() == 1)
                    expected = String.format("%s%s", "0", expected);
                if (isEqual(received, expected))
                    return true;
                else
                    return false;
            }
        } else
            return false;
    }

}
