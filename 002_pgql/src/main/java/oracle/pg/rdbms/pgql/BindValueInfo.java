package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds PGQL bind values by 1-based parameter index and maps each one to its positions in one or
 * more SQL bind lists; values set after processing are pushed into those lists.
 */
public class BindValueInfo {
	
	// Logger for this class
	private static Logger ms_log = LoggerFactory.getLogger(BindValueInfo.class);

	// Internal objects that will be used to retrieve the values set via
	// the (overloaded) setters. The type array is implemented as an array,
	// rather than a map, with an assumption that the bind variable indices
	// will be used in order e.g. :b1, :b2 (as opposed to :b2,:b5). The array
	// allows for efficient extension as required (in the setter primitive).
	private QueryExpression.ExpressionType[] bvTypeArray;
	// We create an array to store the bind values retrieved from the setter primitives
	// (Any object set using a setter will be converted to an Object here).
	private Object[] bvValues; 
	// The list of SQL bind variables for the query created from
	// processing the input PGQL query
	private List<List<Object>> sqlBvLists;
	// We will initialize a map here which will have an entry for each
	// bind variable. The format of the map is
	// for i-th bind variable,
	// [(i) : [(j)]] 
	// where the j's are a list of positions in the SQL bind
	// variable list where those bind variables occur
	private List<Map<Integer,List<Integer>>> pgqlToSqlBvIdxMaps;
	// We use this array to track which SQL bind variable list each PGQL bind variable maps to
	private int[] bvListIdxs;
	// We will also track whether processBindVariables has already been called because 
	// we might need to update the value of the SQL bind variable array if some value is
	// set AFTER calling processBindVariables
	private boolean bvProcessed;
	
	// sensible values to start off with - will be extended if required
	private static final int DEFAULT_BV_ARRAY_SIZE = 20;
	private static final int DEFAULT_BV_EXTENT_SIZE = 20;
	/**
	 * The leading and trailing spaces are part of the marker, so the regex below requires them and
	 * trim() is needed before stripping the tokens.
	 */
	private static final String BV_ENCODE_START = " _ORABV$"; 
	private static final String BV_ENCODE_END = "$ORABV_ ";
	private static final String BV_ENCODE_REGEX = " _ORABV\\$\\d+\\$ORABV_ ";
	
	/**
	 * Starts with one empty SQL bind list and map at index 0, which processBindVariables reuses
	 * when bvListIdx is 0.
	 */
	private BindValueInfo() {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Creating new BindValueInfo instance");
		}
		bvTypeArray = new QueryExpression.ExpressionType[DEFAULT_BV_ARRAY_SIZE];
		bvValues = new Object[DEFAULT_BV_ARRAY_SIZE];
		bvListIdxs = new int[DEFAULT_BV_ARRAY_SIZE];
		sqlBvLists = new ArrayList<List<Object>>();
		sqlBvLists.add(new ArrayList<Object>());
		pgqlToSqlBvIdxMaps = new ArrayList<Map<Integer,List<Integer>>>();
		pgqlToSqlBvIdxMaps.add(new HashMap<Integer, List<Integer>>());
		
