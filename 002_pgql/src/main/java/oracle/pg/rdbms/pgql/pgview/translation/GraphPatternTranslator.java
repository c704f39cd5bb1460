/*
 * Maps a MATCH pattern onto the element tables of a graph. The constructor turns each variable's
 * labels into a sorted set of candidate tables. branches then enumerates, by recursive
 * backtracking, every assignment of one table per edge and vertex in which each edge table's fixed
 * source and destination tables agree with the tables chosen for its endpoints, and it builds a
 * Branch for each assignment. A Branch lays out the FROM list and join conditions for its
 * assignment and answers the ExpressionTranslator's questions about ids, keys, properties, labels,
 * endpoints, degrees and element comparisons in SQL. Outcomes known for the whole branch, such as
 * a label test or a comparison of elements in different tables, come back as the constants 1=1 and
 * 1=0.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.ElementTable;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Translates MATCH graph patterns into joins over the element tables: every consistent choice of one
 * element table per vertex and edge variable is a branch, and the branches are combined by UNION ALL.
 */
public class GraphPatternTranslator {

  /**
   * ExpressionTranslator folds conditions by comparing them with these exact strings, so they must
   * stay identical there and here.
   */
  static final String TRUE = "1=1";
  static final String FALSE = "1=0";

  private final QueryTranslator query;
  private final MetadataConnector mc;
  /** Candidate element tables of each vertex and edge variable, after the label constraints. */
  final Map<String, Set<String>> candidates = new HashMap<>();

  GraphPatternTranslator(QueryTranslator query, MetadataConnector mc, Map<QueryVariable, Set<String>> labelMap) {
    this.query = query;
    this.mc = mc;
    labelMap.forEach((var, labels) -> {
      // A TreeSet fixes the order of candidates, and with it the order of the branches. A variable
      // with several labels gets the union of their tables, and a label with no table adds
      // nothing, which can leave the set empty and produce no branches at all.
      Set<String> tables = new TreeSet<>();
      for (String label : labels) {
        Set<String> t = var.getVariableType() == VariableType.VERTEX ? mc.getVertexTablesForLabel(label)
            : mc.getEdgeTablesForLabel(label);
        if (t != null) {
          tables.addAll(t);
        }
      }
      candidates.put(var.getName(), tables);
    });
  }

  /**
   * Whether two column data types may back the same property: equal, or both character, numeric or
   * datetime types.
   */
  public static boolean areCompatibleTypes(String type1, String type2) {
    if (type1 == null || type2 == null) {
      // Two missing types are compatible; one missing type against a present one is not.
      return type1 == type2;
    }
    String c1 = typeCategory(type1), c2 = typeCategory(type2);
    // A type outside the three categories must share its base type with the other. VARCHAR2(20)
    // and NVARCHAR2(10) are both STRING, RAW(16) and RAW(32) share the base RAW, and NUMBER
    // against VARCHAR2 is rejected.
    return c1 == null ? baseType(type1).equals(baseType(type2)) : c1.equals(c2);
  }

  private static String baseType(String type) {
    int paren = type.indexOf('(');
    // Drops any length and normalises the name, so " varchar2(20)" becomes VARCHAR2.
    return (paren < 0 ? type : type.substring(0, paren)).trim().toUpperCase();
  }

  private static String typeCategory(String type) {
    String t = baseType(type);
    if (t.contains("CHAR") || t.equals("CLOB") || t.equals("NCLOB")) {
      return "STRING";
    }
    if (t.equals("NUMBER") || t.equals("FLOAT") || t.equals("INTEGER") || t.startsWith("BINARY_")) {
      return "NUMERIC";
    }
    // A base type that still contains TIME ZONE, such as TIMESTAMP WITH TIME ZONE, falls outside
    // DATETIME and matches only its own base type.
    if (t.equals("DATE") || (t.startsWith("TIMESTAMP") && !t.contains("TIME ZONE"))) {
      return "DATETIME";
    }
    return null;
  }

  /**
   * True when the reference denotes a vertex or an edge, not a path or a select alias.
   */
  static boolean isVertexOrEdgeReference(QueryExpression.VarRef ref) {
    VariableType type = ref.getVariable().getVariableType();
    return type == VariableType.VERTEX || type == VariableType.EDGE;
  }

