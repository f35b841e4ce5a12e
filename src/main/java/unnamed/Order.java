/*
 * Holds one planned move: source and target cities, a hero and a kind code.
 */
package unnamed;

public final class Order
{
  public City from;
  public City to;
  public Hero unit;
  public byte kind;
}
