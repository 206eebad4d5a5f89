package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Constants;
import il.co.evvelia.aipmlib.ValidityException;

public class AL_RangesText extends AL_Ranges {
    private static final long        serialVersionUID = 1L;
    private static AL_RangesText EMPTY_RANGE;

    public AL_RangesText(String rangeString, String defaultString, boolean allowOverlapps) throws ValidityException {
        super(RANGE_TYPE_STRING, rangeString, defaultString, allowOverlapps, null);
    }

    public String getString() {
        return super.getStringValue();
    }
    
    public String getOriginalStringValue() {
        return super.getOriginalStringValue();
    }
    public String getOriginalDefaultString() {
        return super.getOriginalDefaultString();
    }

    protected Comparable treatUpper(String seg, String rng, String str, Object options) throws ValidityException {
        return seg + '\uffff';
    }

    protected Comparable treatLower(String seg, String rng, String str, Object options) throws ValidityException {
        return seg;
    }

    public boolean includes(String value) {
        return super.includes(value);
    }

    
    public Comparable toolsGetLowerBoundForSql(int index, int charactersCount) {
        return(String) super.toolsGetLowerBound(index);
    }

    public Comparable toolsGetUpperBoundForSql(int index, int charactersCount, int columnLengthInDataBase) {
        String rit = (String) super.toolsGetUpperBound(index);
        if (rit != null && columnLengthInDataBase > 0 && rit.length() <= columnLengthInDataBase) {
            if (rit.charAt(rit.length() - 1) == '\uffff') {
                int len = rit.length();
                StringBuffer sb = new StringBuffer(rit);
                char c = AL_Constants.TOOLS_CHAR_MAX_VALUE_FOR_RDB;
                sb.setCharAt(len - 1, c);
                while (len < columnLengthInDataBase) {
                    sb.append(c);
                    len++;
                }
                rit = sb.toString();
            }
        }
        return rit;
    }

    public String toString() {
        return super.getStringValue();
    }

    /**
     * Lazily creates one shared range from blank strings; being empty, it includes every string.
     */
    public static AL_RangesText getEmptyRange() {
        if (EMPTY_RANGE == null)
            try {
                EMPTY_RANGE = new AL_RangesText("", "", false);
            } catch (Exception e) {
                AL.logWarning(e.getMessage());
                throw new RuntimeException(e);
            }
        return EMPTY_RANGE;
    }

    /**
     * The value is parsed as range syntax, so commas, '-' or '~' split it and a leading "!"
     * negates it; a null or blank value gives an empty range.
     */
    public static AL_RangesText newInstance(String value) {
        try {
            return new AL_RangesText(value, value, false);
        } catch (ValidityException e) {
            AL.logWarning(e.getMessage());
            throw new RuntimeException(e);
        }
    }

 

    protected String getFormattedString(String rng, Object options) throws ValidityException {
        return rng;
    }
}