  /**
   * The branches of the pattern as its edges are currently directed: one per assignment of element
   * tables in which every edge table connects the tables chosen for its source and destination.
   */
  List<Branch> branches(GraphPattern gp, TranslationInfo info) {
    List<VertexPairConnection> edges = new ArrayList<>(gp.getConnections());
    List<String> vertices = gp.getVertices().stream().map(QueryVariable::getName).collect(Collectors.toList());
    List<Branch> result = new ArrayList<>();
    // Positions 0 to edges-1 assign the edges and the following positions assign the vertices, so
    // every vertex an edge touches is already fixed before the vertices are reached.
    assign(edges, vertices, 0, new LinkedHashMap<>(), gp, info, result);
    return result;
  }

  private void assign(List<VertexPairConnection> edges, List<String> vertices, int i, Map<String, String> tables,
      GraphPattern gp, TranslationInfo info, List<Branch> result) {
    if (i < edges.size()) {
      VertexPairConnection e = edges.get(i);
      String src = e.getSrc().getName(), dst = e.getDst().getName();
      for (String et : candidates.get(e.getName())) {
        String srcTable = mc.getSrcTable(et), dstTable = mc.getDstTable(et);
        // When an edge starts and ends at the same vertex variable, its edge table must have the
        // same source and destination table.
        if (fits(src, srcTable, tables) && fits(dst, dstTable, tables)
            && (!src.equals(dst) || srcTable.equals(dstTable))) {
          // Each choice works on its own copy of the map, so sibling choices never see each
          // other's entries and no undo step is needed.
          Map<String, String> next = new LinkedHashMap<>(tables);
          next.put(e.getName(), et);
          // The endpoints take the tables that the edge table dictates, and later edges that share
          // a vertex are then held to them by fits.
          next.put(src, srcTable);
          next.put(dst, dstTable);
          assign(edges, vertices, i + 1, next, gp, info, result);
        }
      }
    } else if (i - edges.size() < vertices.size()) {
      String v = vertices.get(i - edges.size());
      // A vertex already fixed by an edge keeps that one table; a vertex that no edge touches
      // tries every one of its candidates.
      for (String vt : tables.containsKey(v) ? Set.of(tables.get(v)) : candidates.get(v)) {
        Map<String, String> next = new LinkedHashMap<>(tables);
        next.put(v, vt);
        assign(edges, vertices, i + 1, next, gp, info, result);
      }
    } else {
      // Every edge and vertex has a table, so this assignment becomes one branch.
      result.add(new Branch(tables, gp, info));
    }
  }

  private boolean fits(String vertex, String table, Map<String, String> tables) {
    // An unfixed vertex accepts the edge's endpoint table only if that table is among its label
    // candidates; a fixed vertex demands the same table again.
    return tables.containsKey(vertex) ? tables.get(vertex).equals(table) : candidates.get(vertex).contains(table);
  }

  /**
   * One choice of element tables: its FROM tables, join conditions and the SQL of the variables'
   * ids, labels and properties.
   */
  class Branch {
    final Map<String, String> tables;
    final Map<String, VertexPairConnection> edges = new HashMap<>();
    final List<QueryExpression> constraints;
    /** Vertex columns read from an edge when the vertex table is not joined. */
    private final Map<String, Map<String, String>> edgeColumns = new HashMap<>();
    final List<TableExpression> from = new ArrayList<>();
    final List<String> joins = new ArrayList<>();

