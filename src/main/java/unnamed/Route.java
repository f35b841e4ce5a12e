package unnamed;

/**
 * Holds cityIds and a count.
 */
public final class Route {
	public byte[] cityIds;
	/**
	 * Only the first count entries of cityIds are neighbours, and loops stop at count.
	 */
	public byte count;
}
