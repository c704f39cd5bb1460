package oracle.pg.rdbms.pgql.pgview.translation;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.ModifyContext;
import oracle.pg.rdbms.pgql.ModifyContext.BooleanOption;
import oracle.pg.rdbms.pgql.PgqlSqlModifyTrans.ModificationType;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.ElementTable;
import oracle.pg.rdbms.pgql.pgview.metadata.Label;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementInsertion;
import oracle.pg.rdbms.pgql.pgview.translation.expression.InsertionBlock;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;

/**
 * Translates INSERT/UPDATE/DELETE on a PG view graph. PgqlExecution runs the result: each MATCH
 * translation (a SELECT) into the temporary table named at the same index, then each step's
 * statements with that step's bind list; a PL/SQL block returns its count through a final
 * {@code ? := cnt} parameter.
 * <p>
 * Matched elements that are updated, deleted or joined by an inserted edge are bound to one element
 * table per MATCH translation (a label that only that table has, among the variable's tables), so
 * each temporary table holds their key columns under the names {@code <variable>_<column>}. The
 * values to set or insert are computed by the MATCH translation as well; without MATCH the insert
 * block holds them.
 */
public class ModifyTranslator {

  private static final String TMP_TABLE_PREFIX = "ORA$PTT_PGQL_";
  private static final String SET_PREFIX = "SET$";

  private final MetadataConnector mc;
  private final BindValueInfo bvInfo;
  private final QueryContext ctx;
  private final ModifyQuery query;
  private final boolean deleteCascade;
  private final boolean checkNullProps;
  private final Map<String, QueryVariable> matchVariables = new HashMap<>();
  private final Map<QueryVariable, Set<String>> variableLabels;
  private final Map<String, String> insertedVertexTables = new HashMap<>();

  private final List<Update> updates = new ArrayList<>();
  private final List<VarRef> deletions = new ArrayList<>();
  private final List<AbstractInsertion> insertions = new ArrayList<>();

  /** Per MATCH translation: the select items (alias to expression) and the extra label constraints. */
  private Map<String, QueryExpression> selectItems;
  private Set<QueryExpression> pins;

  private ModifyTranslator(ModifyQuery query, MetadataConnector mc, BindValueInfo bvInfo, QueryContext ctx) {
    this.query = query;
    this.mc = mc;
    this.bvInfo = bvInfo;
    this.ctx = ctx;
    ModifyContext modifyCtx = ModifyContext.getModifyContext(ctx.pgqlConn);
    PgqlUtils.setModifyOptions(modifyCtx, ctx.options);
    deleteCascade = modifyCtx.getOption(BooleanOption.DELETE_CASCADE);
    checkNullProps = modifyCtx.getOption(BooleanOption.CHECK_NULL_PROPS);

    GraphPattern pattern = query.getGraphPattern();
    if (pattern != null) {
      pattern.getVertices().forEach(v -> matchVariables.put(v.getName(), v));
      pattern.getConnections().forEach(c -> matchVariables.put(c.getName(), c));
      try {
        variableLabels = LabelTranslator.generateVariableLabelMap(pattern, mc);
      } catch (IllegalArgumentException ex) {
        throw new PgqlToSqlException(ex.getMessage());
      }
    } else {
      variableLabels = Collections.emptyMap();
    }
    for (Modification m : query.getModifications()) {
      switch (m.getModificationType()) {
      case INSERT:
        insertions.addAll(((InsertClause) m).getInsertions());
        break;
      case UPDATE:
        updates.addAll(((UpdateClause) m).getUpdates());
        break;
      case DELETE:
        deletions.addAll(((DeleteClause) m).getDeletions());
        break;
      }
    }
    // vertices are inserted before the edges that may connect them
    insertions.sort((a, b) -> Boolean.compare(a instanceof EdgeInsertion, b instanceof EdgeInsertion));
  }

  public static PgViewModifyTrans translateModify(ModifyQuery modifyQuery, MetadataConnector mc,
      BindValueInfo bvInfo, QueryContext ctx) {

    return new ModifyTranslator(modifyQuery, mc, bvInfo, ctx).translate();
  }

