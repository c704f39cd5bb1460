/*
 * Turns a CREATE PROPERTY GRAPH or CREATE SUPER PROPERTY GRAPH statement into database objects.
 * These are SQL views for element tables whose properties use expressions, plus five metadata
 * tables describing element tables, keys, source/destination keys, labels and properties. createPG
 * expands the statement and rewrites vertex tables, then edge tables, so each expression property
 * becomes a plain column of a generated view. It then checks unqualified function names against
 * v$sqlfn_metadata, creates the views, verifies the graph, creates the metadata tables, batches
 * all rows and commits. tablesWithExpressions is filled by the rewrite and read afterwards to
 * create or drop the views. dropPG drops matching views listed in the element-table metadata, then
 * the metadata tables.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlCpgRdbmsExpander;
import oracle.pg.rdbms.pgql.PgqlCreatePgVerifier;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Each instance is bound to one connection, one graph schema and one graph name; every metadata
 * table name is resolved from these.
 */
public class PgViewDdlExecution{

  /**
   * PL/SQL block with ten positional binds: a table name and a primary-key constraint name for
   * each metadata table, in the order element table, label, property, key, src/dst key.
   * Identifiers cannot be bound, so each passes through DBMS_ASSERT before being concatenated into
   * the dynamic CREATE TABLE texts. The property table's key is (PROPERTY_NAME, ET_NAME,
   * LABEL_NAME), so the same property name twice under one label of one element table violates it.
   */
  private static final String CREATE_TABLES_STR =
      "DECLARE\n" + "  elem_table_tab   VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  elem_table_pk    VARCHAR2(130) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n"
          + "  label_tab        VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  label_pk         VARCHAR2(130) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n"
          + "  property_tab     VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  property_pk      VARCHAR2(130) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n"
          + "  key_tab          VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  key_pk           VARCHAR2(130) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n"
          + "  src_dst_key_tab  VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  src_dst_key_pk   VARCHAR2(130) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" + "BEGIN\n"
          + "  execute immediate\n" + "  'CREATE TABLE ' || elem_table_tab || ' (\n"
          + "     ET_NAME      VARCHAR2(128),\n" + "     ET_TYPE      VARCHAR2(6),\n"
          + "     SCHEMA_NAME  VARCHAR2(128),\n" + "     TABLE_NAME   VARCHAR2(128),\n"
          + "     CONSTRAINT ' || elem_table_pk || ' PRIMARY KEY(ET_NAME, ET_TYPE)\n"
          + "   )';\n" + "  execute immediate\n" + "  'CREATE TABLE ' || label_tab || ' (\n"
          + "     LABEL_NAME  VARCHAR2(128),\n" + "     ET_NAME     VARCHAR2(128),\n"
          + "     ET_TYPE     VARCHAR2(6),\n" + "     CONSTRAINT ' || label_pk || ' PRIMARY KEY(LABEL_NAME, ET_NAME, ET_TYPE)\n"
          + "   )';\n" + "  execute immediate\n" + "  'CREATE TABLE ' || property_tab || ' (\n"
          + "     PROPERTY_NAME  VARCHAR2(128),\n" + "     ET_NAME        VARCHAR2(128),\n"
          + "     ET_TYPE        VARCHAR2(6),\n" + "     LABEL_NAME     VARCHAR2(128),\n"
          + "     COLUMN_NAME    VARCHAR2(128),\n"
          + "     CONSTRAINT ' || property_pk || ' PRIMARY KEY(PROPERTY_NAME, ET_NAME, LABEL_NAME)\n"
          + "   )';\n" + "  execute immediate\n" + "  'CREATE TABLE ' || key_tab || ' (\n"
          + "     COLUMN_NAME    VARCHAR2(128),\n" + "     COLUMN_NUMBER  NUMBER,\n"
          + "     KEY_TYPE       VARCHAR2(6),\n" + "     ET_NAME        VARCHAR2(128),\n"
          + "     CONSTRAINT ' || key_pk || ' PRIMARY KEY(COLUMN_NAME, KEY_TYPE, ET_NAME)\n"
          + "   )';\n" + "  execute immediate\n" + "  'CREATE TABLE ' || src_dst_key_tab || ' (\n"
          + "     ET_NAME           VARCHAR2(128),\n" + "     VT_NAME           VARCHAR2(128),\n"
          + "     KEY_TYPE          VARCHAR2(16),\n" + "     ET_COLUMN_NAME    VARCHAR2(128),\n"
          + "     ET_COLUMN_NUMBER  NUMBER,\n" + "     VT_COLUMN_NAME    VARCHAR2(128),\n"
          + "     CONSTRAINT ' || src_dst_key_pk || ' PRIMARY KEY(ET_NAME, VT_NAME, KEY_TYPE, ET_COLUMN_NAME)\n"
          + "   )';\n" + "END;";

