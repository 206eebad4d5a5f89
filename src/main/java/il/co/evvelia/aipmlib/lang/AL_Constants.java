/*
 * Fixed codes 1 to 3 for PDF, spreadsheet and text output; the private constructor blocks
 * instances.
 */
package il.co.evvelia.aipmlib.lang;

public class AL_Constants {
    private AL_Constants(){}

    public final static int OUTPUT_TYPE_PDF = 1 ;
    public final static int OUTPUT_TYPE_EXCEL = 2;
    public final static int OUTPUT_TYPE_TEXT = 3;
}
