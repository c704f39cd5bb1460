/*
 * Runs SELECT queries end to end on the PG_VIEW graph G and checks both the translated SQL and the
 * rows returned. The graph has vertex tables PERSONS and COMPANIES and edge tables KNOWS and
 * WORKS, the latter under the label WORKS_AT. createGraph creates and fills the tables, builds the
 * graph and opens the shared stmt, and close releases stmt and conn after all tests. The rows
 * helpers flatten a result into strings with '|' between columns, so each test compares whole
 * result lists. The tests cover binds of each type, labels, any-direction edges, properties only
 * some tables have, subqueries, paging and errors.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlPreparedStatement;
import oracle.pg.rdbms.pgql.PgqlResultSet;
import oracle.pg.rdbms.pgql.PgqlSqlQueryTrans;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.pgql.lang.ResultSetMetaData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SELECT on a PG view graph, from PgqlConnection through the translation to the stand-in database.
 */
class QueryTranslatorTest {

  /**
   * Shared by all tests and closed in close.
   */
  private static Connection conn;
  private static PgqlConnection pgqlConn;
  /**
   * Statement for queries without binds; prepared statements are created and closed per test.
   */
  private static PgqlStatement stmt;

  @BeforeAll
  static void createGraph() throws Exception {
    // The user is given in lower case, yet the translations are expected to qualify tables with
    // SCOTT in upper case.
    conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/QUERYDB", "scott", "tiger");
    try (Statement s = conn.createStatement()) {
      // ACTIVE holds 'Y' or 'N', and boolean binds are compared with it.
      s.execute("CREATE TABLE PERSONS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), AGE NUMBER, SCORE NUMBER, "
          + "BORN TIMESTAMP, ACTIVE VARCHAR2(1))");
      s.execute("CREATE TABLE COMPANIES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), CITY VARCHAR2(20))");
      s.execute("CREATE TABLE KNOWS (ID NUMBER PRIMARY KEY, SRC NUMBER, DST NUMBER, SINCE NUMBER)");
      s.execute("CREATE TABLE WORKS (ID NUMBER PRIMARY KEY, P NUMBER, C NUMBER)");
      s.execute("INSERT INTO PERSONS VALUES (1, 'Ann', 30, 1.5, TIMESTAMP '1990-01-01 00:00:00', 'Y'), "
          + "(2, 'Bob', 40, 2.5, TIMESTAMP '1980-01-01 00:00:00', 'N'), (3, 'Cy', 50, 3.5, NULL, 'Y')");
      s.execute("INSERT INTO COMPANIES VALUES (10, 'Acme', 'Oslo')");
      // Edges 1→2 and 2→3, plus the self loop 3→3 that the any-direction tests count once.
      s.execute("INSERT INTO KNOWS VALUES (1, 1, 2, 2000), (2, 2, 3, 2010), (3, 3, 3, 2020)");
      // Persons 1 and 2 work at company 10, and person 3 has no WORKS edge.
      s.execute("INSERT INTO WORKS VALUES (1, 1, 10), (2, 2, 10)");
    }
    pgqlConn = PgqlConnection.getConnection(conn);
    stmt = pgqlConn.createStatement();
    // PERSONS does not expose ID as a property, and WORKS_AT has NO PROPERTIES, so only KNOWS
    // shows up in the metadata query.
    stmt.execute("CREATE PROPERTY GRAPH G VERTEX TABLES ("
        + "PERSONS KEY (ID) LABEL PERSON PROPERTIES (NAME, AGE, SCORE, BORN, ACTIVE), "
        + "COMPANIES KEY (ID) LABEL COMPANY PROPERTIES (NAME, CITY)) EDGE TABLES ("
        + "KNOWS KEY (ID) SOURCE KEY (SRC) REFERENCES PERSONS (ID) DESTINATION KEY (DST) REFERENCES PERSONS (ID) "
        + "LABEL KNOWS PROPERTIES (SINCE), "
        + "WORKS KEY (ID) SOURCE KEY (P) REFERENCES PERSONS (ID) DESTINATION KEY (C) REFERENCES COMPANIES (ID) "
        + "LABEL WORKS_AT NO PROPERTIES) OPTIONS (PG_VIEW)");
    pgqlConn.setGraph("G");
  }

  @AfterAll
  static void close() throws Exception {
    // The statement is closed before the connection it depends on.
    stmt.close();
    conn.close();
  }

