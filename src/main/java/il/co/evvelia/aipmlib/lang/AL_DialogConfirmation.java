/*
 * Shows a message with a single OK button as a DialogFragment and, when a listener was supplied,
 * reports the press with a caller-chosen id. The first showConfirmationDialog overload uses the
 * activity only as host and sets no listener, so it is a plain notice; the second makes the
 * listener the host as well. onCreateDialog builds the dialog from the arguments, and onStart
 * right-aligns the text and widens the OK button once the views exist.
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

public class AL_DialogConfirmation extends DialogFragment
{
    String message = null;
    int dialogId = 0;

    public interface AL_DialogConfirmationListener
    {
        public void dialogConfirmed(int dialogId);
    }

    AL_DialogConfirmationListener listener = null;

    public AL_DialogConfirmation()
    {
    }

    public static void showConfirmationDialog(String message, AppCompatActivity activity, boolean beep)
    {
        if (beep) AL.beep();
        AL_DialogConfirmation dialog = new AL_DialogConfirmation();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        // No dialogId is stored here either, so onCreateDialog reads the default 0 and pressing OK
        // calls nothing.
        dialog.listener = null;
        // The dialog stays cancelable, and cancelling it reports nothing to any listener.
        dialog.show(activity.getFragmentManager(), "dialog");
    }

    public static void showConfirmationDialog(int dialogId, String message, AL_DialogConfirmationListener listener, boolean beep)
    {
        if (beep) AL.beep();
        AL_DialogConfirmation dialog = new AL_DialogConfirmation();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("dialogId", dialogId);
        dialog.setArguments(args);
        dialog.listener = listener;
        // The listener must also be an AppCompatActivity, because it supplies the fragment
        // manager.
        dialog.show(((AppCompatActivity)listener).getFragmentManager(), "dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        message = getArguments().getString("message");
        // This is 0 when the overload without a listener was used.
        dialogId = getArguments().getInt("dialogId", 0);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.dialogConfirmation_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (listener != null) listener.dialogConfirmed(dialogId);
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
            // Deferred to onStart because the dialog's views exist only once it is showing; any
            // failure is ignored and the default layout stays.
            alignDialogRTL(getDialog(), AL_Info.getApplication());
        }
        catch (Exception e) {}
    }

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
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent1.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Stretch the neutral button to the full width
        Button neutralButton = ((AlertDialog)alertDialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParamsNeutral = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        // MATCH_PARENT lets the single OK button fill the width of the button bar.
        layoutParamsNeutral.width = ViewGroup.LayoutParams.MATCH_PARENT;
        neutralButton.setLayoutParams(layoutParamsNeutral);
        parent1.setLayoutParams(params);
    }
}