    Branch(Map<String, String> tables, GraphPattern gp, TranslationInfo info) {
      this.tables = tables;
      this.constraints = new ArrayList<>(gp.getConstraints());
      gp.getConnections().forEach(e -> edges.put(e.getName(), e));
      for (QueryVertex v : gp.getVertices()) {
        Pair<VertexPairConnection, TranslationInfo.Position> c = info.getEdgeConnection(v);
        // The vertex table is joined when TranslationInfo requires it or when an edge at the
        // vertex does not carry its whole key; otherwise the vertex's columns are read from the
        // edge connection c.
        if (info.needVertexConnectionJoin(v) || !fromEdges(v, info)) {
          from.add(new TableReference(mc.getSchemaQualifiedVertexTableName(tables.get(v.getName())),
              query.aliasVariable(v.getName())));
        } else {
          // Which of the edge's two keys applies depends on whether the vertex sits at the source
          // or the destination end of c.
          edgeColumns.put(v.getName(), endpointColumns(c.first, c.second == TranslationInfo.Position.SRC));
        }
      }
      for (VertexPairConnection e : gp.getConnections()) {
        from.add(new TableReference(mc.getSchemaQualifiedEdgeTableName(tables.get(e.getName())),
            query.aliasVariable(e.getName())));
        // Each edge is joined to both of its endpoints, first the source and then the destination.
        for (boolean source : new boolean[] { true, false }) {
          String v = (source ? e.getSrc() : e.getDst()).getName();
          endpointColumns(e, source).forEach((vcol, ecol) -> {
            String vertexColumn = vertexColumn(v, vcol);
            // When the vertex's columns come from this same edge, vertexColumn returns the very
            // same edge column, and a self-join such as e.x = e.x is skipped; another edge at that
            // vertex is instead joined edge to edge.
            if (!vertexColumn.equals(ecol)) {
              joins.add(ecol + " = " + vertexColumn);
            }
          });
        }
      }
    }

    /** Vertex column to edge column of one end of an edge. */
    private Map<String, String> endpointColumns(VertexPairConnection e, boolean source) {
      String et = tables.get(e.getName());
      Map<String, String> columns = new LinkedHashMap<>();
      // In each key pair, first is the edge column and second is the vertex column it references.
      for (Pair<String, String> p : source ? mc.getEdgeTableSrcKey(et) : mc.getEdgeTableDstKey(et)) {
        columns.put(p.second, column(e.getName(), p.first));
      }
      return columns;
    }

    /** Whether every edge at the vertex references exactly the vertex key, so no join is needed. */
    private boolean fromEdges(QueryVertex v, TranslationInfo info) {
      Set<String> key = Set.copyOf(mc.getVertexTableKey(tables.get(v.getName())));
      // The key is compared as a set, so the order of the key columns does not matter, but every
      // connection of the vertex must cover exactly that set.
      return info.getVertexConnections().get(v).stream()
          .allMatch(c -> endpointColumns(c.first, c.second == TranslationInfo.Position.SRC).keySet().equals(key));
    }

    private String column(String var, String column) {
      return query.alias(var) + "." + PgqlUtils.escapeAndEnquoteIdentifier(column);
    }

    private String vertexColumn(String v, String vcol) {
      // A joined vertex reads its own alias. An unjoined vertex can only read the columns its edge
      // references, and any other column throws.
      if (!edgeColumns.containsKey(v)) {
        return column(v, vcol);
      }
      String column = edgeColumns.get(v).get(vcol);
      if (column == null) {
        throw new PgqlToSqlException("Column " + vcol + " of vertex " + v + " is not available");
      }
      return column;
    }

    boolean isVertex(String var) {
      return !edges.containsKey(var);
    }

    private ElementTable table(String var) {
      return isVertex(var) ? mc.getVertexTables().get(tables.get(var)) : mc.getEdgeTables().get(tables.get(var));
    }

    private List<String> key(String var) {
      String et = tables.get(var);
      List<String> key = isVertex(var) ? mc.getVertexTableKey(et) : mc.getEdgeTableKey(et);
      // Key columns in key order, each mapped through vertexColumn so that an unjoined vertex
      // reads them from its edge.
      return key.stream().map(c -> isVertex(var) ? vertexColumn(var, c) : column(var, c)).collect(Collectors.toList());
    }

    /** The element id: the element table name and the key values, as in PERSONS(1). */
    String id(String var) {
      String et = tables.get(var);
      List<String> keyNames = isVertex(var) ? mc.getVertexTableKey(et) : mc.getEdgeTableKey(et), values = key(var);
      for (int i = 0; i < values.size(); i++) {
        // A key column that is not a string column is wrapped in TO_CHAR before concatenation.
        if (isVertex(var) ? mc.isNotVertexStringKeyColumn(et, keyNames.get(i))
            : mc.isNotEdgeStringKeyColumn(et, keyNames.get(i))) {
          values.set(i, "TO_CHAR(" + values.get(i) + ")");
        }
      }
      // A numeric key ID of PERSONS gives 'PERSONS(' || TO_CHAR(a."ID") || ')', where a is the
      // variable's alias; a key of two columns puts || ',' || between its values.
      return DbmsUtils.escapeAndEnquoteLiteral(et + "(", false) + " || " + String.join(" || ',' || ", values)
          + " || ')'";
    }