  /**
   * Six binds: the five metadata table names, then a LIKE pattern. It collects the distinct
   * schema/table pairs in the element-table metadata whose name matches the pattern and drops each
   * as a view. One specific error code is ignored per view and every other error is re-raised.
   * Only then are the five tables dropped. The view list is read from the element table, so that
   * read must come before the element table's own drop.
   */
  private static final String DROP_TABLES_STR =
      "DECLARE\n" + "  elem_table_tab  VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  label_tab       VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  property_tab    VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  key_tab         VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  src_dst_key_tab VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  view_name       VARCHAR2(128) := ?;\n" + "  TYPE TableInfoType IS RECORD (\n"
          + "    schema_name VARCHAR2(128),\n" + "    table_name  VARCHAR2(128)\n" + "  );\n"
          + "  TYPE TableInfoArrayType IS TABLE OF TableInfoType;\n"
          + "  table_info_array TableInfoArrayType := TableInfoArrayType();\n" + "  BEGIN\n"
          + "  execute immediate 'SELECT DISTINCT schema_name, table_name FROM ' || elem_table_tab || ' where table_name LIKE :view_name '\n"
          + "  bulk collect into table_info_array USING view_name;\n"
          + "    FOR i IN 1..table_info_array.COUNT LOOP\n" + "     BEGIN\n"
          + "       execute immediate 'DROP VIEW ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(table_info_array(i).schema_name, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(table_info_array(i).table_name, false);\n"
          + "     EXCEPTION\n" + "      WHEN OTHERS THEN\n"
          + "        IF SQLCODE != -942 THEN\n" + "           RAISE;\n" + "        END IF;\n"
          + "     END;" + "    END LOOP;\n" + "  execute immediate\n"
          + "  'DROP TABLE ' || elem_table_tab;\n" + "  execute immediate\n"
          + "  'DROP TABLE ' || label_tab;\n" + "  execute immediate\n"
          + "  'DROP TABLE ' || property_tab;\n" + "  execute immediate\n"
          + "  'DROP TABLE ' || key_tab;\n" + "  execute immediate\n"
          + "  'DROP TABLE ' || src_dst_key_tab;\n" + "END;";

  /**
   * Five binds: the element-table metadata name, the alias, VERTEX or EDGE, and the schema and
   * name of the backing table or generated view. Only the table name is spliced into the SQL; the
   * row values go in as USING binds.
   */
  private static final String INSERT_ELEMENT_TABLE_STR =
      "DECLARE\n" + "  elem_table_tab  VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  et_name         VARCHAR2(128) := ?;\n" + "  et_type         VARCHAR2(128) := ?;\n"
          + "  schema_name     VARCHAR2(128) := ?;\n" + "  table_name      VARCHAR2(128) := ?;\n"
          + "BEGIN\n" + "  execute immediate 'INSERT INTO ' || elem_table_tab || '"
          + "   (ET_NAME, ET_TYPE, SCHEMA_NAME, TABLE_NAME) "
          + "VALUES (:et_name, :et_type, :schema_name, :table_name)'\n"
          + "  using et_name, et_type, schema_name, table_name;\n" + "END;";

  /**
   * Five binds: key table name, column name, 1-based column position, key type and element-table
   * alias. insertElementTable passes VERTEX or EDGE as the key type.
   */
  private static final String INSERT_KEY_STR =
      "DECLARE\n" + "  key_tab        VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  column_name    VARCHAR2(128) := ?;\n" + "  column_number  NUMBER        := ?;\n"
          + "  key_type       VARCHAR2(128) := ?;\n" + "  et_name        VARCHAR2(128) := ?;\n"
          + "BEGIN\n" + "  execute immediate 'INSERT INTO ' || key_tab || '"
          + "   (COLUMN_NAME, COLUMN_NUMBER, KEY_TYPE, ET_NAME) "
          + "  VALUES (:column_name, :column_number, :key_type, :et_name)'\n"
          + "  using column_name, column_number, key_type, et_name;\n" + "END;";

