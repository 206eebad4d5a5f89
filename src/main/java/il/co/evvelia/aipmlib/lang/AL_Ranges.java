/*
 * Parses a text description of value ranges, such as "1-5,8" or "!a-c", into parallel arrays of
 * lower and upper bounds, then answers membership, containment, intersection and overlap questions
 * over them. The constructor is the only parser. It picks the range or default string and strips a
 * leading "!" negation. It then chooses '-' or '~' as the span delimiter, splits on commas and has
 * subclasses turn each segment into a Comparable through treatLower and treatUpper. Every query
 * reads the bounds arrays, rangesCount and isNot that the constructor fills. Besides the
 * constructor, only getRangeNoOverlaps rewrites them, on the object it gets from
 * AL_Conversions.cloneSerailizable. Sub-ranges are closed intervals, so a value equal to either
 * bound is inside.
 */
package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Conversions;
import il.co.evvelia.aipmlib.NoDataFoundException;
import il.co.evvelia.aipmlib.ValidityException;

import java.io.Serializable;

/**
 * Subclasses fix the element type and supply the segment conversions; bounds of one range must be
 * mutually comparable, since every check ends in compareTo.
 */
public abstract class AL_Ranges implements Serializable, Comparable {
    private static final long         serialVersionUID            = 20050112115502L;
    private static final Class        thisClass                   = AL_Ranges.class;
    /**
     * Only RANGE_TYPE_INTEGER, RANGE_TYPE_DOUBLE and RANGE_TYPE_LONG take the hand-written numeric
     * split in the constructor; every other type goes through getFormattedString and AL_Tokenizer.
     */
    public static final int           RANGE_TYPE_STRING           = 1;
    public static final int           RANGE_TYPE_INTEGER          = 2;
    public static final int           RANGE_TYPE_DOUBLE           = 3;
    public static final int           RANGE_TYPE_HEBREW           = 4;
    public static final int           RANGE_TYPE_DATE             = 5;
    public static final int           RANGE_TYPE_DATE_TIME        = 6;
    public static final int           RANGE_TYPE_LONG             = 7;
    public static final int           RANGE_TYPE_YYYYMM           = 8;
    public static final int           RANGE_TYPE_HHMM             = 9;
    /**
     * The chosen input after "!" and leading '~' removal and getFormattedString, with "!" put back
     * in front when negated; rebuildRangeString replaces it after merging.
     */
    protected String                  stringValue;
    /**
     * Parallel to upperBounds: index t holds sub-range t, both arrays are rangesCount long, and
     * the constructor rejects any index whose lower bound exceeds its upper bound.
     */
    private Comparable[]              lowerBounds;
    private Comparable[]              upperBounds;
    private int                       rangesCount                 = 0;

    /**
     * Smallest lower and largest upper bound over all sub-ranges; left null for negated ranges or
     * ranges with no sub-ranges, which is how getMinVal and getMaxVal detect that there is no
     * data.
     */
    private Comparable                minVal;
    private Comparable                maxVal;

    private boolean                   rangeIsEmpty                = false;
    private boolean                   isNot                       = false;
    private final int                 elementType;
    protected String                  originalRangeString;                ;
    protected String                  originalDefaultString;
    
    /**
     * initRangesWithTilda switches both delim and delimStr to '~' when the string holds a tilde
     * anywhere, so numeric spans like "-7~-3" need not share the minus sign; rebuildRangeString
     * and getOverlapRange write with it too.
     */
    private char                      delim = '-';
    private String delimStr ="-";

