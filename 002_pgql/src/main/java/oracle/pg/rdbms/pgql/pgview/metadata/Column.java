package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.Set;

/**
 * A table column of a graph element: name, data type and data length as the dictionary gives them.
 */
public class Column {
    private static final Set<String> STRING_TYPES = Set.of("VARCHAR2", "NVARCHAR2", "VARCHAR", "CHAR", "NCHAR");
    /**
     * RAW takes a length but holds no character data, so it is listed here and not in
     * STRING_TYPES.
     */
    private static final Set<String> SIZED_TYPES = Set.of("VARCHAR2", "NVARCHAR2", "VARCHAR", "CHAR", "NCHAR", "RAW");

    final String name;
    private final String type;
    private final int length;

    public Column(String name, String type, int length) {
        this.name = name;
        this.type = type;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    /**
     * @param appendLength whether to append the length to a sized type, as in VARCHAR2(20)
     * @return the column type
     */
    public String getType(boolean appendLength) {
        // The lookup ignores case but the type is returned as stored, so ("varchar2", 20) gives
        // varchar2(20). A null type, a length of 0 or less, or an unsized type such as NUMBER
        // comes back bare.
        if (appendLength && type != null && length > 0 && SIZED_TYPES.contains(type.toUpperCase())) {
            return type + "(" + length + ")";
        }
        return type;
    }

    /**
     * @param type a type without length
     * @return whether the type holds character data
     */
    public static boolean isStringType(String type) {
        return type != null && STRING_TYPES.contains(type.toUpperCase());
    }
}
