// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

/** The SELECT list. SELECT * is expanded by the parser (see IR notes). */
public class Projection {

  private final boolean distinct;
  private List<ExpAsVar> elements;

  public Projection(boolean distinct, List<ExpAsVar> elements) {
    this.distinct = distinct;
    this.elements = elements;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  public void setElements(List<ExpAsVar> elements) {
    this.elements = elements;
  }

  @Override
  public String toString() {
    return "SELECT " + (distinct ? "DISTINCT " : "")
        + (elements.isEmpty() ? "*" : elements.stream().map(String::valueOf).collect(Collectors.joining(", ")));
  }
}
