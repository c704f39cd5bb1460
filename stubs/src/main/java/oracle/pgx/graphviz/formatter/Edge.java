// Stand-in for the visualization server, written from this project's callers: an edge of a result graph.
package oracle.pgx.graphviz.formatter;

public interface Edge {
}
