package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowToast;

/** Steps of the containers, reclamation, contractor, rule 168 and site-confirmation job tests. */
final class ContSteps {
    private ContSteps() {}

    /** The main screen of a driver who has started the route (today's offline copy has arrived). */
    static MainActivity onRoute(String driverId) {
        MainActivity m = AppTestBase.mainScreen(driverId, Utils.PROD_TYPE_AMNIR);
        m.startRoute(null);
        // The route has started once today's offline copy is stored.
        AppTestBase.waitFor("today's points", () -> Utils.getDataForOffline(m) != null);
        return m;
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** What SignatureActivity hands back after a signature. */
    static Intent signed(String name, String number) {
        // The signature bytes are a real JPEG, so the code that reads them can decode it.
        return new Intent().putExtra(SignatureActivity.EXTRA_RESULT, jpeg())
                .putExtra(SignatureActivity.EXTRA_SIGNER_NAME, name).putExtra(SignatureActivity.EXTRA_SIGNER_NUMBER, number);
    }

    /** What the system keeps of an intent or a saved state while the app's process is gone. */
    static <T extends Parcelable> T parcelled(T kept, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        kept.writeToParcel(p, 0);
        // The Parcel is rewound to the start before reading back what was written.
        p.setDataPosition(0);
        T back = creator.createFromParcel(p);
        p.recycle();
        return back;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
