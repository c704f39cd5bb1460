package oracle.pgx.common.util;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shared constants for server types, sanitization patterns, identifiers and limits.
 */
public final class Constants {

  public static final String ANONYMOUS = "anonymous_";

  public static final String SM_SERVER = "sm";

  public static final String DIST_SERVER = "dist";

  /**
   * The maximum size of any array, kept slightly below {@code Integer.MAX_VALUE}.
   */
  public static final int ARRAY_MAX_VALUE = Integer.MAX_VALUE - 15;

  public static final Character DEFAULT_VECTOR_COMPONENTS_DELIMITER = ';';

  // Used for escaping various identifiers in PGQL and for sanitizing web API path and other
  // parameters
  private static final String ID_SANITIZATION_REGEX = "[a-zA-Z][a-zA-Z0-9$#_]*";
  @Deprecated
  public static final Pattern ID_SANITIZATION_REGEX_PATTERN =
      Pattern.compile(ID_SANITIZATION_REGEX);

  // Used for sanitizing web API path parameters
  private static final String STRING_SANITIZATION_REGEX = "[a-zA-Z0-9$#_]*";
  @Deprecated
  public static final Pattern STRING_SANITIZATION_REGEX_PATTERN =
      Pattern.compile(STRING_SANITIZATION_REGEX);

  // Used to sanitize the 'source' parameter of /session/create-session
  public static final String SESSION_SOURCE_SANITIZATION_REGEX = "[.a-zA-Z0-9$#_-]*";
  public static final Pattern SESSION_SOURCE_SANITIZATION_REGEX_PATTERN =
      Pattern.compile(SESSION_SOURCE_SANITIZATION_REGEX);

  // Used to sanitize sticky cookie values
  public static final String STICKY_COOKIE_SANITIZATION_REGEX = "[.a-zA-Z0-9$#_-]*";
  public static final Pattern STICKY_COOKIE_SANITIZATION_REGEX_PATTERN =
      Pattern.compile(STICKY_COOKIE_SANITIZATION_REGEX);

  // Used to sanitize the parallel hint
  public static final String PARALLEL_HINT_SANITIZATION_REGEX =
      "(^\\/\\*\\+ parallel[0-9() ]*\\*\\/)?$";
  public static final Pattern PARALLEL_HINT_SANITIZATION_REGEX_PATTERN =
      Pattern.compile(PARALLEL_HINT_SANITIZATION_REGEX);

  // sanitize unix directory path
  public static final String UNIX_DIRECTORY_PATH_REGEX = "^(\\/[\\w\\-_.^ ]+)+\\/?$";
  public static final Pattern UNIX_DIRECTORY_PATH_REGEX_PATTERN =
      Pattern.compile(UNIX_DIRECTORY_PATH_REGEX);

  // sanitize windows directory path
  public static final String WINDOWS_DIRECTORY_PATH_REGEX = "^[a-zA-Z]:(\\\\[\\w^ ]+)+\\\\?$";
  public static final Pattern WINDOWS_DIRECTORY_PATH_REGEX_PATTERN =
      Pattern.compile(WINDOWS_DIRECTORY_PATH_REGEX);

  /**
   * Joins to "VT$"; the edge suffix likewise gives "GE$".
   */
  public static final String VERTEX_TABLE_SUFFIX = "VT" + '$';

  public static final String EDGE_TABLE_SUFFIX = "GE" + '$';

  public static final String SESSION_IDENTIFIER = "SID";

  public static final String CSRF_TOKEN_IDENTIFIER = "_csrf_token";

  public static final String PGX_SESSION_STICKY_COOKIE_IDENTIFIER = "PGX_SESSION_STICKY_COOKIE";

  public static final String PGX_INSTANCE_STICKY_COOKIE_IDENTIFIER = "PGX_INSTANCE_STICKY_COOKIE";

  public static final String EDGE_LIST_PROP_SEPARATOR = "*";
  /**
   * Results in "*{}".
   */
  public static final String EDGE_LIST_VERTEX_LABELS_SEPARATOR = EDGE_LIST_PROP_SEPARATOR + "{}";

  /**
   * A negative value switches off update and fetch scheduling.
   */
  public static final int UPDATE_THRESHOLD_DISABLED = -1;
  public static final int UPDATE_INTERVAL_DISABLED = -1;
  public static final int FETCH_INTERVAL_DISABLED = -1;