  /**
   * Seven binds: table name, edge alias, vertex alias, EDGE_SOURCE or EDGE_DESTINATION, edge
   * column, its 1-based position, and the vertex key column paired with it.
   */
  private static final String INSERT_SRC_DST_KEY_STR =
      "DECLARE\n" + "  src_dst_key_tab   VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  et_name           VARCHAR2(128) := ?;\n" + "  vt_name           VARCHAR2(128) := ?;\n"
          + "  key_type          VARCHAR2(128) := ?;\n" + "  et_column_name    VARCHAR2(128) := ?;\n"
          + "  et_column_number  NUMBER := ?;\n" + "  vt_column_name    VARCHAR2(128) := ?;\n" + "BEGIN\n"
          + "  execute immediate 'INSERT INTO ' || src_dst_key_tab || '"
          + "   (ET_NAME, VT_NAME, KEY_TYPE, ET_COLUMN_NAME, ET_COLUMN_NUMBER, VT_COLUMN_NAME) "
          + " VALUES (:et_name, :vt_name, :key_type, :et_column_name, :et_column_number, :vt_column_name)'\n"
          + "  using et_name, vt_name, key_type, et_column_name, et_column_number, vt_column_name;\n"
          + "END;";

  /**
   * Four binds: label table name, label name, element-table alias and VERTEX or EDGE.
   */
  private static final String INSERT_LABEL_STR =
      "DECLARE\n" + "  label_tab   VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  label_name  VARCHAR2(128) := ?;\n" + "  et_name     VARCHAR2(128) := ?;\n"
          + "  et_type     VARCHAR2(128) := ?;\n" + "BEGIN\n" + "  execute immediate 'INSERT INTO ' || label_tab || '"
          + "   (LABEL_NAME, ET_NAME, ET_TYPE) VALUES (:label_name, :et_name, :et_type)'\n"
          + "  using label_name, et_name, et_type;\n" + "END;";

  /**
   * Six binds: property table name, property name, alias, element type, label name and the column
   * the property reads.
   */
  private static final String INSERT_PROPERTY_STR =
      "DECLARE\n" + "  property_tab   VARCHAR2(258) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n"
          + "  property_name  VARCHAR2(128) := ?;\n" + "  et_name        VARCHAR2(128) := ?;\n"
          + "  et_type        VARCHAR2(128) := ?;\n" + "  label_name     VARCHAR2(128) := ?;\n"
          + "  column_name    VARCHAR2(128) := ?;\n" + "BEGIN\n"
          + "  execute immediate 'INSERT INTO ' || property_tab || '"
          + "   (PROPERTY_NAME, ET_NAME, ET_TYPE, LABEL_NAME, COLUMN_NAME) "
          + "  VALUES (:property_name, :et_name, :et_type, :label_name, :column_name)'\n"
          + "  using property_name, et_name, et_type, label_name, column_name;\n" + "END;";

  /**
   * Takes one CLOB of names, each followed by a double quote. It cuts the text before each quote
   * into a token and counts rows in v$sqlfn_metadata with exactly that name. A zero count raises
   * application error -20001 naming the token. Text after the last quote is never examined, so the
   * caller appends a closing quote to have the final name checked as well.
   */
  private static final String CHECK_FOR_UDF = "DECLARE\n" + "    v_input CLOB := ?;\n" + "    v_count NUMBER := 0;\n"
      + "    v_token VARCHAR(120);\n" + "    v_pos   NUMBER;\n" + "    v_start NUMBER := 1;\n" + "BEGIN\n"
      + "    LOOP\n" + "        v_pos := instr(v_input, '\"', v_start);\n"
      + "        -- If the delimiter is found\n" + "        IF v_pos > 0 THEN\n"
      + "         -- Extract the token\n" + "            v_token := substr(v_input, v_start, v_pos - v_start);\n"
      + "            v_count := 0;\n"
      + "            EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM v$sqlfn_metadata WHERE name=:v1'\n"
      + "            INTO v_count\n" + "                USING v_token;\n" + "            IF v_count = 0 THEN\n"
      + "                raise_application_error(-20001, 'invalid property graph label property definition: ' || v_token);\n"
      + "            END IF;\n" + "         -- Move the start position to the next character after the delimiter\n"
      + "            v_start := v_pos + 1;\n" + "        ELSE\n" + "         -- If no more delimiter found, exit the loop\n"
      + "            EXIT;\n" + "        END IF;\n" + "    END LOOP;\n" + "END;";

  /**
   * Template in which *view_name* is replaced by an identifier already printed by PgqlUtils. It
   * drops one view and swallows any error, so when several copies are concatenated, one missing
   * view does not stop the remaining drops.
   */
  private static final String DROP_VIEW = "  BEGIN\n" + "     EXECUTE IMMEDIATE 'DROP VIEW *view_name*';\n"
      + "  EXCEPTION\n" + "    WHEN OTHERS THEN\n" + "     NULL;\n" + "  END;\n";

  private final PgqlConnection pgqlConn;
  /**
   * graphSchema and graphName locate the metadata tables through DbmsUtils; the views are named
   * from the statement's graph name instead.
   */
  private final String graphSchema;
  private final String graphName;
  private final PgqlCpgRdbmsExpander expander;
  /**
   * Keyed by (original table name, alias). The value is the select list of that table's view: each
   * property expression aliased with a $ suffix, plus the quoted key columns, and for edges the
   * source and destination key columns. getNewElemTablesLabels fills it; createPG and
   * clearCreatedViews read it.
   */
  private final Map<Pair<SchemaQualifiedName, String>, Set<String>> tablesWithExpressions;

