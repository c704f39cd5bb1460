/*
 * Gathers, for one query or subquery, which edges and paths touch each vertex, which single-vertex
 * filters belong to each vertex, and which variables have properties read, so the SQL translation
 * can decide which joins to emit. The constructor does all the work, in an order that matters: it
 * registers the query's own connections, then attaches parent connections only to vertices already
 * seen, gives each connected vertex a constraint list, assigns filters, hands each path's
 * PathFilters to PathTranslator.pushFilters, and finally scans select and filter expressions for
 * property accesses. Afterwards the getters and need... predicates read these maps together with
 * SubqueryInfo.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Influences the SQL SELECT query translation
 */
public class TranslationInfo
{
  /**
   * Every connection that has the vertex as an endpoint, tagged with the side it is on; a
   * self-loop adds two entries for the same vertex.
   */
  private final Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections;
  /**
   * Parent-query connections whose endpoint is also a vertex of this query; vertices unknown here
   * never get an entry.
   */
  private final Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> commonVertexConnections;
  /**
   * Filters that mention exactly one vertex; each connected vertex has a list, possibly empty.
   */
  private final Map<QueryVariable, List<QueryExpression>> vertexConstraints;
  private final Set<QueryVariable> varsWithProperties;
  /**
   * Only PATH connections, including parent paths with both endpoints present here, get an entry.
   */
  private final Map<QueryPath, PathFilters> pathConstraints;
  private final Map<QueryExpression, PathTranslator.PathExpressionInfo> pathExpressions;
  public final SubqueryInfo subqueryInfo;

  public TranslationInfo(List<ExpAsVar> subSelectElems,
           Set<VertexPairConnection> connections, Set<QueryExpression> constraints,
           Map<QueryExpression, PathTranslator.PathExpressionInfo> pathExpressions, QueryContext ctx,
           SubqueryInfo subqueryInfo)
  {
    this.pathExpressions = pathExpressions;
    this.subqueryInfo = subqueryInfo;
    vertexConnections = new HashMap<>();
    commonVertexConnections = new HashMap<>();
    vertexConstraints = new HashMap<>();
    pathConstraints = new HashMap<>();

    connections.forEach(connection -> {
      Pair<VertexPairConnection, Position> src = addVertexConnection(connection.getSrc(), connection, Position.SRC),
                          dst = addVertexConnection(connection.getDst(), connection, Position.DST);

      if (connection.getVariableType() == QueryVariable.VariableType.PATH) {
        QueryPath queryPath = (QueryPath) connection;
        pathConstraints.put(queryPath, new PathFilters(queryPath, src, dst));
      }
    });
    // Must run after the loop above, because addParentVertexConnection only keeps endpoints
    // already in vertexConnections.
    subqueryInfo.parentConnections.forEach(connection -> {
      Pair<VertexPairConnection, Position> src = addParentVertexConnection(connection.getSrc(), connection, Position.SRC),
                          dst = addParentVertexConnection(connection.getDst(), connection, Position.DST);

      // A null src or dst means that endpoint is not a vertex of this query, so the parent path
      // gets no filters.
      if (connection.getVariableType() == QueryVariable.VariableType.PATH && src != null && dst != null) {
        QueryPath queryPath = (QueryPath) connection;
        pathConstraints.put(queryPath, new PathFilters(queryPath, src, dst));
      }
    });

    // Seeding empty lists keeps addVertexConstraint and Filter.removeConnections from reading a
    // missing entry.
    for (QueryVariable vertex : vertexConnections.keySet()) {
      if (!vertexConstraints.containsKey(vertex))
        vertexConstraints.put(vertex, new ArrayList<>());
    }

    for (QueryExpression constraint : constraints) {
      // Filters containing a subquery are never pushed onto a vertex.
      if (!PgqlUtils.containsSubquery(constraint)) {
        Set<QueryVariable> variables = oracle.pgql.lang.ir.PgqlUtils.getVariables(constraint);
        for (QueryVariable vertex : vertexConnections.keySet()) {
          // For example, v.age > 3 has variables {v} and goes to v, while a filter on v and e
          // matches no vertex; a filter with no variables satisfies allMatch for the first vertex
          // iterated.
          if (variables.stream().allMatch(variable -> variable.equals(vertex))) {
            addVertexConstraint((QueryVertex) vertex, constraint);
            break;
          }
        }
      }
    }

    // Runs after vertexConstraints is complete, since pushFilters receives it.
    for (QueryPath qp : pathConstraints.keySet())
      PathTranslator.pushFilters(qp, pathConstraints.get(qp), vertexConnections, vertexConstraints, pathExpressions, ctx);

    varsWithProperties = new HashSet<>();
    AbstractQueryExpressionVisitor visitor = new AbstractQueryExpressionVisitor()
    {
      @Override
      public void visit(QueryExpression.PropertyAccess propAccess)
      {
        varsWithProperties.add(ExpressionTranslator.getQueryVariable(propAccess.getVariable()));
      }
    };
    // Only select elements and filters are scanned, so properties used elsewhere do not mark a
    // variable.
    subSelectElems.forEach(expAsVar -> expAsVar.getExp().accept(visitor));
    constraints.forEach(c -> c.accept(visitor));
  }

