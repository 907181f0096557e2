/*
 * Full-screen image pager: the intent's image_urls array feeds a PagerAdapter that builds one
 * ImageView per page, loaded through ImageCacheManager. Paging opens at image_index, and a tap on
 * any image finishes the activity.
 */
package com.telvivia.mamiso;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvivia.mamiso.utils.ImageCacheManager;

/**
 * 图片浏览，参数：image_urls 图片地址数组，image_index 开始显示的位置。点击图片关闭。
 */
public class ShowImageActivity extends Activity {

    ViewPager viewPager;
    String[] urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        urls = getIntent().getStringArrayExtra("image_urls");
        if (urls == null) {
            // A missing extra becomes an empty array, so getCount is 0 and the pager shows no
            // pages instead of failing.
            urls = new String[0];
        }
        viewPager = (ViewPager) findViewById(R.id.image_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ShowImageActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each instantiated page gets a new ImageView and its own load, so a page that
                // scrolls back into range is loaded again.
                ImageCacheManager.loadImage(urls[position], iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view drops pages that leave the pager's kept range; without it the
                // container would keep growing.
                container.removeView((View) object);
            }
        });
        // Defaults to the first page when image_index is absent.
        viewPager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
    }
}
