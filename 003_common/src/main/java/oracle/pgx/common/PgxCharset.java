package oracle.pgx.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset used for text input when the caller names none; UTF-8, as the writers use.
 */
public final class PgxCharset {

  /**
   * No instances; the class only hands out the charset.
   */
  private PgxCharset() {
  }

  public static Charset getCharset() {
    return StandardCharsets.UTF_8;
  }
}
