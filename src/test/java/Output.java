/*
 * Copies standard output into a buffer and counts occurrences of a text in it. Splitting with
 * limit -1 keeps trailing empty pieces, so "ab ab" split on "ab" gives three pieces and a count of
 * 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Keeps what is written to standard output, where the device stand-ins report their calls. */
public class Output {
  private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

  public Output() {
    final PrintStream out = System.out;
    System.setOut(new PrintStream(out, true) {
      public void write(byte[] b, int off, int len) {
        synchronized (kept) {
          kept.write(b, off, len);
        }
        super.write(b, off, len);
      }
    });
  }

  public int count(String line) {
    synchronized (kept) {
      return kept.toString().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }
  }
}
