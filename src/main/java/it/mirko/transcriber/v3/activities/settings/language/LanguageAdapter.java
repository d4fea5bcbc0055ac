package it.mirko.transcriber.v3.activities.settings.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.mirko.transcriber.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves both modes, and the mode is whichever listener is set. Row positions follow the order of
 * the array passed in.
 */
public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> languages;
    private String currentLanguage;
    private OnLangSelectedListener singleSelectListener;
    private OnMultiLangSelectedListener multiSelectListener;
    private List<String> selectedLanguages = new ArrayList<>();
    private final int primaryColor, onSurfaceColor;

    LanguageAdapter(String[] data, Context context) {
        primaryColor = ContextCompat.getColor(context, R.color.primary);
        onSurfaceColor = ContextCompat.getColor(context, R.color.on_surface);

        languages = new ArrayList<>();
        languages.addAll(Arrays.asList(data));
    }

    private void bindItem(String language, LanguageViewHolder holder) {
        holder.textView.setVisibility(singleSelectListener != null ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(multiSelectListener != null ? View.VISIBLE : View.GONE);

        holder.textView.setText(language);
        holder.checkBox.setText(language);
        // Cleared before setChecked so a recycled holder never runs an old listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Not clickable, so the row click is the only toggle and the box stays in step with
        // selectedLanguages.
        holder.checkBox.setClickable(false);

        holder.itemView.setOnClickListener(view -> onItemClick(holder, view));

        if (singleSelectListener != null && currentLanguage != null) {
            holder.textView.setTextColor(currentLanguage.equals(language) ? primaryColor : onSurfaceColor);
        }
        if (multiSelectListener != null) {
            holder.checkBox.setChecked(selectedLanguages.contains(language));
            holder.checkBox.setTextColor(selectedLanguages.contains(language) ? primaryColor : onSurfaceColor);
        }
    }

    private void onItemClick(LanguageViewHolder holder, View view) {
        if(singleSelectListener != null) {
            singleSelectListener.onLangSelected(languages.get(holder.getAdapterPosition()));
        }
        if(multiSelectListener != null) {
            // Toggles membership, then passes the live list, not a copy, so the listener may keep
            // and change it.
            if (!selectedLanguages.contains(languages.get(holder.getAdapterPosition()))) {
                selectedLanguages.add(languages.get(holder.getAdapterPosition()));
            } else
                selectedLanguages.remove(languages.get(holder.getAdapterPosition()));

            // Flips the box in place instead of rebinding the row.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            holder.checkBox.setTextColor(holder.checkBox.isChecked() ? primaryColor : onSurfaceColor);

            multiSelectListener.onMultiLangSelected(selectedLanguages);
        }
    }

    /**
     * Only valid in multi mode, since the listener is called unconditionally. The listener runs
     * after the rebind and must not call updateSelection again, or the two would recurse.
     */
    public void updateSelection(List<String> newSelection) {
        this.selectedLanguages = newSelection;
        notifyDataSetChanged();
        multiSelectListener.onMultiLangSelected(selectedLanguages);
    }

    public void restoreSelection(String langCode) {
        // Parses the ", "-joined form the activity returns. It appends without clearing earlier
        // entries or removing duplicates, so call it once, before getSelectedLanguages.
        selectedLanguages.addAll(Arrays.asList(langCode.split(", ")));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LanguageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.language_adapter_item, parent, false));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSelectedLanguages() {
        return selectedLanguages;
    }

    public void setMultiSelectListener(OnMultiLangSelectedListener multiSelectListener) {
        this.multiSelectListener = multiSelectListener;
    }

    public void setSingleSelectListener(OnLangSelectedListener singleSelectListener) {
        this.singleSelectListener = singleSelectListener;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    // the earlier LanguageActivity's listeners
    public void setMultiLanguageListener(MultiLanguageListener listener) {
        // Each mode keeps a single listener field, so these replace any listener set before.
        setMultiSelectListener(listener::onMultiLanguagesSelected);
    }

    public void setLanguageSelectionListener(LanguageSelectionListener listener) {
        setSingleSelectListener(listener::onLanguageChosen);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(languages.get(position), (LanguageViewHolder) holder);
    }

    public interface OnLangSelectedListener {
        void onLangSelected(String lang);
    }

    public interface OnMultiLangSelectedListener {
        void onMultiLangSelected(List<String> multiLang);
    }

    public interface LanguageSelectionListener {
        void onLanguageChosen(String lang);
    }

    public interface MultiLanguageListener {
        void onMultiLanguagesSelected(List<String> languages);
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public CheckBox checkBox;

        LanguageViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.text);
            checkBox = v.findViewById(R.id.checkbox);
        }
    }
}