  /**
   * Selects the high and low halves of a 64-bit value; for example 0x0000_0001_0000_0002 has upper
   * half 1 and lower half 2.
   */
  public static final long HIGHER_32_BIT_MASK = 0xFFFF_FFFF_0000_0000L;

  public static final long LOWER_32_BIT_MASK = 0x0000_0000_FFFF_FFFFL;

  public static final String MAIN_EDGE_TABLE_NAME = "E";

  public static final int MAIN_EDGE_TABLE_SLOT = 0;

  public static final String MAIN_VERTEX_TABLE_NAME = "V";

  /**
   * Main vertex and edge tables both take slot 0.
   */
  public static final int MAIN_VERTEX_TABLE_SLOT = 0;

  public static final String JDBC_PREFIX_WITHOUT_AT = "jdbc:oracle:thin:";

  /**
   * Results in "jdbc:oracle:thin:@".
   */
  public static final String JDBC_PREFIX = JDBC_PREFIX_WITHOUT_AT + "@";

  /** How much time, in seconds, to wait for a process to finish execution. */
  public static final int PROCESS_TIMEOUT_SECS = 5;

  /**
   * Default minimum value for {@link java.time.OffsetDateTime} with utc timezone.
   */
  public static final OffsetDateTime DEFAULT_MIN_OFFSETDATETIME_WITH_UTC_TIMEZONE =
      OffsetDateTime.of(LocalDateTime.MIN, ZoneOffset.UTC);

  /**
   * Default maximum value for {@link java.time.OffsetDateTime} with utc timezone.
   */
  public static final OffsetDateTime DEFAULT_MAX_OFFSETDATETIME_WITH_UTC_TIMEZONE =
      OffsetDateTime.of(LocalDateTime.MAX, ZoneOffset.UTC);

  /**
   * Default minimum value for {@link java.time.OffsetTime} with utc timezone.
   */
  public static final OffsetTime DEFAULT_MIN_OFFSETTIME_WITH_UTC_TIMEZONE =
      OffsetTime.of(LocalTime.MIN, ZoneOffset.UTC);

  /**
   * Default maximum value for {@link java.time.OffsetTime} with utc timezone.
   */
  public static final OffsetTime DEFAULT_MAX_OFFSETTIME_WITH_UTC_TIMEZONE =
      OffsetTime.of(LocalTime.MAX, ZoneOffset.UTC);

  /**
   * The maximum length of the hostname string in the session creation body and the Dashboard UI
   */
  public static final int HOSTNAME_MAX_LENGTH = 225;

  /**
   * The maximum length for the system class path.
   */
  public static final int SYSTEM_CLASSPATH_MAX_LENGTH = 3 * 1000 * 1000;

  /**
   * The maximum length for the session source.
   */
  public static final int SESSION_SOURCE_MAX_LENGTH = 225;

  /**
   * The deprecated property name of vertex labels, used when getting vertex labels attached to
   * vertex rows and edge rows from the service, only used when requested by the user through the
   * Web API.
   */
  public static final String VERTEX_LABELS_PROPERTY_NAME = "Vertex Labels";

  /**
   * Pseudo-property name for getting vertex labels attached to vertex rows and edge rows from the
   * service, only used when requested by the user through the Web API.
   */
  public static final String VERTEX_LABELS_PSEUDO_PROPERTY_NAME = "__vertex_labels__";

  /**
   * The deprecated property name of the edge label, used when getting the edge label from the
   * service, only used when requested by the user through the Web API.
   */
  public static final String EDGE_LABEL_PROPERTY_NAME = "Edge Label";

  /**
   * Pseudo-property name for getting the edge label from the service, only used when requested by
   * the user through the Web API.
   */
  public static final String EDGE_LABEL_PSEUDO_PROPERTY_NAME = "__edge_label__";

  /**
   * Pseudo-property name for getting vertex ids attached to edge rows from the service, only used
   * when requested by the user through the Web API.
   */
  public static final String EDGE_KEYS_PROPERTY_NAME = "Edge Keys";

  /************** asynchronous process headers ****************************************************/

  /**
   * Header parameter for asynchronous processes -- these requests are non-blocking in the web
   * client
   */
  public static final String ASYNC_HEADER_PARAM = "Prefer";

