/*
 * RecyclerView adapter that reads and removes rows directly in the FavActivity's mResults list, so
 * that list and this adapter must change together. Each row is a HorizontalScrollView whose
 * content is as wide as the screen, which pushes the delete button off to the right. On release
 * the row snaps open or shut, and openRow tracks the one open row so that closeMenu and a drag on
 * another row can close it.
 */
package com.telvivia.mamiso.control;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.telvivia.mamiso.FavActivity;
import com.telvivia.mamiso.R;
import com.telvivia.mamiso.entity.Favorite;

/**
 * FavActivity's list adapter over its mResults. A row (fav_list_item) slides left to show a
 * delete button; taps are reported to the activity as IonSlidingViewClickListener.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

    public interface IonSlidingViewClickListener {
        void onItemClick(View view, Favorite favorite);

        void onDeleteBtnCilck(View view, int position, Long shareId);
    }

    private final FavActivity activity;
    private HorizontalScrollView openRow;

    public Adapter(Context context) {
        // The context must be a FavActivity, or the cast throws ClassCastException.
        activity = (FavActivity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.fav_list_item, parent, false));
        // Content as wide as the screen leaves the delete button just outside the visible area
        // until the row is scrolled.
        holder.content.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels;
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition is -1 while a removal is pending, so a tap then does nothing
                // rather than reading a wrong index.
                if (position >= 0) {
                    activity.onItemClick(v, activity.mResults.get(position));
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    activity.onDeleteBtnCilck(v, position, activity.mResults.get(position).getShareId());
                }
            }
        });
        holder.row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Returning false lets the HorizontalScrollView scroll with the finger; only
                // release and cancel are handled here.
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                // 松手时滑过删除按钮一半则展开，否则收回
                int width = holder.delete.getWidth();
                // Closing another open row first keeps at most one row open.
                if (openRow != null && openRow != holder.row) {
                    closeMenu();
                }
                // With a 160 px delete button, a scrollX of 90 gives 180 ≥ 160 and opens to 160,
                // while 70 gives 140 and closes to 0.
                slideTo(holder.row, holder.row.getScrollX() * 2 >= width ? width : 0);
                // Consuming the release stops the scroll view from running its own fling after the
                // snap starts.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Favorite favorite = activity.mResults.get(position);
        holder.title.setText(favorite.getTitle());
        holder.source.setText(favorite.getSource());
        // A recycled row may still be scrolled open, so it is reset, and openRow is cleared so
        // that closeMenu never animates a reused view.
        holder.row.scrollTo(0, 0);
        if (openRow == holder.row) {
            openRow = null;
        }
    }

    @Override
    public int getItemCount() {
        return activity.mResults.size();
    }

    public void removeData(int position) {
        // The list must shrink before notifyItemRemoved, because the RecyclerView then reads the
        // new size from getItemCount.
        activity.mResults.remove(position);
        notifyItemRemoved(position);
    }

    /** Slides an open row back. */
    public void closeMenu() {
        if (openRow != null) {
            slideTo(openRow, 0);
        }
    }

    private void slideTo(HorizontalScrollView row, int x) {
        ObjectAnimator.ofInt(row, "scrollX", x).setDuration(200).start();
        // slideTo is the only place that sets openRow: it holds the row when opening and null when
        // closing.
        openRow = x > 0 ? row : null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final HorizontalScrollView row;
        final View content;
        final TextView title, source, delete;

        ViewHolder(View itemView) {
            super(itemView);
            row = (HorizontalScrollView) itemView;
            content = itemView.findViewById(R.id.fav_item_content);
            title = (TextView) itemView.findViewById(R.id.fav_item_title);
            source = (TextView) itemView.findViewById(R.id.fav_item_source);
            delete = (TextView) itemView.findViewById(R.id.fav_item_delete);
        }
    }
}
