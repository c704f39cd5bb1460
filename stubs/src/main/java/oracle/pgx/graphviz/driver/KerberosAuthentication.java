// Stand-in for the visualization server, written from this project's callers: its Kerberos sign-in service.
// No KDC is reachable here, so a ticket is never issued.
package oracle.pgx.graphviz.driver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

public final class KerberosAuthentication {
  private KerberosAuthentication() {
  }

  /** A new ticket cache path under the temp folder, one per login. */
  public static String getUniqueFileName(Map<String, Object> properties) {
    return new File(System.getProperty("java.io.tmpdir"), "krb5cc_" + UUID.randomUUID()).getPath();
  }

  public static void getKerberosTicket(Map<String, Object> properties, String ticketPath, String username,
      String password) throws SQLException {
    throw new SQLException("Kerberos sign-in is not available: no KDC is configured for this server");
  }

  public static void deleteKerberosTicket(String ticketPath) {
    try {
      Files.deleteIfExists(Paths.get(ticketPath));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
