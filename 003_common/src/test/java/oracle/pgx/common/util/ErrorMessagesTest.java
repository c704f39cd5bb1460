/*
 * Checks that message keys resolve to texts with their arguments filled in, that each listed key
 * has a text with no unfilled placeholder, and that an unknown key comes back unchanged.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ErrorMessagesTest {

  @Test
  void everyKeyPassedHasATextWithArgumentsInPlace() {
    assertEquals("the keystore has no entry with alias db",
        ErrorMessages.getMessage(ErrorMessage.INVALID_KEYSTORE_ALIAS, "db"));
    assertEquals("file /tmp/x has insecure permissions: only its owner may read and write it",
        ErrorMessages.getMessage("FILE_HAS_INSECURE_PERMISSIONS", Paths.get("/tmp/x")));
    for (String key : new String[] {"INVALID_IDENTIFICATION", "EMPTY_KEYSTORE", "NO_CONSOLE_AVAILABLE",
        "FAILED_TO_DETERMINE_DB_COMPATIBLE_VERSION", "PG_SQL_LOADING_NOT_SUPPORTED",
        "FILE_PERMISSION_ERROR", "FILE_IO_ERROR", "FILE_LACKS_PERMISSION"}) {
      String text = ErrorMessages.getMessage(key, "ARG");
      assertNotEquals(key, text);
      // A brace left over would mean a placeholder that the single argument did not fill.
      assertFalse(text.contains("{"), text);
    }
    assertEquals("NO_SUCH_KEY", ErrorMessages.getMessage("NO_SUCH_KEY"));
  }
}
