/*
 * Hex formatting of byte arrays for logs and lookup keys.
 */
package rego.printlib.printutil;

public class Utils {

    /**
     * The first len bytes as hex text, two digits a byte, separated by spaces.
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        // b needs at least len bytes; {0x1F, 0x00} with len 2 gives "1F 00", the trailing space
        // trimmed.
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", b[i]));
        }
        return sb.toString().trim();
    }
}
