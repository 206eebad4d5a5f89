/*
 * An EditText whose maximum length can be changed at runtime without dropping the other input
 * filters it already has. setMaxLength swaps out an existing LengthFilter in place, or appends a
 * new one when there is none.
 */
package il.co.evvelia.aipmlib;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextMultiFiltering extends AppCompatEditText {

    public EditTextMultiFiltering(Context context) {
        super(context);
    }

    public EditTextMultiFiltering(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMultiFiltering(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: with filters [A, LengthFilter(5), B] and digits 10, the result is [A,
     * LengthFilter(10), B]. With [A, B], the result is [A, B, LengthFilter(10)]. Only the first
     * LengthFilter found is replaced, and the method then returns.
     */
    public void setMaxLength(int digits) {
        InputFilter.LengthFilter af = new InputFilter.LengthFilter(digits);

        InputFilter [] currentFilters = getFilters();

        if (currentFilters != null)
        {
            for (int i = 0; i < currentFilters.length; i++) {
                if (currentFilters[i] instanceof InputFilter.LengthFilter) {
                    currentFilters[i] = af;
                    this.setFilters(currentFilters);
                    return;
                }
            }

            // if we get here it means no previous length filter was found so we create a larger array with the new filter on the end.

            InputFilter [] newFilters = new InputFilter[currentFilters.length + 1];

            System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);

            newFilters[newFilters.length - 1] = af;

            this.setFilters(newFilters);
        }else{
            // A null filter array becomes a one-element array holding only the new length filter.
            this.setFilters(new InputFilter[]{af});
        }
    }

}