  public PgViewDdlExecution(PgqlConnection pgqlConn, String graphSchema, String graphName){
    this.tablesWithExpressions = new HashMap<>();
    this.pgqlConn = pgqlConn;
    this.graphSchema = graphSchema;
    this.graphName = graphName;
    // Obtained once per instance and reused by every createPG call.
    this.expander = PgqlCpgRdbmsExpander.getPgqlCpgRdbmsExpander(pgqlConn, true);
  }

  public void createPG(CreatePropertyGraph cpg, boolean checkTypes) throws SQLException{
    // Cleared so that entries from an earlier call on the same instance are neither recreated as
    // views nor dropped on failure.
    this.tablesWithExpressions.clear();
    if(cpg.getStatementType() == StatementType.CREATE_SUPER_PROPERTY_GRAPH){
      // A super property graph is first mapped to an ordinary CREATE PROPERTY GRAPH. Everything
      // after this point works only on the mapped cpg.
      cpg = CspgToCpg.getCspgToCpg(pgqlConn, graphSchema, (CreateSuperPropertyGraph) cpg).mapCspgToCpg();
    }
    // The expansion runs before the rewrite, so the rewrite and the metadata see the expanded
    // vertex and edge tables.
    expander.expand(cpg);
    Set<String> functionNames = new HashSet<>();
    // Vertex tables are rewritten first because the edge rewrite links each edge to the rewritten
    // vertex table with the same alias. Both rewrites add to functionNames and
    // tablesWithExpressions.
    List<VertexTable> newVertexTables = this.getNewVertexTables(cpg, functionNames);
    cpg.setVertexTables(newVertexTables);
    cpg.setEdgeTables(this.getNewEdgeTables(cpg, newVertexTables, functionNames));
    if(!functionNames.isEmpty()){
      try{
        try(PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(CHECK_FOR_UDF)){
          // Names are joined with a double quote and one more quote is appended. For example,
          // {ABS, UPPER} becomes ABS"UPPER" followed by a quote; the order follows the HashSet.
          ps.setString(1, String.join("\"", functionNames) + "\"");
          ps.execute();
        }
      }catch(SQLException e){
        // 20001 is the code raised by the check for an unknown name. The error-code prefix and the
        // line-location text are removed, leaving only the label property message.
        if(e.getErrorCode() == 20001){
          throw new PgqlToSqlException(
              e.getMessage().replace("ORA-20001: ", "").replace("ORA-06512: at line 19", ""));
        }else{
          throw new PgqlToSqlException(e.getMessage());
        }
      }
    }
    // Views are needed only when at least one element table used a non-VARREF property.
    if(!tablesWithExpressions.isEmpty()){
      try(Statement stmt = pgqlConn.getJdbcConnection().createStatement()){
        for(Entry<Pair<SchemaQualifiedName, String>, Set<String>> entry:tablesWithExpressions.entrySet()){
          // The view name is the graph name, a $, the alias and _VIEW$. For example, graph G and
          // alias PERSON give G$PERSON_VIEW$. This is the same name getNewVertexTables and
          // getNewEdgeTables put into the rewritten tables, and the view selects FROM the original
          // table.
          String query = "CREATE VIEW "
              + PgqlUtils.printIdentifier(cpg.getGraphName().getName() + "$" + entry.getKey().second + "_VIEW$") + "AS SELECT " + String
                  .join(", ", entry.getValue()) + " FROM " + entry.getKey().first.toString(true);
          stmt.addBatch(query);
        }
        // All CREATE VIEW statements go in one batch; if any fails, the catch below drops every
        // view named in the map.
        stmt.executeBatch();
      }catch(SQLException e){
        // Dropping uses the whole map, including views that were never created, which is harmless
        // because clearCreatedViews ignores each drop's error.
        this.clearCreatedViews(cpg);
        throw new PgqlToSqlException(e.getMessage());
      }
    }
    // Verification runs after the views exist and before any metadata table is created. If it or the
    // creation of the metadata tables fails, the views created above are dropped again.
    try{
      PgqlCreatePgVerifier.verify(cpg, pgqlConn.getJdbcConnection(), checkTypes);
      // Create the tables
      try(PreparedStatement createTablesPS = pgqlConn.getJdbcConnection().prepareStatement(CREATE_TABLES_STR)){
        // The order must match the bind order in CREATE_TABLES_STR.
        String[] pgTablesSuffix = {
            "_ELEM_TABLE$", "_LABEL$", "_PROPERTY$", "_KEY$", "_SRC_DST_KEY$"
        };
        for(int i = 0;i < pgTablesSuffix.length;i++){
          // Bind 2i+1 takes the qualified table name and bind 2i+2 the constraint name. For
          // example, i=2 (_PROPERTY$) fills binds 5 and 6.
          createTablesPS.setString(2 * i + 1, getTableForSuffix(pgTablesSuffix[i]));
          createTablesPS.setString(2 * i + 2, getTablePrimaryKeyForSuffix(pgTablesSuffix[i]));
        }
        createTablesPS.execute();
      }
    }catch(SQLException | RuntimeException e){
      if(!tablesWithExpressions.isEmpty()){
        this.clearCreatedViews(cpg);
      }
      throw e;
    }
    // All five statements stay open while rows from every element table are batched.
    // Try-with-resources closes them in reverse order.
    try(PreparedStatement insertElemTabPS = pgqlConn.getJdbcConnection()
        .prepareStatement(INSERT_ELEMENT_TABLE_STR)){
      try(PreparedStatement insertKeyPS = pgqlConn.getJdbcConnection().prepareStatement(INSERT_KEY_STR)){
        try(PreparedStatement insertSrcDstKeyPS = pgqlConn.getJdbcConnection()
            .prepareStatement(INSERT_SRC_DST_KEY_STR)){
          try(PreparedStatement insertLabelPS = pgqlConn.getJdbcConnection().prepareStatement(INSERT_LABEL_STR)){
            try(PreparedStatement insertPropertyPS = pgqlConn.getJdbcConnection()
                .prepareStatement(INSERT_PROPERTY_STR)){
              // Add vertex and edge tables
              for(VertexTable vt:cpg.getVertexTables()){
                // Each vertex table adds one element-table row plus its key, label and property
                // rows to the open batches.
                insertElementTable(insertElemTabPS, insertKeyPS, insertLabelPS, insertPropertyPS, vt, "VERTEX");
              } // for each vertex table

              for(EdgeTable et:cpg.getEdgeTables()){
                insertElementTable(insertElemTabPS, insertKeyPS, insertLabelPS, insertPropertyPS, et, "EDGE");

                // Insert source key for edge table
                int columnNumber = 0;
                // Each edge-source key column is paired by position with the source vertex key
                // column, numbered from 1. The vertex key needs at least as many columns, or
                // List.get throws IndexOutOfBoundsException.
                String edgeTab = et.getTableAlias();
                String sourceTab = et.getSourceVertexTable().getTableAlias();
                List<String> vtSrcColumns = et.getSourceVertexKey().getColumnNames();
                for(String column:et.getEdgeSourceKey().getColumnNames()){
                  // Example: edge key (A, B) and vertex key (X, Y) give the rows (A, 1, X) and (B,
                  // 2, Y). The post-increment advances to the next pair only after reading it.
                  insertSrcDstKey(insertSrcDstKeyPS, edgeTab, sourceTab, "EDGE_SOURCE", column, columnNumber + 1,
                      vtSrcColumns.get(columnNumber++));
                }

                // Insert destination key for edge table
                columnNumber = 0;
                // The same positional pairing is applied for the destination, with the counter
                // reset to 0.
                String destTab = et.getDestinationVertexTable().getTableAlias();
                List<String> vtDstColumns = et.getDestinationVertexKey().getColumnNames();
                for(String column:et.getEdgeDestinationKey().getColumnNames()){
                  insertSrcDstKey(insertSrcDstKeyPS, edgeTab, destTab, "EDGE_DESTINATION", column,
                      columnNumber + 1, vtDstColumns.get(columnNumber++));
                }
              } // for each edge table
              // The batches are sent only after every element table has been added, one statement
              // at a time in this order.
              insertElemTabPS.executeBatch();
              insertKeyPS.executeBatch();
              insertSrcDstKeyPS.executeBatch();
              insertLabelPS.executeBatch();
              insertPropertyPS.executeBatch();
            } // insertPropertyPS
          } // insertLabelPS
        } // insertSrcDstKeyPS
      } // insertKeyPS
    } // insertElemTabPS

    // commit the metadata tables and their rows
    pgqlConn.getJdbcConnection().commit();
  }

