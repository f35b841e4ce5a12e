/*
 * Pairs a byte count with an array of short hero ids.
 */
package unnamed;

public final class SuccessorList {
   public byte count;
   public short[] heroIds;
}
