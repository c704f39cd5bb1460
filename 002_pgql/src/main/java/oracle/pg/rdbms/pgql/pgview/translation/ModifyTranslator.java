/*
 * Turns a PGQL modify query over a PG view graph into SQL statements for the element tables, plus
 * one MATCH SELECT. The constructor splits the INSERT, UPDATE and DELETE items into lists and
 * resolves the labels of each matched variable. translate() then fixes the table of each inserted
 * vertex, narrows the matched end points of inserted edges, and records in targetTables the tables
 * of the updated and deleted elements. Building the UPDATE, insert-block and DELETE statements
 * fills selectItems and pins as a side effect, so the MATCH must be translated last. Statements
 * read the MATCH rows from TMP_TABLE under the alias g, and bind lists are numbered by step.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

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
import oracle.pg.rdbms.pgql.ModifyContext;
import oracle.pg.rdbms.pgql.ModifyContext.BooleanOption;
import oracle.pg.rdbms.pgql.PgqlSqlModifyTrans.ModificationType;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.Column;
import oracle.pg.rdbms.pgql.pgview.metadata.ElementTable;
import oracle.pg.rdbms.pgql.pgview.metadata.Key;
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
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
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
 * One MATCH translation selects, for each matched element that is updated, deleted or joined by an
 * inserted edge, the key columns of each of its element tables (NULL in the rows where the element
 * is in another table), and the values to set or insert; without MATCH the insert block holds the
 * values. Matched end points of inserted edges are restricted to the vertex table the edge table
 * refers to, by a label that, among the vertex's tables, only that table has.
 */
public class ModifyTranslator {

  /**
   * UPDATE and DELETE statements read this table under the alias g, and the insert block reads it
   * through block.gttTableName.
   */
  private static final String TMP_TABLE = "ORA$PTT_PGQL_MATCH";
  /**
   * Prefixes the aliases of updated values so that they stay apart from the `<variable>_<column>`
   * aliases used by insert values and key columns.
   */
  private static final String SET_PREFIX = "SET$";

  private final MetadataConnector mc;
  private final BindValueInfo bvInfo;
  private final QueryContext ctx;
  private final ModifyQuery query;
  private final boolean deleteCascade;
  private final boolean checkNullProps;
  /**
   * Pattern variables by name, vertices first and then connections; this map stays empty without a
   * MATCH.
   */
  private final Map<String, QueryVariable> matchVariables = new HashMap<>();
  /**
   * The labels of each matched variable, as LabelTranslator resolves them against the metadata; an
   * empty map when there is no MATCH.
   */
  private final Map<QueryVariable, Set<String>> variableLabels;
  /**
   * Maps the name of each inserted vertex to its one vertex table; it is filled at the start of
   * translate() and tells inserted end points apart from matched ones.
   */
  private final Map<String, String> insertedVertexTables = new HashMap<>();
  /** The element tables of the matched elements whose key columns are selected. */
  private final Map<QueryVariable, Set<String>> targetTables = new LinkedHashMap<>();

  private final List<Update> updates = new ArrayList<>();
  private final List<VarRef> deletions = new ArrayList<>();
  private final List<AbstractInsertion> insertions = new ArrayList<>();

  /** The select items of the MATCH translation (alias to expression) and its extra label constraints. */
  private final Map<String, QueryExpression> selectItems = new LinkedHashMap<>();
  /**
   * has_label constraints that restrictEndPoint adds; translateMatch appends them to the pattern's
   * own constraints.
   */
  private final Set<QueryExpression> pins = new LinkedHashSet<>();