    protected AL_Ranges(int elementType, String rangeString, String defaultString, boolean allowOverlaps, Object options) throws ValidityException {
        this.elementType = elementType;
        originalRangeString = rangeString;
        originalDefaultString = defaultString;
        minVal = null;
        maxVal = null;

        String str;
        // A blank rangeString falls back to defaultString, which is used untrimmed; with both
        // missing the range is empty and later includes every value.
        if (rangeString == null || rangeString.trim().equals(""))
            if (defaultString == null)
                str = "";
            else
                str = defaultString;
        else
            str = rangeString.trim();

        // Emptiness is decided before "!" is stripped, so a lone "!" yields a negated range rather
        // than an empty one.
        rangeIsEmpty = str.trim().length() == 0;
        if (!rangeIsEmpty) {
            if (str.length() > 0 && str.startsWith("!")) {
                str = str.substring(1);
                isNot = true;
            } else
                isNot = false;
        }
        // Must run before any splitting, since it sets the delimiter used below; a leading '~' is
        // dropped, so "~5" reads as "5".
        str = initRangesWithTilda(str);
        
        boolean doneTilda = false;
        // Numeric types skip getFormattedString and are split by hand below, so a leading minus is
        // read as a sign and not as the delimiter.
        switch (elementType) {
            case RANGE_TYPE_INTEGER:
            case RANGE_TYPE_DOUBLE:
            case RANGE_TYPE_LONG:
                doneTilda = true;
                break;
            default:
                str = getFormattedString(str, options);
        }
        stringValue = isNot ? "!" + str : str;
        AL_Tokenizer tok = new AL_Tokenizer(str, ',', '\\');
        rangesCount = tok.countAllTokens();
        lowerBounds = new Comparable[rangesCount];
        upperBounds = new Comparable[rangesCount];
        for (int t = 0; t < rangesCount; t++) {
            String rng = tok.getToken(t, false);
            if (doneTilda) {
                rng = rng.trim();
                boolean err = false;
                // a token without a separating delimiter (e.g. "5" or "-5") is a single value
                String lwr = rng;
                String upr = rng;
                // rel marks the delimiter between the bounds. A delimiter at index 0 is a sign, so
                // the search restarts at index 1: "-5" finds none and stays a single value,
                // "-7--3" finds one at index 2 and takes "-7" as lower, and "--3" is an error.
                int rel = rng.indexOf(delimStr);
                String rngNoTilda = rng;
                if (rel != -1) {
                    if (rel == 0) {
                        rel = rng.indexOf(delimStr, 1);
                        if (rel > 0) {
                            if (rel == 1)
                                err = true;
                            else
                                lwr = rng.substring(0, rel);
                        }
                    } else
                        lwr = rng.substring(0, rel);
                }

                // The upper part may start with one sign. In "3--7", rel moves to 2 and ind equals
                // rel; no further delimiter follows, so upr is "-7", which the order check then
                // rejects because 3 > -7. Any other later delimiter, as in "1-2-3", is an error.
                if (rel >= 0) {
                    rel++;
                    int ind;
                    ind = rng.indexOf(delimStr, rel);
                    if (ind == -1)
                        upr = rng.substring(rel);
                    else if (ind == rel) {
                        ind++;
                        if (rng.indexOf(delimStr, ind) < 0)
                            upr = rng.substring(rel);
                        else
                            err = true;
                    } else
                        err = true;
                }
                // Syntax and order errors throw RuntimeException; the declared ValidityException
                // only comes from treatLower and treatUpper.
                if (err) {
                    AL.logWarning("תחום " + rngNoTilda + "אינו תקין");
                    throw new RuntimeException("range is not valid: " + rngNoTilda);
                }
                // options is passed as null on this path, so numeric conversions never receive it.
                lowerBounds[t] = treatLower(adjustSegment(lwr), rng, rangeString, null);
                upperBounds[t] = treatUpper(adjustSegment(upr), rng, rangeString, null);
            }
            else {
                // Non-numeric segments are split on delim with '\\' given as the tokenizer's
                // escape character; one token is a single value, two are a span, anything else is
                // rejected.
                AL_Tokenizer wtok = new AL_Tokenizer(rng, delim, '\\');

                int n = wtok.countAllTokens();
                if (n < 1 || n > 2) {
                    AL.logWarning("תחום " + rng + "אינו תקין");
                    throw new RuntimeException("range is not valid: " + rng);
                }
                lowerBounds[t] = treatLower(adjustSegment(wtok.getToken(0, true)), rng, rangeString, options);
                if (n == 1)
                    upperBounds[t] = treatUpper(adjustSegment(wtok.getToken(0, true)), rng, rangeString, options);
                else
                    upperBounds[t] = treatUpper(adjustSegment(wtok.getToken(1, true)), rng, rangeString, options);
            }
            
            // Applies to both paths: "7-3" is rejected rather than swapped.
            if (compare(lowerBounds[t], upperBounds[t]) > 0) {
                AL.logWarning("תחום " + rng + "אינו תקין");
                throw new RuntimeException("range is not valid: " + rng);
            }

            // Only plain ranges track an extent, since a negated range holds values beyond every
            // bound.
            if (!isNot) {
                if (minVal == null) {
                    minVal = lowerBounds[t];
                    maxVal = upperBounds[t];
                } else {
                    if (compare(minVal, lowerBounds[t]) > 0)
                        minVal = lowerBounds[t];
                    if (compare(maxVal, upperBounds[t]) < 0)
                        maxVal = upperBounds[t];
                }
            }
        }
        // Closed-interval test on every pair: "1-5,5-8" overlaps because both hold 5, while
        // "1-4,5-8" does not; getOverlapSubRange uses the same test.
        if (!allowOverlaps) {
            for (int i1 = 0; i1 < rangesCount - 1; i1++) {
                for (int i2 = i1 + 1; i2 < rangesCount; i2++) {
                    if (this.compare(upperBounds[i2], lowerBounds[i1]) >= 0 && this.compare(lowerBounds[i2], upperBounds[i1]) <= 0) {
                        AL.logWarning("יש ערכים חופפים בתחום");
                        throw new RuntimeException("there are overlap values in the rng");
                    }
                }// for inner
            }// for outer
        }
    }


