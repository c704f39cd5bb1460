package oracle.pgx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Turns an {@link ErrorMessage} key into its text from {@code error-messages.properties}, with the
 * arguments put in place of {0}, {1}... A key without a text comes back as the key itself.
 */
public final class ErrorMessages {

  /**
   * Loaded once at class initialization, so a read failure there fails the first use of the class.
   */
  private static final Properties MESSAGES = load();

  private ErrorMessages() {
  }

  private static Properties load() {
    Properties messages = new Properties();
    try (InputStream in = ErrorMessages.class.getResourceAsStream("error-messages.properties")) {
      // Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream) assumes, so
      // non-ASCII texts keep their characters.
      messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return messages;
  }

  public static String getMessage(String key, Object... args) {
    String text = MESSAGES.getProperty(key);
    // MessageFormat treats a single quote as an escape, so a text must double it to show one.
    return text == null ? key : MessageFormat.format(text, args);
  }
}
