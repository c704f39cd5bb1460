// Stand-in for the visualization server, written from this project's callers: the notebook formatter, which turns a result into JSON.
package oracle.datastudio.graphviz.formatter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;

/**
 * Writes {"name", "schema", "table": {"header", "rows"}, "graph"}: a NETWORK result when the result
 * set has a graph, a TABLE result otherwise. Cells are written as {@link #toStringValue} text.
 */
public class DataStudioFormatter {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public Result format(EnhancedResultSet resultSet, Map<String, Object> properties) throws IOException {
    List<List<String>> rows = new ArrayList<>();
    for (List<Object> row : resultSet.getTable().getRows()) {
      List<String> cells = new ArrayList<>();
      row.forEach(cell -> cells.add(toStringValue(cell)));
      rows.add(cells);
    }
    Map<String, Object> table = new LinkedHashMap<>();
    table.put("header", resultSet.getTable().getHeader());
    table.put("rows", rows);
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("name", resultSet.getGraphName());
    json.put("schema", resultSet.getSchema());
    json.put("table", table);
    if (resultSet.getGraph() == null) {
      return new Result(ResultType.TABLE, MAPPER.writeValueAsString(json));
    }
    json.put("graph", resultSet.getGraph());
    return new Result(ResultType.NETWORK, MAPPER.writeValueAsString(json));
  }

  /** The text of one cell: empty for null, else the value's own text. */
  public static String toStringValue(Object value) {
    return value == null ? "" : value.toString();
  }
}
