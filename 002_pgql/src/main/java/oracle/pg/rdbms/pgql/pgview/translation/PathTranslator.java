package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.translation.expression.PathProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.RecursivePathProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ShortestPathProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.XmlTable;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;

/**
 * Translates the path patterns of one query block (variable-length, shortest and top-k paths). Each
 * path becomes a LATERAL subquery per branch of the pattern, correlated with the ids of its two ends:
 * over a recursive WITH element ({@code WITH tmp… /* end_tmp_with_clause *\/}) for reachability, or
 * over the shortest_path_function of a {@code WITH FUNCTION} clause when the block has a shortest
 * path. The path's steps are kept as XML in its EXP_PATH column; ONE ROW PER STEP unnests them
 * through an XmlTable and joins the step variables the query uses to their ids.
 */
class PathTranslator {

  /**
   * Ids and the serialized XML of a step are held as VARCHAR2(4000), and so are the unnested
   * XmlTable columns.
   */
  private static final String ID_TYPE = "VARCHAR2(4000)";

  /**
   * An expression computed over a path: the XmlTable column of an unnested step that holds it.
   */
  static class PathExpressionInfo {
    final QueryPath path;
    final String column;

    PathExpressionInfo(QueryPath path, String column) {
      this.path = path;
      this.column = column;
    }
  }

  /** One translated path of the block. */
  private static class Path {
    QueryPath qp;
    String alias;
    String steps;
    /**
     * Null when the path goes through the shortest path function, set when it goes through the
     * recursive WITH element.
     */
    String tmpName;
    /**
     * Null when the destination filter has no weight. The path's end is then not restricted.
     */
    String endFilter;
    /**
     * True when the search starts from the path's destination.
     */
    boolean reversed;
    boolean expPath;
    boolean matchnum;
  }

  /** The pattern the branches are built from: without the paths, with the step variables in use. */
  final GraphPattern pattern;
  final List<QueryPath> paths = new ArrayList<>();
  private final List<Path> translated = new ArrayList<>();
  private final Map<QueryExpression, PathExpressionInfo> pathExpressions = new LinkedHashMap<>();
  private final QueryTranslator query;
  /** The translator of the top query block, which holds the WITH clause of all blocks. */
  private final PathTranslator top;
  private boolean function;
  private final List<String> tmpElements = new ArrayList<>();