  /**
   * Header parameter value for asynchronous processes -- these requests are non-blocking in the web
   * client
   */
  public static final String RESPOND_ASYNC = "respond-async";

  /**
   * Code for the exception when an asynchronous request is not allowed
   */
  public static final String HTTP_ERROR_CODE_URI =
      "http://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1";

  /**
   * Specifies which HTTP operation to use to satisfy an HTTP request.
   */
  public static final String X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";

  public static final String LINKS = "links";

  public static final String ENTITY = "entity";

  public static final String ID = "id";

  public static final String REDACTED_STRING_ASTERISKS = "*******";

  /**
   * The default file separator used when storing graphs (vertex list and edge list files)
   */
  public static final Character DEFAULT_FILE_STORING_SEPARATOR = '\t';

  /**
   * The default file separator used when loading graphs (vertex list and edge list files)
   */
  public static final String DEFAULT_FILE_LOADING_SEPARATOR = "\t ";

  /**
   * The default CSV file separator used when storing graphs (vertex csv and edge csv files)
   */
  public static final Character DEFAULT_CSV_STORING_SEPARATOR = ',';

  public static final String DEFAULT_CSV_LOADING_SEPARATOR = ",";

  public static final String PARTITIONED_URI_SEPARATOR = "_";

  /**
   * Default graph name in case of partitioned frame
   */
  public static final String PARTITIONED_GRAPH_DEFAULT_NAME = "partitioned_graph";

  /**
   * Default graph name in case a name is not provided
   */
  public static final String GRAPH_DEFAULT_NAME = "graph";

  /**
   * Name of the default PG data source, read from the DATA_SOURCE_NAME environment variable.
   */
  public static final String DEFAULT_PG_DATASOURCE_NAME = System.getenv("DATA_SOURCE_NAME");

  /**
   * Default prefix for a JNDI lookup
   */
  public static final String JNDI_DATASOURCE_PREFIX = "java:comp/env/";

  /**
   * Identifier used to specify that we are dealing with the snapshot we are currently updating,
   * that is, the latest snapshot
   */
  public static final long LATEST_SNAPSHOT_TIMESTAMP = -1;

  /** Allowed remote locations for PgxConfig options. */
  public static final String REMOTE_LOCATIONS_ALLOWED_ALL = "*";
  /**
   * Immutable, so callers cannot widen the allowed schemes.
   */
  public static final Set<String> REMOTE_LOCATIONS_ALLOWED_VALUES = Collections.unmodifiableSet(
      Stream.of("https", "ftps").collect(Collectors.toSet()));

  /**
   * Array compaction values must lie in the range 0.0 to 1.0.
   */
  public static final double ARRAY_COMPACTION_UPPER_BOUND = 1.0;

  public static final double ARRAY_COMPACTION_LOWER_BOUND = 0.0;

  public static final String AUTHORIZATION_HEADER_NAME = "Authorization";

  public static final String BEARER_PREFIX = "Bearer ";

  // cluster version keys
  public static final String VERTEX_PROVIDERS_VERSION_BLOCK = "vertex_providers";
  public static final String EDGE_PROVIDERS_VERSION_BLOCK = "edge_providers";
  /**
   * -1 means no provider index has been assigned.
   */
  public static final int NO_PROVIDER_INDEX = -1;

  // JDBC connection pool key for PgConfig
  public static final String CONNECTION_POOL_KEY = "connection_pool";

  // PGX challenge response keys
  public static final String KEYSTORE_PATH_KEY = "pgx.keystore_path";

  public static final String KEYSTORE_SECRET_KEY = "pgx.keystore_password";

  public static final String CONTROL_PLANE_PORT_KEY = "pgx.cp_port";

  public static final String CONTROL_PLANE_DN_KEY = "pgx.cp_distinguished_name";

  // paths
  public static final String CLUSTER_PATH_PREFIX = "cluster/v1";

  public static final String CERTIFICATE_ATTRIBUTE_PATH = "javax.servlet.request.X509Certificate";

  public static final String LOCAL_PORT_ATTRIBUTE_PATH = "pgx.servlet.request.localPort";

  public static final String AUTH_EXCEPTIONS_KEY = "pgx.auth.exceptions";

  /**
   * Quoted for use with String.split, so ";" is matched literally rather than as a regex.
   */
  public static final String AUTH_EXCEPTIONS_SEPARATOR = Pattern.quote(";");
}
