package oracle.pgx.common.util;

import java.io.Console;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Helpers for prompting for keystore passwords on a console and checking them.
 */
public class AuthCertUtils {

  /**
   * Adapts java.io.Console to AuthConsole; the console is required at construction, so later calls
   * never meet a null delegate.
   */
  private static final class SystemAuthConsole implements AuthConsole {

    private Console sysConsole;

    SystemAuthConsole(final Console console) throws IllegalArgumentException {
      if (console == null) {
        throw new IllegalArgumentException("console cannot be null");
      }
      this.sysConsole = console;
    }

    @Override
    public String readText() {
      return this.sysConsole.readLine();
    }

    @Override
    public char[] readRedacted() {
      return this.sysConsole.readPassword();
    }

    @Override
    public void printf(String format, Object... args) {
      this.sysConsole.printf(format, args);
    }

  }

  /**
   * Attempts to retrieve the {@code System.console()}, if it exists, and creates a new
   * {@link AuthConsole} based on it.
   *
   * @return a new {@link AuthConsole} based on the {@code System.console()}, or {@code null} if one
   *         does not exist
   */
  public static AuthConsole getSystemConsole() {
    // System.console() is null when the JVM has no interactive terminal, for example when input is
    // redirected.
    Console sysConsole = System.console();

    if (sysConsole != null) {
      return new SystemAuthConsole(sysConsole);
    }

    return null;
  }

  /**
   * Returns null when the keystore opens without a password, otherwise the prompted password once
   * it has been checked. A password that fails the check raises IllegalArgumentException.
   */
  public static char[] checkJksKeystorePassword(final String keystorePath,
      final AuthConsole console, final boolean setKeyStoreProperties)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
      IllegalArgumentException, IllegalStateException {

    if (setKeyStoreProperties) {
      // The keystore system property is set before the checks, so it stays set even when the check
      // later fails.
      System.setProperty("javax.net.ssl.keyStore", keystorePath);
    }

    // test if the keystore doesn't require a password
    if (testJksKeystorePassword(keystorePath, null)) {
      return null;
    }

    // With no console this throws IllegalStateException rather than returning.
    char[] password = promptUserForPassword("enter password for keystore " + keystorePath, console);

    if (setKeyStoreProperties) {
      // The password property is written before it is validated, so a wrong password still ends up
      // in the system property.
      System.setProperty("javax.net.ssl.keyStorePassword", new String(password));
    }

    if (!testJksKeystorePassword(keystorePath, password)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_IDENTIFICATION"));
    }

    return password;
  }