  /**
   * Builds one anonymous block with a DROP_VIEW sub-block per map entry, so each view's drop error
   * is ignored on its own. If the block as a whole fails, the PgqlToSqlException thrown here
   * propagates in place of the caller's original error.
   */
  private void clearCreatedViews(CreatePropertyGraph cpg){
    StringBuilder query = new StringBuilder("BEGIN\n");
    try(Statement stmt = pgqlConn.getJdbcConnection().createStatement()){
      for(Entry<Pair<SchemaQualifiedName, String>, Set<String>> entry:tablesWithExpressions.entrySet()){
        // The view name is built exactly as in createPG, so it names the view that createPG tried
        // to create.
        query.append(DROP_VIEW.replace("*view_name*",
            PgqlUtils.printIdentifier(cpg.getGraphName().getName() + "$" + entry.getKey().second + "_VIEW$")));
      }
      query.append("END;");
      stmt.execute(query.toString());
    }catch(SQLException e){
      throw new PgqlToSqlException(e.getMessage());
    }
  }

  /**
   * Each vertex table is rebuilt. If any of its properties is an expression, its table name
   * becomes the generated view, qualified with the graph's schema; otherwise it keeps the original
   * name. The alias stays the same, and the key is copied into a new Key with the same column
   * names.
   */
  private List<VertexTable> getNewVertexTables(CreatePropertyGraph cpg, Set<String> functionNames){
    List<VertexTable> vertexTables = cpg.getVertexTables();
    List<VertexTable> newVertexTables = new ArrayList<>();
    for(VertexTable vt:vertexTables){
      List<Label> newLabels = new ArrayList<>();
      boolean hasExpression = getNewElemTablesLabels(vt, newLabels, functionNames);
      newVertexTables.add(new VertexTable(
          hasExpression
              ? new SchemaQualifiedName(cpg.getGraphName().getSchemaName(),
                  cpg.getGraphName().getName() + "$" + vt.getTableAlias() + "_VIEW$") : vt.getTableName(),
          vt.getTableAlias(), new Key(vt.getKey().getColumnNames()), newLabels));
    }
    return newVertexTables;
  }

