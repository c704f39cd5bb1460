// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

public class OrderBy {

  private final List<OrderByElem> elements;

  public OrderBy(List<OrderByElem> elements) {
    this.elements = elements;
  }

  public List<OrderByElem> getElements() {
    return elements;
  }

  @Override
  public String toString() {
    return "ORDER BY " + elements.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
