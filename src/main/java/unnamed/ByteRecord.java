/*
 * Holds a byte array together with two byte values, x and y.
 */
package unnamed;

public final class ByteRecord {    
    public byte[] bytes = null;
    public byte x = 0;
    public byte y = 0;
}
