// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

public enum StatementType {
  SELECT, GRAPH_MODIFY, CREATE_PROPERTY_GRAPH, CREATE_SUPER_PROPERTY_GRAPH, DROP_PROPERTY_GRAPH, CALL
}
