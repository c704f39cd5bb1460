/*
 * Checks each permission method against the exact set of permissions that must pass it, plus the
 * string forms of two constants. The helper walks every enum value, so a check that starts
 * granting one more permission fails here too.
 */
package oracle.pgx.common.auth;

import static oracle.pgx.common.auth.PgxGeneralPermission.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class PgxGeneralPermissionTest {

  /**
   * For every value, asserts the predicate is true exactly when the value is in granted; the
   * value's name labels a failing assertion.
   */
  private static void grants(Predicate<PgxGeneralPermission> check, Set<PgxGeneralPermission> granted) {
    for (PgxGeneralPermission p : values()) {
      assertEquals(granted.contains(p), check.test(p), p.name());
    }
  }

  @Test
  void namesAndChecks() {
    assertEquals("PGX_SERVER_MANAGE", SERVER_MANAGE.toString());
    assertEquals("NONE", NONE.toString());
    grants(PgxGeneralPermission::allowsSessionCreate, EnumSet.of(SESSION_CREATE));
    grants(PgxGeneralPermission::allowsCreateGraph, EnumSet.of(SESSION_NEW_GRAPH));
    // Adding published graphs implies reading them, so both values pass this check.
    grants(PgxGeneralPermission::allowsGetPublishedGraph,
        EnumSet.of(SESSION_GET_PUBLISHED_GRAPH, SESSION_ADD_PUBLISHED_GRAPH));
    grants(PgxGeneralPermission::allowsPublishGraph, EnumSet.of(SESSION_ADD_PUBLISHED_GRAPH));
    grants(PgxGeneralPermission::allowsCompileAlgorithm, EnumSet.of(SESSION_COMPILE_ALGORITHM));
    grants(PgxGeneralPermission::allowsGetServerInfo, EnumSet.of(SERVER_GET_INFO, SERVER_MANAGE));
    grants(PgxGeneralPermission::allowsManageServer, EnumSet.of(SERVER_MANAGE));
    grants(PgxGeneralPermission::allowsSetSessionIdleTimeout, EnumSet.of(SERVER_MANAGE, SESSION_SET_IDLE_TIMEOUT));
    // Modifying a model also grants reading it and running inference, while training and storing
    // need the modify permission alone.
    grants(PgxGeneralPermission::allowsMlModelReading, EnumSet.of(SESSION_READ_MODEL, SESSION_MODIFY_MODEL));
    grants(PgxGeneralPermission::allowsMlModelInference, EnumSet.of(SESSION_READ_MODEL, SESSION_MODIFY_MODEL));
    grants(PgxGeneralPermission::allowsMlModelTraining, EnumSet.of(SESSION_MODIFY_MODEL));
    grants(PgxGeneralPermission::allowsMlModelStoring, EnumSet.of(SESSION_MODIFY_MODEL));
    grants(PgxGeneralPermission::allowsCreateFrame, EnumSet.of(SESSION_NEW_GRAPH));
    grants(PgxGeneralPermission::allowsStoreFrame, EnumSet.of(SESSION_NEW_GRAPH));
    grants(PgxGeneralPermission::allowsLoadFrame, EnumSet.of(SESSION_NEW_GRAPH));
  }
}
