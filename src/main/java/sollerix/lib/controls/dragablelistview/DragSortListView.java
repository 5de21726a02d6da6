package sollerix.lib.controls.dragablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging: a long press picks a row up, the row follows
 * the finger, and on release the listener gets drop(from, to) with "to" the row under the finger.
 * A row released more than half the list's width to the side is removed instead (remove(from)).
 * An adapter that implements DragSortListener becomes the listener.
 */
public class DragSortListView extends ListView {
    public interface DragSortListener {
        /** The dragged row moved over another position. */
        void drag(int from, int to);

        void drop(int from, int to);

        void remove(int which);
    }

    private DragSortListener listener;
    private int dragFrom = INVALID_POSITION;
    private int dragOver;
    private View dragView;
    private float downX, downY;
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DragSortListener) {
            listener = (DragSortListener) adapter;
        }
    }

    private boolean isDragging() {
        return dragView != null;
    }

    private void startDrag() {
        int position = pointToPosition((int) downX, (int) downY);
        if (position == INVALID_POSITION) {
            return;
        }
        dragFrom = position;
        dragOver = position;
        dragView = getChildAt(position - getFirstVisiblePosition());
        dragView.setAlpha(0.7f);
        // the long press must not also count as a click
        super.cancelLongPress();
        setPressed(false);
    }

    /**
     * The row whose place (not counting the dragged row's offset) holds y.
     */
    private int positionAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
        }
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!isDragging()) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                removeCallbacks(startDrag);
            }
            return super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(ev.getX() - downX);
                dragView.setTranslationY(ev.getY() - downY);
                int over = positionAt((int) ev.getY());
                if (over != INVALID_POSITION && over != dragOver) {
                    dragOver = over;
                    if (listener != null) {
                        listener.drag(dragFrom, over);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean removed = Math.abs(ev.getX() - downX) > getWidth() / 2;
                int from = dragFrom;
                int to = dragOver;
                dragView.setTranslationX(0f);
                dragView.setTranslationY(0f);
                dragView.setAlpha(1f);
                dragView = null;
                dragFrom = INVALID_POSITION;
                if (listener != null && action == MotionEvent.ACTION_UP) {
                    if (removed) {
                        listener.remove(from);
                    } else if (to != from) {
                        listener.drop(from, to);
                    }
                }
                break;
        }
        return true;
    }
}
