package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keys of an element do not have labels, so they are not represented by the Label class
 *
 */
public class Key {
  Map<String, Column> columns;

  public Key() {
    // LinkedHashMap keeps the columns in the order they were added, so getColumnsList and
    // getColumnsTypes return them in the same matching order.
    columns = new LinkedHashMap<>();
  }

  public void add(Column column){
    // Adding a column with an existing name replaces the old one but keeps its original position.
    columns.put(column.name, column);
  }

  public boolean hasColumn(String columnName){
    return columns.containsKey(columnName);
  }

  public Column getColumn(String columnName){
    return columns.get(columnName);
  }

  public List<String> getColumnsList(){
    return new ArrayList<>(columns.keySet());
  }

  public List<String> getColumnsTypes(){
    // Types are listed without a length suffix.
    return columns.values().stream().map(column -> column.getType(false)).collect(Collectors.toList());
  }
}
