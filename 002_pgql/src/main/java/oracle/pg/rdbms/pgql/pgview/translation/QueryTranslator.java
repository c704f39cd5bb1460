package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Translates a PGQL SELECT on a PG view graph into SQL. A pattern that one choice of element tables
 * matches becomes one SELECT over those tables; several choices (label alternatives, unlabeled
 * variables, any-directed edges) become a UNION ALL of one SELECT per choice, each projecting the
 * variable-dependent parts of the outer clauses as columns, under a SELECT that applies them.
 */
public class QueryTranslator {

  final MetadataConnector mc;
  final QueryContext ctx;
  /** The translator in whose scope this query stands as a subquery; null for the top query. */
  final ExpressionTranslator parent;
  /**
   * Suffix for this query's table aliases, so a variable name used in both a subquery and an
   * enclosing query gets two distinct SQL aliases.
   */
  private final int qbId;
  /** Vertex and edge variables of this query's pattern, by name. */
  private final Map<String, QueryVariable> variables = new LinkedHashMap<>();
  private GraphPatternTranslator patternTranslator;
  PathTranslator paths;
  /** Columns of the union of branches: expression to column name. */
  private final Map<QueryExpression, String> columns = new LinkedHashMap<>();
  /** Names of the select and group by elements. */
  private final Set<String> aliases = new HashSet<>();

  QueryTranslator(MetadataConnector mc, QueryContext ctx, ExpressionTranslator parent) {
    this.mc = mc;
    this.ctx = ctx;
    this.parent = parent;
    this.qbId = ctx.getNextQbId();
  }

  public static TableExpression translateQuery(SelectQuery select, MetadataConnector mc, QueryContext ctx) {
    return new QueryTranslator(mc, ctx, null).translate(select);
  }

  /** The SQL table alias of a variable of this query. */
  String alias(String name) {
    return PgqlUtils.printIdentifier(aliasName(name));
  }

  /** A table alias of this query for the variable, as a variable for TableReference. */
  QueryVertex aliasVariable(String name) {
    return new QueryVertex(aliasName(name), false);
  }

  private String aliasName(String name) {
    // For example, variable n in the query with qbId 3 becomes alias n$3.
    return name + "$" + qbId;
  }

  private QueryTranslator parentQuery() {
    return parent == null ? null : parent.query();
  }

  /** Names of the vertex and edge variables visible here: this query's and the enclosing queries'. */
  private Set<String> visibleVariables() {
    // Builds a new set at the top of the chain and adds each level's names into it, so callers may
    // change the result without touching any query's variables.
    Set<String> names = parentQuery() == null ? new HashSet<>() : parentQuery().visibleVariables();
    names.addAll(variables.keySet());
    return names;
  }

  /** A property that the element table lacks: NULL, or an error when no candidate table has it. */
  String missingProperty(PropertyAccess pa) {
    // With allowReferencingAnyProperty, even a property that no candidate table has reads as NULL
    // instead of failing.
    if (!isDefined(pa) && !ctx.allowReferencingAnyProperty) {
      throw new PgqlToSqlException("Property " + pa.getPropertyName() + " does not exist for variable "
          + pa.getVariable().getName());
    }
    return "NULL";
  }

  /** Whether some candidate table of the variable has the property. */
  private boolean isDefined(PropertyAccess pa) {
    boolean vertex = pa.getVariable().getVariableType() == VariableType.VERTEX;
    // Valid only after translate has built patternTranslator.
    return patternTranslator.candidates.get(pa.getVariable().getName()).stream()
        .anyMatch(t -> vertex ? mc.isPropertyForVertexTable(t, pa.getPropertyName())
            : mc.isPropertyForEdgeTable(t, pa.getPropertyName()));
  }

