// Stand-in for the visualization server, written from this project's callers: a property of a result vertex or edge.
package oracle.pgx.graphviz.formatter;

public interface Property {
}
