package app.history;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.imageview.ShapeableImageView;

import data.FileManager;
import data.HistoryItem;

import it.mirko.transcriber.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} implementation that supports a list of items and ads.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    /**
     * Complete list of items.
     */
    private final List<HistoryItem> allItems;
    /**
     * Current filtered list of items.
     */
    private List<HistoryItem> items;
    /**
     * Text to be highlighted.
     */
    private CharSequence filterText;
    /**
     * Item click event listener.
     */
    private Listener listener;

    /**
     * Constructor.
     *
     * @param items The list of items.
     */
    public HistoryAdapter(List<HistoryItem> items)
    {
        // Both fields start as the same list, so removals through items also change allItems until
        // a non-empty query publishes a separate list.
        this.items = items;
        this.allItems = items;
    }

    /**
     * Creates an item view holder.
     *
     * @param parent    Parent view group.
     *
     * @return  Item view holder.
     */
    private HistoryViewHolder createItemViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.a___list_manual_item, parent, false);

        return new HistoryViewHolder(view);
    }

    /**
     * Creates an ad view holder.
     *
     * @param parent    Parent view group.
     *
     * @return  Ad view holder.
     */
    private AdViewHolder createAdViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.admob_native_history, parent, false);

        return new AdViewHolder(view);
    }

    /**
     * Gets the item type.
     *
     * @param position    View position.
     *
     * @return   The item type.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Returns 2 only for a row that carries an ad. Out-of-range and NO_POSITION positions fall
        // back to 1, so a stale position never reads past the list.
        return (position == RecyclerView.NO_POSITION) || (position >= items.size())
            || (items.get(position).getAd() == null) ? 1 : 2;
    }

    /**
     * Creates a concrete view holder based on item type.
     *
     * @param parent   Parent view group.
     * @param Type     The item type.
     *
     * @return  Prepared view holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int Type)
    {
        // Any type other than 2 gets an item holder, matching the fallback in getItemViewType.
        switch (Type) {
            case 2:
                return createAdViewHolder(parent);
            default:
                return createItemViewHolder(parent);
        }
    }

    /**
     * Binds an item to its view holder.
     *
     * @param item      The item object.
     * @param holder    The view holder.
     */
    private void bindItem(HistoryItem item, HistoryViewHolder holder)
    {
        String text = item.getText();

        if (filterText != null) {
            // Matching ignores case, but the span covers the original text. For "abc" in "xABCy",
            // start 1 and end 4 bold "ABC".
            int start = item.getText().toLowerCase(Locale.US).indexOf(
                filterText.toString().toLowerCase(Locale.US)
            );
            int end = start + filterText.length();

            Spannable spanText = new SpannableString(item.getText());

            // Change font style for highlighted text
            try {
                ColorStateList textColor =
                    new ColorStateList(
                        new int[][]{new int[] {}},
                        new int[] { ContextCompat.getColor(holder.titleView.getContext(), R.color.primary) }
                    );
                // If the query is not found, start is -1 and setSpan throws; the catch then shows
                // the text without highlighting. This happens, for example, when only the subtitle
                // matched.
                spanText.setSpan(
                    new TextAppearanceSpan(null, Typeface.BOLD, -1, textColor, null),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } catch (IndexOutOfBoundsException e) {
                // Do nothing
            }
            holder.titleView.setText(spanText);
        } else {
            holder.titleView.setText(text);
        }

        // Show date and time information
        Date date = new Date(item.getTimestamp());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Get hours and minutes
        String pattern = "HH:mm";
        // Both forms are built and the device's 24-hour setting picks one. 14:05 shows as "14:05"
        // or "02:05 PM".
        String timeString = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        pattern = "hh:mm a";
        String timeString2 = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);

        // Show time based on time format
        if (DateFormat.is24HourFormat(holder.itemView.getContext())) {
            holder.timeView.setText(timeString);
        } else {
            holder.timeView.setText(timeString2);
        }

        // Show date
        String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        holder.monthView.setText(monthName);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Days below 10 are zero-padded, so the 7th shows as "07".
        String day = (dayOfMonth < 10) ? "0" + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
        holder.dayView.setText(day);

        // Item tap action
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time, not bind time, because rows may have shifted
                // since binding. NO_POSITION means the row is being removed or a data change has
                // not yet been laid out.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // items is the list that is currently shown, so a click during a search resolves
                // against the filtered list.
                HistoryItem clickedItem = items.get(holder.getAdapterPosition());

                if (HistoryAdapter.this.listener != null) {
                    listener.onItemClick(clickedItem);
                }
            }
        });
    }

    /**
     * Binds an ad to its view holder.
     *
     * @param item      The item object.
     * @param holder    The view holder.
     */
    private void bindAdItem(HistoryItem item, AdViewHolder holder)
    {
        holder.bindAd(item.getAd(), holder.getAdView());
    }

    /**
     * Binds an object to its view holder.
     *
     * @param holder      The view holder.
     * @param position    View position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Types other than 1 and 2 are never returned, so every bound position goes through one of
        // these two branches.
        switch (getItemViewType(position)) {
            case 1:
                bindItem(items.get(position), (HistoryViewHolder) holder);
                break;
            case 2:
                bindAdItem(items.get(position), (AdViewHolder) holder);
                break;
        }
    }

    /**
     * Removes an item from history.
     *
     * @param item          Item to remove.
     * @param fileManager   File manager instance.
     */
    public void removeItem(HistoryItem item, FileManager fileManager)
    {
        for (int i = 0; i < getItems().size(); i++) {
            if (items.get(i).equals(item)) {
                Log.e("REMOVE", "remove: " + i);
                items.remove(i);

                // Notify item changes
                notifyItemRemoved(i);
                fileManager.delete(item.getText());
            }
        }
    }

    /**
     * Gets the current items list.
     *
     * @return  The items list.
     */
    public List<HistoryItem> getItems()
    {
        return items;
    }

    /**
     * Sets the item event listener.
     *
     * @param listener   The listener.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the number of items.
     *
     * @return  The total number of items.
     */
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Gets a {@link Filter} to search for items.
     *
     * @return  The filter object.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Filter runs this on a worker thread; it only builds a new list and never
                // replaces items, which publishResults does.
                String query = constraint.toString();
                List<HistoryItem> results = allItems;

                // An empty query publishes allItems itself, ads and keyed items included, and
                // clears the highlight.
                if (query.isEmpty()) {
                    filterText = null;
                } else {
                    results = new ArrayList<>();

                    for (HistoryItem item : allItems) {
                        // Keyed items and ads are left out of every non-empty search result.
                        if ((item.getKey() != null) || (item.getAd() != null)) {
                            continue;
                        }
                        filterText = constraint;

                        // An item with a subtitle matches on its subtitle or its text. One without
                        // a subtitle matches on text alone. Both comparisons ignore case.
                        if (item.getSubtitle() != null && (item.getSubtitle().toLowerCase().contains(query.toLowerCase())
                            || item.getText().toLowerCase().contains(query.toLowerCase()))) {
                            results.add(item);
                        } else if (item.getSubtitle() == null && item.getText().toLowerCase().contains(query.toLowerCase())) {
                            results.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Filter calls this on the UI thread, so swapping the list and notifying the
                // adapter cannot race with layout.
                items = (List<HistoryItem>) results.values;
                HistoryAdapter.this.notifyDataSetChanged();

                // Trigger query result events
                if (listener != null) {
                    // hasResults counts every published row, so after an empty query any ad rows
                    // also count as results.
                    listener.onFilterResult((items.size() > 0), constraint);
                }
            }
        };
    }

    /**
     * Implementation of {@link RecyclerView.ViewHolder} for a manual item.
     *
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Text view object.
         */
        public TextView titleView;
        /**
         * Time view object.
         */
        public TextView timeView;
        /**
         * Day view object.
         */
        public TextView dayView;
        /**
         * Month view object.
         */
        public TextView monthView;

        /**
         * Constructor.
         *
         * @param view    View object.
         */
        HistoryViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.text);
            timeView = view.findViewById(R.id.time);

            dayView = view.findViewById(R.id.day);
            monthView = view.findViewById(R.id.month);
        }
    }

    /**
     * Implementation of {@link RecyclerView.ViewHolder} for an ad item.
     *
     */
    public class AdViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Native Ad view object.
         */
        private NativeAdView adView;
        /**
         * Headline view object.
         */
        private TextView headlineView;
        /**
         * Body view object.
         */
        private TextView bodyView;
        /**
         * Media view object.
         */
        private MediaView mediaView;
        /**
         * Call To Action view object.
         */
        private Button callToActionView;
        /**
         * Shapeable Image view object.
         */
        private ShapeableImageView iconView;
        /**
         * Price view object.
         */
        private TextView priceView;
        /**
         * Star Rating view object.
         */
        private RatingBar starRatingView;
        /**
         * Store view object.
         */
        private TextView storeView;
        /**
         * Advertiser view object.
         */
        private TextView advertiserView;

        /**
         * Constructor.
         *
         * @param view    View object.
         */
        public AdViewHolder(View view)
        {
            super(view);

            // Get views
            adView = view.findViewById(R.id.ad_view);
            // Each asset view is registered with the NativeAdView once per holder. A recycled
            // holder only needs bindAd to fill the views again.
            mediaView = adView.findViewById(R.id.ad_media);
            headlineView = adView.findViewById(R.id.ad_headline);
            bodyView = adView.findViewById(R.id.ad_body);
            callToActionView = adView.findViewById(R.id.ad_call_to_action);
            iconView = adView.findViewById(R.id.ad_icon);
            priceView = adView.findViewById(R.id.ad_price);
            starRatingView = adView.findViewById(R.id.ad_stars);
            storeView = adView.findViewById(R.id.ad_store);
            advertiserView = adView.findViewById(R.id.ad_advertiser);

            // Set views
            adView.setMediaView(mediaView);
            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            adView.setCallToActionView(callToActionView);
            adView.setIconView(iconView);
            adView.setPriceView(priceView);
            adView.setStarRatingView(starRatingView);
            adView.setStoreView(storeView);
            adView.setAdvertiserView(advertiserView);
        }

        /**
         * Binds an ad object to the Native Ad View.
         *
         * @param nativeAd   Native Ad object.
         * @param adView     Native Ad View.
         */
        public void bindAd(NativeAd nativeAd, NativeAdView adView)
        {
            headlineView.setText(nativeAd.getHeadline());
            bodyView.setText(nativeAd.getBody());
            callToActionView.setText(nativeAd.getCallToAction());

            // Optional assets are hidden when missing so that a recycled holder does not keep the
            // previous ad's values.
            if (nativeAd.getIcon() == null) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                iconView.setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                priceView.setVisibility(View.GONE);
            } else {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                storeView.setVisibility(View.GONE);
            } else {
                storeView.setVisibility(View.VISIBLE);
                storeView.setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                starRatingView.setVisibility(View.GONE);
            } else {
                starRatingView.setRating(nativeAd.getStarRating().floatValue());
                starRatingView.setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                // Unlike the other optional assets, a missing advertiser stays INVISIBLE, so it
                // keeps its space in the layout.
                advertiserView.setVisibility(View.INVISIBLE);
            } else {
                advertiserView.setText(nativeAd.getAdvertiser());
                advertiserView.setVisibility(View.VISIBLE);
            }
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            // The ad is attached after every asset view has been filled and its visibility set.
            adView.setNativeAd(nativeAd);
        }

        /**
         * Gets the view object.
         *
         * @return  Native Ad View object.
         */
        public NativeAdView getAdView()
        {
            return adView;
        }
    }

    /**
     * Event listener for interaction with history item entries.
     *
     */
    public interface Listener
    {
        /**
         * Call back method to react to query result events.
         *
         * @param hasResults      Determines if there are returned results.
         * @param querySequence   Query string.
         */
        public abstract void onFilterResult(boolean hasResults, CharSequence querySequence);

        /**
         * Call back method to react to item click events.
         *
         * @param item       {@link HistoryItem} object.
         */
        public abstract void onItemClick(HistoryItem item);
    }
}
