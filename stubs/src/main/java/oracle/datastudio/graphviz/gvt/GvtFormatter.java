// Stand-in for the visualization server, written from this project's callers: the default formatter; the drivers name it by its class.
package oracle.datastudio.graphviz.gvt;

public class GvtFormatter {
}