    /**
     * Sets the instance delimiter as a side effect, so it must precede any splitting; only a
     * leading '~' is removed, e.g. "~1~5" becomes "1~5" with '~' as delimiter.
     */
    private String initRangesWithTilda(String rangeString) {
      if (rangeString.contains("~")) {
          delim = '~';
          delimStr ="~";
      }
        if (rangeString.length() > 0 && rangeString.charAt(0) == '~')
            rangeString = rangeString.substring(1);
        return rangeString;
    }

    /**
     * Text segments keep their spaces because they are part of the compared string; other segments
     * are trimmed before conversion.
     */
    private String adjustSegment(String value) {
        if (value == null)
            return null;
        if (this instanceof AL_RangesText)
            return value;
        return value.trim();
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getOriginalStringValue() {
        return originalRangeString;
    }

    public String getOriginalDefaultString() {
        return originalDefaultString;
    }
    
    public int getElementType() {
        return elementType;
    }

    /**
     * An empty range is treated by includes and toolsIntersects as covering every value.
     */
    public boolean isEmpty() {
        return rangeIsEmpty || rangesCount == 0 && !isNot;
    }

    public int getRangeCount() {
        return rangesCount;
    }

    public Comparable getLowerBound(int index) {
        return lowerBounds[index];
    }

    public Comparable toolsGetLowerBound(int index) {
        return lowerBounds[index];
    }

    /**
     * Base versions ignore the width arguments and return the stored bounds; AL_RangesText
     * overrides both.
     */
    public Comparable toolsGetLowerBoundForSql(int index, int charactersWidth) {
        return toolsGetLowerBound(index);
    }

    public Comparable toolsGetUpperBound(int index) {
        return upperBounds[index];
    }

    public Comparable toolsGetUpperBoundForSql(int index, int hebrewWidth, int maxChars) {
        return toolsGetUpperBound(index);
    }

    /**
     * Example: for "1-5,8", the values 5 and 8 are included and 6 is not; for "!1-5,8" the answers
     * flip.
     */
    protected boolean includes(Comparable value) {
        if (isEmpty())
            return true;
        for (int i = 0; i < rangesCount; i++) {
            if (compare(value, lowerBounds[i]) >= 0 && compare(value, upperBounds[i]) <= 0)
                return !isNot;
        }
        return isNot;
    }


    /**
     * A null first argument throws NullPointerException here. isSubRange, toolsIntersects, min and
     * max call compareTo directly, so overriding this does not change them.
     */
    protected int compare(Comparable c, Comparable d) {
        return c.compareTo(d);

    }

    /**
     * XOR of all bound hash codes; for Integer bounds "3-7" gives 3 ^ 7 = 4. Since equals keeps
     * Object identity, equal objects always share a hash.
     */
    public int hashCode() {
        int hc = 0;
        for (int r = 0; r < rangesCount; r++) {
            Comparable c = lowerBounds[r];
            if (c != null)
                hc = hc ^ c.hashCode();
            Comparable d = upperBounds[r];
            if (d != null)
                hc = hc ^ d.hashCode();
        }
        return hc;
    }

    /**
     * Identity equality: two ranges parsed from the same string are not equal, although compareTo
     * returns 0 for them.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * @param superRange
     * @return true if this instance covers every sub-range of superRange.
     */
    public boolean isSubRange(AL_Ranges superRange) {
        if (superRange == null)
            return false;
        if (isEmpty()) {
            return true;
        }
        if (superRange.isEmpty())
            return false;
        // A negated argument reaches past any bound, so only a negated range covers it.
        if (superRange.isNot && !isNot)
            return false;
        // A negated range covers a plain argument when none of the argument's sub-ranges meets one
        // that this range excludes.
        if (isNot && !superRange.isNot) {
            // Example: this "!3-4" covers "1-2,5-9" but not "1-3", which touches the excluded 3.
            for (int row = 0; row < superRange.getRangeCount(); row++)
                for (int notRow = 0; notRow < getRangeCount(); notRow++)
                    if (toolsGetLowerBound(notRow).compareTo(superRange.toolsGetUpperBound(row)) <= 0 &&
                            toolsGetUpperBound(notRow).compareTo(superRange.toolsGetLowerBound(row)) >= 0)
                        return false;
            return true;
        }
        // Both plain: the argument's sub-ranges are the inner ones. Both negated: this range covers
        // the argument when each sub-range it excludes fits inside one that the argument excludes.
        AL_Ranges inner = isNot ? this : superRange;
        AL_Ranges outer = isNot ? superRange : this;
        // Example, both plain: this "1-10" covers "2-3,5-6", but this "1-5,6-10" does not cover
        // "4-7", since no single sub-range holds 4 through 7.
        for (int row = 0; row < inner.getRangeCount(); row++) {
            Comparable lb = inner.toolsGetLowerBound(row);
            Comparable ub = inner.toolsGetUpperBound(row);
            boolean isCovered = false;
            for (int superRow = 0; superRow < outer.getRangeCount(); superRow++) {
                Comparable slb = outer.toolsGetLowerBound(superRow);
                Comparable sub = outer.toolsGetUpperBound(superRow);
                // Each inner sub-range must fit inside a single outer sub-range; being covered only
                // by a union of several sub-ranges does not count.
                if (slb.compareTo(lb) <= 0 && sub.compareTo(ub) >= 0) {
                    isCovered = true;
                    break;
                }
            }
            if (!isCovered)
                return false;
        }
        return true;
    }


    /**
     * @return the isNot
     */
    public boolean getIsNot() {
        return this.isNot;
    }

    /**
     * Throws for empty or negated ranges, since minVal is only set from plain sub-ranges.
     */
    public Comparable getMinVal() throws NoDataFoundException {
        if (minVal == null)
            throw new NoDataFoundException("there is no data in rng");
        return minVal;
    }

    public Comparable getMaxVal() throws NoDataFoundException {
        if (maxVal == null)
            throw new NoDataFoundException("there is no data in rng");
        return maxVal;
    }


    @Override
    public int compareTo(Object o) {
        // Ordering is by the normalized text, not by value: "10" sorts before "9", and a null
        // string sorts first. A non-AL_Ranges argument throws ClassCastException.
        AL_Ranges other = (AL_Ranges)o;
        if (other.getStringValue() == null && this.getStringValue() == null)
            return 0;
        if (other.getStringValue() == null)
            return 1;
        if (this.getStringValue() == null)
            return -1;
        return this.getStringValue().compareTo(other.getStringValue());
    }


    /**
     * A range argument is tested for containment in this range through isSubRange; any other value
     * goes through includes.
     */
    public boolean toolsIncludesCast(Comparable value) {
        if (value instanceof AL_Ranges)
            return isSubRange((AL_Ranges)value);
        else
            return includes(value);
    }
    
    public boolean isSubRangesOverlap() {
        return getOverlapSubRange() != null;
    }


    /**
     * Returns the first overlapping pair {i1, i2} with i1 < i2 in scan order, or null;
     * getRangeNoOverlaps merges pairs in that order.
     */
    private int[] getOverlapSubRange() {
        int[] indices=null;
        overlapsLoop: for (int i1 = 0; i1 < rangesCount - 1; i1++)
            for (int i2 = i1 + 1; i2 < rangesCount; i2++) {
                if (this.compare(upperBounds[i2], lowerBounds[i1]) >= 0 && this.compare(lowerBounds[i2], upperBounds[i1]) <= 0) {
                    indices = new int[] {i1, i2};
                    break overlapsLoop;
                }
            }
        return indices;
    }

    /**
     * Single-value sub-ranges are written once, others as lower, delimStr, upper, using each
     * bound's toString: bounds 1 and 8 give "1-8", bounds 10 and 10 give "10".
     */
    private void rebuildRangeString() {
        StringBuffer sb = new StringBuffer();
        if (this.isNot)
            sb.append('!');
        for (int i = 0; i < rangesCount; i++) {
            if (i > 0)
                sb.append(',');
            if (lowerBounds[i].equals(upperBounds[i]))
                sb.append(lowerBounds[i]);
            else
                sb.append(lowerBounds[i] + delimStr + upperBounds[i]);
        }
        stringValue = sb.toString();
    }
    
    /**
     * Merges one overlapping pair per pass on rng until none remain. Example: "1-5,3-8,10" merges
     * indices 0 and 1 into 1-8 at index 0, drops index 1 and yields "1-8,10". Touching but
     * disjoint spans like "1-3,4-6" stay separate.
     */
    public AL_Ranges getRangeNoOverlaps() {
        AL_Ranges rng = AL_Conversions.cloneSerailizable(this);
        
        int[] indices;
        while ((indices = rng.getOverlapSubRange()) != null) {
            Comparable minLower = min(rng.lowerBounds[indices[0]], rng.lowerBounds[indices[1]]);
            Comparable maxUper = max(rng.upperBounds[indices[0]], rng.upperBounds[indices[1]]);

            Comparable[] newRit = new Comparable[rng.rangesCount - 1];
            Comparable[] newRst = new Comparable[rng.rangesCount - 1];
            int ind = 0;
            // Copies every sub-range except indices[1]; the merged span takes the slot of
            // indices[0], so the rest keep their relative order. newRit collects upper bounds and
            // newRst lower bounds.
            for (int i = 0; i < rng.rangesCount; i++) {
                if (i != indices[1]) {
                    if (i == indices[0]) {
                        newRit[ind] = maxUper;
                        newRst[ind] = minLower;
                    } else {
                        newRit[ind] = rng.upperBounds[i];
                        newRst[ind] = rng.lowerBounds[i];
                    }
                    ind++;
                }
            }
            rng.upperBounds = newRit;
            rng.lowerBounds = newRst;
            rng.rangesCount--;
            rng.rebuildRangeString();
        }
        // Runs even when nothing merged, so the string is always rebuilt from the bounds; "1 - 5"
        // comes back as "1-5".
        rng.rebuildRangeString();
        return rng;
    }


    private Comparable max(Comparable val1, Comparable val2) {
        Comparable max;
        if (val1.compareTo(val2) > 0)
            max = val1;
        else
            max = val2;
        return max;
    }


    private Comparable min(Comparable val1, Comparable val2) {
        Comparable min;
        if (val1.compareTo(val2) <  0)
            min = val1;
        else
            min = val2;
        return min;
    }


    /**
     * Builds a comma list of the common part of each pair of sub-ranges, with rngo's sub-ranges in
     * the outer loop. Entries may repeat or overlap and are not merged here, and neither range's
     * negation is read. Example: this "1-5,7-9" with rngo "4-8" gives "4-5,7-8".
     */
    protected String getOverlapRange(AL_Ranges rngo) {
        String rngs = "";
        for (int i = 0; i < rngo.getRangeCount(); i++) {
            Comparable lwro = rngo.toolsGetLowerBound(i);
            Comparable uppo = rngo.toolsGetUpperBound(i);
            for (int j = 0; j < getRangeCount(); j++) {
                Comparable lwr = toolsGetLowerBound(j);
                Comparable upp = toolsGetUpperBound(j);
                // Here this sub-range starts inside the other. The common part runs from lwr to
                // the smaller upper bound and is written as one value when it shrinks to a point:
                // 3-5 against 1-3 gives "3".
                if (compare(lwr, lwro) >= 0 && compare(lwr, uppo) <= 0) {
                    if (compare(upp, uppo) <= 0 && lwr.equals(upp) || compare(upp, uppo) > 0 && lwr.equals(uppo))
                        rngs = rngs == "" ? lwr + "" : rngs + "," + lwr;
                    else if (compare(upp, uppo) <= 0)
                        rngs = rngs == "" ? rngs + lwr + "" + delim + "" + upp : rngs + "," + lwr + "" + delim + "" + upp;
                    else
                        rngs = rngs == "" ? rngs + lwr + "" + delim + "" + uppo : rngs + "," + lwr + "" + delim + "" + uppo;

                } else if ((compare(lwro, lwr) >= 0) && compare(lwro, upp) <= 0) {
                    // Here the other sub-range starts inside this one. The common part runs from
                    // lwro to the smaller upper bound and is again collapsed to one value when it
                    // is a point.
                    if (compare(uppo, upp) <= 0 && lwro.equals(uppo) || compare(uppo, upp) > 0 && lwro.equals(upp))
                        rngs = rngs == "" ? lwro + "" : rngs + "," + lwro;
                    else if (compare(uppo, upp) <= 0)
                        rngs = rngs == "" ? rngs + lwro + "" + delim + "" + uppo: rngs + "," + lwro + "" + delim + "" + uppo;

                    else
                        rngs = rngs == "" ? rngs + lwro + "" + delim + "" + upp : rngs + "," + lwro + "" +delim + "" + upp;

                }
            }
        }
        return rngs;
    }


    protected boolean toolsIntersects(AL_Ranges other) {

        // Requires the same concrete class, so bounds of different types are never passed to
        // compareTo.
        if (!other.getClass().equals(this.getClass())) {
            AL.logWarning("Cannot compare ranges of different types");
            throw new RuntimeException("Cannot compare ranges of different types");
        }

        // An empty range stands for every value and so meets anything.
        if (isEmpty() || other.isEmpty()) {
            return true;
        }

        // A negated range holds every value outside its sub-ranges: two negated ranges always share
        // some, and a negated range meets a plain one unless each sub-range of the plain one lies
        // inside a single one of its own.
        if (isNot || other.isNot) {
            if (isNot && other.isNot)
                return true;
            AL_Ranges plain = isNot ? other : this;
            AL_Ranges negated = isNot ? this : other;
            // Example: "!1-10" does not meet "2-4", which lies wholly inside an excluded span, but
            // it meets "8-12", because 11 lies outside that span.
            for (int i = 0; i < plain.rangesCount; i++) {
                boolean isExcluded = false;
                for (int j = 0; j < negated.rangesCount; j++)
                    isExcluded |= negated.toolsGetLowerBound(j).compareTo(plain.toolsGetLowerBound(i)) <= 0 &&
                            negated.toolsGetUpperBound(j).compareTo(plain.toolsGetUpperBound(i)) >= 0;
                if (!isExcluded)
                    return true;
            }
            return false;
        }

        // Plain ranges meet when any two closed sub-ranges share a point: "1-3" and "3-5" share 3,
        // while "1-3" and "4-5" share nothing.
        for (int i = 0; i < rangesCount; i++) {
            Comparable lb = toolsGetLowerBound(i);
            Comparable ub = toolsGetUpperBound(i);

            for (int j = 0; j < other.rangesCount; j++) {
                Comparable ol = other.toolsGetLowerBound(j);
                Comparable ou = other.toolsGetUpperBound(j);

                if (lb.compareTo(ou) <= 0 && ub.compareTo(ol) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Converts one segment into a bound: seg is the adjusted segment, rng the comma token it came
     * from and str the caller's original rangeString; a ValidityException here propagates out of
     * the constructor.
     */
    protected abstract Comparable treatLower(String seg, String rng, String str, Object options) throws ValidityException;

    protected abstract Comparable treatUpper(String seg, String rng, String str, Object options) throws ValidityException;


    /**
     * Applied to the whole string after "!" and a leading '~' are removed and before comma
     * splitting, for every type except integer, double and long.
     */
    protected abstract String getFormattedString(String rng, Object options) throws ValidityException;


    /**
     * The base answer is false; AL_RangesInt overrides it with true.
     */
    public boolean toolsCanUseEqualCond() {
        return false;
    }


}
