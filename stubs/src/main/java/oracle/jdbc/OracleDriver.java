// Stand-in for the database's JDBC driver. "jdbc:oracle:thin:@//host:port/NAME" opens the in-memory
// H2 database NAME in H2's compatibility mode for this database, kept for the JVM's life; no network is used. H2 checks the
// credentials; the first connection to a new database creates its user, a schema of that name and
// the dictionary views and built-ins the project's SQL reads, over H2's INFORMATION_SCHEMA. The
// connection hands every statement to H2 (see JdbcProxy, PlsqlBlock).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  // a JDBC driver registers itself when loaded (DriverManager loads it through META-INF/services)
  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final String F = "FOR 'oracle.jdbc.DictionaryFunctions.";

  /** The database's type names for H2's INFORMATION_SCHEMA.COLUMNS rows. */
  private static final String DATA_TYPE = "CASE WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2'"
      + " WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR' WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB'"
      + " WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN DATA_TYPE = 'BINARY VARYING' THEN 'RAW'"
      + " WHEN DATA_TYPE = 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE' WHEN DATA_TYPE = 'REAL' THEN 'BINARY_FLOAT'"
      + " WHEN DATA_TYPE IN ('DECFLOAT', 'NUMERIC', 'DECIMAL', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'"
      + " WHEN DATA_TYPE = 'TIMESTAMP' AND DATETIME_PRECISION = 0 THEN 'DATE'"
      + " WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN REPLACE(DATA_TYPE, 'TIMESTAMP', 'TIMESTAMP(' || DATETIME_PRECISION || ')')"
      + " ELSE DATA_TYPE END";

  private static final String DATA_LENGTH = "CASE WHEN DATA_TYPE LIKE 'CHARACTER%' AND DATA_TYPE <> 'CHARACTER LARGE OBJECT'"
      + " THEN CHARACTER_MAXIMUM_LENGTH WHEN DATA_TYPE = 'BINARY VARYING' THEN CHARACTER_OCTET_LENGTH"
      + " WHEN DATA_TYPE = 'TIMESTAMP' THEN CASE DATETIME_PRECISION WHEN 0 THEN 7 ELSE 11 END"
      + " WHEN DATA_TYPE = 'TIMESTAMP WITH TIME ZONE' THEN 13 WHEN NUMERIC_PRECISION IS NOT NULL THEN 22"
      + " ELSE 4000 END";

  private static final String[] EMPTY_GRAPH_VIEWS = {
      "ALL_PROPERTY_GRAPHS", "OWNER, GRAPH_NAME",
      "ALL_PG_ELEMENTS", "OWNER, GRAPH_NAME, ELEMENT_NAME, ELEMENT_KIND, OBJECT_OWNER, OBJECT_NAME",
      "ALL_PG_KEYS", "OWNER, GRAPH_NAME, ELEMENT_NAME, COLUMN_NAME",
      "ALL_PG_ELEMENT_LABELS", "OWNER, GRAPH_NAME, ELEMENT_NAME, LABEL_NAME",
      "ALL_PG_LABEL_PROPERTIES", "OWNER, GRAPH_NAME, LABEL_NAME, PROPERTY_NAME",
      "ALL_PG_PROP_DEFINITIONS", "OWNER, GRAPH_NAME, ELEMENT_NAME, PROPERTY_NAME, COLUMN_EXPR",
      "ALL_PG_EDGE_RELATIONSHIPS",
      "OWNER, GRAPH_NAME, EDGE_TAB_NAME, VERTEX_TAB_NAME, EDGE_END, EDGE_COL_NAME, VERTEX_COL_NAME"};

  private static final String[] DICTIONARY = {
      "CREATE SCHEMA SYS",
      "CREATE SCHEMA DBMS_ASSERT",
      "CREATE ALIAS SYS.SYS_CONTEXT " + F + "sysContext'",
      "CREATE ALIAS SYS.TO_CLOB " + F + "toClob'",
      "CREATE ALIAS SYS.LAST_DDL_TIME " + F + "lastDdlTime'",
      "CREATE ALIAS DBMS_ASSERT.ENQUOTE_NAME " + F + "enquoteName'",
      "CREATE ALIAS DBMS_ASSERT.QUALIFIED_SQL_NAME " + F + "qualifiedSqlName'",
      "CREATE VIEW SYS.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
          + " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
      "CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, " + DATA_TYPE
          + " DATA_TYPE, " + DATA_LENGTH + " DATA_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
          + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
      "CREATE VIEW SYS.ALL_TAB_COLS AS SELECT * FROM SYS.ALL_TAB_COLUMNS",
      "CREATE VIEW SYS.ALL_OBJECTS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME,"
          + " CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END OBJECT_TYPE,"
          + " SYS.LAST_DDL_TIME(TABLE_SCHEMA, TABLE_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 0 ELSE LAST_MODIFICATION END)"
          + " LAST_DDL_TIME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
      "CREATE VIEW SYS.ALL_CONSTRAINTS AS SELECT tc.CONSTRAINT_SCHEMA OWNER, tc.TABLE_NAME, tc.CONSTRAINT_NAME,"
          + " CASE tc.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R'"
          + " ELSE 'C' END CONSTRAINT_TYPE, 'ENABLED' STATUS, 'VALIDATED' VALIDATED,"
          + " rc.UNIQUE_CONSTRAINT_SCHEMA R_OWNER, rc.UNIQUE_CONSTRAINT_NAME R_CONSTRAINT_NAME"
          + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc"
          + " ON rc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND rc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME",
      "CREATE VIEW SYS.ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA OWNER, TABLE_NAME, CONSTRAINT_NAME, COLUMN_NAME,"
          + " ORDINAL_POSITION POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
      "CREATE VIEW SYS.ALL_VIEWS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME VIEW_NAME FROM INFORMATION_SCHEMA.VIEWS",
      // the highest data modification count of the database stands for its system change number
      "CREATE VIEW SYS.V$DATABASE AS SELECT CAST(MAX(LAST_MODIFICATION) AS BIGINT) CURRENT_SCN"
          + " FROM INFORMATION_SCHEMA.TABLES"};

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String name = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf(':')) + 1);
    if (!name.matches("[\\w.]+")) {
      throw new SQLException("ORA-12514: unknown service name " + name, "08001", 12514);
    }
    String user = info.getProperty("user");
    Properties h2Info = new Properties();
    if (user != null) {
      h2Info.setProperty("user", user);
    }
    if (info.getProperty("password") != null) {
      h2Info.setProperty("password", info.getProperty("password"));
    }
    Connection conn;
    synchronized (OracleDriver.class) {
      try {
        conn = new org.h2.Driver().connect("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", h2Info);
      } catch (SQLException e) {
        throw JdbcProxy.oracleError(e);
      }
      try (Statement st = conn.createStatement()) {
        if (!exists(st, "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SYS'")) {
          createDictionary(st, user);
        }
        st.execute("SET SCHEMA_SEARCH_PATH SYS, PUBLIC");
        if (user != null && exists(st, "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = "
            + JdbcProxy.literal(user.toUpperCase()))) {
          conn.setSchema(user.toUpperCase());
        }
      } catch (SQLException e) {
        conn.close();
        throw e;
      }
    }
    return JdbcProxy.connection(conn, url);
  }

  private static boolean exists(Statement st, String query) throws SQLException {
    try (ResultSet rs = st.executeQuery(query)) {
      return rs.next();
    }
  }

  /** Run by the creator of a new database, who H2 makes its admin. */
  private static void createDictionary(Statement st, String user) throws SQLException {
    if (user != null) {
      st.execute("CREATE SCHEMA IF NOT EXISTS \"" + user.toUpperCase().replace("\"", "\"\"") + "\" AUTHORIZATION \""
          + user.toUpperCase().replace("\"", "\"\"") + '"');
    }
    for (String ddl : DICTIONARY) {
      st.execute(ddl);
    }
    for (int i = 0; i < EMPTY_GRAPH_VIEWS.length; i += 2) {
      st.execute("CREATE VIEW SYS." + EMPTY_GRAPH_VIEWS[i] + " AS SELECT "
          + EMPTY_GRAPH_VIEWS[i + 1].replaceAll("(\\w+)", "CAST(NULL AS VARCHAR2(128)) $1") + " FROM DUAL WHERE 1 = 0");
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:thin:@");
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 23;
  }

  @Override
  public int getMinorVersion() {
    return 4;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
