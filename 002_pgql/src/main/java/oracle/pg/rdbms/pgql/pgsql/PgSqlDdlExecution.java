/*
 * Builds a PGQL CREATE PROPERTY GRAPH statement from a parsed CreatePropertyGraph and runs it, or
 * runs DROP PROPERTY GRAPH, over the JDBC connection of the given PgqlConnection. The graph is
 * always named from the schema and graph name held by the instance. translateCPG writes the
 * header, then one entry per vertex table and per edge table through translateElementTables. That
 * method calls getSourceDestinationTranslation and getKeyTranslation for edge endpoints. Every
 * identifier passes through PgqlUtils.printIdentifier, and any SQLException surfaces wrapped in a
 * PgqlToSqlException.
 */
package oracle.pg.rdbms.pgql.pgsql;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.SchemaQualifiedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and runs CREATE and DROP PROPERTY GRAPH statements for one schema-qualified graph on the
 * connection given to the instance.
 */
public class PgSqlDdlExecution {

    private final static Logger ms_log = LoggerFactory.getLogger(PgSqlDdlExecution.class);

    private PgqlConnection pgqlConn;
    private String schemaName;
    private String graphName;
    private CreatePropertyGraph cpg;
    /**
     * Holds the text last built by createPg; it is overwritten on each call.
     */
    private String cpgQuery;

    /**
     * createPg and dropPg use the connection, schema and graph name set here.
     */
    public PgSqlDdlExecution(PgqlConnection pgqlConnection, String schemaName, String graphName){
        this.pgqlConn = pgqlConnection;
        this.schemaName = schemaName;
        this.graphName = graphName;
    }

    /**
     * The name in the generated statement comes from the constructor's schema and graph name, not
     * from anything inside cpg.
     */
    public void createPg(CreatePropertyGraph cpg){
        cpgQuery = translateCPG(cpg);
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("\nCreate statement: "+ cpgQuery );
        }