		bvProcessed = false;
	}
	
	public static BindValueInfo getBindValueInfo() {
		return new BindValueInfo();
	}
	
	/**
	 * Get the string to be placed in the Pgql query string at the position of the
	 * bind variable so that it can be subsequently processed. To ensure uniqueness, 
	 * the encoded string will be in the format : _ORABV${parameterIndex}$ORABV_
	 * 
	 * @param bv the bind variable to encode
	 */
	public static String getBvEncoding(BindVariable bv) {
		// For parameter index 3 this gives " _ORABV$3$ORABV_ ", which BV_ENCODE_REGEX matches as a
		// whole.
		String bvStr = BV_ENCODE_START + bv.getParameterIndex() + BV_ENCODE_END;
		
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Returning encoding [" + bvStr + "] for "+ bv.toString());
		}
		
		return bvStr;
	}
	
	/**
	 * Insert boolean into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param boolean x
	 */
	public void setBoolean(int parameterIndex, boolean x) {
		// Convert to PGQL token and store it
		String sVal = (x==true) ? "Y" : "N";
		// Booleans are stored as the strings "Y"/"N", not as Boolean objects, while the type stays
		// BOOLEAN.
		setValue(parameterIndex, sVal, ExpressionType.BOOLEAN);
	}
	
	/**
	 * Insert double into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param double x
	 */
	public void setDouble(int parameterIndex, double x) {
		setValue(parameterIndex, Double.valueOf(x), ExpressionType.DECIMAL);
	}
	
	/**
	 * Insert float into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param float x
	 */
	public void setFloat(int parameterIndex, float x) {
		setValue(parameterIndex, Float.valueOf(x), ExpressionType.DECIMAL);
	}
	
	/**
	 * Insert int into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param int x
	 */
	public void setInt(int parameterIndex, int x) {
		setValue(parameterIndex, Integer.valueOf(x), ExpressionType.INTEGER);
	}
	
	/**
	 * Insert long into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param long x
	 */
	public void setLong(int parameterIndex, long x) {
		setValue(parameterIndex, Long.valueOf(x), ExpressionType.INTEGER);
	}
	
	/**
	 * Insert string into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param String x
	 */
	public void setString(int parameterIndex, String x) {
		setValue(parameterIndex, x, ExpressionType.STRING);
	}
	
	/**
	 * Get the positions in the current SQL bind variable list where the bind constant is located
	 * (for a given bind variable index). The bind constant may occur more than once
	 * in the SQL bind value list
	 * 
	 * @param int parameterIndex
	 * @return a pair containing the SQL bind variable list index and a list of positions
	 */
	public Pair<Integer, List<Integer>> getBindPositions(int parameterIndex) {
		// Find out which list the x-th bind variable is in 
		int bvListIdx = bvListIdxs[parameterIndex-1];
		// Get the index mapping
		Map<Integer, List<Integer>> currentPgqlToSqlBvIdxMap = pgqlToSqlBvIdxMaps.get(bvListIdx);
		// Keys in the map are 0-based, so parameterIndex 1 is looked up as key 0.
		if (!currentPgqlToSqlBvIdxMap.containsKey(parameterIndex - 1)) {
			// The count in the message is the number of distinct bind variables in this one list,
			// not in the whole query.
			throw new PgqlToSqlException("Tried to set bind variable " + parameterIndex + " but the query only has " + currentPgqlToSqlBvIdxMap.size() + " bind variables");
		}
		return new Pair<Integer, List<Integer>>(bvListIdx, currentPgqlToSqlBvIdxMap.get(parameterIndex - 1));
	}
	
	/**
	 * Insert timestamp into BindValueInfo instance
	 * 
	 * @param parameterIndex index of the bind argument to be associated with the given value
	 * @param Timestamp x
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) {
		setValue(parameterIndex, x, ExpressionType.TIMESTAMP);
	}
	
	private void setValue(int parameterIndex, Object x, ExpressionType expType) {
		// Null is rejected here, so a null in a SQL bind list can only come from a marker whose
		// index was never set.
		if (x==null) {
			throw new PgqlToSqlException("Setting parameters to null is not allowed");
		}
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Setting value ["+x+"] for index ["+parameterIndex+"]");
		}
		// Extend the arrays if necessary
		checkExtendBvArrays(parameterIndex);
		
		bvTypeArray[parameterIndex-1] = expType;
		bvValues[parameterIndex-1] = x;
		
		// Once markers have been replaced, the SQL lists already hold copies of the old value, so
		// they must be patched too.
		if (bvProcessed) {
			updateBvList(parameterIndex, x);
		}
	}
	
	/**
	 * Replace each encoded bind variable in the input string with a SQL bind marker (?).
	 * This method will populate the SQL bind value list at <code>bvListIdx</code> which
	 * will hold the actual bind variable values for the post processed query.
	 * 
	 * @param pgqlToSqlString
	 * @param bvListIdx
	 * @return String
	 */
	public String processBindVariables(String pgqlToSqlString, int bvListIdx) {		
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Processing bind variables for query string ["+pgqlToSqlString+"]");
			ms_log.debug("Bind variable type array: " + bvTypeArray);
			ms_log.debug("Bind value array: " + bvValues);
		}
				
		// Each call compiles the pattern again; matches are taken left to right, so SQL positions
		// follow marker order in the string.
		Pattern p = Pattern.compile(BV_ENCODE_REGEX);
	    Matcher m = p.matcher(pgqlToSqlString);
	    
	    List<Object> currentSqlBvList;
	    Map<Integer, List<Integer>> currentPgqlToSqlBvIdxMap;
	    
	    // If we have multiple queries, we start new lists of bind variables
	    if (bvListIdx > 0) {
	    	currentSqlBvList = new ArrayList<Object>();
	    	sqlBvLists.add(currentSqlBvList);
	    	currentPgqlToSqlBvIdxMap = new HashMap<Integer, List<Integer>>();
	    	pgqlToSqlBvIdxMaps.add(currentPgqlToSqlBvIdxMap);
	    }
	    else {
	    	// Index 0 reuses the existing list, overwriting earlier positions with set() and
	    	// appending past its end.
	    	currentSqlBvList = sqlBvLists.get(0);
	    	currentPgqlToSqlBvIdxMap = pgqlToSqlBvIdxMaps.get(0);
	    }
	    
	    String bv = "";
	    String bvIdx;
	    int bvIdxInt;
	    
	    int sqlBvListIdx = 0;
	    while(m.find()) {
	    	bv = m.group().trim();
	    	
	    	// Strip off the starting token (_ORABV$) and end token ($ORABV_)
	    	bvIdx=bv.substring(BV_ENCODE_START.trim().length(), bv.length() - BV_ENCODE_END.trim().length());
	    	// Convert the index string to int
	    	bvIdxInt = Integer.parseInt(bvIdx);
	    	
	    	// Extend the arrays if necessary
	    	checkExtendBvArrays(bvIdxInt);
	    	
    		if (sqlBvListIdx == currentSqlBvList.size()) {
    			currentSqlBvList.add(sqlBvListIdx, bvValues[bvIdxInt-1]);
    		}
    		else {
    			currentSqlBvList.set(sqlBvListIdx, bvValues[bvIdxInt-1]);
    		}
    		// update  list index for current bind variable - every bind variable might not appear in every list
    		bvListIdxs[bvIdxInt-1] = bvListIdx;
	    	
	    	// Update index mapping
	    	List<Integer> bvMapList = currentPgqlToSqlBvIdxMap.get(bvIdxInt-1);
	    	// A parameter used twice gets both positions, e.g. ":1 ... :1" maps key 0 to [0, 1].
	    	if (bvMapList==null) {
	    		bvMapList=new ArrayList<Integer>();
	    	}
    		bvMapList.add(sqlBvListIdx);
	    	currentPgqlToSqlBvIdxMap.put(bvIdxInt-1, bvMapList);
	    		
	    	// update index for next iteration
	    	sqlBvListIdx++;
	     }
	    
	    if (ms_log.isDebugEnabled()) {
			ms_log.debug("SQL bind value list: " + sqlBvLists.toString());
			ms_log.debug("Index mapping: " + pgqlToSqlBvIdxMaps.toString());
 		}
	    
	    bvProcessed = true;
	    
		// Now remove the markers from the original query string. After this point,
		// the query can be used as if it had bind variables 
		m.reset();

		// Every marker becomes a plain "?" marker, in the same order as the SQL bind list.
		String processedQuery = m.replaceAll("?");
		
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Returning processed query ["+ processedQuery +"]");
		}
				
		
		return processedQuery;
	} 
	
	public List<Object> getSqlBvList(int idx) {
		return sqlBvLists.get(idx);
	}
	
	public ExpressionType getBindVarType(BindVariable bv) throws PgqlToSqlException {
		ExpressionType bvType;
		// Get the parameter index
		int paramIdx = bv.getParameterIndex();
		// The index should be a valid index to a non-null value in the array
		if (bvTypeArray==null || bvTypeArray.length < paramIdx || paramIdx < 1) {
			throw new PgqlToSqlException("Bind variable "+paramIdx+" has undefined type");
		}
		else if ((bvType = bvTypeArray[paramIdx-1])==null) {
			throw new PgqlToSqlException("Bind variable "+paramIdx+" has undefined type");			
		}
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Returning type ["+ bvType +"] for "+ bv.toString());
		}
		return bvType;		
	}
	
	private void updateBvList(int parameterIndex, Object o) {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("Updating sqlBvList index ["+parameterIndex+"] with value ["+o.toString()+"]");	
		}
		
		// Find out which list the x-th bind variable is in 
		int bvListIdx = bvListIdxs[parameterIndex-1];
		Map<Integer, List<Integer>> currentPgqlToSqlBvIdxMap = pgqlToSqlBvIdxMaps.get(bvListIdx);
		List<Object> currentSqlBvList = sqlBvLists.get(bvListIdx);
	
		// An index that the processed query does not use has no positions to update.
		List<Integer> posList = currentPgqlToSqlBvIdxMap.getOrDefault(parameterIndex-1, new ArrayList<Integer>());
		// remove then add at the same index keeps the list length and order unchanged.
		for (Integer i : posList) {
			int idx = i.intValue();
			currentSqlBvList.remove(idx);
			currentSqlBvList.add(idx, o);
		}		
	}
	
	/**
	 * Grows by 20 slots, or up to the index where that is not enough.
	 */
	private void checkExtendBvArrays(int parameterIndex) {
		// Check if the arrays need to be extended
		if (parameterIndex > bvTypeArray.length) {
			// extend array copying into another array with some extra length
			int newSize = Math.max(parameterIndex, bvTypeArray.length + DEFAULT_BV_EXTENT_SIZE);
			ExpressionType[] newBvTypeArray = new ExpressionType[newSize];
			System.arraycopy(bvTypeArray, 0, newBvTypeArray, 0, bvTypeArray.length);
			bvTypeArray = newBvTypeArray;
			Object[] newBvValues = new Object[newSize];
			System.arraycopy(bvValues, 0, newBvValues, 0, bvValues.length);
			bvValues = newBvValues;	
			int[] newBvListIdx = new int[newSize];
			System.arraycopy(bvListIdxs, 0, newBvListIdx, 0, bvListIdxs.length);
			bvListIdxs = newBvListIdx;
		}		
	}
}
