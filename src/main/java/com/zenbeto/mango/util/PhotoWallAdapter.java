/*
 * Shows a grid of photo URIs in a RecyclerView, either read-only or as an editor with a trailing
 * add cell. getItemCount and bindItem use the same rules to decide whether the last position is
 * the add cell. The list is shared with the caller: the holder's delete button removes entries
 * from it directly. Taps on the add cell go to the registered OnItemClickListener. Taps on a photo
 * open PhotoViewerActivity with that photo's string.
 */
package com.zenbeto.mango.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenbeto.mango.R;
import com.zenbeto.mango.core.component.glide.GlideRoundTransform;
import com.zenbeto.mango.page.PhotoViewerActivity;

import java.util.List;

public class PhotoWallAdapter extends RecyclerView.Adapter {
    /**
     * Value of mode that turns the adapter into a read-only list of photos with no add or delete
     * cells; any other value, including the default 0 left by the three-argument constructor,
     * gives the editing layout.
     */
    private static final int DISPLAY_ONLY_MODE = 1;
    /**
     * Stored by reference, not copied, so a delete here also removes the entry from the caller's
     * list.
     */
    private List<String> photos;
    /**
     * Upper bound on photos; while the list is shorter, one extra trailing cell offers adding.
     */
    private int maxCount;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Receives taps on the add cell only; photo and delete taps are handled inside the holder.
     */
    private OnItemClickListener listener;
    private int mode;

    /**
     * Leaves mode at 0, so this adapter works in editing mode.
     */
    public PhotoWallAdapter(Context context, List<String> photos, int maxCount) {
        this.context = context;
        this.photos = photos;
        this.maxCount = maxCount;
        this.inflater = LayoutInflater.from(context);
    }

    public PhotoWallAdapter(Context context, List<String> photos, int maxCount, int mode) {
        this.context = context;
        this.photos = photos;
        this.maxCount = maxCount;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    /**
     * Every cell uses the same layout and the view type is ignored; bindItem decides by position
     * which parts show.
     */
    public PhotoViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = inflater.inflate(R.layout.item_photo_wall_recyview, viewGroup, false);
        return new PhotoViewHolder(itemView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PhotoViewHolder) holder, position);
    }

    /**
     * Picks which of the holder's views show. Example in editing mode with maxCount 9 and 3
     * photos: positions 0 to 2 show photo, delete and upload background, and position 3 is the add
     * cell; with 9 photos there is no add cell. Holders are recycled, so each branch sets
     * visibility again for the views it uses.
     */
    public void bindItem(PhotoViewHolder holder, int position) {
        // 只显示图片
        if (mode == DISPLAY_ONLY_MODE) {
            holder.addView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);
            holder.uploadingBg.setVisibility(View.GONE);
            String url = photos.get(position);
            Uri uri = Uri.parse(url);
            // Loads the URI into a 52 by 52 target with GlideRoundTransform(context, 8), skipping
            // both memory and disk caches, so every bind reads the image again.
            Glide.with(context)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .override(52, 52)
                    .transform(new GlideRoundTransform(context, 8))
                    .into(holder.photoView);
        } else {
            // 正常模式：显示添加图标或者图片->删除图标
            if (photos.size() < maxCount) {
                // 一张图都没有
                if (photos.size() == 0) {
                    // Empty list: getItemCount reports one item, and it is the add cell.
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.deleteView.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.uploadingBg.setVisibility(View.GONE);
                }
                // 有图片
                else {
                    // Positions past the last photo are the trailing add cell counted by
                    // getItemCount.
                    if (position < photos.size()) {
                        String url = photos.get(position);
                        holder.addView.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);

                        Uri uri = Uri.parse(url);
                        Glide.with(context)
                                .load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .dontAnimate()
                                .override(52, 52)
                                .transform(new GlideRoundTransform(context, 8))
                                .into(holder.photoView);

                        holder.deleteView.setVisibility(View.VISIBLE);
                        holder.uploadingBg.setVisibility(View.VISIBLE);
                    } else {
                        // Only this branch sets progressText and errorView; the photo branches
                        // leave them as they were.
                        holder.addView.setVisibility(View.VISIBLE);
                        holder.deleteView.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.errorView.setVisibility(View.GONE);
                        holder.uploadingBg.setVisibility(View.GONE);
                    }
                }
            }
            // maxCount张图片，不需要添加按钮，直接显示图片和删除按钮
            else {
                // List is full, so every position maps straight to a photo and no add cell exists.
                String url = photos.get(position);
                holder.photoView.setVisibility(View.VISIBLE);
                holder.addView.setVisibility(View.GONE);

                Uri uri = Uri.parse(url);
                Glide.with(context)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .override(52, 52)
                        .transform(new GlideRoundTransform(context, 8))
                        .into(holder.photoView);

                holder.deleteView.setVisibility(View.VISIBLE);
                holder.uploadingBg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Display-only mode shows exactly the photos with no extra cell; photos must be non-null
        // here, as the null check comes after this.
        if(mode == DISPLAY_ONLY_MODE){
            return photos.size();
        }
        // 一张图片都没有
        if (photos == null || photos.size() == 0) {
            return 1;
        }
        // 照片拍满了就不显示添加按钮了
        else {
            // Example: maxCount 9 and 4 photos give 5 items, the last being the add cell; 9 photos
            // give 9.
            if (photos.size() < maxCount) {
                return photos.size() + 1;
            } else {
                return photos.size();
            }
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * Inner rather than static, so its click handlers reach the adapter's list, context, listener
     * and notify methods. The intent is built once per holder and reused for every photo tap.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ImageView addView;
        ImageView errorView;
        TextView progressText;
        ImageView deleteView;
        ImageView uploadingBg;
        View rootView;
        Intent intent = new Intent(context, PhotoViewerActivity.class);

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.ivDisPlayItemPhoto);
            addView = (ImageView) itemView.findViewById(R.id.ivAddPhoto);
            uploadingBg = (ImageView) itemView.findViewById(R.id.ivUploadingBg);
            errorView = (ImageView) itemView.findViewById(R.id.ivError);
            progressText = (TextView) itemView.findViewById(R.id.tvProgress);
            deleteView = (ImageView) itemView.findViewById(R.id.ivDelete);
            rootView = itemView.findViewById(R.id.rootView);
            bindListeners();
        }

        public void bindListeners() {
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the holder's current adapter position, which is the add cell's
                    // position.
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Overwrites the url extra on the reused intent with the tapped photo's
                    // string, then starts the viewer.
                    intent.putExtra("url", photos.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Ignores taps that arrive while the holder has no adapter position.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    photos.remove(position);
                    // Full refresh because the cell layout can change: falling below maxCount
                    // brings back the add cell, and removing the last photo leaves only that cell.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Callback for add-cell taps, given the item view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
