/*
 * Declares the parts of a MODIFY translation: the SQL for the MATCH part with its bind values,
 * then modification types, modification statements, temporary table names and bind value lists.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

public interface PgqlSqlModifyTrans extends PgqlSqlTrans{

    public enum ModificationType {
        UPDATE,
        INSERT_VERTEX,
        INSERT_EDGE,
        DELETE
    }

    String[] getMatchTranslation();

    List<Object> getMatchBvList();

    List<ModificationType> getModifyTypes();

    List<Object[]> getSqlModifyTranslations();

    String[] getTemporaryTableNames();

    List<List<Object>> getModifyBvLists();

}
