/*
 * Long-click listener that shows the held ImageButton's content description as a short toast,
 * whichever view was pressed, and consumes the long press.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

class TooltipLongClickListener implements View.OnLongClickListener{
    final ExitSiteActivity activity;
    final ImageButton imageButton;

    TooltipLongClickListener(ExitSiteActivity _activity, ImageButton imageButton) {
        this.activity=_activity;
        this.imageButton = imageButton;
    }

    @Override
    public boolean onLongClick(View view) {
        Toast.makeText(view.getContext(),imageButton.getContentDescription(),Toast.LENGTH_SHORT).show();
        return true;
    }
}
