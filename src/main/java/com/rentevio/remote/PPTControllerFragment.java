/*
 * Shows a horizontal strip of slide thumbnails for the session's presentation and lets a tap jump
 * to a slide. onSessionChanged registers the fragment as PptListener and builds the strip from the
 * session's slide URLs and current slide. onPptChanged rebuilds it on each change, and onPause
 * unregisters the listener. Slide numbers from the session are one-based and become zero-based
 * positions; taps turn positions back into one-based numbers for gotoSlide.
 */
package com.rentevio.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.SoftReference;

public class PPTControllerFragment extends BaseFragment implements PptListener{

    private RecyclerView thumbList;
    /**
     * index is zero-based. A value of -1 (current slide 0) highlights no thumbnail and skips
     * scrolling.
     */
    private void showThumbnails(String[] urls, int index) {
        // The old adapter is dropped first, so null urls leave an empty strip.
        thumbList.setAdapter(null);
        if (urls != null) {
            thumbList.setAdapter(new ThumbnailAdapter(this, urls, index));
            if (index >= 0) {
                // Subtracts half the number of thumbnails that fit across the screen so the
                // current one sits near the middle. For example, width 1920 with getDensity() 1
                // gives 1920/256 = 7, halved to 3, so index 10 scrolls to 7.
                int scrollTo = (index - (getResources().getDisplayMetrics().widthPixels / (Math.round(getDensity() * 256.0F)) / 2));
                thumbList.scrollToPosition(scrollTo);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MiracastController delegate = AppState.getRemoteControl();
        if (delegate != null) {
            delegate.setPptListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_ppt_controller, container, false);
        thumbList = (RecyclerView) view.findViewById(AppResources.Ids.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbList.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    protected void onSessionChanged(MiracastController delegate) {
        super.onSessionChanged(delegate);
        delegate.setPptListener(this);
        showThumbnails(delegate.getSlideUrls(), delegate.getCurrentSlide() - 1);
    }

    @Override
    public void onPptChanged(String[] pages, int pageIndex) {
        showThumbnails(pages, pageIndex - 1);
    }

    private static class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        TextView indexText;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(AppResources.Ids.image);
            indexText = (TextView) itemView.findViewById(AppResources.Ids.name);
        }

    }

    private static class ThumbnailAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * A soft reference, so the adapter does not hold the fragment strongly. If it is cleared,
         * thumbnails still get their number and highlight but no image.
         */
        private SoftReference<PPTControllerFragment> fragmentRef;
        private String[] imageUrls;
        private int currentIndex;

        ThumbnailAdapter(PPTControllerFragment fragment, String[] urls, int index) {
            this.fragmentRef = new SoftReference<>(fragment);
            this.imageUrls = urls;
            this.currentIndex = index;
        }

        @Override
        public int getItemCount() {
            // imageUrls is non-null here because showThumbnails creates the adapter only for
            // non-null urls.
            return imageUrls.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThumbnailHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumbnail((ThumbnailHolder) holder, position);
        }

        /**
         * Binds by position. The stored tag is what onClick reads back, and only the thumbnail at
         * currentIndex is activated.
         */
        public void bindThumbnail(ThumbnailHolder holder, int position) {
            // 项目索引
            holder.itemView.setTag(position);
            // 显示页码 (从 1 开始)
            holder.indexText.setText(String.valueOf(position + 1));
            // 设置激活状态
            holder.thumbImage.setActivated(currentIndex == position);
            // 加载图片
            PPTControllerFragment fragment = fragmentRef.get();
            if (fragment != null) {
                RequestOptions requestOptions = new RequestOptions().centerCrop()
                        .placeholder(AppResources.Drawables.ic_load_image_default)
                        .error(AppResources.Drawables.ic_load_image_error);
                // Glide is bound to the fragment, so loads follow its lifecycle. Images are
                // centre-cropped, with placeholder and error drawables.
                Glide.with(fragment).load(Uri.parse(imageUrls[position])).apply(requestOptions).into(holder.thumbImage);
            }
        }

        public ThumbnailHolder createThumbnailHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            View itemView = View.inflate(context, AppResources.Layouts.item_ppt_thumbnail, null);
            itemView.setOnClickListener(this);
            return new ThumbnailHolder(itemView);
        }

        @Override
        public void onClick(View v) {
            MiracastController delegate = AppState.getRemoteControl();
            // Taps are ignored unless the session is ready. The stored zero-based position becomes
            // a one-based slide number, so the first thumbnail asks for slide 1.
            if (delegate != null && delegate.isReady()) {
                delegate.gotoSlide((Integer) v.getTag() + 1);
            }
        }
    }

}
