// Stand-in for the visualization server, written from this project's callers: the graph JSON of a SQL/PGQ result,
// {"vertices": [{"id", "labels", "properties"}], "edges": [{"id", "source", "target", "labels", "properties"}]}.
package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultGraph {
  public List<Element> vertices = new ArrayList<>();
  public List<Element> edges = new ArrayList<>();

  /** A vertex, or an edge when source and target are set. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Element {
    public String id;
    public String source;
    public String target;
    public List<String> labels = new ArrayList<>();
    public Map<String, Object> properties = new LinkedHashMap<>();
  }
}
