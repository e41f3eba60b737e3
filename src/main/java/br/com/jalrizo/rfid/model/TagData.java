package br.com.jalrizo.rfid.model;

import java.util.Arrays;

/**
 * Represents tag data retrieved from the RFID reader.
 */
public class TagData {
    
    /**
     * The EPC and TID arrays are copied both in and out, so callers cannot change the stored
     * bytes.
     */
    private final byte[] epc;
    private final byte[] tid;
    private final int pc;
    private final String epcHex;
    private final String tidHex;

    public TagData(byte[] epc, int epcLength, byte[] tid, int tidLength, int pc) {
        // Only the first epcLength bytes are kept; if epcLength is larger than the array, the copy
        // is padded with zero bytes.
        this.epc = Arrays.copyOf(epc, epcLength);
        this.tid = Arrays.copyOf(tid, tidLength);
        this.pc = pc;
        // The hex strings are built once here, since the arrays never change afterward.
        this.epcHex = bytesToHex(this.epc);
        this.tidHex = bytesToHex(this.tid);
    }

    public byte[] getEpc() {
        // Returns a copy so the caller cannot change the stored EPC.
        return Arrays.copyOf(epc, epc.length);
    }

    public byte[] getTid() {
        return Arrays.copyOf(tid, tid.length);
    }

    public int getPc() {
        return pc;
    }

    /**
     * Gets the EPC as a hexadecimal string (without separators).
     */
    public String getEpcHex() {
        return epcHex;
    }

    /**
     * Gets the TID as a hexadecimal string (without separators).
     */
    public String getTidHex() {
        return tidHex;
    }

    /**
     * Gets the EPC formatted with the specified separator.
     * 
     * @param separator The separator string (e.g., "-", ":", " ")
     * @return The formatted EPC string
     */
    public String getEpcFormatted(String separator) {
        return formatHexWithSeparator(epc, separator);
    }

    /**
     * Gets the TID formatted with the specified separator.
     * 
     * @param separator The separator string (e.g., "-", ":", " ")
     * @return The formatted TID string
     */
    public String getTidFormatted(String separator) {
        return formatHexWithSeparator(tid, separator);
    }

    /**
     * Formats bytes as hex pairs with separator.
     */
    private static String formatHexWithSeparator(byte[] data, String separator) {
        // An empty array gives an empty string.
        if (data.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        
        // Process pairs of bytes (16-bit words); a trailing odd byte is skipped
        for (int i = 0; i + 1 < data.length; i += 2) {
            // The separator goes only between words, never before the first one.
            if (i > 0) {
                sb.append(separator);
            }
            // Each pair of bytes becomes one four-digit word; for example the bytes {0xE2, 0x00}
            // become "E200".
            sb.append(String.format("%02X%02X", data[i] & 0xFF, data[i + 1] & 0xFF));
        }
        
        return sb.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xFF stops negative bytes from widening to a long run of F digits.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The formatted output drops a trailing odd byte, unlike getEpcHex, which keeps every
        // byte.
        return "TagData{epc=" + getEpcFormatted("-") + 
               ", tid=" + getTidFormatted("-") + 
               ", pc=0x" + Integer.toHexString(pc) + "}";
    }
}
