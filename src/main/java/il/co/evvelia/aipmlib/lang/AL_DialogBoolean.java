/*
 * Shows a modal yes/no question, optionally with a third neutral button, as a DialogFragment and
 * reports the chosen button to a listener along with a caller-chosen id. The showDialog overloads
 * chain down to the eight-argument one, which packs the texts, id and quit flag into the fragment
 * arguments and sets the listener directly on the new instance. onCreateDialog reads those
 * arguments back into fields and builds the AlertDialog, and onCancel turns a back press or
 * outside tap into Reply.Quit when quitting is allowed. onStart right-aligns the text and gives
 * the buttons equal weight once the dialog's views exist.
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
import il.co.evvelia.aipmlib.R;

public class AL_DialogBoolean extends DialogFragment
{
    /**
     * Quit comes only from onCancel, never from a button.
     */
    public enum Reply {Yes ,No, Neutral, Quit};
    String message = null;
    String messageYes;
    String messageNo;
    String messageNeutral;
    /**
     * Echoed back to the listener so one listener can tell several dialogs apart; it is 0 when no
     * id was stored.
     */
    int dialogId = 0;
    boolean allowQuit;

    public interface AL_DialogBooleanListener
    {
        public void dialogConfirmed(int dialogId, Reply option);
    }

    /**
     * Assigned directly by showDialog rather than through the arguments bundle, and every callback
     * checks it for null before use.
     */
    AL_DialogBooleanListener listener = null;

    public AL_DialogBoolean()
    {
    }

    public static void showDialog(int dialogId, String message, AL_DialogBooleanListener listener, boolean allowQuit, boolean beep)
    {
        // Takes the two button labels from the library's string resources through the application
        // context, and adds no neutral button.
        showDialog(dialogId, message, AL_Info.getApplication().getString(R.string.dialogBoolean_yes), AL_Info.getApplication().getString(R.string.dialogBoolean_no), listener, allowQuit, beep);
    }

    public static void showDialog(int dialogId, String message, String messageYes, String messageNo, AL_DialogBooleanListener listener, boolean allowQuit, boolean beep)
    {
        // Passing null as the neutral text is what keeps onCreateDialog from adding a third
        // button.
        showDialog(dialogId, message, messageYes, messageNo, null, listener, allowQuit, beep);
    }

    public static void showDialog(int dialogId, String message, String messageYes, String messageNo, String messageNeutral, AL_DialogBooleanListener listener, boolean allowQuit, boolean beep)
    {
        // The beep happens before the fragment is even created, so it plays whether or not showing
        // succeeds.
        if (beep) AL.beep();
        AL_DialogBoolean dialog = new AL_DialogBoolean();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("messageYes", messageYes);
        args.putString("messageNo", messageNo);
        args.putBoolean("allowQuit", allowQuit);
        args.putString("messageNeutral", messageNeutral);
        args.putInt("dialogId", dialogId);
        dialog.setArguments(args);
        dialog.listener = listener;
        // With quitting disallowed, back presses and outside taps are ignored, so onCancel is not
        // reached and only a button can close the dialog.
        if (!allowQuit)
            dialog.setCancelable(false);
        // The listener doubles as the host, so it must be an AppCompatActivity or this cast throws
        // ClassCastException. The platform fragment manager is used to match the
        // android.app.DialogFragment base.
        dialog.show(((AppCompatActivity)listener).getFragmentManager(), "dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        message = getArguments().getString("message");
        messageYes = getArguments().getString("messageYes");
        messageNo = getArguments().getString("messageNo");
        messageNeutral = getArguments().getString("messageNeutral");
        allowQuit = getArguments().getBoolean("allowQuit");
        // A missing id reads as 0, the same as the field default.
        dialogId = getArguments().getInt("dialogId", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(messageYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (listener != null) listener.dialogConfirmed(dialogId, Reply.Yes);
                    }
                })
                .setNegativeButton(messageNo, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (listener != null) listener.dialogConfirmed(dialogId, Reply.No);
                    }
                });
        // The neutral button exists only when a neutral text was given; alignDialogRTL tests the
        // same field before touching that button.
        if (messageNeutral != null)
        {
            builder.setNeutralButton(messageNeutral, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (listener != null) listener.dialogConfirmed(dialogId, Reply.Neutral);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Without allowQuit nothing is reported and super.onCancel is skipped; with it, the
        // listener hears Quit before the base handling runs.
        if (allowQuit)
        {
            if (listener != null) listener.dialogConfirmed(dialogId, Reply.Quit);
            super.onCancel(dialog);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Done in onStart because the message, title and button views exist only once the
            // dialog is showing; any exception from the layout changes is swallowed, so the dialog
            // still appears with its default alignment.
            alignDialogRTL(getDialog(), AL_Info.getApplication());
        }
        catch (Exception e) {}
    }

    public void alignDialogRTL(Dialog alertDialog, Context context)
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
        // The title's parent row is shrunk to its content and pushed to the right edge; these
        // params are applied to the row only at the end of the method.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent1.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Set weight to equal so that buttons can divide the space equally
        if (messageNeutral != null)
        {
            Button neutralButton = ((AlertDialog)alertDialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParamsNeutral = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
            layoutParamsNeutral.weight = 1f;
            neutralButton.setLayoutParams(layoutParamsNeutral);
        }
        // Each button gets weight 1, so two or three buttons split the bar's width evenly.
        Button positiveButton = ((AlertDialog)alertDialog).getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParamsPositive = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParamsPositive.weight = 1f;
        positiveButton.setLayoutParams(layoutParamsPositive);

        Button negativeButton = ((AlertDialog)alertDialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParamsNegative = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        layoutParamsNegative.weight = 1f;
        negativeButton.setLayoutParams(layoutParamsPositive);

        parent1.setLayoutParams(params);
    }
}
