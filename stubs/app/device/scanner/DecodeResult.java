/*
 * Stand-in for the decode result of a handheld's scanner service (a device, not served by any
 * registry). Holds the fields BRItemActivity reads.
 */
package device.scanner;

public class DecodeResult {
    public String decodeValue;
    public String symName;
}
