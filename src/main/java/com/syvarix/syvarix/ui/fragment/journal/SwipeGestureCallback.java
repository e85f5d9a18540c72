/*
 * Configures RecyclerView swipe handling for journal rows through ItemTouchHelper.
 * getMovementFlags decides which rows may move, and long-press drag is off. While a swipe is in
 * progress, onChildDraw moves the row by hand and draws a tv_sms_swipe label whose text, colour
 * and alignment depend on the direction. onSwiped resets that label, dims the row and passes the
 * position and direction to JournalItemListener. Holders that implement SwipeStateListener get
 * onSwipeActivated when a gesture becomes active and onSwipeCleared in clearView; clearView also
 * restores full opacity.
 */
package com.syvarix.syvarix.ui.fragment.journal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.syvarix.syvarix.R;

public class SwipeGestureCallback extends ItemTouchHelper.Callback {
    /**
     * Gets every completed left or right swipe; it is set once in the constructor.
     */
    private final JournalItemListener listener;

    public SwipeGestureCallback(JournalItemListener listener) {
        Log.i("SwipeGestureRec", " - SimpleItemTouchHelperCallback - ");
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        Log.i("SwipeGestureRec", " - isLongPressDragEnabled - ");
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        Log.i("SwipeGestureRec", " - isItemViewSwipeEnabled - ");
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int swipeFlags;
        // Only view type 1 can move; every other type falls through to return 0, so those rows can
        // be neither swiped nor dragged.
        int viewHolderType = viewHolder.getItemViewType();
        if (viewHolderType == 1) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // In a grid layout the flags allow drag in all four directions with a swipe mask of 0,
            // so grid rows never swipe.
            if (manager instanceof GridLayoutManager) {
                Log.i("SwipeGestureRec", " - getMovementFlags - 1");
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            } else {
                // makeFlag shifts the direction bits into the slot for the given action state, and
                // OR-ing the two results builds the packed int that ItemTouchHelper reads: RIGHT
                // while idle, and LEFT or RIGHT while swiping.
                swipeFlags = makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT)
                        | makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                // The following flag combinations are computed but not used
                makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT);
                makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT);
                makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                return swipeFlags;
            }
        }
        return 0;
    }

    /**
     * Both branches return false, so a drag never reorders items, whether or not the view types
     * match.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        Log.i("SwipeGestureRec", " - onMove - ");
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        return false;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // alpha drops from 1 to 0 as the row travels its own width, and alpha2 is its complement;
        // for width 1000 and dX -250, alpha is 0.75 and alpha2 is 0.25.
        final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
        final float alpha2 = Math.abs(dX) / viewHolder.itemView.getWidth();
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            Log.i("SwipeGestureRec", " - onChildDraw  1  - Alpha = " + alpha + " - ActState = " + actionState + " - isCurrenACtivr = " + isCurrentlyActive);
            Log.i("SwipeGestureRec_XY", " - onChildDraw XY 1  - dX = " + dX + " - dY = " + dY + " - alpha -  " + alpha + " - alpha 2 -  " + alpha2);
            // alpha stays above 0 while the travel is less than one width; the label then gets
            // opacity alpha2 + 0.4, which is 0.65 in the example above.
            if (alpha > 0) {
                ((TextView) viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setVisibility(View.VISIBLE);
                viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setAlpha(alpha2+0.4f);
                // The row is translated here because super.onChildDraw is not called for swipes,
                // so the default movement never happens.
                viewHolder.itemView.setTranslationX(dX);
                // A positive dX means a rightward swipe, shown with a green left-aligned
                // business-card label; a leftward swipe shows a dark gray right-aligned cancel
                // label.
                if (dX > 0) {
                    viewHolder.itemView.findViewById(R.id.tv_sms_swipe).
                            setBackgroundColor(Color.GREEN);
                    ((TextView)viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setText(R.string.swipe_send_business_card);
                    ((TextView)viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }else {
                    ((TextView) viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setText(R.string.swipe_cancel);
                    viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setBackgroundColor(Color.DKGRAY);
                    ((TextView)viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            }else {
                ((TextView) viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setVisibility(View.GONE);
                // Reached once the travel is a full width or more; the label is hidden and the row
                // is snapped back to 0.
                viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setAlpha(0);
                viewHolder.itemView.setTranslationX(0);
            }
            // alpha equals 1 only when dX is 0, so a row at rest has its label hidden and its
            // translation cleared.
            if (alpha == 1){
                ((TextView) viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setVisibility(View.GONE);
                viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setAlpha(0);
                viewHolder.itemView.setTranslationX(0);
            }
        } else {
            // Drag and idle states keep the default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        Boolean bNeedSwipe = false;
        Log.i("SwipeGestureRec", " - onSelectedChanged  bNeedSwipe = " + bNeedSwipe + " - ActState = " + actionState);
        // Only non-idle states notify the holder; the end of a gesture is reported from clearView
        // instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeStateListener) {
                Log.i("SwipeGestureRec", " - onSelectedChanged - 1 - bNeedSwipe = " + bNeedSwipe + " - ActState = " + actionState);
                final SwipeStateListener stateListener = (SwipeStateListener) viewHolder;
                stateListener.onSwipeActivated();
            } else {
                Log.i("SwipeGestureRec", " - onSelectedChanged - 2 - bNeedSwipe = " + bNeedSwipe + " - ActState = " + actionState);
            }
        }
        // The default handling runs after the holder has been notified.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // After the default reset, alpha goes back to 1, which undoes the 0.5 set in onSwiped.
        super.clearView(recyclerView, viewHolder);
        Log.i("SwipeGestureRec", " - clearView - 1");
        viewHolder.itemView.setAlpha(1);
        // Pairs with onSwipeActivated from onSelectedChanged, so the holder sees both the start
        // and the end of a gesture.
        if (viewHolder instanceof SwipeStateListener) {
            Log.i("SwipeGestureRec", " - clearView - 2");
            final SwipeStateListener stateListener = (SwipeStateListener) viewHolder;
            stateListener.onSwipeCleared();
        } else {
            Log.i("SwipeGestureRec", " - clearView - 3");
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
        Log.i("SwipeGestureRec", " - onSwiped - ");
        ((TextView) viewHolder.itemView.findViewById(R.id.tv_sms_swipe)).setVisibility(View.GONE);
        viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setAlpha(0);
        viewHolder.itemView.findViewById(R.id.tv_sms_swipe).setTranslationX(0);
        viewHolder.itemView.setTranslationX(0);
        // The row stays half transparent until clearView restores it.
        viewHolder.itemView.setAlpha(0.5f);
        // RIGHT is reported as swipeLeft false and LEFT as true; no other direction reaches the
        // listener. getAdapterPosition can be NO_POSITION (-1), and it is passed on unchanged.
        if (swipeDir == ItemTouchHelper.RIGHT){
            listener.onItemSwiped(viewHolder.getAdapterPosition(),false);
        }
        if (swipeDir == ItemTouchHelper.LEFT){
            listener.onItemSwiped(viewHolder.getAdapterPosition(),true);
        }
    }
}
