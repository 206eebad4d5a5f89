/*
 * A text view whose value is edited in a dialog. Tapping it opens an AlertDialog holding an
 * EditTextMultiFiltering prefilled with the stored value, and the positive button writes the
 * edited text back through setValue. The max length, max lines, input type and title are only
 * stored here. The two limits are passed to the dialog's editor when they are above zero, and the
 * title becomes the dialog title.
 */
package il.co.evvelia.aipmlib.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import il.co.evvelia.aipmlib.EditTextMultiFiltering;

public class AL_ComponentEditText extends AppCompatTextView {
    private String mValue;
    private int maxLength;
    private int maxLines;
    private int inputType;
    private String title;
    private Context context;
    private AttributeSet attrs;

    /**
     * Alias of this view, used when the listener is set and when the text is shown.
     */
    private TextView internalTv = this ;


    public AL_ComponentEditText(final Context context) {
        super(context);
        this.context = context;
        this.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        this.init();
    }

    public AL_ComponentEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs = attrs;
        this.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        this.init();
    }

    private void init(){

        internalTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new editor is built on every tap, with this view's AttributeSet, which is null
                // when the one-argument constructor was used.
                final EditTextMultiFiltering editText = new EditTextMultiFiltering(context, attrs);
                if (AL_ComponentEditText.this.getMaxLength()>0)editText.setMaxLength(getMaxLength());
                if (AL_ComponentEditText.this.getMaxLines()>0) editText.setMaxLines(getMaxLines());
                // The editor is prefilled from mValue, not from the displayed text, so text set
                // directly with setText is not what the dialog shows.
                editText.setText(getValue());
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(getTitle())
                        .setMessage("")
                        .setView(editText)
                        .setPositiveButton("שמור", new DialogInterface.OnClickListener() {
                            // Only the positive button saves; the negative button closes the
                            // dialog without changing the value.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setValue(editText.getText().toString());
                            }
                        })
                        .setNegativeButton("ביטול", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).create();
                dialog.show();

            }
        });
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Keeps mValue and the displayed text equal; getValue returns null until this is first called.
     */
    public void setValue(String value) {

        this.mValue = value;
        internalTv.setText(value);

    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Returns the stored limit rather than the view's own; 0, the default, means no limit is
     * passed to the dialog editor.
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Does not call the superclass, so this view's own line limit stays as it was; the value only
     * reaches the dialog editor.
     */
    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public int getInputType() {
        return inputType;
    }

    /**
     * Only stores the value; the view's own input type is left as set by the superclass.
     */
    @Override
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
