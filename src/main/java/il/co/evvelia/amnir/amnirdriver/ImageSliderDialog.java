/*
 * Dialog that pages through images given as encoded byte arrays in a ViewPager, one page per
 * array. onCreate sets the adapter and sets the pager's height to the height in pixels of the
 * tallest image that decodes. The adapter decodes each page's bitmap again whenever that page is
 * created, and removes the page's view when the pager discards it.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ImageSliderDialog extends Dialog {

    private Context mContext;
    private ArrayList<byte[]> mImages;

    public ImageSliderDialog(@NonNull Context context, ArrayList<byte[]> images) {
        super(context);
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_slider);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImageSliderAdapter());
        // size the pager to the tallest image
        int maxHeight=0;
        // Each image is fully decoded only to read its height and then recycled; undecodable bytes
        // give a null bitmap and are passed over.
        for(byte[] image: mImages){
             Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            if(bmp == null) continue;
            int h = bmp.getHeight();
            if(h>maxHeight) maxHeight = h;
            bmp.recycle();
        }
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // If no image decodes, or the list is empty, the height stays 0.
        params.height = maxHeight;
        viewPager.setLayoutParams(params);

    }

    /**
     * Pages are plain views; each view is also the key object the pager tracks it by.
     */
    private class ImageSliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_image_slider, container, false);
            ImageView imageView = view.findViewById(R.id.imageView);
            // A fresh bitmap is decoded on every call, with no cache; bytes that do not decode
            // give a null bitmap and an empty image view.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(mImages.get(position), 0, mImages.get(position).length));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Matches by identity because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }
}
