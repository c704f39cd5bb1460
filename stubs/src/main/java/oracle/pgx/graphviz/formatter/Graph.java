// Stand-in for the visualization server, written from this project's callers: a result graph.
package oracle.pgx.graphviz.formatter;

public interface Graph {
}
