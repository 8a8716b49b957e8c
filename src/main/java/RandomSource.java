/**
 * Shared static seed, stepped as seed*171 mod 30269 plus one.
 */
public class RandomSource
{
  public static int seed;
  public RandomSource()
  {
    seed = (int)System.currentTimeMillis();
  }

  public static int next()
  {
    seed = ((seed * 171)%30269) + 1;
    return seed&0x7fffffff;
  }
}