  private ModifyTranslator(ModifyQuery query, MetadataConnector mc, BindValueInfo bvInfo, QueryContext ctx) {
    this.query = query;
    this.mc = mc;
    this.bvInfo = bvInfo;
    this.ctx = ctx;
    // The query's options are written into the connection's modify context before the two flags
    // are read, so they override earlier settings.
    ModifyContext modifyCtx = ModifyContext.getModifyContext(ctx.pgqlConn);
    PgqlUtils.setModifyOptions(modifyCtx, ctx.options);
    deleteCascade = modifyCtx.getOption(BooleanOption.DELETE_CASCADE);
    checkNullProps = modifyCtx.getOption(BooleanOption.CHECK_NULL_PROPS);

    GraphPattern pattern = query.getGraphPattern();
    if (pattern != null) {
      pattern.getVertices().forEach(v -> matchVariables.put(v.getName(), v));
      pattern.getConnections().forEach(c -> matchVariables.put(c.getName(), c));
      try {
        // Label resolution reports bad labels as IllegalArgumentException, which is rethrown as
        // the translator's own exception type with the same message.
        variableLabels = LabelTranslator.generateVariableLabelMap(pattern, mc);
      } catch (IllegalArgumentException ex) {
        throw new PgqlToSqlException(ex.getMessage());
      }
    } else {
      variableLabels = Collections.emptyMap();
    }
    // Clauses of the same kind are concatenated in query order, so two UPDATE clauses act like
    // one.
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

  /**
   * The only entry point; each call uses a fresh translator, because the instance fields collect
   * state during one translation.
   */
  public static PgViewModifyTrans translateModify(ModifyQuery modifyQuery, MetadataConnector mc,
      BindValueInfo bvInfo, QueryContext ctx) {

    return new ModifyTranslator(modifyQuery, mc, bvInfo, ctx).translate();
  }

  /**
   * The order matters: inserted vertex tables, then edge end points, then target tables, then
   * statements, and only then the MATCH that the statements filled in.
   */
  private PgViewModifyTrans translate() {
    // Vertex tables are resolved before anything else, because restrictEndPoint and addEndPoint
    // must know which end points are inserted and where.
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
      // Without MATCH, the values are printed as SQL constants, so the single step is the insert
      // block with bind list 1.
      addStep(types, steps, insertType(), buildInsertionBlock(false).prettyPrint());
      // No MATCH statement and no temporary table name are passed, because nothing is selected
      // first.
      return new PgViewModifyTrans(null, bvInfo.getSqlBvList(0), types, steps, null, modifyBvLists(steps.size()));
    }

    // End points are narrowed before the update and delete targets are computed, so
    // computeIfAbsent later keeps the singleton set chosen here.
    for (AbstractInsertion insertion : insertions) {
      if (insertion instanceof EdgeInsertion) {
        QueryEdge edge = ((EdgeInsertion) insertion).getVariable();
        String edgeTable = getInsertionTable(edge.getName(), insertion.getLabels(), true);
        restrictEndPoint(edge, edge.getSrc(), mc.getSrcTable(edgeTable));
        restrictEndPoint(edge, edge.getDst(), mc.getDstTable(edgeTable));
      }
    }
    // An element that is both updated and deleted gets its candidate tables only once.
    updates.forEach(u -> targetTables.computeIfAbsent(matchVariable(u.getElement()), this::candidateTables));
    deletions.forEach(d -> targetTables.computeIfAbsent(matchVariable(d), this::candidateTables));

    // Steps run as updates, then the insert block, then deletes; addStep numbers their bind lists
    // 1, 2, … in that order.
    updateStatements().forEach(sql -> addStep(types, steps, ModificationType.UPDATE, sql));
    if (!insertions.isEmpty()) {
      addStep(types, steps, insertType(), buildInsertionBlock(true).prettyPrint());
    }
    deleteStatements().forEach(sql -> addStep(types, steps, ModificationType.DELETE, sql));
    // This runs after every statement is built, because selectColumn, updateStatements and
    // insertValue only now have completed selectItems and pins; its binds go to list 0.
    String match = bvInfo.processBindVariables(translateMatch(), 0);
    return new PgViewModifyTrans(new String[] { match }, bvInfo.getSqlBvList(0), types, steps,
        new String[] { TMP_TABLE }, modifyBvLists(steps.size()));
  }

  /**
   * steps.size() is read before the add, so the first step gets bind list 1, the second gets 2,
   * and so on.
   */
  private void addStep(List<ModificationType> types, List<Object[]> steps, ModificationType type, String sql) {
    types.add(type);
    // each step has its own bind list; list 0 belongs to the MATCH translation
    steps.add(new Object[] { bvInfo.processBindVariables(sql, steps.size() + 1) });
  }

