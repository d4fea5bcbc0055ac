package app.history;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link ItemTouchHelper.SimpleCallback} implementation to make {@link HistoryAdapter} instance swipe-able.
 *
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback
{
    /**
     * SwipeListener instance.
     */
    private final SwipeListener listener;
    /**
     * Swipe event status.
     */
    private boolean swipeEnabled = true;

    /**
     * Constructor.
     *
     * @param listener    Listener object.
     */
    public SwipeCallback(SwipeListener listener)
    {
        // Drag directions are 0 and swipe directions are both left and right, so rows can be
        // swiped but never dragged.
        super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
        this.listener = listener;
    }

    /**
     * Returns the direction flags for the given view holder; ad items get none.
     *
     * @param recyclerView    The {@link RecyclerView} requesting the information.
     * @param viewHolder      The {@link RecyclerView.ViewHolder} being queried.
     *
     * @return  The direction flags.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Returning 0 for ad rows stops them from being swiped even while swiping is enabled for
        // the list.
        return (viewHolder instanceof HistoryAdapter.AdViewHolder)
            ? 0
            : super.getSwipeDirs(recyclerView, viewHolder);
    }

    /**
     * Never allows moving a view holder.
     *
     * @param recyclerView    The RecyclerView which is controlled by the {@link ItemTouchHelper}
     *                        instance.
     * @param viewHolder      The ViewHolder object.
     * @param target          The target ViewHolder object.
     *
     * @return  Always false.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        return false;
    }

    /**
     * Draws a child; while swiping, the item view fades out and follows the horizontal shift.
     *
     * @param c                   Canvas instance.
     * @param recyclerView        RecyclerView instance.
     * @param viewHolder          The ViewHolder.
     * @param dX                  The horizontal shift.
     * @param dY                  The vertical shift.
     * @param actionState         The user interaction state.
     * @param isCurrentlyActive   Interaction status.
     */
    @Override
    public void onChildDraw(
        Canvas c,
        RecyclerView recyclerView,
        RecyclerView.ViewHolder viewHolder,
        float dX,
        float dY,
        int actionState,
        boolean isCurrentlyActive
    )
    {
        // During a swipe the view is moved and faded here instead of by super. Example: at width
        // 400, dX of -100 gives alpha 0.75, and a full-width shift gives 0.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out element
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();

            // Animate item
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Every other state, including the settle animation after release, uses the default
            // drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Returns the swipe status.
     *
     * @return  True while swipe is enabled, false otherwise.
     */
    @Override
    public boolean isItemViewSwipeEnabled()
    {
        // When false, no row can be swiped, whatever getSwipeDirs returns.
        return swipeEnabled;
    }

    /**
     * Defines if swipe event is enabled.
     *
     * @param swipeEnabled    Status of swipe event.
     */
    public void setSwipeEnabled(boolean swipeEnabled)
    {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Passes the position of the given view holder on to the listener.
     *
     * @param viewHolder    The ViewHolder.
     * @param direction     The direction.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // The adapter position can be NO_POSITION (-1) if the row was already removed, so the
        // listener must check it before using it as an index.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    /**
     * Listener to handle {@link RecyclerView.ViewHolder} swipe events.
     *
     */
    public interface SwipeListener
    {
        /**
         * Handle {@link RecyclerView.ViewHolder} swipe.
         *
         * @param position      Swiped view holder.
         */
        public abstract void onItemSwiped(int position);
    }
}
