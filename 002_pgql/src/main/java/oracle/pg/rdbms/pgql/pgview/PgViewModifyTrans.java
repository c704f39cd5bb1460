package oracle.pg.rdbms.pgql.pgview;

import java.util.List;

import oracle.pg.rdbms.pgql.PgqlSqlModifyTransImpl;

/**
 * Translation of an INSERT/UPDATE/DELETE on a PG view graph. Each MATCH translation is a SELECT
 * whose rows the executor stores in the temporary table of the same index; each modification step
 * is run with its own bind list.
 */
public class PgViewModifyTrans extends PgqlSqlModifyTransImpl {

    /**
     * The superclass reads each modification step at one position across modifyTypes,
     * modifyTranslations and modifyBvLists, so these lists keep one order.
     */
    public PgViewModifyTrans(String[] matchTranslation, List<Object> matchBvList,
            List<ModificationType> modifyTypes, List<Object[]> modifyTranslations, String[] temporaryTableNames,
            List<List<Object>> modifyBvLists) {
        super(matchTranslation, matchBvList, modifyTypes, modifyTranslations, temporaryTableNames, modifyBvLists);
    }
}
