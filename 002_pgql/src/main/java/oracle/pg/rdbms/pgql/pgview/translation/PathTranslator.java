package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.List;
import java.util.Map;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Translates path patterns (variable-length, shortest and top-k paths).
 */
class PathTranslator {

  /**
   * An expression computed over a path.
   */
  static class PathExpressionInfo {
  }

  static void pushFilters(QueryPath qp, TranslationInfo.PathFilters filters,
      Map<QueryVariable, List<Pair<VertexPairConnection, TranslationInfo.Position>>> vertexConnections,
      Map<QueryVariable, List<QueryExpression>> vertexConstraints,
      Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx) {
    throw new PgqlToSqlException("path translation is not implemented");
  }
}
