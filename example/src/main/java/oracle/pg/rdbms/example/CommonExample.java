/*
 * Runs the common utilities in turn as a caller would: files, keystore passwords, database
 * connections, version JSON, permission checks and message lookup, printing each result. Each
 * section builds its own inputs, a temp directory, a keystore written to a temp file and an H2
 * in-memory database, so no outside setup is needed, and expected refusals are caught and printed
 * rather than ending the run.
 */
package oracle.pg.rdbms.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.Statement;

import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGeneralPermission;
import oracle.pgx.common.util.AuthCertUtils;
import oracle.pgx.common.util.AuthConsole;
import oracle.pgx.common.util.DbUtils;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.FileUtils;
import oracle.pgx.common.util.PgSqlPreconditions;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The utilities used as a caller would.
 */
public class CommonExample {

  public static void run() throws Exception {
    // files: write, read, names, owner-only permission check, delete
    File dir = FileUtils.createTempDir();
    File file = new File(dir, "conf/settings.txt");
    // Opening and closing the stream first creates conf under the temp dir so the writeln below
    // has a place to write.
    FileUtils.openOutputStream(file).close();
    FileUtils.writeln(file, "threads=4", false);
    // Owner read and write only, the mode the following check accepts.
    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
    FileUtils.validateReadWriteOwnerOnlyPermission(file.getPath());
    try (InputStream in = new FileInputStream(file)) {
      System.out.println("read '" + FileUtils.toString(in).trim() + "' from " + FileUtils.getName(file.getPath())
          + " (base name " + FileUtils.getBaseName(file.getPath()) + "), owner-only permissions accepted");
    }
    // Adding group and other read makes the same check fail, which the catch below prints.
    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
    try {
      FileUtils.validateReadWriteOwnerOnlyPermission(file.getPath());
    } catch (IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage() + " (" + e.getCause().getMessage() + ")");
    }
    // Removes the whole tree, the file included.
    FileUtils.delete(dir);
    System.out.println("temp dir deleted: " + !dir.exists());

    // keystore password: prompt, check, read an alias's password; wrong password and missing alias refused
    char[] storePassword = "store-secret".toCharArray();
    // A keystore of the default type holding one secret entry, the password for alias db,
    // protected by the store password.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    ks.setEntry("db", new KeyStore.SecretKeyEntry(new SecretKeySpec("db-password".getBytes(StandardCharsets.UTF_8),
        "AES")), new KeyStore.PasswordProtection(storePassword));
    File keystore = File.createTempFile("example", ".p12");
    keystore.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(keystore)) {
      ks.store(out, storePassword);
    }
    // Only reports whether a system console exists; the prompt is answered by the scripted console
    // instead.
    System.out.println("system console available: " + (AuthCertUtils.getSystemConsole() != null)
        + "; answering the prompt with a scripted console");
    // The checked password that comes back is reused to open the store and read alias db.
    char[] checked = AuthCertUtils.checkJksKeystorePassword(keystore.getPath(), answering("store-secret"), false);
    System.out.println("password accepted; alias db holds '"
        + AuthCertUtils.getPasswordFromKeystore(keystore.getPath(), checked, "db") + "'");
    try {
      // A wrong typed password raises IllegalArgumentException with the INVALID_IDENTIFICATION
      // text.
      AuthCertUtils.checkJksKeystorePassword(keystore.getPath(), answering("guess"), false);
    } catch (IllegalArgumentException e) {
      System.out.println("wrong password refused: " + e.getMessage());
    }
    try {
      // An alias missing from the store is refused with a message naming that alias.
      AuthCertUtils.getPasswordFromKeystore(keystore.getPath(), checked, "backup");
    } catch (IllegalArgumentException e) {
      System.out.println("missing alias refused: " + e.getMessage());
    }

    // connection with retry, table exists; SQL property graph support check
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
    dataSource.setURL("jdbc:h2:mem:example_common;DB_CLOSE_DELAY=-1");
    try (Connection conn = DbUtils.getConnectionWithRetry(dataSource); Statement st = conn.createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS PERSONS (ID INT PRIMARY KEY)");
      // Names are passed upper case, as H2 stores unquoted names; CARS was never created, so it
      // reports false.
      System.out.println("connected; PERSONS exists: "
          + DbUtils.checkIfTableExists(conn, null, "PERSONS", "TABLE_SCHEM") + ", CARS exists: "
          + DbUtils.checkIfTableExists(conn, null, "CARS", "TABLE_SCHEM"));
      // H2 reports a major version below 23, so support is reported false and the check below
      // throws UnsupportedOperationException.
      System.out.println("SQL property graphs supported on database version "
          + conn.getMetaData().getDatabaseProductVersion() + ": " + PgSqlPreconditions.isSqlPropertyGraphSupported(conn));
      try {
        PgSqlPreconditions.checkSqlPropertyGraphSupport(conn);
      } catch (UnsupportedOperationException e) {
        System.out.println("refused: " + e.getMessage());
      }
    }

    // version info and its JSON
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.writeValueAsString(VersionInfo.getInstance("sm"));
    System.out.println("JSON " + json);
    System.out.println("read back " + mapper.readValue(json, VersionInfo.class));

    // permission names and checks
    for (PgxGeneralPermission p : new PgxGeneralPermission[] {PgxGeneralPermission.NONE,
        PgxGeneralPermission.SERVER_MANAGE, PgxGeneralPermission.SESSION_MODIFY_MODEL}) {
      // NONE grants none of these, SERVER_MANAGE grants server info and idle timeout, and
      // SESSION_MODIFY_MODEL grants model reading and inference.
      System.out.println(p + ": server info " + p.allowsGetServerInfo() + ", idle timeout "
          + p.allowsSetSessionIdleTimeout() + ", model reading " + p.allowsMlModelReading() + ", model inference "
          + p.allowsMlModelInference());
    }

    // error messages by key
    System.out.println(ErrorMessages.getMessage("FILE_LACKS_PERMISSION", "/etc/graph.conf"));
  }

  /** A console that answers the password prompt with the given text. */
  private static AuthConsole answering(String password) {
    return new AuthConsole() {
      @Override
      public String readText() {
        return password;
      }

      @Override
      public char[] readRedacted() {
        return password.toCharArray();
      }

      @Override
      public void printf(String format, Object... args) {
        // The prompt text is trimmed, dropping its leading newline, before it is printed.
        System.out.println("prompt '" + String.format(format, args).trim() + "'");
      }
    };
  }
}