  /**
   * Element i-1 of the result is the bind list of step i, matching the order of steps.
   */
  private List<List<Object>> modifyBvLists(int numSteps) {
    List<List<Object>> lists = new ArrayList<>();
    for (int i = 1; i <= numSteps; i++) {
      lists.add(bvInfo.getSqlBvList(i));
    }
    return lists;
  }

  /**
   * A block that inserts both vertices and edges counts as INSERT_EDGE.
   */
  private ModificationType insertType() {
    return insertions.stream().anyMatch(i -> i instanceof EdgeInsertion) ? ModificationType.INSERT_EDGE
        : ModificationType.INSERT_VERTEX;
  }

  /* MATCH */

  /** The end point of an inserted edge must be in the vertex table the edge table refers to. */
  private void restrictEndPoint(QueryEdge edge, QueryVariable vertex, String vertexTable) {
    // An inserted end point already has a fixed table, so it can only be checked against the table
    // here; no label pin is needed.
    if (insertedVertexTables.containsKey(vertex.getName())) {
      if (!insertedVertexTables.get(vertex.getName()).equals(vertexTable)) {
        throw new PgqlToSqlException("Cannot insert edge " + edge.getName() + ": vertex " + vertex.getName()
            + " is not in the vertex table the edge table refers to");
      }
      return;
    }
    QueryVariable v = matchVariable(new VarRef(vertex));
    Set<String> candidates = candidateTables(v);
    // The first check uses the vertex's labels. The second uses a restriction made by an earlier
    // inserted edge: with candidates {A, B}, an edge needing A narrows the target to {A}, so a
    // later edge needing B fails here.
    if (!candidates.contains(vertexTable) || !targetTables.getOrDefault(v, candidates).contains(vertexTable)) {
      throw new PgqlToSqlException("Cannot insert edge " + edge.getName() + ": vertex " + vertex.getName()
          + " cannot be in the vertex table the edge table refers to");
    }
    // A pin is needed only when the labels allow several tables and no earlier edge has already
    // pinned this vertex. If an earlier edge had pinned it to another table, the check above would
    // have failed.
    if (candidates.size() > 1 && !targetTables.containsKey(v)) {
      // Labels are tried in sorted order. Example: Person has tables {A, B} and Student has {B};
      // an edge needing B skips Person, whose set is {A, B}, and pins on Student, whose set is
      // {B}.
      String pin = variableLabels.get(v).stream().sorted()
          .filter(l -> tablesForLabel(v, l).stream().filter(candidates::contains).collect(Collectors.toSet())
              .equals(Collections.singleton(vertexTable)))
          .findFirst().orElseThrow(() -> new PgqlToSqlException("Cannot insert edge " + edge.getName() + ": no label of "
              + vertex.getName() + " tells its vertex table " + vertexTable + " from its other tables"));
      pins.add(new FunctionCall("has_label", List.of(new VarRef(v), new QueryExpression.Constant.ConstString(pin))));
    }
    // A mutable TreeSet is used because the same set type serves as the value for targets taken
    // from candidateTables.
    targetTables.put(v, new TreeSet<>(Collections.singleton(vertexTable)));
  }

  /**
   * Variables are looked up by name, so a reference with the same name as a pattern variable
   * resolves to it; a variable not in the MATCH is refused.
   */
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

  /**
   * A label that has no tables of this kind in the metadata contributes nothing.
   */
  private Set<String> tablesForLabel(QueryVariable v, String label) {
    Set<String> tables = isEdge(v) ? mc.getEdgeTablesForLabel(label) : mc.getVertexTablesForLabel(label);
    return tables == null ? Collections.emptySet() : tables;
  }

  /**
   * The union of the tables of all the variable's labels, sorted, so that every loop over the
   * tables runs in a fixed order.
   */
  private Set<String> candidateTables(QueryVariable v) {
    Set<String> tables = new TreeSet<>();
    variableLabels.get(v).forEach(l -> tables.addAll(tablesForLabel(v, l)));
    return tables;
  }

