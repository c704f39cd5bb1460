// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

public class GroupBy {

  private final List<ExpAsVar> elements;

  public GroupBy(List<ExpAsVar> elements) {
    this.elements = elements;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  @Override
  public String toString() {
    return "GROUP BY " + elements.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