  PathTranslator(QueryTranslator query, SelectQuery select) {
    this.query = query;
    // The WITH clause is printed only by the top block, so nested blocks add their WITH elements
    // and the function flag there.
    QueryTranslator topQuery = query;
    while (topQuery.parent != null) {
      topQuery = topQuery.parent.query();
    }
    top = topQuery == query ? this : topQuery.paths;
    GraphPattern gp = select.getGraphPattern();
    Set<VertexPairConnection> connections = new LinkedHashSet<>();
    for (VertexPairConnection c : gp.getConnections()) {
      if (c.getVariableType() == QueryVariable.VariableType.PATH) {
        paths.add((QueryPath) c);
      } else {
        connections.add(c);
      }
    }
    // A fresh vertex set, so unnest can add step vertices without changing the query's own
    // pattern.
    pattern = new GraphPattern(new LinkedHashSet<>(gp.getVertices()), connections, gp.getConstraints());
    if (paths.isEmpty()) {
      return;
    }
    QueryContext ctx = query.ctx;
    Set<QueryVariable> used = usedVariables(select);
    TranslationInfo info = new TranslationInfo(select.getProjection().getElements(), gp.getConnections(),
        gp.getConstraints(), pathExpressions, ctx,
        new SubqueryInfo(new HashMap<>(), null, null, new HashSet<>(), false, null, false));
    // These are the arguments of matchnum calls. A path needs its match number when one of them
    // names the path or one of its step variables.
    Set<QueryExpression> matchnum = new HashSet<>();
    select.accept(new SubqueryVisitor() {
      @Override
      public void visitMatchnumOrElementNumber(FunctionCall f) {
        if (f.getFunctionName().equals("matchnum")) {
          matchnum.addAll(f.getArgs());
        }
      }
    });
    // Once any block so far has used the function, or this block has a shortest path, every path
    // of this block goes through the function. Earlier blocks may keep their recursive WITH
    // elements.
    boolean useFunction = top.function
        || paths.stream().anyMatch(p -> p.getPathFindingGoal() == PathFindingGoal.SHORTEST);
    for (QueryPath qp : paths) {
      Path p = new Path();
      p.qp = qp;
      int id = ctx.getNextQbId();
      // The query block id makes the alias unique across blocks that reuse a path name.
      p.alias = qp.getName() + "$" + id;
      if (qp.getRowsPerMatch() instanceof OneRowPerStep) {
        unnest(qp, (OneRowPerStep) qp.getRowsPerMatch(), used);
      }
      p.matchnum = matchnum.stream().anyMatch(a -> a.equals(new VarRef(qp))
          || pathExpressions.containsKey(a) && pathExpressions.get(a).path == qp);
      // The path's XML is only needed when the path is referenced or its steps are unnested.
      p.expPath = used.contains(qp) || qp.getRowsPerMatch() instanceof OneRowPerStep;
      TranslationInfo.PathFilters filters = info.getPathFilters(qp);
      // pushFilters may have swapped the filters. The source filter then belongs to the path's
      // destination.
      p.reversed = filters.srcFilter.vertex != qp.getSrc();
      p.steps = steps(qp);
      if (useFunction) {
        top.function = true;
      } else {
        p.tmpName = "tmp" + id;
        p.endFilter = filters.dstFilter.filterWeight() > 0 ? filter(filters.dstFilter) : null;
        top.tmpElements.add(RecursivePathProjection.withElement(p.tmpName, filter(filters.srcFilter), p.steps,
            qp.getMaxHops(), p.reversed, p.expPath, ctx.expPathClob));
      }
      translated.add(p);
    }
  }

  /**
   * Pushes the constraints of the path's end vertices onto its end filters (the start of the search
   * and the restriction of its end), as the PUSH_SRC_HOPS and PUSH_DST_HOPS options allow. With
   * REVERSE_PATH, a path whose destination filter weighs more is searched from the destination.
   */
  static void pushFilters(QueryPath qp, TranslationInfo.PathFilters filters,
      Map<QueryVariable, List<Pair<VertexPairConnection, TranslationInfo.Position>>> vertexConnections,
      Map<QueryVariable, List<QueryExpression>> vertexConstraints,
      Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx) {
    pushConstraints(filters.srcFilter, ctx.pushSrcHops, vertexConstraints);
    pushConstraints(filters.dstFilter, ctx.pushDstHops, vertexConstraints);
    // Ties keep the search at the source.
    if (ctx.reversePath && filters.dstFilter.filterWeight() > filters.srcFilter.filterWeight()) {
      filters.reverseFilter();
    }
  }

  private static void pushConstraints(TranslationInfo.PathFilters.Filter filter, boolean push,
      Map<QueryVariable, List<QueryExpression>> vertexConstraints) {
    List<QueryExpression> constraints = vertexConstraints.get(filter.vertex);
    // The end vertex's constraints are pushed as their own filter, built on the same vertex and
    // connection.
    if (push && constraints != null && !constraints.isEmpty()) {
      TranslationInfo.PathFilters.Filter pushed = new TranslationInfo.PathFilters.Filter(filter.vertex,
          filter.connection);
      pushed.constraints.addAll(constraints);
      filter.pushFilter(pushed);
    }
  }

