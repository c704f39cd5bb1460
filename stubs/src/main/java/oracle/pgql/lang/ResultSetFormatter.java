// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Prints result rows as a plain text table. */
public class ResultSetFormatter {

  /** Prints all remaining rows to System.out. */
  public static void out(ResultSet<?> resultSet) throws PgqlException {
    out(resultSet, System.out, Long.MAX_VALUE, 0);
  }

  /** Skips {@code from} rows, then prints at most {@code numResults} rows from the cursor's position. */
  public static void out(ResultSet<?> resultSet, PrintStream out, long numResults, int from) throws PgqlException {
    ResultSetMetaData md = resultSet.getMetaData();
    int n = md.getColumnCount();
    List<String[]> rows = new ArrayList<>();
    String[] header = new String[n];
    int[] width = new int[n];
    for (int i = 0; i < n; i++) {
      header[i] = md.getColumnName(i + 1);
      width[i] = header[i].length();
    }
    for (int skipped = 0; skipped < from && resultSet.next(); skipped++) {
      // skip
    }
    while (rows.size() < numResults && resultSet.next()) {
      String[] row = new String[n];
      for (int i = 0; i < n; i++) {
        row[i] = String.valueOf(resultSet.getObject(i + 1));
        width[i] = Math.max(width[i], row[i].length());
      }
      rows.add(row);
    }
    StringBuilder line = new StringBuilder("+");
    for (int w : width) {
      line.append("-".repeat(w + 2)).append('+');
    }
    out.println(line);
    printRow(out, header, width);
    out.println(line);
    for (String[] row : rows) {
      printRow(out, row, width);
    }
    out.println(line);
  }

  private static void printRow(PrintStream out, String[] row, int[] width) {
    StringBuilder sb = new StringBuilder("|");
    for (int i = 0; i < row.length; i++) {
      sb.append(' ').append(row[i]).append(" ".repeat(width[i] - row[i].length() + 1)).append('|');
    }
    out.println(sb);
  }
}