    /** The variable here and in the branch of an enclosing query are the same element. */
    String sameElement(String var, Branch outer) {
      // Elements of different tables can never be the same element, so the result is 1=0 without
      // comparing keys.
      if (!tables.get(var).equals(outer.tables.get(var))) {
        return FALSE;
      }
      // Both branches use the same table here, so their key lists line up column by column.
      List<String> k1 = key(var), k2 = outer.key(var), parts = new ArrayList<>();
      for (int i = 0; i < k1.size(); i++) {
        parts.add(k1.get(i) + " = " + k2.get(i));
      }
      return String.join(" AND ", parts);
    }

    /** Two elements of this pattern compared by their tables and keys. */
    private String compare(QueryExpression e, boolean equal) {
      QueryExpression.BinaryExpression b = (QueryExpression.BinaryExpression) e;
      // Anything other than two variable references returns null, which leaves the comparison to
      // the generic operators.
      if (!(b.getExp1() instanceof VarRef) || !(b.getExp2() instanceof VarRef)) {
        return null;
      }
      String v1 = ((VarRef) b.getExp1()).getVariable().getName(), v2 = ((VarRef) b.getExp2()).getVariable().getName();
      // A variable of another scope, or a vertex compared with an edge, is also left to the
      // generic path.
      if (!tables.containsKey(v1) || !tables.containsKey(v2) || isVertex(v1) != isVertex(v2)) {
        return null;
      }
      // Decided without SQL: a variable is equal to itself, and elements of different tables are
      // never equal. With v1 in PERSONS and v2 in ORGS, NOT_EQUAL gives 1=1.
      if (v1.equals(v2) || !tables.get(v1).equals(tables.get(v2))) {
        return v1.equals(v2) == equal ? TRUE : FALSE;
      }
      List<String> k1 = key(v1), k2 = key(v2), parts = new ArrayList<>();
      for (int i = 0; i < k1.size(); i++) {
        parts.add(k1.get(i) + (equal ? " = " : " <> ") + k2.get(i));
      }
      // Equality needs every key column to match, joined by AND; inequality needs any one to
      // differ, joined by OR.
      return "(" + String.join(equal ? " AND " : " OR ", parts) + ")";
    }

    String property(String var, String property) {
      String et = tables.get(var);
      String col = isVertex(var) ? mc.getColumnNameForVertexTable(et, property)
          : mc.getColumnNameForEdgeTable(et, property);
      // Null when the chosen table has no column for the property; resolve then falls back to
      // query.missingProperty.
      return col == null ? null : column(var, col);
    }

    boolean hasLabel(String var, String label) {
      // The test is decided for the whole branch from the labels of the table chosen for the
      // variable.
      return table(var).getLabels().stream().anyMatch(l -> l.getLabel().equals(label));
    }

    /**
     * The SQL of a reference to a variable of this pattern, or null when the expression is not one.
     */
    String resolve(QueryExpression e, ExpressionTranslator t) {
      switch (e.getExpType()) {
        case VARREF:
          String name = ((VarRef) e).getVariable().getName();
          // A name without a table in this branch is not a vertex or edge of the pattern, so
          // query.paths is asked instead.
          return tables.containsKey(name) ? id(name) : query.paths.resolve(e);
        case PROP_ACCESS:
          PropertyAccess pa = (PropertyAccess) e;
          // A property of another scope's variable returns null, and translate then sends it
          // outward.
          if (!tables.containsKey(pa.getVariable().getName())) {
            return null;
          }
          String col = property(pa.getVariable().getName(), pa.getPropertyName());
          return col != null ? col : query.missingProperty(pa);
        case SOURCE_DESTINATION_PREDICATE:
          SourceDestinationPredicate sd = (SourceDestinationPredicate) e;
          return endpoint(sd.getVertexReference(), sd.getEdgeReference(), sd.isSource(), sd.isNot(), t);
        case FUNCTION_CALL:
          return resolveFunction((FunctionCall) e, t);
        case EQUAL:
        case NOT_EQUAL:
          return compare(e, e.getExpType() == QueryExpression.ExpressionType.EQUAL);
        default:
          return null;
      }
    }

