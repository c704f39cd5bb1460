/*
 * Carries a MODIFY translation as plain state. The constructor takes all six parts, each getter
 * hands back its field as stored, and getTranslationType always reports MODIFY. No check ties the
 * lengths of the type, statement and bind value lists together here.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

/**
 * A set of queries that modify the graph.
 */
public class PgqlSqlModifyTransImpl implements PgqlSqlModifyTrans {

    private String[] matchTranslation;
    private List<Object> matchBvList;
    private List<ModificationType> modifyTypes; // list of Modifications that will be performed in this ModifyTrans
    private List<Object[]> modifyTranslations; // modification statements
    private String[] temporaryTableNames;
    private List<List<Object>> modifyBvLists; // list of bind variable lists

    /**
     * Arrays and lists are kept by reference, so a caller that changes them after construction
     * sees the change through the getters.
     */
    public PgqlSqlModifyTransImpl(String[] matchTranslation, List<Object> matchBvList,
            List<ModificationType> modifyTypes, List<Object[]> modifyTranslations, String[] temporaryTableNames,
            List<List<Object>> modifyBvLists) {
        this.matchTranslation = matchTranslation;
        this.matchBvList = matchBvList;
        this.modifyTypes = modifyTypes;
        this.modifyTranslations = modifyTranslations;
        this.temporaryTableNames = temporaryTableNames;
        this.modifyBvLists = modifyBvLists;
    }

    @Override
    public TranslationType getTranslationType() {
        // Callers test this value before casting a PgqlSqlTrans to the modify interface.
        return TranslationType.MODIFY;
    }

    @Override
    public String[] getMatchTranslation() {
        return matchTranslation;
    }

    @Override
    public List<Object> getMatchBvList() {
        return matchBvList;
    }

    @Override
    public List<ModificationType> getModifyTypes() {
        return modifyTypes;
    }

    /**
     * Each element is an Object array rather than a String, so one modification may carry more
     * than one part.
     */
    @Override
    public List<Object[]> getSqlModifyTranslations() {
        return modifyTranslations;
    }

    @Override
    public String[] getTemporaryTableNames() {
        return temporaryTableNames;
    }

    @Override
    public List<List<Object>> getModifyBvLists() {
        return this.modifyBvLists;
    }

}
