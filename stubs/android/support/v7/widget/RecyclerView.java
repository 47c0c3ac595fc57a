// Stand-in for the support library's android.support.v7.widget.RecyclerView: a ViewGroup holding one view per adapter item, laid out in rows of the layout manager's span count.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Every item is created and bound when the adapter is set or changes (no recycling). The view
 * measures to the full height of its rows, bounded by its parent; when that is less, it scrolls
 * vertically by dragging.
 */
public class RecyclerView extends ViewGroup {
    private Adapter<?> mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mInterceptingListener;
    private final int mTouchSlop;
    private int mContentHeight;
    private int mScrollOffset;
    private float mLastY;
    private boolean mDragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // All items are laid out at once, so the hint changes nothing here.
    }

    public void setAdapter(Adapter<?> adapter) {
        mAdapter = adapter;
        populate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mOnItemTouchListeners.add(listener);
    }

    void populate() {
        removeAllViews();
        mScrollOffset = 0;
        if (mAdapter == null) return;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            addView(mAdapter.createBoundView(this, i));
        }
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /** Children are the items in adapter order, so a child's index is its adapter position (-1 if none). */
    public int getChildAdapterPosition(View child) {
        return indexOfChild(child);
    }

    private int spanCount() {
        return mLayout == null ? 1 : mLayout.spanCount();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int span = spanCount();
        int widthMode = MeasureSpec.getMode(widthSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int cellSpec = widthMode == MeasureSpec.UNSPECIFIED ? widthSpec
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthSpec) - paddingH) / span, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int cellWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(cellSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (i % span == span - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        mContentHeight = height;
        int width = widthMode == MeasureSpec.UNSPECIFIED ? cellWidth * span + paddingH : MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = spanCount();
        int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / span;
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScroll(b - t)));
        int top = getPaddingTop() - mScrollOffset;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + (i % span) * cellWidth + lp.leftMargin;
            child.layout(left, top + lp.topMargin, left + child.getMeasuredWidth(), top + lp.topMargin + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (i % span == span - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }

    private int maxScroll(int height) {
        return Math.max(0, mContentHeight - height);
    }

    private void scrollContentBy(int dy) {
        int offset = Math.max(0, Math.min(maxScroll(getHeight()), mScrollOffset + dy));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(mScrollOffset - offset);
        }
        mScrollOffset = offset;
        invalidate();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mContentHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mScrollOffset;
    }

    /** Returns true once a vertical drag has started. */
    private boolean trackDrag(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = mLastY - e.getY();
                if (!mDragging && Math.abs(dy) > mTouchSlop && maxScroll(getHeight()) > 0) {
                    mDragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    scrollContentBy((int) dy);
                    mLastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private boolean findInterceptingListener(MotionEvent e) {
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            if (listener.onInterceptTouchEvent(this, e) && e.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                mInterceptingListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mInterceptingListener = null;
        if (findInterceptingListener(e)) return true;
        return trackDrag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (mInterceptingListener != null) {
            mInterceptingListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mInterceptingListener = null;
            return true;
        }
        // The listeners saw ACTION_DOWN in onInterceptTouchEvent; the rest of the gesture comes here
        // when no child took it.
        if (action != MotionEvent.ACTION_DOWN && findInterceptingListener(e)) return true;
        trackDrag(e);
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            listener.onRequestDisallowInterceptTouchEvent(disallow);
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        View createBoundView(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, 0);
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Decides how many items share a row. */
    public abstract static class LayoutManager {
        int spanCount() {
            return 1;
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
