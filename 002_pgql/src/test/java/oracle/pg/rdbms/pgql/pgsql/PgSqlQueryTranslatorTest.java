/*
 * Checks the SQL text that PgSqlQueryTranslator builds for PGQL SELECTs on a SQL property graph.
 * The outer SELECT reads from a GRAPH_TABLE aliased GT0, whose COLUMNS expose each needed vertex
 * or edge id under the variable's upper-cased name and each property as VAR$PROP. EXISTS
 * subqueries get their own GRAPH_TABLE aliased GT1. Bind markers are checked by running the
 * translated text through BindValueInfo.
 */
package oracle.pg.rdbms.pgql.pgsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.List;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.GraphType;
import oracle.pg.rdbms.pgql.MetadataProvider;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ir.SelectQuery;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A SELECT on a SQL property graph. The stand-in database holds no SQL property graph and
 * cannot run GRAPH_TABLE, so the translator is run as PgqlTranslator runs it (parsed query, context
 * of a connection whose graph is set and whose type is PG_SQL) and its SQL is checked by reading.
 */
public class PgSqlQueryTranslatorTest {

    /**
     * One connection with graph G set, shared by all tests, so queries without ON use G.
     */
    private static PgqlConnection pgqlConn;

    @BeforeAll
    static void connect() throws Exception {
        pgqlConn = PgqlConnection.getConnection(
                DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/PGSQLDB", "SCOTT", "tiger"));
        pgqlConn.setGraph("G");
    }

    private static String translate(String pgql) throws Exception {
        // Parsing reads labels and properties through the connection's metadata, and an invalid
        // query fails here with the parser's messages rather than in the translator.
        PgqlResult res = new Pgql().parse(pgql, new MetadataProvider(pgqlConn, new PgViewMetadataCache()));
        assertTrue(res.isQueryValid(), res.getErrorMessages());
        QueryContext ctx = QueryContext.getQueryContext(pgqlConn);
        // Schema and graph come from the connection, while graphType is set directly to PG_SQL.
        ctx.schemaName = pgqlConn.getSchema();
        ctx.graphName = pgqlConn.getGraph();
        ctx.graphType = GraphType.PG_SQL;
        return PgSqlQueryTranslator.translateQuery((SelectQuery) res.getPgqlStatement(), ctx, null, null);
    }

    private static void assertInOrder(String sql, String... parts) {
        int from = 0;
        for (String p : parts) {
            // Each part is searched for from the end of the previous match, so repeated text is
            // used up left to right; for example, parts AB and B in ABB match at 0 and 2.
            int at = sql.indexOf(p, from);
            assertTrue(at >= 0, "'" + p + "' not found in order in:\n" + sql);
            from = at + p.length();
        }
    }

    @Test
    void patternLabelsAndDirections() throws Exception {
        // Names are upper-cased and ':' becomes IS. Every MATCH joins one shared MATCH as a
        // comma-separated path, undirected edges stay as -[H]-, and only the selected property
        // appears in COLUMNS.
        assertEquals("SELECT GT0.\"A$NAME\" AS NAME\n"
                + "FROM GRAPH_TABLE ( SCOTT.G\n"
                + "  MATCH (A IS PERSON)-[E IS KNOWS|LIKES]->(B), (B)<-[F]-(C IS PERSON|CITY), (C)-[H]-(A), (D)\n"
                + "  COLUMNS (A.NAME AS \"A$NAME\")\n"
                + ") GT0",
                translate("SELECT a.name FROM MATCH (a:Person)-[e:knows|likes]->(b), MATCH (b)<-[f]-(c:Person|City),"
                        + " MATCH (c)-[h]-(a), MATCH (d) ON g"));
    }

    @Test
    void whereRunsInsideGraphTable() throws Exception {
        // a <> b becomes NOT VERTEX_EQUAL, the filter sits inside GRAPH_TABLE and reads the
        // variables directly, and the quoted name "since" keeps its case.
        assertEquals("SELECT GT0.\"B\" AS B\n"
                + "FROM GRAPH_TABLE ( SCOTT.G\n"
                + "  MATCH (A)-[E]->(B)\n"
                + "  WHERE (A.AGE > 30) AND (NOT VERTEX_EQUAL(A, B) OR (E.\"since\" IS NULL))\n"
                + "  COLUMNS (VERTEX_ID(B) AS \"B\")\n"
                + ") GT0",
                translate("SELECT b FROM MATCH (a)-[e]->(b) WHERE a.age > 30 AND (a <> b OR e.\"since\" IS NULL)"));
    }

    @Test
    void selectListAndDistinct() throws Exception {
        String sql = translate("SELECT DISTINCT a, a.age + 1 AS nxt, e, UPPER(a.name) FROM MATCH (a)-[e]-(b)");
        // Vertices and edges are projected through VERTEX_ID and EDGE_ID, and COLUMNS follow the
        // order in which the select list first uses them.
        assertInOrder(sql, "SELECT DISTINCT GT0.\"A\" AS A, (GT0.\"A$AGE\" + 1) AS NXT, GT0.\"E\" AS E, UPPER(GT0.\"A$NAME\")\n",
                "COLUMNS (VERTEX_ID(A) AS \"A\", A.AGE AS \"A$AGE\", EDGE_ID(E) AS \"E\", A.NAME AS \"A$NAME\")");
    }

    @Test
    void groupByAndHaving() throws Exception {
        String sql = translate("SELECT a.name AS n, COUNT(*) AS cnt, AVG(b.age) FROM MATCH (a)-[e]->(b)"
                + " GROUP BY a.name HAVING COUNT(DISTINCT b) > 1");
        // VERTEX_ID(B), needed only by COUNT(DISTINCT b) in HAVING, is added after the selected
        // columns.
        assertInOrder(sql, "SELECT GT0.\"A$NAME\" AS N, COUNT(*) AS CNT, AVG(GT0.\"B$AGE\")",
                "COLUMNS (A.NAME AS \"A$NAME\", B.AGE AS \"B$AGE\", VERTEX_ID(B) AS \"B\")",
                "\nGROUP BY GT0.\"A$NAME\"\nHAVING (COUNT(DISTINCT GT0.\"B\") > 1)");
    }

    @Test
    void orderByLimitOffset() throws Exception {
        // OFFSET comes before FETCH FIRST, the alias N stays unqualified in ORDER BY, and ASC is
        // written out.
        assertTrue(translate("SELECT a.name AS n FROM MATCH (a) ORDER BY a.age DESC, n LIMIT 10 OFFSET 5")
                .endsWith(") GT0\nORDER BY GT0.\"A$AGE\" DESC, N ASC\nOFFSET 5 ROWS\nFETCH FIRST 10 ROWS ONLY"));
        assertTrue(translate("SELECT a.name FROM MATCH (a) LIMIT 3").endsWith(") GT0\nFETCH FIRST 3 ROWS ONLY"));
    }

    @Test
    void existsWithAndOrNot() throws Exception {
        String sql = translate("SELECT a.name FROM MATCH (a:Person) WHERE a.age > 1 AND"
                + " (EXISTS (SELECT b FROM MATCH (a)-[:knows]->(b) WHERE b.age > a.age) OR NOT EXISTS"
                + " (SELECT c FROM MATCH (c) WHERE c.name = a.name)) AND NOT EXISTS (SELECT d FROM MATCH (a)-[]->(d))");
        // Each subquery is aliased GT1 in its own scope, and a variable it shares with the outer
        // query is compared by id with JSON_EQUAL.
        assertInOrder(sql, "SELECT GT0.\"A$NAME\" AS NAME\nFROM GRAPH_TABLE ( SCOTT.G\n  MATCH (A IS PERSON)\n",
                "  WHERE (A.AGE > 1)\n", "  COLUMNS (A.NAME AS \"A$NAME\", VERTEX_ID(A) AS \"A\")\n) GT0\n",
                // the first subquery shares a (joined on its id) and filters inside its GRAPH_TABLE
                "WHERE ((EXISTS (", "MATCH (A)-[", " IS KNOWS]->(B)", "WHERE (B.AGE > A.AGE)",
                "COLUMNS (VERTEX_ID(B) AS \"B\", VERTEX_ID(A) AS \"A\")", ") GT1", "WHERE JSON_EQUAL(GT1.\"A\", GT0.\"A\"))",
                // the second reads an outer property, so its filter runs outside its GRAPH_TABLE
                " OR NOT EXISTS (", "MATCH (C)", "COLUMNS (VERTEX_ID(C) AS \"C\", C.NAME AS \"C$NAME\")", ") GT1",
                "WHERE (GT1.\"C$NAME\" = GT0.\"A$NAME\")))",
                " AND NOT EXISTS (", "WHERE JSON_EQUAL(GT1.\"A\", GT0.\"A\"))");
    }

    @Test
    void bindsFollowTheirPgqlIndex() throws Exception {
        BindValueInfo bvInfo = BindValueInfo.getBindValueInfo();
        // Setting value i at index i makes each value name the marker it came from.
        for (int i = 1; i <= 6; i++) {
            bvInfo.setInt(i, i);
        }
        // translate leaves encoded markers, and processBindVariables turns them into '?' for query
        // 0.
        String sql = bvInfo.processBindVariables(translate("SELECT a.age + ? AS x FROM MATCH (a) WHERE a.name = ? AND"
                + " EXISTS (SELECT b FROM MATCH (a)-[e]->(b) WHERE b.age > ?) AND a.age < ? ORDER BY x LIMIT ? OFFSET ?"), 0);
        // The subquery's marker 3 stays inside its GRAPH_TABLE, between the outer markers 2 and 4.
        assertInOrder(sql, "(GT0.\"A$AGE\" + ?) AS X", "WHERE (A.NAME = ?)", "WHERE EXISTS (", "(B.AGE > ?)",
                "AND (GT0.\"A$AGE\" < ?)", "ORDER BY X ASC\nOFFSET ? ROWS\nFETCH FIRST ? ROWS ONLY");
        // SQL has OFFSET before FETCH: the values follow the SQL's order
        assertEquals(List.of(1, 2, 3, 4, 6, 5), bvInfo.getSqlBvList(0));
    }
}