  /**
   * Selects a column of the matched element in the table (a key column or a vertex column an edge
   * refers to), as {@code <variable>_<column>}, or {@code <variable>_<table>_<column>} when the
   * element has several tables.
   */
  private String selectColumn(QueryVariable v, String table, String column, String type) {
    // The cast depends on all candidate tables, but the alias depends only on the target tables. A
    // vertex pinned to B out of {A, B} is selected as `v_ID`, yet it is still cast, because its
    // key function can yield NULL.
    boolean severalTables = candidateTables(v).size() > 1;
    String alias = v.getName() + "_" + (targetTables.get(v).size() > 1 ? table + "_" : "") + column;
    QueryExpression key = new FunctionCall(isEdge(v) ? "edge_key" : "vertex_key", List.of(new VarRef(v),
        new QueryExpression.Constant.ConstString(table), new QueryExpression.Constant.ConstString(column)));
    // NULL in the rows of the other tables, typed so that the temporary table can hold it
    selectItems.putIfAbsent(alias, severalTables ? new QueryExpression.Cast(key, type) : key);
    return PgqlUtils.escapeAndEnquoteIdentifier(alias);
  }

  /**
   * The SELECT keeps the pattern, grouping, ordering, limit and offset of the modify query; only
   * its projection comes from selectItems.
   */
  private String translateMatch() {
    GraphPattern pattern = query.getGraphPattern();
    Set<QueryExpression> constraints = new LinkedHashSet<>(pattern.getConstraints());
    constraints.addAll(pins);
    // When no statement asked for a column, a constant 1 still gives the SELECT an item, so the
    // temporary table gets one row per match.
    if (selectItems.isEmpty()) {
      selectItems.put("ONE$", new QueryExpression.Constant.ConstInteger(1));
    }
    List<ExpAsVar> elements = selectItems.entrySet().stream()
        .map(e -> new ExpAsVar(e.getValue(), e.getKey(), false)).collect(Collectors.toList());
    SelectQuery select = new SelectQuery(new Projection(false, elements), query.getGraphName(),
        new GraphPattern(pattern.getVertices(), pattern.getConnections(), constraints),
        query.getGroupBy(), query.getHaving(), query.getOrderBy(), query.getLimit(), query.getOffset());
    return QueryTranslator.translateQuery(select, mc, ctx).prettyPrint();
  }

  /* UPDATE and DELETE */

