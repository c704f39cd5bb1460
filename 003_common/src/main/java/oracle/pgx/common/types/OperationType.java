/*
 * Lists kinds of query operations: matching, subqueries, grouping, ordering, limits, products,
 * data changes, projection and filtering.
 */
package oracle.pgx.common.types;

public enum OperationType {
  RootVertexMatch,
  ConstantVertexMatch,
  Subquery,
  SubqueryRootVertexMatch,
  NeighborMatch,
  Reachability,
  CommonNeighborMatch,
  EdgeMatch,
  Having,
  GroupBy,
  OrderBy,
  OrderByLimitOffset,
  LimitOffset,
  CorrelatedLateralSubquery,
  CartesianProduct,
  Update,
  Delete,
  Insert,
  Projection,
  Where
}