  /** Adds the step variables the query uses to the pattern; the edge brings its two vertices. */
  private void unnest(QueryPath qp, OneRowPerStep step, Set<QueryVariable> used) {
    // If the edge is used, both vertices are joined too, even when the query does not name them.
    boolean edge = used.contains(step.getEdge());
    QueryVariable[] vars = { step.getVertex1(), step.getEdge(), step.getVertex2() };
    // Index-aligned with vars. These are the element names inside each step's XML.
    String[] columns = { "V1", "E", "V2" };
    for (int i = 0; i < vars.length; i++) {
      if (edge || used.contains(vars[i])) {
        if (vars[i] instanceof QueryVertex) {
          pattern.getVertices().add((QueryVertex) vars[i]);
        } else {
          pattern.getConnections().add((QueryEdge) vars[i]);
        }
        // Keyed by VarRef. join casts these keys back to VarRef to find the step variable's id.
        pathExpressions.put(new VarRef(vars[i]), new PathExpressionInfo(qp, columns[i]));
      }
    }
  }

  private static Set<QueryVariable> usedVariables(SelectQuery select) {
    List<QueryExpression> exps = new ArrayList<>(select.getGraphPattern().getConstraints());
    select.getProjection().getElements().forEach(e -> exps.add(e.getExp()));
    if (select.getGroupBy() != null) {
      select.getGroupBy().getElements().forEach(e -> exps.add(e.getExp()));
    }
    if (select.getOrderBy() != null) {
      select.getOrderBy().getElements().forEach(e -> exps.add(e.getExp()));
    }
    if (select.getHaving() != null) {
      exps.add(select.getHaving());
    }
    Set<QueryVariable> used = new HashSet<>();
    exps.forEach(e -> used.addAll(PgqlUtils.getVariables(e)));
    return used;
  }

  /** The steps of the path: SRC$ and DST$ (ids, in the path's direction) and STEP$ (the step as XML). */
  private String steps(QueryPath qp) {
    // The path pattern has one step: two vertices and the connection between them.
    QueryVertex src = qp.getVertices().get(0), dst = qp.getVertices().get(1);
    VertexPairConnection edge = qp.getConnections().get(0);
    List<ExpAsVar> elems = Arrays.asList(new ExpAsVar(new VarRef(src), "SRC$", false),
        new ExpAsVar(new VarRef(dst), "DST$", false), new ExpAsVar(new VarRef(edge), "E$", false));
    GraphPattern gp = new GraphPattern(new LinkedHashSet<>(Arrays.asList(src, dst)),
        new LinkedHashSet<>(Arrays.asList(edge)), new LinkedHashSet<>(qp.getConstraints()));
    return "SELECT \"SRC$\", \"DST$\", XMLSERIALIZE(CONTENT XMLELEMENT(\"EXPRESSIONS\", XMLFOREST(\"SRC$\" AS \"V1\","
        + " \"E$\" AS \"E\", \"DST$\" AS \"V2\")) AS " + ID_TYPE + ") AS \"STEP$\" FROM (" + translate(elems, gp) + ")";
  }

  /** The ids (ID$) of the vertices that pass a path end filter. */
  private String filter(TranslationInfo.PathFilters.Filter filter) {
    GraphPattern gp = new GraphPattern(new LinkedHashSet<>(filter.vertices), new LinkedHashSet<>(filter.connections),
        new LinkedHashSet<>(filter.constraints));
    return translate(Arrays.asList(new ExpAsVar(new VarRef(filter.vertex), "ID$", false)), gp);
  }

  private String translate(List<ExpAsVar> elems, GraphPattern gp) {
    SelectQuery q = new SelectQuery(new Projection(false, elems), null, gp, null, null, null, null, null);
    return QueryTranslator.translateQuery(q, query.mc, query.ctx).prettyPrint();
  }