        // Only the Statement is closed by this try block; the JDBC connection stays open for its
        // owner.
        try(Statement stmt = pgqlConn.getJdbcConnection().createStatement()) {
            stmt.execute(cpgQuery);
        } catch (SQLException ex) {
            // The SQLException is passed on as the cause, so the database error stays reachable
            // from the unchecked exception.
            throw new PgqlToSqlException(ex);
        }
    }

    public void dropPg(){
        try(Statement stmt = pgqlConn.getJdbcConnection().createStatement()) {
            // Both parts of the name are printed separately, joined by a dot, as in the CREATE
            // header.
            stmt.execute("DROP PROPERTY GRAPH " + PgqlUtils.printIdentifier(schemaName) + "." + PgqlUtils.printIdentifier(graphName));
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);
        }
    }

    private String translateCPG(CreatePropertyGraph cpg){
        String query = "CREATE PROPERTY GRAPH " + PgqlUtils.printIdentifier(schemaName) + "." + PgqlUtils.printIdentifier(graphName) + "\n";
        query = query + "VERTEX TABLES ( \n";

        List<VertexTable> vts = cpg.getVertexTables();
        // getComma gets the last index, so with three vertex tables entries 0 and 1 end in ", "
        // and entry 2 ends in nothing.
        for(int i = 0; i < vts.size(); i++) {
            query = query + "  " + translateElementTables(vts.get(i),false) + getComma(i,vts.size()-1) + "\n";
        }

        List<EdgeTable> ets = cpg.getEdgeTables();
        // With no edge tables, the EDGE TABLES section is left out and the closing parenthesis
        // added below ends the vertex list. Otherwise that parenthesis ends the edge list.
        if(ets.size() > 0){
            query = query + ")\nEDGE TABLES (\n";
            for(int i =0; i < ets.size(); i++){
                query = query + "  " + translateElementTables(ets.get(i),true) + getComma(i,ets.size()-1) + "\n";
            }
        }

        query = query + ")";
        return query;
    }

    /**
     * With a null schema the table name is printed unqualified; otherwise the result is
     * schema.name.
     */
    private static String printSchemaQualifiedName(SchemaQualifiedName schemaQualifiedName) {
        if (schemaQualifiedName.getSchemaName() == null) {
            return PgqlUtils.printIdentifier(schemaQualifiedName.getName());
        } else {
            return PgqlUtils.printIdentifier(schemaQualifiedName.getSchemaName()) + "." + PgqlUtils.printIdentifier(schemaQualifiedName.getName());
        }
    }

    /**
     * Produces "table AS alias", then an optional KEY list, then SOURCE and DESTINATION for edges,
     * then each label with its property clause. Each part goes on its own indented line.
     */
    private static String translateElementTables(ElementTable et, boolean isEdgeTable){
        String query = printSchemaQualifiedName(et.getTableName()) + " AS " + PgqlUtils.printIdentifier(et.getTableAlias()) + "\n";

        if(et.getKey() != null) {
            query = query + "    KEY(";
            List<String> columnNames = et.getKey().getColumnNames();
            for(int i = 0; i < columnNames.size(); i++) {
                query = query + PgqlUtils.printIdentifier(columnNames.get(i)) + getComma(i, columnNames.size()-1);
            }
            query = query + ")\n";
        }

        if(isEdgeTable){
            // The cast relies on callers passing true only for EdgeTable instances, as
            // translateCPG does.
            EdgeTable edgeTable = (EdgeTable) et;
            query = query + "    SOURCE " + getSourceDestinationTranslation(edgeTable.getSourceVertexTable(), edgeTable.getEdgeSourceKey(), edgeTable.getSourceVertexKey()) + "\n";
            query = query + "    DESTINATION " + getSourceDestinationTranslation(edgeTable.getDestinationVertexTable(), edgeTable.getEdgeDestinationKey(), edgeTable.getDestinationVertexKey()) + "\n";
        }

        List<Label> labels = et.getLabels();
        for(int i = 0; i < labels.size(); i++){
            Label label = labels.get(i);
            query = query + "    LABEL " + PgqlUtils.printIdentifier(label.getName()) + "\n";
            if(label.isPropertiesAreAllColumns()){
                query = query + "    PROPERTIES ARE ALL COLUMNS ";
            }
            // The EXCEPT list is appended directly after the ALL COLUMNS text above.
            if(label.getPropertiesAreAllColumnsExcept() != null){
                query = query + " EXCEPT (";
                query = query + label.getPropertiesAreAllColumnsExcept().stream().map(s -> PgqlUtils.printIdentifier(s)).collect(Collectors.joining(", "));
                query = query + ")";
            }
            // A non-empty list gives PROPERTIES(column AS name, ...), an empty list gives NO
            // PROPERTIES, and a null list adds neither.
            if(label.getProperties() != null && label.getProperties().size() > 0){
                query = query + "    PROPERTIES(";
                // Each property's value expression must be a QueryExpression.VarRef, or the cast
                // throws ClassCastException. The variable's name is printed as the column.
                query = query + label.getProperties().stream().map(s -> PgqlUtils.printIdentifier(((QueryExpression.VarRef)s.getValueExpression()).getVariable().getName()) + " AS " + PgqlUtils.printIdentifier(s.getPropertyName())).collect(Collectors.joining(", "));
                query = query + ")";
            } else if(label.getProperties() != null && label.getProperties().size() == 0){
                query = query + "    NO PROPERTIES";
            }
        }

        return query;
    }

    /**
     * With both keys set, the result reads KEY(edge columns) REFERENCES alias (vertex columns).
     * Without the edge key it starts at the alias, and without the vertex key the trailing column
     * list is omitted.
     */
    private static String getSourceDestinationTranslation(VertexTable vt, Key edgeKey, Key srcDstKey){
        String query = "";
        if(edgeKey != null){
            query = query + "KEY(" + getKeyTranslation(edgeKey) + ")";
            query = query + " REFERENCES ";
        }
        query = query + PgqlUtils.printIdentifier(vt.getTableAlias());
        if(srcDstKey != null) {
            query = query + " (" + getKeyTranslation(srcDstKey) + ")";
        }
        return query;
    }

    /**
     * Prints each key column as an identifier and joins them with ", ", giving no text for an
     * empty key.
     */
    private static String getKeyTranslation(Key key){
        return key.getColumnNames().stream().map(s -> PgqlUtils.printIdentifier(s)).collect(Collectors.joining(", "));
    }

    /**
     * Returns ", " unless index equals the given value. Callers pass the last index, so only the
     * final element gets no separator.
     */
    private static String getComma(int index, int size){
        if(index != size){
            return ", ";
        } else {
            return "";
        }
    }
}
