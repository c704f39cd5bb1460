package oracle.pgx.common.auth;

/**
 * Server-wide permissions; each allows* check tests this single constant, so a broader grant
 * covers a narrower one only where a check lists both.
 */
public enum PgxGeneralPermission {

  /**
   * This should never be granted explicitly. Used as a marker to indicate that the user should not
   * have any server permission. See {@link #values()}
   */
  NONE,
  /**
   * Allows the user to connect to the server to create new sessions.
   */
  SESSION_CREATE,
  /**
   * Allows the user to create new empty graphs.
   */
  SESSION_NEW_GRAPH,
  /**
   * Allows the user to get any published graph.
   */
  SESSION_GET_PUBLISHED_GRAPH,
  /**
   * Allows the user to set idle timeout for his session.
   */
  SESSION_SET_IDLE_TIMEOUT,
  /**
   * Allows the user to publish any graph for any user. This includes unpublishing and overwriting
   * the published graph.
   */
  SESSION_ADD_PUBLISHED_GRAPH,
  /**
   * Allows the user to compile an algorithm.
   */
  SESSION_COMPILE_ALGORITHM,
  /**
   * Allows the user to get information about the server.
   */
  SERVER_GET_INFO,
  /**
   * Allows the user to manage the server: useful settings, resources management, etc.
   */
  SERVER_MANAGE,
  /**
   * Allows the user to read a ml model.
   */
  SESSION_READ_MODEL,
  /**
   * Allows the user to modify a ml model. This includes reading the model, training the model and
   * storing it.
   */
  SESSION_MODIFY_MODEL;

  /**
   * {@inheritDoc}
   * <p>
   * This adds a global prefix <code>PGX_</code> to all enum values except {@link #NONE}.
   *
   * @return a string prefixed with PGX_, or the plain name for {@link #NONE}
   */
  @Override
  public String toString() {
    // NONE keeps its bare name so it never reads like a grantable PGX_ permission.
    if (this == NONE) {
      return super.toString();
    }
    // For example SERVER_MANAGE becomes PGX_SERVER_MANAGE.
    return "PGX_" + super.toString();
  }

  public boolean allowsSessionCreate() {
    return this == SESSION_CREATE;
  }

  public boolean allowsCreateGraph() {
    return this == SESSION_NEW_GRAPH;
  }

  /**
   * Publishing rights also cover fetching published graphs.
   */
  public boolean allowsGetPublishedGraph() {
    switch (this) {
      case SESSION_GET_PUBLISHED_GRAPH:
      case SESSION_ADD_PUBLISHED_GRAPH:
        return true;
    }
    return false;
  }

  public boolean allowsPublishGraph() {
    return this == SESSION_ADD_PUBLISHED_GRAPH;
  }

  public boolean allowsCompileAlgorithm() {
    return this == SESSION_COMPILE_ALGORITHM;
  }

  /**
   * Managing the server also covers reading its information.
   */
  public boolean allowsGetServerInfo() {
    switch (this) {
      case SERVER_GET_INFO:
      case SERVER_MANAGE:
        return true;
    }
    return false;
  }

  public boolean allowsManageServer() {
    return this == SERVER_MANAGE;
  }

  /**
   * Either server management or the dedicated permission allows setting the idle timeout.
   */
  public boolean allowsSetSessionIdleTimeout() {
    switch (this) {
      case SERVER_MANAGE:
      case SESSION_SET_IDLE_TIMEOUT:
        return true;
    }
    return false;
  }

  /**
   * Reading is granted by SESSION_READ_MODEL and by SESSION_MODIFY_MODEL, which includes reading.
   */
  public boolean allowsMlModelReading() {
    switch (this) {
      case SESSION_READ_MODEL:
      case SESSION_MODIFY_MODEL:
        return true;
    }
    return false;
  }

  /**
   * Inference is open to both model permissions, like reading.
   */
  public boolean allowsMlModelInference() {
    switch (this) {
      case SESSION_READ_MODEL:
      case SESSION_MODIFY_MODEL:
        return true;
    }
    return false;
  }

  public boolean allowsMlModelTraining() {
    switch (this) {
      case SESSION_MODIFY_MODEL:
        return true;
    }
    return false;
  }

  public boolean allowsMlModelStoring() {
    switch (this) {
      case SESSION_MODIFY_MODEL:
        return true;
    }
    return false;
  }

  /**
   * Frame creation, storing and loading all depend on the new-graph permission.
   */
  public boolean allowsCreateFrame() {
    return this == SESSION_NEW_GRAPH;
  }

  public boolean allowsStoreFrame() {
    return this == SESSION_NEW_GRAPH;
  }

  public boolean allowsLoadFrame() {
    return this == SESSION_NEW_GRAPH;
  }

}