  /** Adds each path, and the XmlTable of its unnested steps, to every branch of the pattern. */
  void join(List<GraphPatternTranslator.Branch> branches) {
    QueryContext ctx = query.ctx;
    for (GraphPatternTranslator.Branch b : branches) {
      for (Path p : translated) {
        QueryPath qp = p.qp;
        String src = b.id(qp.getSrc().getName()), dst = b.id(qp.getDst().getName());
        QueryVertex alias = new QueryVertex(p.alias, false);
        // No tmpName means the function. k is the path's k value only for SHORTEST paths; any
        // other path the function handles gets one path per pair of ends.
        PathProjection projection = p.tmpName == null
            ? new ShortestPathProjection(alias, src, dst, p.steps,
                qp.getPathFindingGoal() == PathFindingGoal.SHORTEST ? qp.getKValue() : 1, qp.getMinHops(),
                qp.getMaxHops(), ctx.expPathClob, p.reversed, ctx.isShortestPathCursorSupported(),
                p.matchnum)
            : new RecursivePathProjection(alias, src, dst, p.tmpName, qp.getMinHops(), qp.getMaxHops(),
                p.expPath, ctx.expPathClob, p.reversed, p.endFilter);
        b.from.add(projection);
        if (qp.getRowsPerMatch() instanceof OneRowPerStep) {
          List<XmlTable.Column> columns = new ArrayList<>();
          // Only the step variables of this path get an XmlTable column and a join to their id in
          // this branch.
          pathExpressions.forEach((exp, info) -> {
            if (info.path == qp) {
              columns.add(new XmlTable.Column(info.column, ID_TYPE, info.column));
              b.joins.add(b.id(((VarRef) exp).getVariable().getName()) + " = " + XmlTable.getTableAlias(p.alias)
                  + ".\"" + info.column + "\"");
            }
          });
          b.from.add(new XmlTable(p.alias, columns, true, p.reversed));
        }
      }
    }
  }

  /** The SQL of a reference to a path variable of this block (its EXP_PATH), or null. */
  String resolve(QueryExpression e) {
    if (e instanceof VarRef) {
      for (Path p : translated) {
        if (p.qp.equals(((VarRef) e).getVariable())) {
          return PgqlUtils.printIdentifier(p.alias) + ".\"EXP_PATH\"";
        }
      }
    }
    return null;
  }

  /**
   * MATCHNUM or ELEMENT_NUMBER of the path or of a step variable of this block, or null. A shortest
   * path's ROWNUM numbers its matches; the ROWNUM n of an unnested step numbers the path's elements
   * (vertex 1, edge 2, ...): V1 is 2n-1, E 2n, V2 2n+1.
   */
  String number(String function, VarRef ref) {
    PathExpressionInfo info = pathExpressions.get(ref);
    for (Path p : translated) {
      if (p.qp.equals(ref.getVariable()) || info != null && info.path == p.qp) {
        if (function.equals("matchnum")) {
          // Only paths using the function and needing matchnum have a match number. A recursive
          // path yields null.
          return p.matchnum && p.tmpName == null ? PgqlUtils.printIdentifier(p.alias) + "." + XmlTable.ROWNUM_COL
              : null;
        }
        // For example, with step ROWNUM 3, V1 is 5, E is 6 and V2 is 7.
        return info == null ? null : "(2 * " + XmlTable.getTableAlias(p.alias) + "." + XmlTable.ROWNUM_COL
            + (info.column.equals("E") ? "" : info.column.equals("V1") ? " - 1" : " + 1") + ")";
      }
    }
    return null;
  }

  /** The WITH clause of the whole query, for the top block. */
  String withClause() {
    String tmp = String.join(",\n", tmpElements);
    // The end marker follows the last recursive element.
    tmp = tmp.isEmpty() ? "" : tmp + " " + DbmsUtils.END_TMP_WITH + "\n";
    if (!function) {
      return tmp.isEmpty() ? "" : "WITH " + tmp;
    }
    QueryContext ctx = query.ctx;
    // WITH is not added here. The function clause comes first, and the recursive elements follow
    // it.
    return ShortestPathProjection.function(ctx.isShortestPathCursorSupported(), ctx.spStartVC, ctx.spEndVC,
        ctx.spPathVC) + "\n" + tmp;
  }
}
