/*
 * Holds the settings for PGQL modify operations on one PgqlConnection: four boolean options and
 * one string option, each stored in an array slot at its enum constant's ordinal. Slots start as
 * Java defaults (false and null) and receive their option defaults only when resetOptions is
 * called. setOptionsFromSystemProperties and setOptionsFromString then override single slots, so
 * whichever of these runs last wins for any option it touches. The getters, setters and toString
 * all read and write the same two arrays.
 */
package oracle.pg.rdbms.pgql;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifyContext {

  private static Logger ms_log
    = LoggerFactory.getLogger(ModifyContext.class);

  /**
   * Both arrays are sized from their enums, so slot i always belongs to values()[i] and each new
   * enum constant gets its own slot.
   */
  private final boolean[] booleanOptionValues 
    = new boolean[BooleanOption.values().length];
  private final String[] stringOptionValues 
    = new String[StringOption.values().length];
  private final PgqlConnection pgqlConn;

  public static enum BooleanOption {
    AUTO_COMMIT("AUTO_COMMIT", true, "oracle.pg.rdbms.pgql.autoCommit"),
    STREAMING("STREAMING", false, "oracle.pg.rdbms.pgql.streaming"),
    DELETE_CASCADE("DELETE_CASCADE", true, "oracle.pg.rdbms.pgql.deleteCascade"),
    CHECK_NULL_PROPS("CHECK_NULL_PROPS", true, "oracle.pg.rdbms.pgql.checkNullProps"),
    ;
    private final String name;
    private final boolean defaultValue;
    private final String systemProperty;
    
    BooleanOption(String name, boolean defaultValue, String systemProperty) {
      this.name = name;
      this.defaultValue =
          defaultValue;
      this.systemProperty =
          systemProperty;
    }
    
    public String getName() {
      return name;
    }
    
    /**
     * For AUTO_COMMIT the default comes from the live JDBC connection and is the opposite of its
     * auto-commit flag: a connection with auto-commit off yields true, and one with it on yields
     * false. A SQLException from the driver is rethrown as the unchecked PgqlToSqlException. Every
     * other option returns its constructor default.
     */
    public boolean getDefaultValue(PgqlConnection pgqlConn) {
      switch (this) {
      case AUTO_COMMIT:
        try {
          return !pgqlConn.getJdbcConnection().getAutoCommit();
        } catch (SQLException ex) {
          throw new PgqlToSqlException(ex);    
        }
      default:
        return defaultValue;
      }
    }

    public String getSystemProperty() {
      return systemProperty;
    }
  }

  public static enum StringOption {
    CREATE_PG_OPTIONS("CREATE_PG_OPTIONS", null,
        "oracle.pg.rdbms.pgql.createPgOptions"),
    ;
    private final String name;
    private final String defaultValue;
    private final String systemProperty;
    
    StringOption(String name, String defaultValue, String systemProperty) {
      this.name = name;
      this.defaultValue = defaultValue;
      this.systemProperty = systemProperty;
    }
    
    public String getName() {
      return name;
    }
    
    public String getDefaultValue() {
      return defaultValue;
    }

    public String getSystemProperty() {
      return systemProperty;
    }

  }

  /**
   * The constructor leaves the option arrays unfilled, so getOption returns false or null until
   * resetOptions or a setter runs.
   */
  private ModifyContext(PgqlConnection pgqlConn) {
    this.pgqlConn = pgqlConn;
  }

  public static ModifyContext getModifyContext(PgqlConnection pgqlConn) {
    return new ModifyContext(pgqlConn);
  }

  /**
   * The AUTO_COMMIT default reads the connection, so each call queries the JDBC connection and
   * picks up its auto-commit state at that moment.
   */
  public void resetOptions() {
    for (int i=0; i<booleanOptionValues.length; i++)
      booleanOptionValues[i] = BooleanOption.values()[i].getDefaultValue(pgqlConn);
    for (int i=0; i<stringOptionValues.length; i++)
      stringOptionValues[i] =  StringOption.values()[i].getDefaultValue();
  }

  public boolean getOption(BooleanOption option) {
    return booleanOptionValues[option.ordinal()];
  }

  public String getOption(StringOption option) {
    return stringOptionValues[option.ordinal()];
  }
  
  public void setOption(BooleanOption option, boolean value) {
    booleanOptionValues[option.ordinal()] = value;
  }
  
  public void setOption(StringOption option, String value) {
    stringOptionValues[option.ordinal()] = value;
  }

  /**
   * Only options whose system property is set are changed; every other option keeps its current
   * value.
   */
  public void setOptionsFromSystemProperties() {
    for (int i=0; i<booleanOptionValues.length; i++) {
      String propName = BooleanOption.values()[i].getSystemProperty();
      String val = null;
      try {
        // If reading the property throws, for example with a SecurityException, the error is
        // logged at debug level and the option stays unchanged.
        val = System.getProperty(propName);
      }
      catch(Exception ex) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Error extracting system property [" + 
              propName + "] " + ex.getMessage());
        }
      }
      // Boolean.parseBoolean gives true only for "true" in any letter case, so any other set
      // value, such as "yes" or "1", sets the option to false.
      if (val != null)
        booleanOptionValues[i] = Boolean.parseBoolean(val);
    }
    for (int i=0; i<stringOptionValues.length; i++) {
      String propName = StringOption.values()[i].getSystemProperty();
      String val = null;
      try {
        val = System.getProperty(propName);
      }
      catch(Exception ex) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Error extracting system property [" + 
              propName + "] " + ex.getMessage());
        }
      }
      if (val != null)
        stringOptionValues[i] = val;
    }
  }

  /**
   * optionsString must not be null. Boolean options are found by plain substring search, so both
   * "AUTO_COMMIT=T" and "AUTO_COMMIT=TRUE" set true. An option keeps its value when neither "=T"
   * nor "=F" follows its name.
   */
  public void setOptionsFromString(String optionsString) {
    for (int i=0; i<booleanOptionValues.length; i++) {
      String optionName = BooleanOption.values()[i].getName();
      if (optionsString.contains(optionName + "=T"))
        booleanOptionValues[i] = true;
      // This test runs after the "=T" test, so a string that holds both settings for one option
      // leaves it false.
      if (optionsString.contains(optionName + "=F"))
        booleanOptionValues[i] = false;
    }
    for (int i=0; i<stringOptionValues.length; i++) {
      String optionName = StringOption.values()[i].getName();
      // The greedy leading ".*" makes the last occurrence win, and the value is everything between
      // the braces: "CREATE_PG_OPTIONS={A=1,B=2}" gives "A=1,B=2". The value cannot contain a
      // closing brace. Because matches() must cover the whole string and "." does not cross line
      // breaks, a line break outside the braces prevents any match.
      Pattern pattern = Pattern.compile(".*"+optionName+"=\\{([^\\}]*)\\}.*");
      Matcher matcher= pattern.matcher(optionsString);
      if (matcher.matches())
      {
          stringOptionValues[i] = matcher.group(1);
      }
    }
  }

  /**
   * Writes one "NAME=[value]" line per option, boolean options first, using the enum constant
   * names; an unset string option prints as null.
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer("");
    for (int i=0; i<booleanOptionValues.length; i++) {
      s.append(BooleanOption.values()[i])
        .append("=[")
        .append(booleanOptionValues[i])
        .append("]\n");
    }
    for (int i=0; i<stringOptionValues.length; i++) {
      s.append(StringOption.values()[i])
        .append("=[")
        .append(stringOptionValues[i])
        .append("]\n");
    }
    return s.toString();
  }
  
}