  private PgViewModifyTrans translate() {
    for (AbstractInsertion insertion : insertions) {
      if (!(insertion instanceof EdgeInsertion)) {
        insertedVertexTables.put(insertion.getVariable().getName(),
            getInsertionTable(insertion.getVariable().getName(), insertion.getLabels(), false));
      }
    }
    List<ModificationType> types = new ArrayList<>();
    List<Object[]> steps = new ArrayList<>();
    if (query.getGraphPattern() == null) {
      if (!updates.isEmpty() || !deletions.isEmpty()) {
        throw new PgqlToSqlException("UPDATE and DELETE need a MATCH clause");
      }
      addStep(types, steps, insertType(), buildInsertionBlock(null, null).prettyPrint());
      return new PgViewModifyTrans(null, bvInfo.getSqlBvList(0), types, steps, null, modifyBvLists(steps.size()));
    }

    List<Map<QueryVariable, String>> configurations = getConfigurations();
    String[] matchTranslations = new String[configurations.size()];
    String[] tmpTables = new String[configurations.size()];
    List<List<Pair<ModificationType, String>>> stepsPerKind = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      stepsPerKind.add(new ArrayList<>());
    }
    for (int i = 0; i < configurations.size(); i++) {
      Map<QueryVariable, String> conf = configurations.get(i);
      tmpTables[i] = TMP_TABLE_PREFIX + i;
      selectItems = new LinkedHashMap<>();
      pins = new LinkedHashSet<>();
      conf.forEach(this::pinVariable);

      updateStatements(conf, tmpTables[i]).forEach(s -> stepsPerKind.get(0).add(new Pair<>(ModificationType.UPDATE, s)));
      if (!insertions.isEmpty()) {
        stepsPerKind.get(1).add(new Pair<>(insertType(), buildInsertionBlock(conf, tmpTables[i]).prettyPrint()));
      }
      stepsPerKind.get(2).addAll(deleteStatements(conf, tmpTables[i]));
      matchTranslations[i] = bvInfo.processBindVariables(translateMatch(), 0);
    }
    stepsPerKind.forEach(kind -> kind.forEach(step -> addStep(types, steps, step.first, step.second)));
    return new PgViewModifyTrans(matchTranslations, bvInfo.getSqlBvList(0), types, steps, tmpTables,
        modifyBvLists(steps.size()));
  }

  private void addStep(List<ModificationType> types, List<Object[]> steps, ModificationType type, String sql) {
    types.add(type);
    // each step has its own bind list; list 0 belongs to the MATCH translations
    steps.add(new Object[] { bvInfo.processBindVariables(sql, steps.size() + 1) });
  }

  private List<List<Object>> modifyBvLists(int numSteps) {
    List<List<Object>> lists = new ArrayList<>();
    for (int i = 1; i <= numSteps; i++) {
      lists.add(bvInfo.getSqlBvList(i));
    }
    return lists;
  }

  private ModificationType insertType() {
    return insertions.stream().anyMatch(i -> i instanceof EdgeInsertion) ? ModificationType.INSERT_EDGE
        : ModificationType.INSERT_VERTEX;
  }

  /* MATCH */

  /**
   * Every combination of element tables of the matched variables whose keys are needed: updated and
   * deleted elements, and matched end points of inserted edges (only the table the edge refers to).
   */
  private List<Map<QueryVariable, String>> getConfigurations() {
    Map<QueryVariable, Set<String>> targets = new LinkedHashMap<>();
    updates.forEach(u -> targets.put(matchVariable(u.getElement()), candidateTables(matchVariable(u.getElement()))));
    deletions.forEach(d -> targets.put(matchVariable(d), candidateTables(matchVariable(d))));
    for (AbstractInsertion insertion : insertions) {
      if (insertion instanceof EdgeInsertion) {
        QueryEdge edge = ((EdgeInsertion) insertion).getVariable();
        String edgeTable = getInsertionTable(edge.getName(), insertion.getLabels(), true);
        restrictEndPoint(targets, edge, edge.getSrc(), mc.getSrcTable(edgeTable));
        restrictEndPoint(targets, edge, edge.getDst(), mc.getDstTable(edgeTable));
      }
    }
    List<Map<QueryVariable, String>> configurations = new ArrayList<>();
    configurations.add(new LinkedHashMap<>());
    for (Map.Entry<QueryVariable, Set<String>> target : targets.entrySet()) {
      List<Map<QueryVariable, String>> next = new ArrayList<>();
      for (Map<QueryVariable, String> conf : configurations) {
        for (String table : target.getValue()) {
          Map<QueryVariable, String> c = new LinkedHashMap<>(conf);
          c.put(target.getKey(), table);
          next.add(c);
        }
      }
      configurations = next;
    }
    return configurations;
  }

  private void restrictEndPoint(Map<QueryVariable, Set<String>> targets, QueryEdge edge, QueryVariable vertex,
      String vertexTable) {
    if (insertedVertexTables.containsKey(vertex.getName())) {
      if (!insertedVertexTables.get(vertex.getName()).equals(vertexTable)) {
        throw new PgqlToSqlException("Cannot insert edge " + edge.getName() + ": vertex " + vertex.getName()
            + " is not in the vertex table the edge table refers to");
      }
      return;
    }
    QueryVariable v = matchVariable(new VarRef(vertex));
    Set<String> tables = targets.containsKey(v) ? targets.get(v) : candidateTables(v);
    tables.retainAll(Collections.singleton(vertexTable));
    if (tables.isEmpty()) {
      throw new PgqlToSqlException("Cannot insert edge " + edge.getName() + ": vertex " + vertex.getName()
          + " cannot be in the vertex table the edge table refers to");
    }
    targets.put(v, tables);
  }

  private QueryVariable matchVariable(VarRef ref) {
    QueryVariable v = matchVariables.get(ref.getVariable().getName());
    if (v == null) {
      throw new PgqlToSqlException("Variable " + ref.getVariable().getName() + " is not matched");
    }
    return v;
  }

  private boolean isEdge(QueryVariable v) {
    return v.getVariableType() == VariableType.EDGE;
  }

  private Set<String> tablesForLabel(QueryVariable v, String label) {
    Set<String> tables = isEdge(v) ? mc.getEdgeTablesForLabel(label) : mc.getVertexTablesForLabel(label);
    return tables == null ? Collections.emptySet() : tables;
  }

  private Set<String> candidateTables(QueryVariable v) {
    Set<String> tables = new TreeSet<>();
    variableLabels.get(v).forEach(l -> tables.addAll(tablesForLabel(v, l)));
    return tables;
  }

  /**
   * Restricts the variable to the table by a label that, among the variable's tables, only that
   * table has, and selects its key columns.
   */
  private void pinVariable(QueryVariable v, String table) {
    Set<String> candidates = candidateTables(v);
    if (candidates.size() > 1) {
      String pin = variableLabels.get(v).stream().sorted()
          .filter(l -> tablesForLabel(v, l).stream().filter(candidates::contains).collect(Collectors.toSet())
              .equals(Collections.singleton(table)))
          .findFirst().orElseThrow(() -> new PgqlToSqlException("Cannot modify " + v.getName()
              + ": no label tells its element table " + table + " from its other tables"));
      pins.add(new FunctionCall("has_label",
          List.of(new VarRef(v), new QueryExpression.Constant.ConstString(pin))));
    }
    getKey(v, table).forEach(column -> selectColumn(v, table, column));
  }

  /** Selects a column of the matched element as {@code <variable>_<column>}; it must be a property. */
  private String selectColumn(QueryVariable v, String table, String column) {
    String alias = v.getName() + "_" + column;
    if (!selectItems.containsKey(alias)) {
      String property = getElementTable(v, table).getLabels().stream()
          .flatMap(l -> l.getProperties().stream().filter(p -> l.getProperty(p).getColumn().getName().equals(column)))
          .findFirst().orElseThrow(() -> new PgqlToSqlException("Cannot modify " + v.getName() + ": column "
              + column + " of its table " + table + " is not a property"));
      selectItems.put(alias, new PropertyAccess(v, property));
    }
    return PgqlUtils.escapeAndEnquoteIdentifier(alias);
  }

  private String translateMatch() {
    GraphPattern pattern = query.getGraphPattern();
    Set<QueryExpression> constraints = new LinkedHashSet<>(pattern.getConstraints());
    constraints.addAll(pins);
    if (selectItems.isEmpty()) {
      selectItems.put("ONE$", new QueryExpression.Constant.ConstInteger(1));
    }
    List<ExpAsVar> elements = selectItems.entrySet().stream()
        .map(e -> new ExpAsVar(e.getValue(), e.getKey(), false)).collect(Collectors.toList());
    SelectQuery select = new SelectQuery(new Projection(false, elements), query.getGraphName(),
        new GraphPattern(new LinkedHashSet<>(pattern.getVertices()), new LinkedHashSet<>(pattern.getConnections()),
            constraints),
        query.getGroupBy(), query.getHaving(), query.getOrderBy(), query.getLimit(), query.getOffset());
    return QueryTranslator.translateQuery(select, mc, ctx).prettyPrint();
  }

  /* UPDATE and DELETE */

  private List<String> updateStatements(Map<QueryVariable, String> conf, String tmpTable) {
    Map<QueryVariable, Map<String, String>> sets = new LinkedHashMap<>();
    for (Update update : updates) {
      QueryVariable v = matchVariable(update.getElement());
      String table = conf.get(v);
      Map<String, String> columns = sets.computeIfAbsent(v, k -> new LinkedHashMap<>());
      for (SetPropertyExpression set : update.getSetPropertyExpressions()) {
        String column = getColumn(v, table, set.getPropertyAccess().getPropertyName(), null);
        if (column != null) {
          String alias = SET_PREFIX + v.getName() + "_" + column;
          selectItems.put(alias, set.getValueExpression());
          columns.put(PgqlUtils.escapeAndEnquoteIdentifier(column), "g." + PgqlUtils.escapeAndEnquoteIdentifier(alias));
        }
      }
    }
    List<String> statements = new ArrayList<>();
    sets.forEach((v, columns) -> {
      if (!columns.isEmpty()) {
        String join = keyJoin(v, conf.get(v), getKey(v, conf.get(v)), getKey(v, conf.get(v)));
        statements.add("UPDATE " + qualifiedTable(v, conf.get(v)) + " t SET (" + String.join(", ", columns.keySet())
            + ") = (SELECT DISTINCT " + String.join(", ", columns.values()) + " FROM " + tmpTable + " g WHERE "
            + join + ")\nWHERE EXISTS (SELECT 1 FROM " + tmpTable + " g WHERE " + join + ")");
      }
    });
    return statements;
  }

  /** Edges first (those deleted and, with DELETE_CASCADE, those of deleted vertices), then vertices. */
  private List<Pair<ModificationType, String>> deleteStatements(Map<QueryVariable, String> conf, String tmpTable) {
    List<Pair<ModificationType, String>> edges = new ArrayList<>();
    List<Pair<ModificationType, String>> vertices = new ArrayList<>();
    for (VarRef ref : deletions) {
      QueryVariable v = matchVariable(ref);
      String table = conf.get(v);
      String exists = "EXISTS (SELECT 1 FROM " + tmpTable + " g WHERE ";
      List<String> key = getKey(v, table);
      (isEdge(v) ? edges : vertices).add(new Pair<>(ModificationType.DELETE, "DELETE FROM " + qualifiedTable(v, table)
          + " t WHERE " + exists + keyJoin(v, table, key, key) + ")"));
      if (!isEdge(v) && deleteCascade) {
        for (String edgeTable : new TreeSet<>(mc.getEdgeTables().keySet())) {
          List<String> conditions = new ArrayList<>();
          if (table.equals(mc.getSrcTable(edgeTable))) {
            conditions.add(exists + adjacentKeyJoin(v, table, mc.getEdgeTableSrcKey(edgeTable)) + ")");
          }
          if (table.equals(mc.getDstTable(edgeTable))) {
            conditions.add(exists + adjacentKeyJoin(v, table, mc.getEdgeTableDstKey(edgeTable)) + ")");
          }
          if (!conditions.isEmpty()) {
            edges.add(new Pair<>(ModificationType.DELETE, "DELETE FROM "
                + qualifiedTable(mc.getSchemaQualifiedEdgeTableName(edgeTable).getSchemaName(),
                    mc.getSchemaQualifiedEdgeTableName(edgeTable).getName())
                + " t WHERE " + String.join(" OR ", conditions)));
          }
        }
      }
    }
    edges.addAll(vertices);
    return edges;
  }

  /** g.v_column = t.tableColumn for each pair of the variable's columns and the table's columns. */
  private String keyJoin(QueryVariable v, String table, List<String> variableColumns, List<String> tableColumns) {
    List<String> conditions = new ArrayList<>();
    for (int i = 0; i < variableColumns.size(); i++) {
      conditions.add("g." + selectColumn(v, table, variableColumns.get(i)) + " = t."
          + PgqlUtils.escapeAndEnquoteIdentifier(tableColumns.get(i)));
    }
    return String.join(" AND ", conditions);
  }

  private String adjacentKeyJoin(QueryVariable v, String table, List<Pair<String, String>> edgeKey) {
    return keyJoin(v, table, edgeKey.stream().map(p -> p.second).collect(Collectors.toList()),
        edgeKey.stream().map(p -> p.first).collect(Collectors.toList()));
  }

  /* INSERT */

  /**
   * The insert block; with a MATCH its values are selected into the temporary table and fetched
   * row by row, otherwise they are written into the block.
   */
  private InsertionBlock buildInsertionBlock(Map<QueryVariable, String> conf, String tmpTable) {
    InsertionBlock block = new InsertionBlock(conf != null);
    block.gttTableName = tmpTable;
    for (AbstractInsertion insertion : insertions) {
      boolean isEdge = insertion instanceof EdgeInsertion;
      QueryVariable x = insertion.getVariable();
      String table = isEdge ? getInsertionTable(x.getName(), insertion.getLabels(), true)
          : insertedVertexTables.get(x.getName());
      ElementTable elementTable = isEdge ? mc.getEdgeTables().get(table) : mc.getVertexTables().get(table);
      String qualifiedTable = qualifiedTable(elementTable.getTableName().getSchemaName(),
          elementTable.getTableName().getName());
      // one insertion per label, merged into one (a property of several labels must get one value)
      List<String> labels = insertion.getLabels().isEmpty() ? Collections.singletonList(null) : insertion.getLabels();
      Set<String> assigned = new LinkedHashSet<>();
      ElementInsertion elementInsertion = null;
      for (String label : labels) {
        ElementInsertion previous = block.checkDuplicate(x.getName());
        elementInsertion = new ElementInsertion(x.getName(), qualifiedTable, elementTable.getKey().getColumnsList());
        for (SetPropertyExpression set : insertion.getProperties()) {
          String property = set.getPropertyAccess().getPropertyName();
          String column = getColumn(x, table, property, label);
          if (column != null) {
            assigned.add(property);
            elementInsertion.addValue(insertValue(block, x, qualifiedTable, column, set.getValueExpression()),
                PgqlUtils.escapeAndEnquoteIdentifier(column), false, null);
          }
        }
        if (previous != null) {
          elementInsertion.combine(previous);
        }
        block.addInsert(elementInsertion);
      }
      for (SetPropertyExpression set : insertion.getProperties()) {
        if (checkNullProps && !assigned.contains(set.getPropertyAccess().getPropertyName())) {
          throw new PgqlToSqlException("Property " + set.getPropertyAccess().getPropertyName()
              + " does not exist for the labels of " + x.getName());
        }
      }
      if (isEdge) {
        QueryEdge edge = (QueryEdge) x;
        addEndPoint(block, elementInsertion, qualifiedTable, edge.getSrc(), mc.getEdgeTableSrcKey(table), conf);
        addEndPoint(block, elementInsertion, qualifiedTable, edge.getDst(), mc.getEdgeTableDstKey(table), conf);
      }
    }
    return block;
  }

  private String insertValue(InsertionBlock block, QueryVariable x, String qualifiedTable, String column,
      QueryExpression value) {
    if (!block.hasMatchTable) {
      return printConstant(value);
    }
    String alias = x.getName() + "_" + column;
    selectItems.put(alias, value);
    String variable = PgqlUtils.escapeAndEnquoteIdentifier(alias);
    block.addVariable(variable, qualifiedTable, PgqlUtils.escapeAndEnquoteIdentifier(column), true);
    return variable;
  }

  /** The source or destination key columns of an inserted edge, from an inserted or a matched vertex. */
  private void addEndPoint(InsertionBlock block, ElementInsertion edgeInsertion, String qualifiedEdgeTable,
      QueryVariable vertex, List<Pair<String, String>> edgeKey, Map<QueryVariable, String> conf) {
    boolean inserted = insertedVertexTables.containsKey(vertex.getName());
    for (Pair<String, String> columns : edgeKey) {
      String edgeColumn = PgqlUtils.escapeAndEnquoteIdentifier(columns.first);
      String variable;
      if (inserted) {
        if (!mc.getVertexTables().get(insertedVertexTables.get(vertex.getName())).getKey().hasColumn(columns.second)) {
          throw new PgqlToSqlException("Cannot insert an edge to " + vertex.getName() + ": the edge refers to its column "
              + columns.second + ", which is not in its key");
        }
        variable = PgqlUtils.escapeAndEnquoteIdentifier(vertex.getName() + "_" + columns.second);
      } else {
        QueryVariable v = matchVariable(new VarRef(vertex));
        variable = selectColumn(v, conf.get(v), columns.second);
        block.addVariable(variable, qualifiedEdgeTable, edgeColumn, true);
      }
      edgeInsertion.addValue(variable, edgeColumn, true, vertex.getName());
    }
  }

  /** The table of an inserted element: the one table that has all its labels (or the only table). */
  private String getInsertionTable(String variable, List<String> labels, boolean isEdge) {
    Set<String> tables = new TreeSet<>(isEdge ? mc.getEdgeTables().keySet() : mc.getVertexTables().keySet());
    for (String label : labels) {
      Set<String> labelTables = isEdge ? mc.getEdgeTablesForLabel(label) : mc.getVertexTablesForLabel(label);
      if (labelTables == null) {
        throw new PgqlToSqlException((isEdge ? "Edge" : "Vertex") + " label " + label + " does not exist");
      }
      tables.retainAll(labelTables);
    }
    if (tables.size() != 1) {
      throw new PgqlToSqlException("Cannot insert " + variable + ": its labels must name exactly one "
          + (isEdge ? "edge" : "vertex") + " table, but they name " + tables.size());
    }
    return tables.iterator().next();
  }

  /* Metadata */

  private ElementTable getElementTable(QueryVariable v, String table) {
    return isEdge(v) ? mc.getEdgeTables().get(table) : mc.getVertexTables().get(table);
  }

  private List<String> getKey(QueryVariable v, String table) {
    return getElementTable(v, table).getKey().getColumnsList();
  }

  private String qualifiedTable(QueryVariable v, String table) {
    ElementTable elementTable = getElementTable(v, table);
    return qualifiedTable(elementTable.getTableName().getSchemaName(), elementTable.getTableName().getName());
  }

  private static String qualifiedTable(String schema, String table) {
    return PgqlUtils.escapeAndEnquoteIdentifier(schema) + "." + PgqlUtils.escapeAndEnquoteIdentifier(table);
  }

  /**
   * The column of the property in the table (only in the given label, when not null). A property it
   * does not have is refused, or skipped (null) when CHECK_NULL_PROPS is off.
   */
  private String getColumn(QueryVariable v, String table, String property, String label) {
    for (Label l : getElementTable(v, table).getLabels()) {
      if ((label == null || l.getLabel().equals(label)) && l.hasProperty(property)) {
        return l.getProperty(property).getColumn().getName();
      }
    }
    if (checkNullProps && label == null) {
      throw new PgqlToSqlException("Property " + property + " does not exist for " + v.getName() + " in table "
          + table);
    }
    return null;
  }

  /* Values of an insert without MATCH */

  private static String printConstant(QueryExpression exp) {
    switch (exp.getExpType()) {
    case BIND_VARIABLE:
      return BindValueInfo.getBvEncoding((BindVariable) exp);
    case STRING:
      return DbmsUtils.escapeAndEnquoteLiteral((String) ((Constant<?>) exp).getValue(), false);
    case INTEGER:
    case DECIMAL:
      return String.valueOf(((Constant<?>) exp).getValue());
    case BOOLEAN:
      return (Boolean) ((Constant<?>) exp).getValue() ? "'Y'" : "'N'";
    case DATE:
      return "DATE '" + ((Constant<?>) exp).getValue() + "'";
    case TIMESTAMP:
      return "TIMESTAMP '" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
          .format((java.time.temporal.TemporalAccessor) ((Constant<?>) exp).getValue()) + "'";
    case UMIN:
      return "-(" + printConstant(((UnaryExpression) exp).getExp()) + ")";
    case ADD:
    case SUB:
    case MUL:
    case DIV:
    case STRING_CONCAT:
      String op = Map.of(QueryExpression.ExpressionType.ADD, " + ", QueryExpression.ExpressionType.SUB, " - ",
          QueryExpression.ExpressionType.MUL, " * ", QueryExpression.ExpressionType.DIV, " / ",
          QueryExpression.ExpressionType.STRING_CONCAT, " || ").get(exp.getExpType());
      BinaryExpression binary = (BinaryExpression) exp;
      return "(" + printConstant(binary.getExp1()) + op + printConstant(binary.getExp2()) + ")";
    default:
      throw new PgqlToSqlException("Expression " + exp + " needs a MATCH clause");
    }
  }
}
