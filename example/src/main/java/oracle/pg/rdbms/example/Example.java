package oracle.pg.rdbms.example;

/**
 * Runs every job as its caller would and prints each result.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    CommonExample.run();
    DriverExample.run();
    PgqlExample.run();
  }
}
