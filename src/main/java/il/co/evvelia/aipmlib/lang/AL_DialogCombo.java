/*
 * Shows a titled list of option texts as a DialogFragment and reports the id paired with the
 * tapped entry to the hosting activity. showDialog copies the message, the parallel optionIds and
 * optionTexts arrays and the dialog id into both the arguments and the fields, and makes the
 * activity the listener. onCreateDialog rebuilds these from the arguments and the activity. A tap
 * dismisses the dialog and then calls back with the id at the same index, and onStart right-aligns
 * the title.
 */
package il.co.evvelia.aipmlib.lang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Info;

public class AL_DialogCombo extends DialogFragment
{
    String message = null;
    int dialogId = 0;
    boolean allowQuit = false;
    /**
     * Parallel to optionTexts: the entry shown at index i reports optionIds[i], so the id array
     * must be at least as long as the text array. For example, ids {10, 20} with texts {"A", "B"}
     * report 20 when B is tapped.
     */
    int[] optionIds = null;
    String[] optionTexts = null;

    public interface AL_DialogComboListener
    {
        public void dialogComboSelected(int dialogId, int selectedOptionId);
    }

    AL_DialogComboListener listener = null;

    public AL_DialogCombo()
    {
    }

    public static void showDialog(int dialogId, String message, int[] optionIds, String[] optionTexts, AppCompatActivity activity, boolean beep, boolean allowQuit)
    {
        if (beep) AL.beep();
        AL_DialogCombo dialog = new AL_DialogCombo();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putIntArray("optionIds", optionIds);
        args.putStringArray("optionTexts", optionTexts);
        args.putInt("dialogId", dialogId);
        dialog.setArguments(args);
        // The activity must implement AL_DialogComboListener, otherwise this cast throws
        // ClassCastException.
        dialog.listener = (AL_DialogComboListener)activity;
        dialog.message = message;
        dialog.optionIds = optionIds;
        dialog.optionTexts = optionTexts;
        dialog.allowQuit = allowQuit;
        dialog.dialogId = dialogId;
        // Blocking cancel keeps the dialog open until an option is tapped; no onCancel override
        // exists, so cancelling an allowed dialog makes no callback.
        if (!allowQuit)
            dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), "dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Values are read back from the arguments and the listener from the activity, so they
        // survive fragment recreation.
        message = getArguments().getString("message");
        optionIds = getArguments().getIntArray("optionIds");
        optionTexts = getArguments().getStringArray("optionTexts");
        dialogId = getArguments().getInt("dialogId", 0);
        listener = (AL_DialogComboListener)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(this.message)
                .setItems(this.optionTexts, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is dismissed first, so the listener runs after this fragment
                        // has already been asked to close.
                        dismiss();
                        // Listener is not null-checked; it is always the hosting activity.
                        listener.dialogComboSelected(dialogId, optionIds[which]);
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Called only once the dialog is showing, so its views exist; any failure is ignored
            // and the list still displays.
            alignDialogRTL(getDialog(), AL_Info.getApplication());
        }
        catch (Exception e) {}
    }

    /**
     * Static, so it reads nothing from the instance. A view that is not found makes a later call
     * throw, which leaves the remaining steps undone, and onStart swallows the exception.
     */
    public static void alignDialogRTL(Dialog alertDialog, Context context)
    {
        // Get the message TextView and set the alignment to right
        TextView txtMessage = alertDialog.findViewById(android.R.id.message);
        txtMessage.setGravity(Gravity.RIGHT);
        // Get the title with context as android doesn't have any default id for title
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        // Found the titleView
        TextView txtTitle = alertDialog.findViewById(titleId);
        // Set the alignments
        txtTitle.setGravity(Gravity.RIGHT);
        // This is to fix the layout
        LinearLayout parent1 = (LinearLayout) txtTitle.getParent();
        // The title's parent row is set to wrap its content and sit at the right, and these params
        // are applied only on the last line.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent1.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Stretch the neutral button to the full width
        Button neutralButton = ((AlertDialog)alertDialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParamsNeutral = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        layoutParamsNeutral.width = ViewGroup.LayoutParams.MATCH_PARENT;
        neutralButton.setLayoutParams(layoutParamsNeutral);

        parent1.setLayoutParams(params);
    }
}