  public Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> getVertexConnections()
  {
    return vertexConnections;
  }

  public List<Pair<VertexPairConnection, Position>> getCommonVertexConnections(QueryVariable vertex)
  {
    List<Pair<VertexPairConnection, Position>> connections = commonVertexConnections.get(vertex);
    return connections == null ? Collections.emptyList() : connections;
  }

  public PathFilters getPathFilters(QueryPath queryPath)
  {
    return pathConstraints.get(queryPath);
  }

  public Map<QueryExpression, PathTranslator.PathExpressionInfo> getPathExpressions()
  {
    return pathExpressions;
  }

  /**
   * A join is needed when the vertex's properties are read, when no edge can supply its id, or
   * when it is a parent vertex that no parent connection shares.
   */
  public boolean needVertexConnectionJoin(QueryVariable vertex)
  {
    if (varsWithProperties.contains(vertex))
      return true;

    Pair<VertexPairConnection, Position> pair = getEdgeConnection(vertex);
    if (pair == null)
      return true;

    return isParentVertex(vertex.getName()) && !commonVertexConnections.containsKey(vertex);
  }

  /**
   * Inside a parent WHERE, only unnested variables get the parent label join; otherwise any parent
   * vertex does.
   */
  public boolean needParentLabelJoin(QueryVariable vertex)
  {
    if (isForParentWhere()
        && !subqueryInfo.unnestedVariables.containsKey(vertex.getName()))
      return false;
    return isParentVertex(vertex.getName());
  }

  private Pair<VertexPairConnection, Position> addVertexConnection(QueryVertex vertex,
      VertexPairConnection connection, Position position)
  {
    if (!vertexConnections.containsKey(vertex))
      vertexConnections.put(vertex, new ArrayList<>());

    Pair<VertexPairConnection, Position> pair = new Pair<>(connection, position);
    vertexConnections.get(vertex).add(pair);
    return pair;
  }

  private Pair<VertexPairConnection, Position> addParentVertexConnection(QueryVertex vertex,
      VertexPairConnection connection, Position position)
  {
    // Stays null when the vertex is not in this query; the constructor tests for that.
    Pair<VertexPairConnection, Position> pair = null;
    if (vertexConnections.containsKey(vertex)) {
      if (!commonVertexConnections.containsKey(vertex))
        commonVertexConnections.put(vertex, new ArrayList<>());

      pair = new Pair<>(connection, position);
      commonVertexConnections.get(vertex).add(pair);
    }
    return pair;
  }

  private void addVertexConstraint(QueryVertex vertex, QueryExpression exp)
  {
    vertexConstraints.get(vertex).add(exp);
  }

  /**
   * Returns the first EDGE in this query's own list; only in parent-WHERE mode does it fall back
   * to parent edges, matched by name and checking the source before the destination.
   */
  public Pair<VertexPairConnection, Position> getEdgeConnection(QueryVariable vertex)
  {
    if (vertexConnections.containsKey(vertex)) {
      for (Pair<VertexPairConnection, Position> connection: vertexConnections.get(vertex)) {
        if (connection.first.getVariableType() == QueryVariable.VariableType.EDGE)
          return connection;
      }
    }

    if (isParentVariable(vertex.getName()) && isForParentWhere()) {
      for (VertexPairConnection connection : subqueryInfo.parentConnections) {
        if (connection.getVariableType() == QueryVariable.VariableType.EDGE) {
          if (connection.getSrc().getName().equals(vertex.getName()))
            return new Pair<>(connection, Position.SRC);
          else if (connection.getDst().getName().equals(vertex.getName()))
            return new Pair<>(connection, Position.DST);
        }
      }
    }

    return null;
  }

