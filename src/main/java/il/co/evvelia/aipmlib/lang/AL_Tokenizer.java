package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.ValidityException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * StringTokenizer class from the standard Java library does not allow
 * differentiation between an empty string and non-existent string.
 * For this reason, StringTokenizer cannot be used when parsing CSV strings.
 * In addition, this class supports an optional escape character, so that
 * escaped delimiters do not count as token boundaries.
 */
public class AL_Tokenizer {
	/**
	 * Sentinel meaning "no escape character"; a string holding this char still matches it as an
	 * escape.
	 */
	private static final char NULL_CHAR = '\uffff';
	private String[] tokens = null;
	private int totTokens = 0;
	private char escapeChar = NULL_CHAR;

	/**
	 * 
	 *  constructor for AL_Tokenizer
	 *  
	 * @param str the string to be tokenized
	 * @param delimiter the delimitier
	 * @param argEscapeChar escape character for the tokenizer - allows delimiter charqcter as part of the deliminated token
	 */
	public AL_Tokenizer(String str, char delimiter, char argEscapeChar)
	{
		escapeChar = argEscapeChar;
		// intializing tokens array
		tokens = new String[str.length()];
    	final int len = str.length();
    	final char[] ary = str.toCharArray();
    	int ii;
    	int lastTokenPos = 0;
    	for (ii=0; ii<len; ii++)
    	{
    		final char cc = ary[ii];
    		// An escape char skips the following char, so an escaped delimiter stays inside the
    		// token; an escape in the last position is kept as a plain char.
    		if ((cc == argEscapeChar) && (ii < len-1)) {
    			ii++; // skip next char
    		} else {
    			if (cc == delimiter) {
    				// Adjacent delimiters give an empty token, which is how empty fields differ
    				// from missing ones: "a,,b" gives "a", "", "b".
    				String currToken = str.substring(lastTokenPos, ii);
    				tokens[totTokens] = currToken;
    				totTokens++;
    				lastTokenPos = ii+1;
    			}
    		}
    	}
    	// A trailing delimiter gives no empty last token, and an empty input gives zero tokens.
    	if (ii > lastTokenPos) {
		    // text after the last delimiter forms the final token
    		String currToken = str.substring(lastTokenPos, ii);
    		tokens[totTokens] = currToken;
    		totTokens++;			
    	}
	}
	
	public AL_Tokenizer(String str, char delimiter)
	{
		this(str, delimiter, NULL_CHAR);
	}


	
	public int countAllTokens()
	{
		return totTokens;
	}

	public String[] getAllTokens() throws ValidityException {
		String[] retArray = new String[totTokens];
		for (int ii=0; ii<totTokens; ii++) {
			retArray[ii] = getToken(ii, true);
		}
		return retArray;
	}
	
	public String getToken(int tokenNum, boolean bConvert) throws ValidityException
	{
		// Indexes beyond the count return null; a negative index is not checked.
		if (tokenNum >= totTokens) {
			return null;
		}
		String retString;
		
		// With bConvert, each escape char is dropped and the char after it is kept literally; for
		// example, with escape '\\', "a\\,b" becomes "a,b".
		if ((escapeChar != NULL_CHAR) && bConvert) {
		    int strPos = tokens[tokenNum].indexOf(escapeChar);
		    if (strPos != -1) {
		    	final char currString[] = tokens[tokenNum].toCharArray();
		    	StringBuffer sb = new StringBuffer(currString.length);
		    	for (int ii=0; ii<currString.length; ii++) {
		    		char currChar = currString[ii];
		    		if (currChar != escapeChar) {
		    			try {
		    				sb.append(currChar);
		    			} catch (Exception e) {
		    				throw new ValidityException("RuntimeException in append", e);
		    			}
		    		} else {
		    			if (ii < (currString.length - 1)) {
		    				try {
			    				sb.append(currString[ii+1]);
		    				} catch (Exception e)  {
		    					throw new ValidityException("RuntimeException in append", e);
		    				}
		    				ii++;
		    			} else
		    				try {
								sb.append(currChar);
							} catch (Exception e)	 {
								throw new ValidityException("RuntimeException in append", e);
							}
		    		}
		    	}
				retString = sb.toString();
		    } else {
		    	retString = tokens[tokenNum];
		    }
		} else {
			retString = tokens[tokenNum];
		}
		return retString;
	}
	
    private static String convertAlfaTimeToDateTime(String alfaTime) {
    	String resp = alfaTime;
    	resp = resp.substring(0,resp.indexOf('.'));
    	resp = resp.replaceAll("-", ".");
    	resp = resp.replaceAll("JAN", "1");
    	resp = resp.replaceAll("FEB", "2");
    	resp = resp.replaceAll("MAR", "3");
    	resp = resp.replaceAll("APR", "4");
    	resp = resp.replaceAll("MAY", "5");
    	resp = resp.replaceAll("JUN", "6");
    	resp = resp.replaceAll("JUL", "7");
    	resp = resp.replaceAll("AUG", "8");
    	resp = resp.replaceAll("SEP", "9");
    	resp = resp.replaceAll("OCT", "10");
    	resp = resp.replaceAll("NOV", "11");
    	resp = resp.replaceAll("DEC", "12");
    	
    	return resp;
    }
	
	private static String[] splitString(String str, char separator, char escapeChar) throws ValidityException 
	{
		String[] retArray = null;
		if (str == null) {
			return retArray;
		}
    	AL_Tokenizer tk2 = new AL_Tokenizer(str ,separator, escapeChar);
    	Vector<String> retVec = new Vector<String>();
    	int nTokens2 = tk2.countAllTokens();
    	for (int ii=0; ii<nTokens2; ii++) {
    		// Tokens are returned raw, with their escape chars left in.
    		String currToken = tk2.getToken(ii, false);
    		retVec.add(currToken);
    	}
    	retArray = retVec.toArray(new String[0]);
		return retArray;
	}	

	public static String[] splitString(String str, char separator) throws ValidityException 
	{
		return splitString(str, separator, NULL_CHAR);
	}
	
	/**
	 * Joins the elements of the actionTypes array with the specified separator
	 * @param actionTypes
	 * @param separator
	 */
	public static String unsplitArray(String[] actionTypes, char separator) 
	{
		String retString = null;
		if (actionTypes == null) {
			return retString;
		}
		// Every element is followed by the separator and the last one is then removed; for
		// example, {"a","b"} with ',' gives "a,b" and an empty array gives "".
		int arrLen = actionTypes.length;
	    retString = "";
		for (int ii=0; ii<arrLen; ii++) {
	    	retString += actionTypes[ii] +separator;
	    }
		if (retString.length() > 0) {
		    retString = retString.substring(0, retString.length()-1);
		}
		return retString;
	}
	
	/**
	 * Splits a string using StringTokenizer rather than the regular expressions of String.split
	 * @param str
	 * @param aaFileDelimiters
	 */
	public static String[] splitWithST(String str, String aaFileDelimiters)
	{
		 Vector<String> parsedVector = new Vector<String>();
		
	    // StringTokenizer treats every char of aaFileDelimiters as a delimiter and skips empty
	    // tokens, unlike the constructor above.
	    StringTokenizer st = new StringTokenizer(str, aaFileDelimiters);
	    
	    while (st.hasMoreTokens()) {
	    	String currToken = st.nextToken();
	    	parsedVector.add(currToken);
	    }
	    
	    String[] retArray = parsedVector.toArray(new String[0]);
		return retArray;
	}

	
}
