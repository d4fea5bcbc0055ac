package app.history;

import androidx.recyclerview.widget.DiffUtil;

import data.HistoryItem;

import java.util.List;
import java.util.Objects;

/**
 * A {@link DiffUtil.Callback} implementation to compare what's changed in {@link HistoryAdapter} items.
 *
 */
public class HistoryDiffCallback extends DiffUtil.Callback
{
    /**
     * List of new items.
     */
    private List<HistoryItem> newItems;
    /**
     * List of previous items.
     */
    private List<HistoryItem> oldItems;

    /**
     * Constructor.
     *
     * @param newItems    New items list.
     * @param oldItems    Old items list.
     */
    public HistoryDiffCallback(List<HistoryItem> newItems, List<HistoryItem> oldItems)
    {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    /**
     * Gets the number of old items list.
     *
     * @return  Old items list size.
     */
    @Override
    public int getOldListSize()
    {
        return oldItems.size();
    }

    /**
     * Gets the number of new items list.
     *
     * @return  New items list size.
     */
    @Override
    public int getNewListSize()
    {
        return newItems.size();
    }

    /**
     * Compares the identity of an old and a new item: ads by headline, keyed items by key and
     * group, items with a subtitle by subtitle and text, all others by text.
     *
     * @param oldItemPosition    The position of the item in the old list.
     * @param newItemPosition    The position of the item in the new list.
     *
     * @return  True if the two items represent the same object false otherwise.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        if ((oldItems.get(oldItemPosition).getAd() != null) && (newItems.get(newItemPosition).getAd() != null)) {
            // Objects.equals is used because a headline can be null on either side.
            return Objects.equals(oldItems.get(oldItemPosition).getAd().getHeadline(), newItems.get(newItemPosition).getAd().getHeadline());
        } else if ((oldItems.get(oldItemPosition).getKey() != null) && (newItems.get(newItemPosition).getKey() != null)) {
            // Both keys and both groups must match, and the group is compared with ==.
            return oldItems.get(oldItemPosition).getKey().equals(newItems.get(newItemPosition).getKey())
                && oldItems.get(oldItemPosition).getGroup() == newItems.get(newItemPosition).getGroup();
        } else if ((oldItems.get(oldItemPosition).getSubtitle() != null) && (newItems.get(newItemPosition).getSubtitle() != null)) {
            // Two items with subtitles must agree on subtitle and text. If only one of them has a
            // subtitle, the text comparison below decides.
            return oldItems.get(oldItemPosition).getSubtitle().equals(newItems.get(newItemPosition).getSubtitle())
                && oldItems.get(oldItemPosition).getText().equals(newItems.get(newItemPosition).getText());
        }
        // Reaching this line requires the old item's text to be non-null.
        return oldItems.get(oldItemPosition).getText().equals(newItems.get(newItemPosition).getText());
    }

    /**
     * Compares the contents of an old and a new item: two ads always match, otherwise the kinds
     * must match, and the keys too where both items have one.
     *
     * @param oldItemPosition   The position of the item in the old list.
     * @param newItemPosition   The position of the item in the new list.
     *
     * @return  True if the contents of the items are the same or false if they are different.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        if ((oldItems.get(oldItemPosition).getAd() != null) && (newItems.get(newItemPosition).getAd() != null)) {
            // Any two ads count as the same row, so exchanging one ad for another is reported as a
            // content change rather than a remove and an insert.
            return true;
        } else if ((oldItems.get(oldItemPosition).getKind() == newItems.get(newItemPosition).getKind())
            && (oldItems.get(oldItemPosition).getKey() != null) && (newItems.get(newItemPosition).getKey() != null)) {
            return oldItems.get(oldItemPosition).getKey().equals(newItems.get(newItemPosition).getKey());
        }
        // Items of the same kind where either key is null are treated as the same row regardless
        // of text.
        return oldItems.get(oldItemPosition).getKind() == newItems.get(newItemPosition).getKind();
    }
}
