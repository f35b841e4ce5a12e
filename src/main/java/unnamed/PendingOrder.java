/*
 * Holds a mode byte and the source and destination city ids.
 */
package unnamed;

public final class PendingOrder {

    public byte mode;
    public short fromCityId;
    public short toCityId;
    
    public PendingOrder() {
    } // PendingOrder
    
} //class PendingOrder