  /**
   * Each edge is rebuilt so its source and destination point at the rewritten vertex table with
   * the same alias. An alias with no match keeps the edge's original vertex table. The edge's own
   * keys and table alias are reused unchanged.
   */
  private List<EdgeTable> getNewEdgeTables(CreatePropertyGraph cpg, List<VertexTable> updatedVertexTables,
      Set<String> functionNames){
    List<EdgeTable> edgeTables = cpg.getEdgeTables();
    List<EdgeTable> newEdgeTables = new ArrayList<>();
    for(EdgeTable et:edgeTables){
      VertexTable newSourceVt = null;
      VertexTable newDestinationVt = null;
      for(VertexTable vt:updatedVertexTables){
        // Checked before each vertex table, so the search stops as soon as both ends are known. A
        // self-loop edge resolves both ends on the same iteration.
        if(newSourceVt != null && newDestinationVt != null){
          break;
        }
        String vertexTableName = vt.getTableAlias();
        String sourceTableName = et.getSourceVertexTable().getTableAlias();
        String destinationTableName = et.getDestinationVertexTable().getTableAlias();
        if(sourceTableName.equals(vertexTableName)){
          newSourceVt = vt;
        }
        if(destinationTableName.equals(vertexTableName)){
          newDestinationVt = vt;
        }
      }
      if(newSourceVt == null){
        newSourceVt = et.getSourceVertexTable();
      }
      if(newDestinationVt == null){
        newDestinationVt = et.getDestinationVertexTable();
      }
      List<Label> newLabels = new ArrayList<>();
      // An edge table becomes view-backed only because of its own properties; its vertex tables
      // being rewritten does not change its table name.
      boolean hasExpression = getNewElemTablesLabels(et, newLabels, functionNames);
      newEdgeTables.add(new EdgeTable(
          hasExpression
              ? new SchemaQualifiedName(cpg.getGraphName().getSchemaName(),
                  cpg.getGraphName().getName() + "$" + et.getTableAlias() + "_VIEW$") : et.getTableName(),
          et.getTableAlias(), et.getKey(), newSourceVt, et.getEdgeSourceKey(), et.getSourceVertexKey(),
          newDestinationVt, et.getEdgeDestinationKey(), et.getDestinationVertexKey(), newLabels));
    }
    return newEdgeTables;
  }

