/**
 * Holds two public ints, set from the constructor's arguments in order.
 */
public class Pair
{
  public int first;
  public int second;

  public Pair(int lowerIndex, int upperIndex)
  {
    this.first = lowerIndex;
    this.second = upperIndex;
  }
}
