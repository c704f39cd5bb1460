/*
 * Exercises keystore password handling: prompting through a console, checking the typed password
 * against a real keystore file, reading a password stored under an alias, and the errors for a
 * wrong password, an unknown alias, a missing console and a keystore with no entries. Each test
 * writes its keystore into a fresh temporary directory and answers prompts with a scripted
 * console.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthCertUtilsTest {

  private static final char[] PASSWORD = "store-secret".toCharArray();

  @TempDir
  File dir;

  /** A keystore of the type the code loads, with the password entry "db" holding "db-password". */
  private String keystore(boolean withEntry) throws Exception {
    // The platform default type matches what the code under test loads; with withEntry false the
    // store is written with no entries.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    if (withEntry) {
      // The alias password is kept as a secret key built from the UTF-8 bytes of the text and
      // protected by the same password as the store.
      ks.setEntry("db", new KeyStore.SecretKeyEntry(
          new SecretKeySpec("db-password".getBytes(StandardCharsets.UTF_8), "AES")),
          new KeyStore.PasswordProtection(PASSWORD));
    }
    File file = new File(dir, "store.p12");
    try (FileOutputStream out = new FileOutputStream(file)) {
      ks.store(out, PASSWORD);
    }
    return file.getPath();
  }

  /** A console that answers every prompt with the given password and keeps the prompt text. */
  private static AuthConsole console(String answer, StringBuilder prompts) {
    return new AuthConsole() {
      public String readText() {
        return answer;
      }

      public char[] readRedacted() {
        return answer.toCharArray();
      }

      public void printf(String format, Object... args) {
        prompts.append(String.format(format, args));
      }
    };
  }

  @Test
  void checksPromptedPasswordAndReadsAliasPassword() throws Exception {
    String path = keystore(true);
    StringBuilder prompts = new StringBuilder();
    // The prompt goes out through the console's printf and the answer comes back from it, so the
    // returned password is the one typed.
    char[] password = AuthCertUtils.checkJksKeystorePassword(path, console("store-secret", prompts), false);
    assertArrayEquals(PASSWORD, password);
    assertEquals("\nenter password for keystore " + path + ": ", prompts.toString());
    assertEquals("db-password", AuthCertUtils.getPasswordFromKeystore(path, password, "db"));
  }

  @Test
  void refusesWrongPasswordMissingAliasEmptyStoreAndNoConsole() throws Exception {
    String path = keystore(true);
    assertFalse(AuthCertUtils.testJksKeystorePassword(path, "wrong".toCharArray()));
    String invalid = ErrorMessages.getMessage("INVALID_IDENTIFICATION");
    // A wrong password yields the same INVALID_IDENTIFICATION text whether typed at the prompt or
    // passed when reading an alias.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AuthCertUtils
        .checkJksKeystorePassword(path, console("wrong", new StringBuilder()), false));
    assertEquals(invalid, e.getMessage());
    e = assertThrows(IllegalArgumentException.class,
        () -> AuthCertUtils.getPasswordFromKeystore(path, "wrong".toCharArray(), "db"));
    assertEquals(invalid, e.getMessage());
    e = assertThrows(IllegalArgumentException.class,
        () -> AuthCertUtils.getPasswordFromKeystore(path, PASSWORD, "nosuch"));
    assertEquals(ErrorMessages.getMessage("INVALID_KEYSTORE_ALIAS", "nosuch"), e.getMessage());
    assertTrue(e.getMessage().contains("nosuch"));

    IllegalStateException noConsole = assertThrows(IllegalStateException.class,
        () -> AuthCertUtils.checkJksKeystorePassword(path, null, false));
    assertEquals(ErrorMessages.getMessage("NO_CONSOLE_AVAILABLE"), noConsole.getMessage());

    String empty = keystore(false);
    // A keystore with no entries throws IOException instead of returning false as a wrong password
    // does.
    IOException io = assertThrows(IOException.class,
        () -> AuthCertUtils.testJksKeystorePassword(empty, PASSWORD));
    assertEquals(ErrorMessages.getMessage("EMPTY_KEYSTORE"), io.getMessage());
  }
}