  /**
   * Each property is renamed to name+"$" inside the view, then mapped back to the original name as
   * a plain column reference. For example, "age" with value X+1 becomes the view column X+1 AS
   * "age$" and the label property age -> age$. Returns true when any property of the table is not
   * a plain VARREF; then every label is rebuilt against the view, else all are kept unchanged. The
   * expression set is shared across labels, so duplicates collapse. A label whose properties are
   * null has newProperties null when it is rebuilt.
   */
  private boolean getNewElemTablesLabels(ElementTable et, List<Label> newLabels, Set<String> functionNames){
    List<Label> labels = et.getLabels();
    Set<String> expressions = new HashSet<>();
    // Computed over every label before the loop. The decision to rebuild all labels is therefore
    // made once for the whole table, not label by label.
    boolean hasExpression = labels.stream().anyMatch(l -> l.getProperties() != null && l.getProperties().stream()
        .anyMatch(prt -> prt.getValueExpression().getExpType() != ExpressionType.VARREF));
    for(Label l:labels){
      List<Property> properties = l.getProperties();
      List<Property> newProperties = null;
      if(properties != null){
        newProperties = new ArrayList<>();
        for(Property prt:properties){
          Property tmpProperty = new Property(prt.getValueExpression(), prt.getPropertyName() + "$");
          // Function names are gathered from every property, including tables without expressions.
          // A schema- or package-qualified call throws here, stopping the rewrite before any view
          // exists.
          functionNames.addAll(getFunctionNames(tmpProperty.getValueExpression()));
          expressions.add(tmpProperty.toString());
          ExpressionType expType = tmpProperty.getValueExpression().getExpType();
          if(!hasExpression && expType != ExpressionType.VARREF){
            hasExpression = true;
          }
          newProperties.add(new Property(
              new VarRef(new QueryVertex(tmpProperty.getPropertyName(), false)), prt.getPropertyName()));
        }
      }
      if(hasExpression){
        newLabels.add(new Label(l.getName(), newProperties));
      } else{
        newLabels.add(l);
      }
    }
    if(hasExpression){
      // The view must expose the key columns, quoted as identifiers, because the rewritten table
      // keeps the same key but now reads from the view. Edges also need their source and
      // destination key columns there.
      expressions.addAll(
          et.getKey().getColumnNames().stream().map(PgqlUtils::printIdentifier).collect(Collectors.toList()));
      if(et instanceof EdgeTable){
        EdgeTable tmpEt = (EdgeTable) et;
        expressions.addAll(tmpEt.getEdgeSourceKey().getColumnNames().stream().map(PgqlUtils::printIdentifier)
            .collect(Collectors.toList()));
        expressions.addAll(tmpEt.getEdgeDestinationKey().getColumnNames().stream()
            .map(PgqlUtils::printIdentifier).collect(Collectors.toList()));
      }
      // The original table name is kept as the key so the CREATE VIEW can select FROM it. The
      // alias is kept for naming the view.
      this.tablesWithExpressions.put(new Pair<>(et.getTableName(), et.getTableAlias()), expressions);
    }
    return hasExpression;
  }

