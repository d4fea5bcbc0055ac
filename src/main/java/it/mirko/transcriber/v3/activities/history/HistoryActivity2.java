package it.mirko.transcriber.v3.activities.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.history.HistoryAdapter;
import app.history.HistoryDiffCallback;
import app.history.SwipeCallback;
import data.FileManager;
import data.HistoryItem;
import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.activities.settings.SettingsActivity2;
import it.mirko.transcriber.v3.core.TranscriberCore;

/**
 * The saved transcriptions, newest first: search, swipe to delete, tap to read.
 */
public class HistoryActivity2 extends AppCompatActivity implements HistoryAdapter.Listener, SwipeCallback.SwipeListener, View.OnClickListener {

    Toolbar mainToolbar;
    private View searchBar;
    private EditText searchText;
    private TextView emptyView;
    private FileManager fileManager;
    private final List<HistoryItem> items = new ArrayList<>();
    private HistoryAdapter adapter;
    // the history on screen, closed when a shared voice note arrives (PreActivity2)
    private static HistoryActivity2 instance;

    public static HistoryActivity2 getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Clear the reference only if it is still this screen. A newer history screen may have
        // replaced it in onCreate before this one is destroyed.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The newest history screen is reachable from other screens until onDestroy clears it.
        instance = this;
        setContentView(R.layout.v3_activity_history);

        mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        searchBar = findViewById(R.id.searchBar);
        searchText = findViewById(R.id.searchText);
        emptyView = findViewById(R.id.empty);
        findViewById(R.id.searchClose).setOnClickListener(this);

        fileManager = ((TranscriberCore) getApplicationContext()).getFileManager();
        adapter = new HistoryAdapter(items);
        adapter.setListener(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new SwipeCallback(this)).attachToRecyclerView(recyclerView);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<HistoryItem> saved = fileManager.getAll();
        // The diff needs a copy of the old items taken before the list is replaced. Diffing after
        // clear() would compare the new list with itself.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new HistoryDiffCallback(saved, new ArrayList<>(items)));
        items.clear();
        items.addAll(saved);
        diff.dispatchUpdatesTo(adapter);
        // Reapply the current query so the reloaded list still matches the search. This also
        // updates the empty view through onFilterResult.
        adapter.getFilter().filter(searchText.getText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                searchBar.setVisibility(View.VISIBLE);
                // Posted so the reveal starts only after the bar, just made visible, has been laid
                // out and has a size.
                searchBar.post(new RevealRunnable(this, searchBar, true));
                searchText.requestFocus();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity2.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchClose:
                // Clearing the text fires onTextChanged, which filters with an empty query and
                // shows every item again.
                searchText.setText(null);
                searchBar.post(new RevealRunnable(this, searchBar, false));
                break;
        }
    }

    @Override
    public void onFilterResult(boolean hasResults, CharSequence querySequence) {
        // With no query, the list is simply empty. With a query, the search found nothing.
        emptyView.setText(querySequence.length() == 0 ? R.string.history_empty : R.string.history_no_results);
        emptyView.setVisibility(hasResults ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(HistoryItem item) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra(DetailsActivity.EXTRA_TEXT, item.getText());
        intent.putExtra(DetailsActivity.EXTRA_SENDER, item.getSubtitle());
        intent.putExtra(DetailsActivity.EXTRA_PATH, item.getAudioPath());
        startActivity(intent);
    }

    @Override
    public void onItemSwiped(int position) {
        // position refers to the adapter's filtered list, not to items, so the item is looked up
        // through the adapter.
        HistoryItem item = adapter.getItems().get(position);
        adapter.removeItem(item, fileManager);
        // items is the list the adapter was built on. It is cut too, and the query reapplied, so
        // the filtered view stays in step.
        items.remove(item);
        adapter.getFilter().filter(searchText.getText());
    }
}