  /** All rows of a query as strings, columns joined by '|'. */
  private static List<String> rows(String pgql) throws Exception {
    // Executes on the shared stmt and reads every row.
    return rows(stmt.executeQuery(pgql));
  }

  private static List<String> rows(PgqlResultSet rs) throws Exception {
    List<String> rows = new ArrayList<>();
    // The column count is read once, before iterating.
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= n; i++) {
        Object value = rs.getObject(i);
        // NUMBER values become plain strings such as "40", and a null value is appended as "null".
        row.append(i > 1 ? "|" : "").append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
      }
      rows.add(row.toString());
    }
    // The result set is closed only after all rows are read.
    rs.close();
    return rows;
  }

  private static String sql(String pgql) throws Exception {
    return stmt.translateQuery(pgql).getSqlTranslation();
  }

  @Test
  void translateQueryAndStatement() throws Exception {
    PgqlSqlQueryTrans trans = stmt.translateQuery(
        "SELECT n.name, e.since FROM MATCH (n:Person)-[e:knows]->(m) WHERE m.age > ? AND n.name <> ?");
    String sql = trans.getSqlTranslation();
    // The source vertex n is read from PERSONS under an alias beginning N$.
    assertTrue(sql.contains("FROM SCOTT.PERSONS \"N$"), sql);
    // KNOWS.SRC is joined to the key of n.
    assertTrue(sql.contains("\"SRC\" = \"N$"), sql);
    assertTrue(sql.contains("\"AGE\" > ?") && sql.contains("\"NAME\" <> ?"), sql);
    // Both binds stay as '?' in the SQL and are listed in order.
    assertEquals(2, trans.getSqlBvList().size());

    // translateStatement returns the general PgqlSqlTrans, and its type tells which subclass to
    // cast to.
    PgqlSqlTrans any = stmt.translateStatement("SELECT COUNT(*) FROM MATCH (n:Company) LIMIT ?");
    assertEquals(PgqlSqlTrans.TranslationType.QUERY, any.getTranslationType());
    // LIMIT ? becomes a bound FETCH NEXT clause.
    assertTrue(((PgqlSqlQueryTrans) any).getSqlTranslation().endsWith("FETCH NEXT ? ROWS ONLY"));
  }

  @Test
  void executeQueryAndReadResultSet() throws Exception {
    // Ordered by age, the rows are persons 1, 2 and 3 (ages 30, 40, 50).
    PgqlResultSet rs = stmt.executeQuery(
        "SELECT n.name AS name, n.age AS age, n.score AS score FROM MATCH (n:Person) ORDER BY n.age");
    ResultSetMetaData md = rs.getMetaData();
    assertEquals(3, md.getColumnCount());
    // Column names come back in upper case, as with the unquoted aliases.
    assertEquals("AGE", md.getColumnName(2));
    assertTrue(rs.next());
    assertEquals("Ann", rs.getString("NAME"));
    assertEquals(30, rs.getInteger(2));
    assertEquals(30L, rs.getLong("AGE"));
    assertEquals(1.5, rs.getDouble(3));
    assertEquals(1.5f, rs.getFloat("SCORE"));
    // The cursor is scrollable: absolute(3) reaches the last row, previous goes back to the
    // second, and two next calls reach the end.
    assertTrue(rs.absolute(3));
    assertEquals("Cy", rs.getString(1));
    assertTrue(rs.previous());
    assertEquals("Bob", rs.getObject("NAME"));
    assertTrue(rs.next() && !rs.next());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // beforeFirst rewinds, so print starts from the first row.
    rs.beforeFirst();
    rs.print(new PrintStream(out), 10, 0);
    assertTrue(out.toString().contains("Bob"), out.toString());
    rs.close();
  }

  @Test
  void preparedStatementWithBindsOfEachType() throws Exception {
    PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT n.name FROM MATCH (n:Person) WHERE n.age >= ? "
        + "AND n.age < ? AND n.score > ? AND n.score < ? AND n.name <> ? AND n.born < ? AND n.active = ?");
    // Worked filter: age in [30, 50) and score in (1.0, 3.0) keep persons 1 and 2; the name and
    // active binds then keep person 1 (active 'Y').
    ps.setInt(1, 30);
    ps.setLong(2, 50);
    ps.setDouble(3, 1.0);
    ps.setFloat(4, 3.0f);
    ps.setString(5, "Bob");
    ps.setTimestamp(6, Timestamp.valueOf("2000-01-01 00:00:00"));
    ps.setBoolean(7, true);
    assertEquals(List.of("Ann"), rows(ps.executeQuery()));
    // Only binds 5 and 7 change and the others keep their values; now person 1 is excluded by
    // name, and person 2 (active 'N') matches false.
    ps.setString(5, "Ann");
    ps.setBoolean(7, false);
    assertEquals(List.of("Bob"), rows(ps.executeQuery()));
    ps.close();
  }

  @Test
  void queryOnPropertyGraphMetadata() throws Exception {
    // ON property_graph_metadata queries the catalog of graphs instead of G, walking graph → edge
    // table → label → property.
    PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT DISTINCT l.label_name, p.property_name "
        + "FROM MATCH (g:property_graph)-[:has_edge_table]->(v)-[:has_label]->(l:label)-[:has_property]->"
        + "(p:property) ON property_graph_metadata WHERE g.graph_name = ? AND g.owner = ? ORDER BY p.property_name");
    ps.setString(1, "G");
    ps.setString(2, "SCOTT");
    // Of G's edge tables, only KNOWS has a labelled property (SINCE), and WORKS_AT has none, so
    // there is one row.
    assertEquals(List.of("KNOWS|SINCE"), rows(ps.executeQuery()));
    ps.close();
  }

  @Test
  void labelsSelectElementTables() throws Exception {
    // An unknown label is refused at translation time.
    Exception ex = assertThrows(Exception.class, () -> sql("SELECT n.name FROM MATCH (n:Nope)"));
    assertTrue(ex.getMessage().contains("Label NOPE does not exist"), ex.getMessage());
    // labels that exist, but no edge table connects them
    assertEquals(List.of(), rows("SELECT c.name FROM MATCH (c:Company)-[:knows]->(p)"));
    // An aggregate over an empty match still returns one row, with count 0.
    assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM MATCH (c:Company)-[:knows]->(p)"));

    String union = "SELECT n.name FROM MATCH (n:Person|Company) ORDER BY n.name";
    // A label set that spans two vertex tables is translated into a UNION ALL of both.
    assertTrue(sql(union).contains("UNION ALL"), sql(union));
    assertEquals(List.of("Acme", "Ann", "Bob", "Cy"), rows(union));
    // Labels come back in upper case: one company and three persons.
    assertEquals(List.of("COMPANY|1", "PERSON|3"),
        rows("SELECT label(n), COUNT(*) FROM MATCH (n) GROUP BY label(n) ORDER BY label(n)"));
    // id(n) is built from table and key, so ID 3 reads PERSONS(3); only the person aged 50 is
    // older than 45.
    assertEquals(List.of("PERSONS(3)"), rows("SELECT id(n) FROM MATCH (n) WHERE has_label(n, 'PERSON') AND n.age > 45"));
    // labels of two variables in one OR narrow neither of them
    assertEquals(List.of("Ann|Acme", "Bob|Acme"), rows("SELECT n.name, m.name AS m FROM MATCH (n)-[e]->(m) "
        + "WHERE has_label(n, 'COMPANY') OR has_label(m, 'COMPANY') ORDER BY n.name"));
  }

  @Test
  void anyDirectedEdgeMatchesBothDirections() throws Exception {
    // two directed edges each way, the self loop once
    assertEquals(List.of("Bob|Ann", "Bob|Cy"),
        rows("SELECT n.name, m.name AS m FROM MATCH (n)-[e:knows]-(m) WHERE n.name = 'Bob' ORDER BY m"));
    // The self loop 3→3 matches once, not once per direction.
    assertEquals(List.of("Cy|Cy"), rows("SELECT n.name, m.name AS m FROM MATCH (n)-[e:knows]-(m) WHERE n = m"));
    // Worked count: KNOWS 1→2 and 2→3 twice each (4), the self loop once (1), and the two WORKS
    // edges twice each (4), giving 9.
    assertEquals(List.of("9"), rows("SELECT COUNT(*) FROM MATCH (n)-[e]-(m)"));
    // The company reaches persons 1 and 2 by following WORKS edges against their direction.
    assertEquals(List.of("Acme|Ann", "Acme|Bob"),
        rows("SELECT c.name, p.name AS p FROM MATCH (c:Company)-[]-(p) ORDER BY p"));
  }

  @Test
  void propertyOnlySomeTablesHave() throws Exception {
    // CITY exists only on COMPANIES.
    String city = "SELECT n.name, n.city FROM MATCH (n) ORDER BY n.name";
    // By default, rows from tables without the projected property are left out, so only the
    // company row remains.
    assertEquals(List.of("Acme|Oslo"), rows(city));
    // With PROJ_NULL_PROPS=T the person rows are kept, with null for CITY.
    assertEquals(List.of("Acme|Oslo", "Ann|null", "Bob|null", "Cy|null"),
        rows(stmt.executeQuery(city, 0, 1, 2, -1, "PROJ_NULL_PROPS=T")));
    // in a condition a missing property is NULL
    assertEquals(List.of("Acme"), rows("SELECT n.name FROM MATCH (n) WHERE n.city = 'Oslo'"));

    // A property that no table has is refused.
    Exception ex = assertThrows(Exception.class, () -> sql("SELECT n.foo FROM MATCH (n)"));
    assertTrue(ex.getMessage().contains("Property FOO does not exist"), ex.getMessage());
    // With the hint comment in front of the query, an unknown property reads as null.
    assertEquals(List.of("Acme|null"),
        rows("/*ALLOW_REFERENCING_ANY_PROPERTY*/ SELECT n.name, n.foo FROM MATCH (n:Company)"));
  }

  @Test
  void subqueriesWithOuterVariables() throws Exception {
    // Worked: person 1 (30) knows person 2 (40), and person 2 knows person 3 (50); person 3 only
    // knows itself, and 50 > 50 fails.
    assertEquals(List.of("Ann", "Bob"), rows("SELECT n.name FROM MATCH (n:Person) "
        + "WHERE EXISTS (SELECT * FROM MATCH (n)-[:knows]->(m) WHERE m.age > n.age) ORDER BY n.name"));
    // Person 3 is the only person without a works_at edge.
    assertEquals(List.of("Cy"),
        rows("SELECT n.name FROM MATCH (n:Person) WHERE NOT EXISTS (SELECT * FROM MATCH (n)-[:works_at]->(c))"));
    // the subquery has two branches (any direction), the outer query two tables
    assertEquals(List.of("Acme|2", "Ann|2", "Bob|3", "Cy|2"), rows("SELECT n.name, "
        + "(SELECT COUNT(*) FROM MATCH (n)-[]-(m)) AS cnt FROM MATCH (n) ORDER BY n.name"));
    // Person 1 has nobody younger, so MAX over no rows is null; the others get the next lower
    // ages, 30 and 40.
    assertEquals(List.of("Ann|null", "Bob|30", "Cy|40"), rows("SELECT n.name, (SELECT MAX(m.age) FROM MATCH (m:Person) "
        + "WHERE m.age < n.age) AS younger FROM MATCH (n:Person) ORDER BY n.name"));
  }

  @Test
  void groupByHavingLimitOffset() throws Exception {
    // Any-direction edge counts per person are 2, 3 and 2 (the self loop counts once), so only
    // person 2 passes COUNT > 2.
    assertEquals(List.of("Bob|3"), rows("SELECT n.name, COUNT(*) AS cnt FROM MATCH (n:Person)-[e]-(m) "
        + "GROUP BY n.name HAVING COUNT(*) > 2 ORDER BY n.name"));
    String page = "SELECT n.name FROM MATCH (n) ORDER BY n.name LIMIT 2 OFFSET 1";
    // OFFSET is placed before FETCH NEXT in the SQL.
    assertTrue(sql(page).endsWith("OFFSET 1 ROWS\nFETCH NEXT 2 ROWS ONLY"), sql(page));
    // Sorted names are Acme, Ann, Bob, Cy; skipping 1 and taking 2 leaves Ann and Bob.
    assertEquals(List.of("Ann", "Bob"), rows(page));
    // AVG of 30, 40 and 50 is 40, and toPlainString renders it as "40".
    assertEquals(Arrays.asList("40"), rows("SELECT AVG(n.age) FROM MATCH (n:Person) LIMIT 5"));
  }

  @Test
  void wrongBindTypeAndMissingGraph() throws Exception {
    PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT n.name FROM MATCH (n:Person) WHERE n.age > ?");
    ps.setString(1, "old");
    // A string bound where the age is compared as a number fails when the query runs.
    assertThrows(Exception.class, ps::executeQuery);
    ps.close();
    Exception ex = assertThrows(Exception.class, () -> stmt.executeQuery("SELECT n.name FROM MATCH (n) ON NOPE"));
    // An unknown graph in ON is refused, and the message names it.
    assertTrue(ex.getMessage().contains("NOPE"), ex.getMessage());
    // A single label on a single table needs no UNION.
    assertFalse(sql("SELECT n.name FROM MATCH (n:Person)").contains("UNION"));
  }
}
