package com.nornelin.glassgallery.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily built panel listing the reflection images of the current category (0 glossy, 1 matte).
 * A tap reports the image through OnReflectionSelectListener.selectedReflection1.
 */
public class ReflectionSelectView {

    public interface OnReflectionSelectListener {
        void selectedReflection1(ImageModel imageModel, int position);
        void selectedReflection(ImageModel imageModel);
    }

    private static final int REFLECTIONS_PER_CATEGORY = 3;

    private View mBaseView;
    private LayoutInflater mInflater;
    private Context mContext;
    private RecyclerView mListReflections;
    private int mCategory = 0;
    private OnReflectionSelectListener mReflectionSelectListener;

    LinearLayout rootLayout;

    public ReflectionSelectView(LinearLayout rootLayout, Context context) {
        this.rootLayout = rootLayout;
        mContext = context;
        // The context must be an Activity or this cast throws ClassCastException.
        mInflater = ((Activity) mContext).getLayoutInflater();
    }

    public void setOnReflectionSelectListener(OnReflectionSelectListener l) {
        mReflectionSelectListener = l;
    }

    /**
     * 0 lists the glossy reflections, 1 the matte ones. A view already built is refilled.
     */
    public void setReflectionImagesCategory(int category) {
        mCategory = category;
        if (mListReflections != null) {
            mListReflections.setAdapter(new ReflectionAdapter(getReflectionImages()));
        }
    }

    /**
     * Inflates the view only once and returns the cached instance afterwards; the caller adds it
     * to rootLayout.
     */
    public View getView() {
        if (mBaseView == null) {
            mBaseView = mInflater.inflate(R.layout.view_reflection_select, rootLayout, false);
            mListReflections = (RecyclerView) mBaseView.findViewById(R.id.list_reflections);
            mListReflections.setLayoutManager(new LinearLayoutManager(mContext));
            mListReflections.setAdapter(new ReflectionAdapter(getReflectionImages()));
        }
        return mBaseView;
    }

    /**
     * Only drops the cached view; the next getView() builds a fresh one.
     */
    public void clearView() {
        mBaseView = null;
        mListReflections = null;
    }

    /**
     * Names run 1..3 within the category; the drawables are img_reflection_glossy_N or
     * img_reflection_matte_N.
     */
    private List<ImageModel> getReflectionImages() {
        String prefix = mCategory == 1 ? "img_reflection_matte_" : "img_reflection_glossy_";
        List<ImageModel> images = new ArrayList<>();
        for (int i = 1; i <= REFLECTIONS_PER_CATEGORY; i++) {
            images.add(new ImageModel(String.valueOf(i), prefix + i));
        }
        return images;
    }

    class ReflectionAdapter extends RecyclerView.Adapter<ReflectionAdapter.ReflectionViewHolder> {

        private List<ImageModel> images;

        ReflectionAdapter(List<ImageModel> images) {
            this.images = images;
        }

        @Override
        public ReflectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reflection, parent, false);
            return new ReflectionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReflectionViewHolder holder, final int position) {
            final ImageModel imageModel = images.get(position);
            holder.mImgReflection.setImageResource(mContext.getResources().getIdentifier(
                    imageModel.getUrl(), "drawable", mContext.getPackageName()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mReflectionSelectListener != null) {
                        mReflectionSelectListener.selectedReflection1(imageModel, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        class ReflectionViewHolder extends RecyclerView.ViewHolder {
            ImageView mImgReflection;

            ReflectionViewHolder(View itemView) {
                super(itemView);
                mImgReflection = (ImageView) itemView.findViewById(R.id.img_reflection);
            }
        }
    }
}
