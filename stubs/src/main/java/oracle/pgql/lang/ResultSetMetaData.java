// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

public interface ResultSetMetaData {

  int getColumnCount();

  /** Column names count from 1. */
  String getColumnName(int column);
}
