/*
 * Holds shared sentinel ids, placeholder display names, intent extra keys and a character bound;
 * the private constructor blocks instantiation.
 */
package il.co.evvelia.aipmlib;

public class AL_Constants {
    private AL_Constants() {
    }

    public static final int NOT_SELECTED_YET_ID = -1;
    public static final String NOT_SELECTED_YET_NAME = "---";
    public static final int COMBO_NOT_SELECTED_ID = -99;
    /**
     * String form of COMBO_NOT_SELECTED_ID; the two are kept equal by hand.
     */
    public static final String COMBO_NOT_SELECTED_ID_STR = "-99";
    public static final String COMBO_NOT_SELECTED_NAME = "   ---   ";
    public static final String EXTRA_FOR_FINDER = "extra_for_finder";
    public static final String EXTRA_FOR_FINDER_RETURN = "extra_for_finder_return";
    public static final int EXTRA_FOR_FINDER_RETURN_ID = 99;
    public static final char TOOLS_CHAR_MAX_VALUE_FOR_RDB = '\u05ea';

    }