  /**
   * Tester method to determine if a password is valid for access to a JKS keystore.
   *
   * <p>
   * Attempts to load the keystore using the provided password; if there is a problem with the
   * password, then an exception will be thrown, and {@code false} will be returned otherwise
   * {@code true} is returned.
   * </p>
   *
   * @param keystorePath
   *          path to the keystore to read and check password for
   * @param password
   *          password to check against the keystore
   * @return {@code true} if the password is valid, {@code false} otherwise
   * @throws IOException
   *           if there is a problem unrelated to the password
   * @throws KeyStoreException
   *           if JKS type keystore is not supported
   * @throws CertificateException
   *           if the certificate data is invalid
   * @throws FileNotFoundException
   *           if the file is not found
   */
  public static boolean testJksKeystorePassword(final String keystorePath, final char[] password)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
      FileNotFoundException {
    // Uses the JVM default keystore type, which may not be JKS despite the method name.
    try (FileInputStream fis = new FileInputStream(keystorePath)) {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(fis, password);
      Enumeration<String> aliases = ks.aliases();
      // check if the keystore is empty
      if (!aliases.hasMoreElements()) {
        // An empty keystore is treated as an error rather than an accepted password, because there
        // is no key to check against.
        throw new IOException(ErrorMessages.getMessage("EMPTY_KEYSTORE"));
      }
      String first = aliases.nextElement();
      // Reading the first key checks the password against that key's protection too, not only the
      // store's integrity.
      ks.getKey(first, password);
      return true;
    } catch (IOException e) {
      // if this is caused by a bad password, return false
      if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
        // Bad passwords can come from load as an IOException wrapping UnrecoverableKeyException,
        // or from getKey directly; both cases return false.
        return false;
      } else {
        // this is some other type of problem and needs to be thrown
        throw e;
      }
    } catch (UnrecoverableKeyException e) {
      return false;
    }
  }

  /**
   * Prompts for a password to the keystore.
   *
   * @param message
   *          custom password prompt message
   * @param console
   *          prompt input console
   * @return the password obtained from the user
   *
   * @throws UnsupportedOperationException
   *           if the console is not supported
   */
  public static char[] promptUserForPassword(final String message, final AuthConsole console)
      throws UnsupportedOperationException {
    // Raises IllegalStateException rather than the UnsupportedOperationException listed in the
    // signature.
    if (console == null) {
      throw new IllegalStateException(ErrorMessages.getMessage("NO_CONSOLE_AVAILABLE"));
    }

    String msg = message != null ? message : "password";
    // The prompt begins on a new line; with a null message it reads "password: ".
    console.printf("\n%s: ", msg);
    return console.readRedacted();
  }

  /**
   * Tests if the password is valid and gets the password, if specified, from a specific alias of an
   * existing keystore.
   *
   * @param keystorePath
   *          path of the keystore we will attempt to test and load from
   * @param password
   *          password of the keystore we will attempt to load from
   * @param keystoreAlias
   *          alias of the password entry to load
   * @return the {@link String} equivalent of the private key entry. If the entry is a password,
   *         this should be equivalent
   * @throws IOException
   *           if the {@link KeyStore#load(java.io.InputStream, char[])} method has an I/O problem
   * @throws KeyStoreException
   *           if there is a problem with the keystore password
   * @throws CertificateException
   *           if there is a problem with loading the entry
   * @throws NoSuchAlgorithmException
   *           if the algorithm used to check the integrity of the keystore cannot be found
   * @throws FileNotFoundException
   *           if the file does not exist, is a directory rather than a regular file, or for some
   *           other reason cannot be opened for reading.
   */
  public static String getPasswordFromKeystore(final String keystorePath, final char[] password,
      final String keystoreAlias)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
      FileNotFoundException {
    // try to load keystore with password
    try {
      // An unreadable or wrong-password keystore already surfaces here as IllegalArgumentException
      // through loadKeystore.
      KeyStore ks = loadKeystore(keystorePath, password);
      // check keystore contains the alias
      if (!ks.containsAlias(keystoreAlias)) {
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("INVALID_KEYSTORE_ALIAS", keystoreAlias));
      }

      // The key is read with the same password as the store, so an entry protected by a different
      // password fails here.
      byte[] bytes = ks.getKey(keystoreAlias, password).getEncoded();
      // Decodes with the platform default charset, so the result can differ between JVMs for
      // non-ASCII content.
      return new String(bytes);
    } catch (UnrecoverableKeyException e) {
      // throwing invalid keystore password exception by giving it an unrecoverable key, which can
      // happen on a bad keystore password
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_IDENTIFICATION"));
    }
  }

  /**
   * Helper method used to load a keystore at a specified file path and password.
   *
   * @param keystorePath
   *          the file path to the keystore
   * @param password
   *          password of the keystore to test and load
   * @return the new keystore representing the file at a path and its specified password
   * @throws IOException
   *           if the {@link KeyStore#load(java.io.InputStream, char[])} method has an I/O problem
   * @throws KeyStoreException
   *           if there is a problem with the keystore password
   * @throws CertificateException
   *           if there is a problem with loading the entry
   * @throws NoSuchAlgorithmException
   *           if the algorithm used to check the integrity of the keystore cannot be found
   * @throws FileNotFoundException
   *           if the file does not exist, is a directory rather than a regular file, or for some
   *           other reason cannot be opened for reading.
   */
  private static KeyStore loadKeystore(final String keystorePath, final char[] password)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
      FileNotFoundException {
    try (FileInputStream fis = new FileInputStream(keystorePath)) {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(fis, password);
      return ks;
    } catch (IOException e) {
      // check if the cause is a bad keystore password
      if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
        // throwing invalid identification exception on a bad keystore password
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_IDENTIFICATION"));
      } else {
        // Other I/O failures, such as a missing file, are rethrown unchanged.
        throw e;
      }
    }
  }

}