    private String resolveFunction(FunctionCall f, ExpressionTranslator t) {
      List<QueryExpression> args = f.getArgs();
      String var = args.isEmpty() || !(args.get(0) instanceof VarRef) ? null
          : ((VarRef) args.get(0)).getVariable().getName();
      // matchnum and element_number go to query.paths before the scope check, whenever their first
      // argument is a variable.
      if (var != null && f.getPackageName() == null
          && (f.getFunctionName().equals("matchnum") || f.getFunctionName().equals("element_number"))) {
        return query.paths.number(f.getFunctionName(), (VarRef) args.get(0));
      }
      // Only unqualified built-ins whose first argument is a variable of this branch are handled
      // here.
      if (var == null || !tables.containsKey(var) || f.getSchemaName() != null || f.getPackageName() != null) {
        return null;
      }
      switch (f.getFunctionName()) {
        case "id":
        case "vertex_id":
        case "edge_id":
          return id(var);
        case "vertex_key":
        case "edge_key":
          // (element, 'TABLE', 'COLUMN'): a key column of the element, or a vertex column an edge refers
          // to, when the element is in that table; NULL otherwise
          if (args.size() != 3) {
            return null;
          }
          String col = ((ConstString) args.get(2)).getValue();
          // When the variable sits in another table the result is the literal NULL: vertex_key(v,
          // 'PERSONS', 'ID') gives NULL on a branch where v is in ORGS.
          return !tables.get(var).equals(((ConstString) args.get(1)).getValue()) ? "NULL"
              : isVertex(var) ? vertexColumn(var, col) : column(var, col);
        case "label":
          return DbmsUtils.escapeAndEnquoteLiteral(mc.getLabelForTable(table(var)), false);
        case "has_label":
          // The label must be a string constant; the answer depends only on the table chosen for
          // the variable.
          return hasLabel(var, ((ConstString) args.get(1)).getValue()) ? TRUE : FALSE;
        case "in_degree":
        case "out_degree":
          return degree(var, f.getFunctionName().equals("in_degree"));
        case "is_source_of":
        case "is_destination_of":
          return endpoint((VarRef) args.get(0), (VarRef) args.get(1), f.getFunctionName().equals("is_source_of"),
              false, t);
        default:
          return null;
      }
    }

    private String endpoint(VarRef vertex, VarRef edge, boolean source, boolean not, ExpressionTranslator t) {
      VertexPairConnection e = edges.get(edge.getVariable().getName());
      if (e == null) {
        return null;
      }
      // Rewritten as a comparison with the edge's own endpoint variable and translated through t,
      // so compare either decides it outright or emits key comparisons.
      VarRef end = new VarRef(source ? e.getSrc() : e.getDst());
      return t.translate(not ? new QueryExpression.RelationalExpression.NotEqual(vertex, end)
          : new QueryExpression.RelationalExpression.Equal(vertex, end));
    }

    /** Counts the edges of every edge table that ends (in_degree) or starts (out_degree) at the vertex. */
    private String degree(String v, boolean in) {
      String vt = tables.get(v);
      List<String> counts = new ArrayList<>();
      // Sorting fixes the order of the count subqueries and of their DEG aliases.
      for (String et : new TreeSet<>(in ? mc.getInputTables(vt) : mc.getOutputTables(vt))) {
        // Aliases are numbered by the subqueries already built, so they run DEG0, DEG1 and onward.
        String alias = query.alias("DEG" + counts.size());
        QueryVertex aliasVariable = query.aliasVariable("DEG" + counts.size());
        // Each subquery is correlated with the vertex by equating the edge key columns with the
        // vertex columns they reference.
        String where = (in ? mc.getEdgeTableDstKey(et) : mc.getEdgeTableSrcKey(et)).stream()
            .map(p -> alias + "." + PgqlUtils.escapeAndEnquoteIdentifier(p.first) + " = " + vertexColumn(v, p.second))
            .collect(Collectors.joining(" AND "));
        counts.add("(SELECT COUNT(*) FROM "
            + new TableReference(mc.getSchemaQualifiedEdgeTableName(et), aliasVariable).prettyPrint()
            + " WHERE " + where + ")");
      }
      // A vertex table with no edge table ending there (in_degree) or starting there (out_degree)
      // has degree 0; two edge tables give (count1 + count2).
      return counts.isEmpty() ? "0" : "(" + String.join(" + ", counts) + ")";
    }
  }
}
