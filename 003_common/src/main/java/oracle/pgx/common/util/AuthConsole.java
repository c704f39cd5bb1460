package oracle.pgx.common.util;

/**
 * A console that password prompts read from and write to.
 */
public interface AuthConsole {

  String readText();

  /**
   * Returns a char array rather than a String, so a password can be overwritten after use.
   */
  char[] readRedacted();

  void printf(String format, Object... args);
}
