/*
 * Integer specialization of AL_Ranges: the base constructor splits the string and calls treatLower
 * and treatUpper here, so every bound is an Integer and negative values such as "-5" are accepted.
 * Static factories build single values, spans, ranges from value sets and a cached empty range.
 * getOverlapIntRng intersects two integer ranges through the base getOverlapRange and
 * getRangeNoOverlaps.
 */
package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.ValidityException;

public class AL_RangesInt extends AL_Ranges {

    private static final long serialVersionUID = 20050112115505L;
    private static AL_RangesInt EMPTY_RANGE;
    
    public AL_RangesInt(String rangeString, String defaultString, boolean allowOverlapps) throws ValidityException {
        super(RANGE_TYPE_INTEGER, rangeString, defaultString, allowOverlapps, null);
    }

    public String getString() {
        return super.getStringValue();
    }
    public String toString() {
        return super.getStringValue();
    }

    public String getOriginalStringValue() {
        return super.getOriginalStringValue();
    }    
    
    /**
     * Any parse failure, such as "5a" or a value beyond int like "3000000000", is rethrown as
     * ValidityException carrying the parser's message.
     */
    protected Comparable treatUpper(String seg, String rng, String str, Object options) throws ValidityException {
        try {
            return Integer.valueOf(seg);
        } catch (Exception e) {
            throw new ValidityException(e.getMessage(), e);
        }
    }

    protected Comparable treatLower(String seg, String rng, String str, Object options) throws ValidityException {
        try {
            return new Integer(seg);
        } catch (Exception e) {
            throw new ValidityException(e.getMessage(), e);
        }
    }

    public boolean includes(Integer value){
        return super.includes(value);
    }


    /**
     * Lazily creates and then reuses one range built from blank strings; it is empty, so it
     * includes every integer.
     */
    public static AL_RangesInt getEmprtRange() {
        if (EMPTY_RANGE == null)
            try {
                EMPTY_RANGE = new AL_RangesInt("", "", false);
            } catch (ValidityException e) {
                AL.logWarning(e.getMessage());
                throw new RuntimeException(e);
            }
        return EMPTY_RANGE;
    }


    /**
     * Doubles are truncated toward zero by intValue before testing: "1-3" includes 3.9, read as 3,
     * and -0.5 becomes 0.
     */
    public boolean toolsIncludesCast(Comparable value) {
        if (value instanceof Double)
            return includes(((Double)value).intValue());
                else
        return super.toolsIncludesCast(value);
    }
    
    public static AL_RangesInt newInstance(int value) {
        try {
            // The value serves as both range and default, so the range holds exactly it; a
            // negative like -5 parses as a single value.
            return new AL_RangesInt(value+"", value+"", false);
        } catch (ValidityException e) {
            AL.logWarning(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public static AL_RangesInt newInstance(int minVal, int maxVal) throws ValidityException{
        // If minVal exceeds maxVal, e.g. 5 and 2, the base constructor throws RuntimeException
        // rather than ValidityException. Negatives give strings like "-5--2", which the base
        // parser reads as -5 through -2.
        String rngStr = minVal+"-"+maxVal;
        return new AL_RangesInt(rngStr, rngStr, false);
    }

    /**
     * Values are joined in iteration order with overlaps disallowed, so two equal values would
     * make the constructor throw; an empty set gives an empty range that includes everything.
     */
    public static AL_RangesInt newInstance(AL_Set<Integer> value) {
        StringBuilder sb = new StringBuilder();
        for (Integer v : value) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(v.toString());
        }
        try {
            return new AL_RangesInt(sb.toString(), "", false);
        } catch (ValidityException e) {
            AL.logWarning(e.getMessage());
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns null when the ranges share no integer. Otherwise the intersection string, which may
     * repeat parts, is parsed with overlaps allowed and then merged: "1-5,7-9" against "4-8" gives
     * "4-5,7-8".
     */
    public AL_RangesInt getOverlapIntRng(AL_RangesInt intRange) throws ValidityException {
        String rg = getOverlapRange(intRange);
        if (rg.isEmpty())
            return null;
        else
            return (AL_RangesInt)new AL_RangesInt(rg, rg, true).getRangeNoOverlaps();
    }


    protected String getFormattedString(String rng, Object options) throws ValidityException {
        return rng;
    }

    public boolean toolsCanUseEqualCond() {
        return true;
    }
}