  public boolean isNotCommonVariableInSubquery(String variable)
  {
    // True when there are no parent variables at all, or the name is not one of them.
    return subqueryInfo.parentVariables.size() == 0 || !isParentVariable(variable);
  }

  public boolean isParentVariable(String variable)
  {
    return subqueryInfo.parentVariables.containsKey(variable);
  }

  public boolean isParentVertex(String vertex)
  {
    // Outside a parent WHERE with a parent GROUP BY, a parent vertex is either a parent group by variable
    // or a parent variable used inside an aggregate.
    if (!subqueryInfo.forParentWhere && subqueryInfo.parentGroupByVariables != null)
      return subqueryInfo.parentGroupByVariables.containsKey(vertex)
             || (subqueryInfo.parentVariables.containsKey(vertex) && isInsideAggregate());

    return subqueryInfo.parentVariables.containsKey(vertex);
  }

  public boolean isForParentWhere()
  {
    return subqueryInfo.forParentWhere;
  }

  public boolean isInsideAggregate()
  {
    return subqueryInfo.insideAggregate;
  }

  /**
   * The first element of the parent entry is the flag; non-parent variables give false.
   */
  public boolean canSplitId(String variable)
  {
    if (subqueryInfo.parentVariables.containsKey(variable))
      return subqueryInfo.parentVariables.get(variable).first;
    return false;
  }

  public QueryVariable getParentVariable(String variable)
  {
    // Only for names that isParentVariable accepts; any other name makes get return null and the
    // dereference throws.
    return subqueryInfo.parentVariables.get(variable).second;
  }

  public enum Position
  {
    SRC, DST
  }

  public static class PathFilters
  {
    /**
     * One filter per path endpoint, built from that endpoint's connection pair.
     */
    Filter srcFilter, dstFilter;

    public PathFilters(QueryPath queryPath, Pair<VertexPairConnection, Position> src,
        Pair<VertexPairConnection, Position> dst)
    {
      srcFilter = new Filter(queryPath.getSrc(), src);
      dstFilter = new Filter(queryPath.getDst(), dst);
    }

    /**
     * The pairs are the same objects stored in vertexConnections, so relabelling their positions
     * also changes what those lists report.
     */
    public void reverseFilter()
    {
      Filter aux = dstFilter;
      dstFilter = srcFilter;
      srcFilter = aux;
      srcFilter.connection.second = Position.SRC;
      dstFilter.connection.second = Position.DST;
    }

    public static class Filter
    {
      /**
       * Counts pushFilter calls for filterWeight; emptyFilter and removeConstraints do not reset
       * it.
       */
      private int pushedConstraints = 0;

      QueryVertex vertex;
      Pair<VertexPairConnection, Position> connection;
      Set<QueryVertex> vertices;
      Set<QueryExpression> constraints;
      Set<VertexPairConnection> connections;

      public Filter(QueryVertex vertex, VertexPairConnection connection)
      {
        // The position is left null when only a connection is given.
        this(vertex, new Pair<VertexPairConnection, Position>(connection, null));
      }

      public Filter(QueryVertex vertex, Pair<VertexPairConnection, Position> connection)
      {
        this.vertex = vertex;
        this.connection = connection;

        vertices = new HashSet<>();
        vertices.add(vertex);
        constraints = new HashSet<>();
        connections = new HashSet<>();
      }

      public void emptyFilter()
      {
        vertices = new HashSet<>();
        constraints = new HashSet<>();
        connections = new HashSet<>();
      }

      /**
       * Merges by set union; the weight grows by one per call however many items were added.
       */
      public void pushFilter(Filter filter)
      {
        vertices.addAll(filter.vertices);
        connections.addAll(filter.connections);
        constraints.addAll(filter.constraints);
        pushedConstraints++;
      }

      public int filterWeight()
      {
        return pushedConstraints;
      }

      /**
       * Leaves only the filter's own vertex, with no constraints or connections.
       */
      public void removeConstraints()
      {
        emptyFilter();
        vertices.add(vertex);
      }

      /**
       * Keeps the vertex and restores just its own constraints; the vertex must have an entry in
       * vertexConstraints, or addAll receives null.
       */
      public void removeConnections(Map<QueryVariable, List<QueryExpression>> vertexConstraints)
      {
        removeConstraints();
        constraints.addAll(vertexConstraints.get(vertex));
      }
    }
  }
}
