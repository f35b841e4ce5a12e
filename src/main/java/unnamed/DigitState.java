package unnamed;

/**
 * Holds digits and a count.
 */
public final class DigitState {
	public byte[] digits;
	public byte count;
}