  TableExpression translate(SelectQuery q) {
    GraphPattern gp = q.getGraphPattern();
    paths = new PathTranslator(this, q);
    // From here on the pattern is the one the PathTranslator rewrote, not the query's own.
    gp = paths.pattern;
    gp.getVertices().forEach(v -> variables.put(v.getName(), v));
    gp.getConnections().forEach(e -> variables.put(e.getName(), e));
    paths.paths.forEach(p -> variables.put(p.getName(), p));
    List<ExpAsVar> selectElems = q.getProjection().getElements();
    List<ExpAsVar> groupBy = q.getGroupBy() == null ? Collections.emptyList() : q.getGroupBy().getElements();
    List<OrderByElem> orderBy = q.getOrderBy() == null ? Collections.emptyList() : q.getOrderBy().getElements();
    selectElems.forEach(e -> aliases.add(e.getName()));
    groupBy.forEach(e -> aliases.add(e.getName()));

    Map<String, Pair<Boolean, QueryVariable>> parentVariables = new HashMap<>();
    if (parent != null) {
      // This rewrites the expressions of q in place, so it must run before labels and branches are
      // derived from them.
      markOuterReferences(q, gp, selectElems, groupBy, orderBy);
      for (String name : parentQuery().visibleVariables()) {
        parentVariables.put(name, new Pair<>(false, null));
      }
    }

    Map<QueryVariable, Set<String>> labelMap;
    try {
      labelMap = LabelTranslator.generateVariableLabelMap(gp, mc);
    } catch (IllegalArgumentException ex) {
      throw new PgqlToSqlException(ex.getMessage());
    }
    patternTranslator = new GraphPatternTranslator(this, mc, labelMap);

    // every clause whose properties need the element's own table
    List<ExpAsVar> readElems = new ArrayList<>(selectElems);
    readElems.addAll(groupBy);
    // ORDER BY and HAVING go in as unnamed elements so that branches also read the properties they
    // use.
    orderBy.forEach(o -> readElems.add(new ExpAsVar(o.getExp(), "", true)));
    if (q.getHaving() != null) {
      readElems.add(new ExpAsVar(q.getHaving(), "", true));
    }

    AnyDirectedEdgeExtender extender = new AnyDirectedEdgeExtender(gp, selectElems);
    List<GraphPatternTranslator.Branch> branches = new ArrayList<>();
    // One pass per expansion of the any-directed edges; each pass rewrites the edges of gp and
    // adds its own branches.
    for (int i = 0; i < extender.getExtendedConnectionsSize(); i++) {
      extender.replaceExtendedEdges(i);
      // Fresh info objects per pass, so no translation state carries from one expansion to the
      // next.
      SubqueryInfo subqueryInfo = new SubqueryInfo(parentVariables, null, null, new HashSet<>(), false, null, false);
      TranslationInfo info = new TranslationInfo(readElems, gp.getConnections(), gp.getConstraints(),
          new HashMap<>(), ctx, subqueryInfo);
      branches.addAll(patternTranslator.branches(gp, info));
    }
    paths.join(branches);
    Set<PropertyAccess> selected = selectedProperties(selectElems);
    // Throws for a selected property that no candidate table has, unless any property may be
    // referenced; such properties are then dropped so they filter no branch.
    selected.stream().filter(pa -> !isDefined(pa)).forEach(this::missingProperty);
    selected.removeIf(pa -> !isDefined(pa));
    // without PROJ_NULL_PROPS=T, a table that lacks a selected property is not matched
    boolean projNullProps = ctx.options != null
        && oracle.pg.rdbms.pgql.PgqlUtils.extractBooleanOptionValue(ctx.options, "PROJ_NULL_PROPS", false);
    // For example, with SELECT n.age where n may be Person (has age) or City (lacks it), the City
    // branch is dropped unless PROJ_NULL_PROPS is set.
    branches.removeIf(b -> !projNullProps && selected.stream()
        .anyMatch(pa -> b.property(pa.getVariable().getName(), pa.getPropertyName()) == null));

    // no table matches: no rows, but an aggregation without GROUP BY still gives one
    boolean aggregates = groupBy.isEmpty() && (selectElems.stream().anyMatch(e -> hasAggregation(e.getExp()))
        || (q.getHaving() != null && hasAggregation(q.getHaving())));
    // With no branches but an aggregation, translation goes on so the outer SELECT still returns
    // its one row, e.g. COUNT of 0.
    if (branches.isEmpty() && !aggregates) {
      return new EmptyProjection(selectElems);
    }
    boolean single = branches.size() == 1;
    // With one branch, the outer translator reads the tables directly. With several, it has no
    // branch, and expressions on this query's variables become union columns through column().
    ExpressionTranslator outer = new ExpressionTranslator(this, single ? branches.get(0) : null);

    // The outer clauses must be translated before the branches below, because translating them
    // fills columns, which every branch then projects.
    List<Pair<String, String>> select = new ArrayList<>();
    for (ExpAsVar e : selectElems) {
      select.add(new Pair<>(outer.translate(e.getExp()), e.getName()));
    }
    List<String> group = groupBy.stream().map(e -> outer.translate(e.getExp())).collect(Collectors.toList());
    String having = q.getHaving() == null ? null : outer.predicate(q.getHaving());
    List<String> order = orderBy.stream().map(o -> orderBy(o, selectElems, outer) + (o.isAscending() ? " ASC" : " DESC"))
        .collect(Collectors.toList());
    // An empty string means no OFFSET or LIMIT.
    String offset = q.getOffset() == null ? "" : outer.translate(q.getOffset());
    String limit = q.getLimit() == null ? "" : outer.translate(q.getLimit());

    List<TableExpression> tables;
    String where;
    if (single) {
      tables = branches.get(0).from;
      where = where(branches.get(0).joins, branches.get(0).constraints, outer, parent != null);
    } else {
      // A subquery's conditions on enclosing variables apply above the union, where SQL can see them
      List<QueryExpression> correlated = branches.isEmpty() ? Collections.emptyList()
          : branches.get(0).constraints.stream().filter(this::isCorrelated).collect(Collectors.toList());
      where = where(Collections.emptyList(), correlated, outer, parent != null);
      // Correlated constraints stay out of the branches; the WHERE above the union applies those
      // of the first branch.
      List<TableExpression> projections = new ArrayList<>();
      for (GraphPatternTranslator.Branch b : branches) {
        ExpressionTranslator t = new ExpressionTranslator(this, b);
        List<Pair<String, String>> columnSelect = new ArrayList<>();
        // columns keeps insertion order, so every branch projects the same columns in the same
        // order and UNION ALL lines them up.
        columns.forEach((exp, name) -> columnSelect.add(new Pair<>(t.translate(exp), name)));
        List<QueryExpression> own = b.constraints.stream().filter(c -> !isCorrelated(c)).collect(Collectors.toList());
        // Branches carry no DISTINCT, grouping, ordering, offset or limit; those apply only above
        // the union.
        TableExpression p = new Projection(false, false, "", columnSelect, b.from, where(b.joins, own, t, false),
            Collections.emptyList(), null, Collections.emptyList(), "", "");
        projections.add(p);
      }
      if (projections.isEmpty()) {
        // Only reached in the aggregation case with no branches: an empty projection with the same
        // column names keeps the outer SELECT valid.
        projections.add(new EmptyProjection(columns.values().stream()
            .map(name -> new ExpAsVar(null, name, true)).collect(Collectors.toList())));
      }
      // Right-nested, A UNION (B UNION C), keeping branch order.
      TableExpression union = projections.get(projections.size() - 1);
      for (int i = projections.size() - 2; i >= 0; i--) {
        union = new Union(projections.get(i), union);
      }
      tables = List.of(union);
    }
    // Only the top query emits the paths' WITH clause; subqueries leave it empty.
    return new Projection(q.getProjection().isDistinct(), false, parent == null ? paths.withClause() : "", select,
        tables, where, group, having, order,
        offset, limit);
  }