  /** One UPDATE per updated element and element table, from the distinct values of its rows. */
  private List<String> updateStatements() {
    // SET lists of several UPDATE items on the same variable are merged in order.
    Map<QueryVariable, List<SetPropertyExpression>> sets = new LinkedHashMap<>();
    updates.forEach(u -> sets.computeIfAbsent(matchVariable(u.getElement()), k -> new ArrayList<>())
        .addAll(u.getSetPropertyExpressions()));
    List<String> statements = new ArrayList<>();
    sets.forEach((v, properties) -> {
      for (String table : targetTables.get(v)) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (SetPropertyExpression set : properties) {
          String property = set.getPropertyAccess().getPropertyName();
          // Passing a null label searches all labels of the table; a table without the property
          // yields null here only when CHECK_NULL_PROPS is off.
          Column column = getColumn(v, table, property, null);
          if (column != null) {
            // The alias does not name the table, so when an element has several tables they share
            // one select item, typed by the column found first.
            String alias = SET_PREFIX + v.getName() + "_" + property;
            selectItems.putIfAbsent(alias, typed(set.getValueExpression(), column));
            columns.put(PgqlUtils.escapeAndEnquoteIdentifier(column.getName()),
                "g." + PgqlUtils.escapeAndEnquoteIdentifier(alias));
          }
        }
        // A table that has none of the updated properties gets no statement.
        if (!columns.isEmpty()) {
          List<String> key = getKey(v, table);
          String join = keyJoin(v, table, key, key, keyTypes(v, table));
          // DISTINCT collapses the rows of an element matched more than once with equal values.
          // The outer EXISTS keeps rows that were not matched out of the update; otherwise the
          // correlated subquery would set their columns to NULL.
          statements.add("UPDATE " + qualifiedTable(getElementTable(v, table)) + " t SET ("
              + String.join(", ", columns.keySet()) + ") = (SELECT DISTINCT " + String.join(", ", columns.values())
              + " FROM " + TMP_TABLE + " g WHERE " + join + ")\nWHERE EXISTS (SELECT 1 FROM " + TMP_TABLE
              + " g WHERE " + join + ")");
        }
      }
    });
    return statements;
  }

  /** Edges first (those deleted and, with DELETE_CASCADE, those of deleted vertices), then vertices. */
  private List<String> deleteStatements() {
    // Edge deletes, including the cascaded ones, are gathered apart from vertex deletes so they
    // can be put first.
    List<String> edges = new ArrayList<>();
    List<String> vertices = new ArrayList<>();
    String exists = "EXISTS (SELECT 1 FROM " + TMP_TABLE + " g WHERE ";
    for (VarRef ref : deletions) {
      QueryVariable v = matchVariable(ref);
      for (String table : targetTables.get(v)) {
        List<String> key = getKey(v, table);
        (isEdge(v) ? edges : vertices).add("DELETE FROM " + qualifiedTable(getElementTable(v, table)) + " t WHERE "
            + exists + keyJoin(v, table, key, key, keyTypes(v, table)) + ")");
        // Cascading applies only to deleted vertices, and only when DELETE_CASCADE is on.
        if (isEdge(v) || !deleteCascade) {
          continue;
        }
        // Edge tables are visited in sorted name order, so the statements come out the same on
        // every run.
        for (String edgeTable : new TreeSet<>(mc.getEdgeTables().keySet())) {
          List<String> conditions = new ArrayList<>();
          // When the vertex table is both the source and the destination of an edge table, both
          // conditions are joined with OR in one DELETE.
          if (table.equals(mc.getSrcTable(edgeTable))) {
            conditions.add(exists + adjacentKeyJoin(v, table, mc.getEdgeTableSrcKey(edgeTable),
                mc.getEdgeTables().get(edgeTable).getSourceKey().getColumnsTypes()) + ")");
          }
          if (table.equals(mc.getDstTable(edgeTable))) {
            conditions.add(exists + adjacentKeyJoin(v, table, mc.getEdgeTableDstKey(edgeTable),
                mc.getEdgeTables().get(edgeTable).getDestinationKey().getColumnsTypes()) + ")");
          }
          if (!conditions.isEmpty()) {
            edges.add("DELETE FROM " + qualifiedTable(mc.getEdgeTables().get(edgeTable)) + " t WHERE "
                + String.join(" OR ", conditions));
          }
        }
      }
    }
    // Vertices are deleted after every edge delete, so edges that refer to them are removed first.
    edges.addAll(vertices);
    return edges;
  }

  /** g.v_column = t.tableColumn for each pair of the element's columns and the table's columns. */
  private String keyJoin(QueryVariable v, String table, List<String> variableColumns, List<String> tableColumns,
      List<String> types) {
    // The two column lists and the type list are paired by position, so they must have the same
    // length and order.
    List<String> conditions = new ArrayList<>();
    for (int i = 0; i < variableColumns.size(); i++) {
      conditions.add("g." + selectColumn(v, table, variableColumns.get(i), types.get(i)) + " = t."
          + PgqlUtils.escapeAndEnquoteIdentifier(tableColumns.get(i)));
    }
    return String.join(" AND ", conditions);
  }

  /**
   * Each pair holds the edge column first and the vertex column second. For a pair (PERSON_ID,
   * ID), the join is g."v_ID" = t."PERSON_ID".
   */
  private String adjacentKeyJoin(QueryVariable v, String table, List<Pair<String, String>> edgeKey,
      List<String> types) {
    return keyJoin(v, table, edgeKey.stream().map(p -> p.second).collect(Collectors.toList()),
        edgeKey.stream().map(p -> p.first).collect(Collectors.toList()), types);
  }

  /* INSERT */

  /**
   * The insert block; with a MATCH its values are selected into the temporary table and fetched
   * row by row, otherwise they are written into the block.
   */
  private InsertionBlock buildInsertionBlock(boolean hasMatch) {
    InsertionBlock block = new InsertionBlock(hasMatch);
    // The block reads the MATCH rows from the same temporary table as the UPDATE and DELETE
    // statements.
    block.gttTableName = TMP_TABLE;
    for (AbstractInsertion insertion : insertions) {
      boolean isEdge = insertion instanceof EdgeInsertion;
      QueryVariable x = insertion.getVariable();
      String table = isEdge ? getInsertionTable(x.getName(), insertion.getLabels(), true)
          : insertedVertexTables.get(x.getName());
      ElementTable elementTable = isEdge ? mc.getEdgeTables().get(table) : mc.getVertexTables().get(table);
      String qualifiedTable = qualifiedTable(elementTable);
      // one insertion per label, merged into one (a property of several labels must get one value)
      List<String> labels = insertion.getLabels().isEmpty() ? Collections.singletonList(null) : insertion.getLabels();
      Set<String> assigned = new LinkedHashSet<>();
      ElementInsertion elementInsertion = null;
      for (String label : labels) {
        // Looked up before the new insertion is added, so previous is the insertion built for this
        // variable under an earlier label, if any.
        ElementInsertion previous = block.checkDuplicate(x.getName());
        elementInsertion = new ElementInsertion(x.getName(), qualifiedTable, elementTable.getKey().getColumnsList());
        for (SetPropertyExpression set : insertion.getProperties()) {
          String property = set.getPropertyAccess().getPropertyName();
          // With a label, getColumn returns null instead of throwing, so properties missing from
          // every label are caught by the check on assigned below.
          Column column = getColumn(x, table, property, label);
          if (column != null) {
            assigned.add(property);
            elementInsertion.addValue(insertValue(block, x, qualifiedTable, column, set.getValueExpression()),
                PgqlUtils.escapeAndEnquoteIdentifier(column.getName()), false, null);
          }
        }
        if (previous != null) {
          elementInsertion.combine(previous);
        }
        block.addInsert(elementInsertion);
      }
      for (SetPropertyExpression set : insertion.getProperties()) {
        // A property is refused only when none of the element's labels has it, and only when
        // CHECK_NULL_PROPS is on; otherwise it is ignored.
        if (checkNullProps && !assigned.contains(set.getPropertyAccess().getPropertyName())) {
          throw new PgqlToSqlException("Property " + set.getPropertyAccess().getPropertyName()
              + " does not exist for the labels of " + x.getName());
        }
      }
      // The end-point keys go into the last insertion built, the one that holds the values
      // combined from all the labels.
      if (isEdge) {
        QueryEdge edge = (QueryEdge) x;
        addEndPoint(block, elementInsertion, qualifiedTable, edge.getSrc(), mc.getEdgeTableSrcKey(table),
            mc.getEdgeTables().get(table).getSourceKey());
        addEndPoint(block, elementInsertion, qualifiedTable, edge.getDst(), mc.getEdgeTableDstKey(table),
            mc.getEdgeTables().get(table).getDestinationKey());
      }
    }
    return block;
  }

  private String insertValue(InsertionBlock block, QueryVariable x, String qualifiedTable, Column column,
      QueryExpression value) {
    // Without a temporary table there is no row to read from, so the value is written into the
    // block as SQL text.
    if (!block.hasMatchTable) {
      return printConstant(value);
    }
    // put rather than putIfAbsent: a later value for the same variable and column replaces the
    // earlier select item.
    String alias = x.getName() + "_" + column.getName();
    selectItems.put(alias, typed(value, column));
    String variable = PgqlUtils.escapeAndEnquoteIdentifier(alias);
    block.addVariable(variable, qualifiedTable, PgqlUtils.escapeAndEnquoteIdentifier(column.getName()), true);
    return variable;
  }

  /** A bind variable selected on its own gets the type of the column it is written to. */
  private static QueryExpression typed(QueryExpression value, Column column) {
    return value instanceof BindVariable ? new QueryExpression.Cast(value, column.getType(true)) : value;
  }

  /** The source or destination key columns of an inserted edge, from an inserted or a matched vertex. */
  private void addEndPoint(InsertionBlock block, ElementInsertion edgeInsertion, String qualifiedEdgeTable,
      QueryVariable vertex, List<Pair<String, String>> edgeKey, Key edgeColumns) {
    // An inserted end point is read from the value the block holds for the vertex; a matched one
    // is read from the MATCH rows.
    boolean inserted = insertedVertexTables.containsKey(vertex.getName());
    for (Pair<String, String> columns : edgeKey) {
      String edgeColumn = PgqlUtils.escapeAndEnquoteIdentifier(columns.first);
      String variable;
      if (inserted) {
        // The edge table refers to a vertex column, and that column must be a key column of the
        // inserted vertex's table.
        if (!mc.getVertexTables().get(insertedVertexTables.get(vertex.getName())).getKey()
            .hasColumn(columns.second)) {
          throw new PgqlToSqlException("Cannot insert an edge to " + vertex.getName()
              + ": the edge refers to its column " + columns.second + ", which is not in its key");
        }
        // This is the same `<vertex>_<column>` name that insertValue gives the value inserted for
        // that vertex column.
        variable = PgqlUtils.escapeAndEnquoteIdentifier(vertex.getName() + "_" + columns.second);
      } else {
        QueryVariable v = matchVariable(new VarRef(vertex));
        // The first target table is the one the edge refers to, because restrictEndPoint left a
        // singleton holding that table. The select item is typed like the edge column it feeds.
        variable = selectColumn(v, targetTables.get(v).iterator().next(), columns.second,
            edgeColumns.getColumn(columns.first).getType(true));
        block.addVariable(variable, qualifiedEdgeTable, edgeColumn, true);
      }
      edgeInsertion.addValue(variable, edgeColumn, true, vertex.getName());
    }
  }

  /** The table of an inserted element: the one table that has all its labels (or the only table). */
  private String getInsertionTable(String variable, List<String> labels, boolean isEdge) {
    // The search starts from all tables and keeps those shared by every label. Labels [Person,
    // Student] with tables {A, B} and {B, C} give {B}. With no labels, it works only when exactly
    // one table exists.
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

  /**
   * The types are returned in the same order as getKey, so keyJoin can pair them by position.
   */
  private List<String> keyTypes(QueryVariable v, String table) {
    return getElementTable(v, table).getKey().getColumnsList().stream()
        .map(c -> getElementTable(v, table).getKey().getColumn(c).getType(true)).collect(Collectors.toList());
  }

  private static String qualifiedTable(ElementTable table) {
    // Both schema and table name are escaped and quoted, so names with any case or characters are
    // kept as they are.
    return PgqlUtils.escapeAndEnquoteIdentifier(table.getTableName().getSchemaName()) + "."
        + PgqlUtils.escapeAndEnquoteIdentifier(table.getTableName().getName());
  }

  /**
   * The column of the property in the table (only in the given label, when not null). A property it
   * does not have is refused, or skipped (null) when CHECK_NULL_PROPS is off.
   */
  private Column getColumn(QueryVariable v, String table, String property, String label) {
    // The table's labels are searched in their own order, and the first one that has the property
    // supplies the column.
    for (Label l : getElementTable(v, table).getLabels()) {
      if ((label == null || l.getLabel().equals(label)) && l.hasProperty(property)) {
        return l.getProperty(property).getColumn();
      }
    }
    // Only label-free lookups (updates, and inserts without labels) throw here; per-label lookups
    // return null so that the caller can check across all labels.
    if (checkNullProps && label == null) {
      throw new PgqlToSqlException("Property " + property + " does not exist for " + v.getName() + " in table "
          + table);
    }
    return null;
  }

  /** A value of an insert without MATCH, which can read no variable. */
  private String printConstant(QueryExpression exp) {
    // The translators are built with no query block behind them, so only expressions that need no
    // variable can be translated.
    return new ExpressionTranslator(new QueryTranslator(mc, ctx, null), null).translate(exp);
  }
}