  /**
   * Walks the expression with a visitor and records the bare name of each function call it
   * reaches. A call with a schema or package raises PgqlToSqlException with the dotted name. A
   * plain column reference yields an empty set.
   */
  private static Set<String> getFunctionNames(QueryExpression exp){
    Set<String> result = new HashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor(){

      @Override
      public void visit(FunctionCall fnc){
        if(fnc.getSchemaName() == null && fnc.getPackageName() == null){
          result.add(fnc.getFunctionName());
        } else{
          throw new PgqlToSqlException(
              "invalid property graph label property definition: " + printFunctionName(fnc));
        }
      }

    });
    return result;
  }

  /**
   * Examples: schema S, package P and name F give S.P.F. With no package, it gives S.F; with
   * neither, just F.
   */
  private static String printFunctionName(FunctionCall fnc){
    String schemaNamePart = (fnc.getSchemaName() == null) ? "" : (fnc.getSchemaName() + ".");
    String packageNamePart = (fnc.getPackageName() == null) ? "" : (fnc.getPackageName() + ".");
    return schemaNamePart + packageNamePart + fnc.getFunctionName();
  }

  /**
   * Binds the five metadata table names in the order of DROP_TABLES_STR, plus a LIKE pattern as
   * bind 6.
   */
  public void dropPG() throws SQLException{
    try(PreparedStatement dropTablesPS = pgqlConn.getJdbcConnection().prepareStatement(DROP_TABLES_STR)){
      String[] pgTablesSuffix = {
          "_ELEM_TABLE$", "_LABEL$", "_PROPERTY$", "_KEY$", "_SRC_DST_KEY$"
      };
      for(int i = 0;i < pgTablesSuffix.length;i++){
        dropTablesPS.setString(i + 1, getTableForSuffix(pgTablesSuffix[i]));
      }
      // For graph G the pattern is G_%_VIEW$. The LIKE underscore matches any single character,
      // including the $, so G$PERSON_VIEW$ matches.
      dropTablesPS.setString(6, this.graphName + "_%_VIEW$");
      dropTablesPS.execute();
      // This graph name gets one extra cleanup step through GraphMetadataHandler after the tables
      // are dropped.
      if(graphName.equals("PROPERTY_GRAPH_METADATA")){
        GraphMetadataHandler.cleanup(pgqlConn.getJdbcConnection());
      }
    }
  }

  /* HELPER METHODS */

  private void insertElementTable(PreparedStatement insertElemTabPS, PreparedStatement insertKeyPS,
      PreparedStatement insertLabelPS, PreparedStatement insertPropertyPS, ElementTable elementTable,
      String tableType) throws SQLException{

    // The alias, not the table name, is the ET_NAME that links rows across all metadata tables.
    String tableAlias = elementTable.getTableAlias();

    // Insert a row for the element table
    insertElemTabPS.setString(1, getTableForSuffix("_ELEM_TABLE$"));
    insertElemTabPS.setString(2, tableAlias);
    insertElemTabPS.setString(3, tableType);
    // For a rewritten table this is the graph schema and the view name, so the metadata points at
    // the view rather than the original table.
    insertElemTabPS.setString(4, elementTable.getTableName().getSchemaName());
    insertElemTabPS.setString(5, elementTable.getTableName().getName());
    insertElemTabPS.addBatch();

    // Insert a row for each key column
    if(elementTable.getKey() != null){
      // Key columns are numbered from 1 in declaration order. The key row's KEY_TYPE receives the
      // VERTEX or EDGE value passed in.
      int columnNumber = 1;
      for(String column:elementTable.getKey().getColumnNames()){
        insertKeyPS.setString(1, getTableForSuffix("_KEY$"));
        insertKeyPS.setString(2, column);
        insertKeyPS.setInt(3, columnNumber++);
        insertKeyPS.setString(4, tableType);
        insertKeyPS.setString(5, tableAlias);
        insertKeyPS.addBatch();
      }
    }

    // Insert a row for each (table/label) and for each (label/property)
    for(Label label:elementTable.getLabels()){

      String labelName = label.getName();

      // Insert a row for the table/label
      insertLabelPS.setString(1, getTableForSuffix("_LABEL$"));
      insertLabelPS.setString(2, labelName);
      insertLabelPS.setString(3, tableAlias);
      insertLabelPS.setString(4, tableType);
      insertLabelPS.addBatch();

      // No null check is made here, so a label whose property list is null reaches this loop only
      // if iterating it succeeds.
      for(Property property:label.getProperties()){

        // Insert a row for the label/property
        QueryExpression qe = property.getValueExpression();
        String propertyName = property.getPropertyName();
        // The cast holds for tables with expressions because every rebuilt property is a VarRef to
        // its $ column. Tables left unchanged had only VARREF properties. So COLUMN_NAME is, for
        // example, age$ for a rewritten table or AGE for a plain one.
        String columnName = ((VarRef) qe).getVariable().getName();
        insertPropertyPS.setString(1, getTableForSuffix("_PROPERTY$"));
        insertPropertyPS.setString(2, propertyName);
        insertPropertyPS.setString(3, tableAlias);
        insertPropertyPS.setString(4, tableType);
        insertPropertyPS.setString(5, labelName);
        insertPropertyPS.setString(6, columnName);
        insertPropertyPS.addBatch();

      } // for each property

    } // for each label

  }

  /**
   * Adds one row to the batch; nothing is sent until createPG calls executeBatch. columnNumber is
   * 1-based, and vtColumnName is the vertex key column at that same position.
   */
  private void insertSrcDstKey(PreparedStatement insertSrcDstKeyPS, String edgeTable, String vertexTable,
      String keyType, String columnName, int columnNumber, String vtColumnName) throws SQLException{
    insertSrcDstKeyPS.setString(1, getTableForSuffix("_SRC_DST_KEY$"));
    insertSrcDstKeyPS.setString(2, edgeTable);
    insertSrcDstKeyPS.setString(3, vertexTable);
    insertSrcDstKeyPS.setString(4, keyType);
    insertSrcDstKeyPS.setString(5, columnName);
    insertSrcDstKeyPS.setInt(6, columnNumber);
    insertSrcDstKeyPS.setString(7, vtColumnName);
    insertSrcDstKeyPS.addBatch();
  }

  /**
   * Resolves the metadata table for the suffix within graphSchema and wraps any SQLException in
   * the unchecked PgqlToSqlException. Each added row calls this again.
   */
  private String getTableForSuffix(String suffix){
    try{
      return DbmsUtils.getTableForSuffix(pgqlConn.getJdbcConnection(), graphSchema, graphName, suffix);
    }catch(SQLException ex){
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * The constraint name is the graph name, then the suffix, then _PK. For example, graph G with
   * _LABEL$ gives G_LABEL$_PK, enquoted by DbmsUtils and without a schema prefix.
   */
  private String getTablePrimaryKeyForSuffix(String suffix){
    try{
      return DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), graphName + suffix + "_PK");
    }catch(SQLException ex){
      throw new PgqlToSqlException(ex);
    }
  }

}