  /**
   * Wraps the expressions of this subquery that read variables or select aliases of an enclosing
   * query, so that they are translated in the enclosing query's scope.
   */
  private void markOuterReferences(SelectQuery q, GraphPattern gp, List<ExpAsVar> selectElems,
      List<ExpAsVar> groupBy, List<OrderByElem> orderBy) {
    Set<String> outerNames = parentQuery().visibleVariables();
    Set<QueryExpression> outerExpressions = new HashSet<>();
    // Outer references in the pattern, then in every clause of this query.
    OuterExpressionsGetter.getOuterExpressions(gp, variables, outerNames).values().forEach(outerExpressions::addAll);
    List<QueryExpression> exps = new ArrayList<>();
    selectElems.forEach(e -> exps.add(e.getExp()));
    groupBy.forEach(e -> exps.add(e.getExp()));
    orderBy.forEach(o -> exps.add(o.getExp()));
    if (q.getHaving() != null) {
      exps.add(q.getHaving());
    }
    for (QueryExpression exp : exps) {
      OuterExpressionsGetter.getOuterExpressions(exp, variables, outerNames).values().forEach(outerExpressions::addAll);
    }
    if (!outerExpressions.isEmpty()) {
      q.accept(new ExpressionToVarRefReplacer(outerExpressions));
    }
    Set<String> outerAliases = new HashSet<>();
    // Select and group-by aliases of all enclosing queries, nearest first.
    for (QueryTranslator p = parentQuery(); p != null; p = p.parentQuery()) {
      outerAliases.addAll(p.aliases);
    }
    // A name that is also a variable of this subquery refers to that variable, not to an outer
    // alias.
    outerAliases.removeAll(variables.keySet());
    VarRefReplacer.replaceExpressions(selectElems, gp.getConstraints(), groupBy, orderBy, q.getHaving(), outerAliases);
  }

