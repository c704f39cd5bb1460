// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

class PgqlParser {
  private final String text;

  PgqlParser(String text) {
    this.text = text;
  }

  PgqlResult parseStatement() {
    return new PgqlResult(text, false, "not implemented", null);
  }
}
