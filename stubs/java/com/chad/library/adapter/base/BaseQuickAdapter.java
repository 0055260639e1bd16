// Stand-in for BaseRecyclerViewAdapterHelper 3.x's BaseQuickAdapter, written from this app's calls.
package com.chad.library.adapter.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list, one item layout: subclasses fill each item in convert().
 * The list given is used as it is (not copied), so changes to it show after a notify call.
 */
public abstract class BaseQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    /** The item animations setAnimationWithDefault offers. */
    public enum AnimationType {
        AlphaIn,
        ScaleIn
    }

    private static final long ANIMATION_MS = 300;

    private final int layoutResId;
    private List<T> data;
    private OnItemClickListener onItemClickListener;
    private AnimationType animationType;
    private boolean animationFirstOnly = true;
    private int lastAnimatedPosition = -1;
    private RecyclerView recyclerView;

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
    }

    /** Fills one item's views. */
    protected abstract void convert(@NonNull VH holder, T item);

    /** Called once for each new view holder, before it is first bound. */
    protected void onItemViewHolderCreated(@NonNull VH viewHolder, int viewType) {
    }

    @NonNull
    public List<T> getData() {
        return data;
    }

    /** Shows this list (used as it is; null means empty) and redraws everything. */
    public void setNewInstance(@Nullable List<T> list) {
        if (list == data) {
            return;
        }
        data = list == null ? new ArrayList<>() : list;
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Nullable
    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /** Items animate in as they come on screen. */
    public void setAnimationWithDefault(@NonNull AnimationType type) {
        animationType = type;
    }

    /** true: each position animates only the first time it shows; false: every time. */
    public void setAnimationFirstOnly(boolean firstOnly) {
        animationFirstOnly = firstOnly;
    }

    public boolean getAnimationFirstOnly() {
        return animationFirstOnly;
    }

    public boolean isAnimationFirstOnly() {
        return animationFirstOnly;
    }

    /** The child view of the item at that position, if the item is on screen. */
    @Nullable
    public View getViewByPosition(int position, int viewId) {
        if (recyclerView == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        return holder == null ? null : holder.itemView.findViewById(viewId);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        VH holder = (VH) new BaseViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(this, v, position);
            }
        });
        onItemViewHolderCreated(holder, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        if (animationType == null) {
            return;
        }
        int position = holder.getLayoutPosition();
        if (animationFirstOnly && position <= lastAnimatedPosition) {
            return;
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
        View v = holder.itemView;
        Animator animator;
        if (animationType == AnimationType.ScaleIn) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(v, View.SCALE_X, 0.5f, 1f),
                    ObjectAnimator.ofFloat(v, View.SCALE_Y, 0.5f, 1f));
            set.setInterpolator(new DecelerateInterpolator());
            animator = set;
        } else {
            animator = ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f);
            animator.setInterpolator(new LinearInterpolator());
        }
        animator.setDuration(ANIMATION_MS);
        animator.start();
    }
}