  private Set<PropertyAccess> selectedProperties(List<ExpAsVar> selectElems) {
    Set<PropertyAccess> result = new HashSet<>();
    AbstractQueryExpressionVisitor visitor = new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(PropertyAccess pa) {
        // Only properties of this query's own variables are checked against its tables.
        if (variables.containsKey(pa.getVariable().getName())) {
          result.add(pa);
        }
      }

      // EXISTS and scalar subqueries are not walked; their properties belong to those subqueries.
      @Override
      public void visit(QueryExpression.Function.Exists e) {
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery e) {
      }
    };
    selectElems.forEach(e -> e.getExp().accept(visitor));
    return result;
  }

  private static boolean hasAggregation(QueryExpression e) {
    // Recognised by the expression type's AGGR_ prefix; null children are skipped.
    return e.getExpType().name().startsWith("AGGR_")
        || e.children().stream().anyMatch(c -> c != null && hasAggregation(c));
  }

  /** Joins, constraints and, with shared, the correlation of variables shared with the enclosing query. */
  private String where(List<String> joins, List<QueryExpression> constraints, ExpressionTranslator t, boolean shared) {
    List<String> conditions = new ArrayList<>(joins);
    for (QueryExpression c : constraints) {
      String sql = t.predicate(c);
      // Constraints that translate to TRUE are left out; with no conditions at all, the result is
      // an empty string.
      if (!sql.equals(GraphPatternTranslator.TRUE)) {
        conditions.add(sql);
      }
    }
    if (shared) {
      Set<String> names = new HashSet<>(parentQuery().visibleVariables());
      // Variables present both here and in an enclosing query must be the same element on both
      // sides.
      names.retainAll(variables.keySet());
      for (String name : names) {
        VarRef ref = new VarRef(variables.get(name));
        // When both sides have a single branch and the parent has a table for the variable,
        // compare elements by identity. Otherwise compare the translated references.
        if (t.branch != null && parent.branch != null && parent.branch.tables.containsKey(name)) {
          conditions.add(t.branch.sameElement(name, parent.branch));
        } else {
          conditions.add(t.translate(ref) + " = " + parent.translate(ref));
        }
      }
    }
    return String.join("\nAND ", conditions);
  }

  /** Whether a constraint of a subquery reads an enclosing query or holds a subquery. */
  private boolean isCorrelated(QueryExpression c) {
    // The top query has nothing to correlate with.
    if (parent == null) {
      return false;
    }
    // An array, so that the anonymous visitor can set the flag.
    boolean[] correlated = { false };
    c.accept(new SubqueryVisitor() {
      @Override
      public void visitVarRef(VarRef v) {
        // Any reference to a variable that is not this query's makes the constraint correlated.
        correlated[0] |= !variables.containsKey(v.getVariable().getName());
      }

      @Override
      public void visitPropertyAccess(PropertyAccess pa) {
        visitVarRef(new VarRef(pa.getVariable()));
      }

      // Wrapped outer references and subqueries also stay above the union, where the enclosing
      // scope is visible.
      @Override
      public void visitVarRefSubqueryFunction(QueryExpression.FunctionCall f) {
        correlated[0] = true;
      }

      @Override
      public void visit(QueryExpression.Function.Exists e) {
        correlated[0] = true;
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery e) {
        correlated[0] = true;
      }
    });
    return correlated[0];
  }

  /** An ORDER BY on a select alias orders by that select column. */
  private String orderBy(OrderByElem o, List<ExpAsVar> selectElems, ExpressionTranslator t) {
    // ORDER BY on the name of a select element orders by that select alias, quoted, instead of
    // translating the expression again.
    if (o.getExp() instanceof VarRef && selectElems.contains(((VarRef) o.getExp()).getVariable())) {
      return quote(((VarRef) o.getExp()).getVariable().getName());
    }
    return t.translate(o.getExp());
  }

  /**
   * Scope of the clauses above the union: an expression that reads this query's variables and holds
   * no aggregation, subquery or alias becomes a column of every branch.
   */
  String column(QueryExpression e) {
    // own: reads a variable of this query; other: reads an outer variable, an aggregation, a
    // subquery or a wrapped outer reference.
    boolean[] own = { false }, other = { false };
    e.accept(new SubqueryVisitor() {
      @Override
      public void visitVarRef(VarRef v) {
        own[0] |= variables.containsKey(v.getVariable().getName());
        other[0] |= !variables.containsKey(v.getVariable().getName());
      }

      @Override
      public void visitPropertyAccess(PropertyAccess pa) {
        visitVarRef(new VarRef(pa.getVariable()));
      }

      @Override
      public void visitVarRefSubqueryFunction(QueryExpression.FunctionCall f) {
        other[0] = true;
      }

      @Override
      public void visitAggregation(QueryExpression.Aggregation.AbstractAggregation a) {
        other[0] = true;
      }

      @Override
      public void visit(QueryExpression.Function.Exists s) {
        other[0] = true;
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery s) {
        other[0] = true;
      }
    });
    // null tells the caller to translate the expression above the union itself. For example, n.age
    // + 1 becomes a column, while COUNT(n), m.x with m outer, or a literal returns null.
    if (!own[0] || other[0]) {
      return null;
    }
    // size() is read before the insert, so names run from 0: in query 2, "$2_0", then "$2_1".
    // Equal expressions share one column.
    return quote(columns.computeIfAbsent(e, x -> "$" + qbId + "_" + columns.size()));
  }

  private static String quote(String column) {
    return oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier(column);
  }
}
