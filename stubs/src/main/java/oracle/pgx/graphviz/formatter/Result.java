// Stand-in for the visualization server, written from this project's callers: a formatted result: its kind and its JSON.
package oracle.pgx.graphviz.formatter;

public class Result {
  private final ResultType type;
  private final String json;

  public Result(ResultType type, String json) {
    this.type = type;
    this.json = json;
  }

  public ResultType getType() {
    return type;
  }

  public String getJson() {
    return json;
  }

  @Override
  public String toString() {
    return type + " " + json;
  }
}
