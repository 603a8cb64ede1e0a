/*
 * Runs a diagnostics screen with three log tabs (all entries, network, calls), a storage editor
 * and a device/settings info panel, switched by selectTab, which shows exactly one of the
 * recycler, the storage panel or the info panel. Log tabs load a snapshot from the AppDevLogger
 * singleton through loadCurrentTab, and while live mode is on, onNewEntry appends new entries on
 * the main thread. currentTab, liveMode and autoScroll are shared by the tab, toolbar, scroll and
 * listener callbacks. The storage panel reads all SettingsManager entries as a JSON object and
 * rebuilds its rows after each add, edit or delete.
 */
package com.prileria.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prileria.app.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * App Dev Tools — Native Android diagnostic screen for PrileRia.
 * 5 tabs:
 *   ALL   → every log entry regardless of kind
 *   NET   → network log entries
 *   CALLS → call log entries
 *   STORE → native storage panel (SettingsManager)
 *   INFO  → device info + app settings
 * Live mode: new entries appended without reload.
 * Auto-scroll: jumps to newest; pauses when the user scrolls up.
 * Keyword filter: applied as you type.
 */
public class DevToolsActivity extends AppCompatActivity implements AppDevLogger.OnNewEntryListener {

    private static final String TAG = "DevToolsActivity";

    // Tab type constants (match LogEntry type fields)
    private static final int TAB_ALL     = -1;
    /**
     * The network and calls tab ids are the logger's own type constants, so the same value works
     * as the getByType filter and in onNewEntry's comparison with entry.type.
     */
    private static final int TAB_NETWORK = AppDevLogger.TYPE_NETWORK;
    private static final int TAB_CALLS   = AppDevLogger.TYPE_CALL;
    /**
     * Storage and info ids only pick a panel: selectTab sends them to refreshStoragePanel or
     * refreshAppInfo and never to loadCurrentTab.
     */
    private static final int TAB_STORAGE = 98;
    private static final int TAB_INFO    = 99;

    // ── UI refs ──────────────────────────────────────────────────────────────
    private TextView tabLogs, tabNetwork, tabCalls, tabStorage, tabAppInfo;
    private RecyclerView recyclerLogs;
    private EditText etFilter;
    private TextView btnLiveToggle, btnClear, txtLogCount, txtAutoScroll;
    private ScrollView panelAppInfo;
    private TextView txtInfoDevice, txtInfoSettings, txtInfoPermissions;
    private ScrollView panelStorage;
    private LinearLayout storageItemsContainer;
    private TextView txtStorageCount, txtStorageEmpty;
    private SettingsManager settingsManager;

    // ── State ─────────────────────────────────────────────────────────────────
    private int currentTab = TAB_ALL;
    /**
     * Live mode decides whether this activity is registered as a logger listener, and onNewEntry
     * checks it again before appending.
     */
    private boolean liveMode = true;
    /**
     * Cleared by any upward scroll and set again only by tapping txtAutoScroll; while it is false,
     * new entries are appended without moving the list.
     */
    private boolean autoScroll = true;

    private LogEntryAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Listener callbacks are posted through this handler so that adapter and view changes run on
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ─────────────────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full edge-to-edge: content draws behind status bar and navigation bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_dev_tools);

        settingsManager = SettingsManager.getInstance(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("App Dev Tools");
            ab.setSubtitle("Native diagnostics");
        }

        // Order matters: every later setup step and loadCurrentTab use the view fields filled by
        // bindViews, and loadCurrentTab needs the adapter created in setupRecycler.
        bindViews();
        setupSystemBars();
        setupRecycler();
        setupTabs();
        setupToolbar();

        // currentTab starts as TAB_ALL, so the first load shows every entry, while the default tab
        // highlight comes from the layout.
        loadCurrentTab();
        AppDevLogger.getInstance().i(TAG, "Dev Tools opened");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens here rather than in onCreate so that it pairs with the removal in
        // onPause; if the user paused live mode, returning to the screen keeps it paused.
        if (liveMode) {
            AppDevLogger.getInstance().addListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed whenever the screen leaves the foreground, so no entries are appended while it
        // is hidden; they reappear on the next loadCurrentTab because they are read from the
        // logger again.
        AppDevLogger.getInstance().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ── AppDevLogger.OnNewEntryListener ──────────────────────────────────────

    @Override
    public void onNewEntry(AppDevLogger.LogEntry entry) {
        // Posting moves the work onto the main thread whatever thread the logger calls from; the
        // live-mode check sits inside the runnable, so entries already queued when the user pauses
        // are dropped.
        mainHandler.post(() -> {
            if (!liveMode) return;
            // Entries whose type does not match the current tab are skipped, so a network entry is
            // appended only on the ALL or NET tab.
            if (currentTab != TAB_ALL && currentTab != entry.type) return;

            adapter.addEntry(entry);
            updateCount();

            if (autoScroll) {
                // Jumps to the last adapter position, which is the newest entry because entries
                // are appended at the end.
                recyclerLogs.scrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    /**
     * Handle system bar insets for edge-to-edge display.
     *  - Status bar: light icons on dark background (setAppearanceLightStatusBars(false)).
     *  - statusBarSpacer: resized to the actual status bar height so it fills the gap.
     *  - recyclerLogs / panelAppInfo / panelStorage: bottom padding adjusted so
     *    content is not hidden by the navigation bar.
     */
    private void setupSystemBars() {
        // White icons/chevrons on the dark status bar
        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        ctrl.setAppearanceLightStatusBars(false);

        // Give the spacer exactly the height of the status bar
        View spacer = findViewById(R.id.statusBarSpacer);
        // The inset listener runs on every inset change, such as a rotation, and sets the spacer's
        // height to the status bar's top inset, so header content begins just below the status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(spacer, (v, insets) -> {
            int statusH = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = statusH;
            v.setLayoutParams(lp);
            return insets;
        });

        // Add bottom nav-bar height + a clear gap so the last log entry isn't cut
        ViewCompat.setOnApplyWindowInsetsListener(recyclerLogs, (v, insets) -> {
            int navH = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // The 8dp gap is converted to pixels; at a density of 2.75 that is round(22.0) = 22
            // px, added to the navigation bar height.
            int extra = Math.round(8 * getResources().getDisplayMetrics().density); // 8dp clear gap
            v.setPadding(0, 0, 0, navH + extra);
            return insets;
        });

        // App Info and Storage panels — same nav-bar padding
        ViewCompat.setOnApplyWindowInsetsListener(panelAppInfo, (v, insets) -> {
            // Both panels get only the navigation bar height, without the extra gap the log list
            // receives.
            int navH = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, navH);
            return insets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(panelStorage, (v, insets) -> {
            int navH = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, navH);
            return insets;
        });
    }

    /**
     * Looks up every view that the other methods touch; the storage and info panel buttons are
     * looked up later in setupToolbar instead.
     */
    private void bindViews() {
        tabLogs       = findViewById(R.id.tabLogs);
        tabNetwork    = findViewById(R.id.tabNetwork);
        tabCalls      = findViewById(R.id.tabCalls);
        tabStorage    = findViewById(R.id.tabStorage);
        tabAppInfo    = findViewById(R.id.tabAppInfo);
        recyclerLogs  = findViewById(R.id.recyclerLogs);
        etFilter      = findViewById(R.id.etFilter);
        btnLiveToggle = findViewById(R.id.btnLiveToggle);
        btnClear      = findViewById(R.id.btnClear);
        txtLogCount   = findViewById(R.id.txtLogCount);
        txtAutoScroll = findViewById(R.id.txtAutoScroll);
        panelAppInfo  = findViewById(R.id.panelAppInfo);
        txtInfoDevice      = findViewById(R.id.txtInfoDevice);
        txtInfoSettings    = findViewById(R.id.txtInfoSettings);
        txtInfoPermissions = findViewById(R.id.txtInfoPermissions);
        panelStorage            = findViewById(R.id.panelStorage);
        storageItemsContainer   = findViewById(R.id.storageItemsContainer);
        txtStorageCount         = findViewById(R.id.txtStorageCount);
        txtStorageEmpty         = findViewById(R.id.txtStorageEmpty);
    }

    private void setupRecycler() {
        adapter = new LogEntryAdapter();
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short list anchored at the bottom, beside the newest
        // entry.
        layoutManager.setStackFromEnd(true);
        recyclerLogs.setLayoutManager(layoutManager);
        recyclerLogs.setAdapter(adapter);

        // Detect manual scroll to pause auto-scroll
        recyclerLogs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Any negative dy counts as the user moving up, even one pixel, and turns
                // auto-scroll off until the label is tapped.
                if (dy < 0) { // user scrolled up
                    autoScroll = false;
                    txtAutoScroll.setText("↑ Auto-scroll OFF");
                    txtAutoScroll.setTextColor(0xFFD29922);
                }
            }
        });

        // Tapping the auto-scroll label is the only way to turn it back on; it also jumps to the
        // newest entry when the list is not empty.
        txtAutoScroll.setOnClickListener(v -> {
            autoScroll = true;
            txtAutoScroll.setText("↓ Auto-scroll ON");
            txtAutoScroll.setTextColor(0xFF3FB950);
            if (adapter.getItemCount() > 0)
                recyclerLogs.scrollToPosition(adapter.getItemCount() - 1);
        });
    }

    private void setupTabs() {
        tabLogs.setOnClickListener(v -> selectTab(TAB_ALL));
        tabNetwork.setOnClickListener(v -> selectTab(TAB_NETWORK));
        tabCalls.setOnClickListener(v -> selectTab(TAB_CALLS));
        tabStorage.setOnClickListener(v -> selectTab(TAB_STORAGE));
        tabAppInfo.setOnClickListener(v -> selectTab(TAB_INFO));
    }

    private void selectTab(int tab) {
        // The field is set before loadCurrentTab runs, because that method and onNewEntry both
        // read currentTab.
        currentTab = tab;
        // Update tab visuals
        setTabState(tabLogs,    tab == TAB_ALL);
        setTabState(tabNetwork, tab == TAB_NETWORK);
        setTabState(tabCalls,   tab == TAB_CALLS);
        setTabState(tabStorage, tab == TAB_STORAGE);
        setTabState(tabAppInfo, tab == TAB_INFO);

        // All three content views are hidden first so that only the one chosen below stays
        // visible.
        recyclerLogs.setVisibility(View.GONE);
        panelAppInfo.setVisibility(View.GONE);
        panelStorage.setVisibility(View.GONE);

        // The info and storage panels reload their data every time their tab is picked; the three
        // log tabs share the recycler and reload it from the logger.
        if (tab == TAB_INFO) {
            panelAppInfo.setVisibility(View.VISIBLE);
            refreshAppInfo();
        } else if (tab == TAB_STORAGE) {
            panelStorage.setVisibility(View.VISIBLE);
            refreshStoragePanel();
        } else {
            recyclerLogs.setVisibility(View.VISIBLE);
            loadCurrentTab();
        }
    }

    /**
     * Active tabs use a drawable background and inactive ones a flat color; every tab is updated
     * on each switch, so the previous highlight is cleared.
     */
    private void setTabState(TextView tab, boolean active) {
        if (active) {
            tab.setBackgroundResource(R.drawable.tab_bg_active);
            tab.setTextColor(0xFF58A6FF);
        } else {
            tab.setBackgroundColor(0xFF161B22);
            tab.setTextColor(0xFF8B949E);
        }
    }

    private void loadCurrentTab() {
        // TAB_ALL reads the whole log and any other log tab reads only entries of its type; both
        // return a fresh snapshot that replaces the adapter contents.
        List<AppDevLogger.LogEntry> entries = (currentTab == TAB_ALL)
                ? AppDevLogger.getInstance().getAll()
                : AppDevLogger.getInstance().getByType(currentTab);
        adapter.setEntries(entries);
        updateCount();
        // After a reload, the list moves to the newest entry only if auto-scroll is still on.
        if (adapter.getItemCount() > 0 && autoScroll)
            recyclerLogs.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void updateCount() {
        // Shows the adapter's item count, so the number follows whatever the adapter currently
        // holds after filtering or appending.
        txtLogCount.setText(adapter.getItemCount() + " entries");
    }

    // ── Toolbar controls ──────────────────────────────────────────────────────

    private void setupToolbar() {
        // Keyword filter, applied on every change
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke with the whole current text, so deleting all characters
                // passes an empty string to the adapter.
                adapter.setFilter(s.toString());
                updateCount();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Live mode toggle
        btnLiveToggle.setOnClickListener(v -> {
            // Flipping the flag also adds or removes the logger listener, and onResume and onPause
            // later follow the same flag. The "Live mode ON" line is logged after registering, so
            // it can reach this screen through onNewEntry.
            liveMode = !liveMode;
            if (liveMode) {
                AppDevLogger.getInstance().addListener(this);
                btnLiveToggle.setText("● LIVE");
                btnLiveToggle.setTextColor(0xFF3FB950);
                AppDevLogger.getInstance().i(TAG, "Live mode ON");
            } else {
                AppDevLogger.getInstance().removeListener(this);
                btnLiveToggle.setText("○ PAUSED");
                btnLiveToggle.setTextColor(0xFFD29922);
            }
        });

        // Clear log
        btnClear.setOnClickListener(v -> {
            // The logger is cleared first, and the adapter is then reloaded from getAll so that
            // the list matches the emptied log.
            AppDevLogger.getInstance().clear();
            adapter.setEntries(AppDevLogger.getInstance().getAll());
            updateCount();
            AppDevLogger.getInstance().i(TAG, "Logs cleared");
        });

        // Buttons in App Info panel
        findViewById(R.id.btnRefreshInfo).setOnClickListener(v -> refreshAppInfo());

        // Buttons in Storage panel
        findViewById(R.id.btnRefreshStorage).setOnClickListener(v -> refreshStoragePanel());
        findViewById(R.id.btnAddStorage).setOnClickListener(v -> showAddStorageDialog());
    }

    // ── Storage panel ─────────────────────────────────────────────────────────

    private void refreshStoragePanel() {
        // Existing rows are removed first so that each refresh rebuilds the list instead of adding
        // rows twice.
        storageItemsContainer.removeAllViews();

        try {
            // SettingsManager returns all entries as one JSON object string; a parse failure lands
            // in the catch below.
            String allData = settingsManager.getAllEntries();
            JSONObject json = new JSONObject(allData);

            // Collect and sort keys
            Iterator<String> it = json.keys();
            List<String> keys = new ArrayList<>();
            while (it.hasNext()) keys.add(it.next());
            // Keys are sorted without regard to case, so "alpha", "Beta" and "gamma" appear in
            // that order.
            Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

            // With no keys the empty label is shown and no rows are built.
            if (keys.isEmpty()) {
                txtStorageEmpty.setVisibility(View.VISIBLE);
                txtStorageCount.setText("0 items");
                return;
            }

            txtStorageEmpty.setVisibility(View.GONE);
            txtStorageCount.setText(keys.size() + " items");

            LayoutInflater inflater = LayoutInflater.from(this);
            for (String key : keys) {
                // optString turns non-string JSON values into their text form, and a missing key
                // gives "".
                String value = json.optString(key, "");
                addStorageItemView(inflater, key, value);
            }

        } catch (Exception e) {
            // Any failure while reading or parsing is shown in the empty label together with the
            // exception message, and the count reads "Error".
            txtStorageEmpty.setVisibility(View.VISIBLE);
            txtStorageEmpty.setText("Error loading storage: " + e.getMessage());
            txtStorageCount.setText("Error");
        }
    }

    private void addStorageItemView(LayoutInflater inflater, String key, String value) {
        // Passing the container with attachToRoot false applies its layout params without
        // attaching; the row is added explicitly at the end.
        View item = inflater.inflate(R.layout.item_storage_entry, storageItemsContainer, false);

        TextView txtKey   = item.findViewById(R.id.txtStorageKey);
        TextView txtValue = item.findViewById(R.id.txtStorageValue);
        View btnEdit      = item.findViewById(R.id.btnEditEntry);
        View btnDelete    = item.findViewById(R.id.btnDeleteEntry);

        txtKey.setText(key);
        // "(empty)" is only shown on screen; the edit button below still receives the real empty
        // string.
        txtValue.setText(value.isEmpty() ? "(empty)" : value);

        // The value is captured when the row is built, which stays correct because each save or
        // delete rebuilds every row.
        btnEdit.setOnClickListener(v -> showEditStorageDialog(key, value));
        btnDelete.setOnClickListener(v -> showDeleteConfirmation(key));

        storageItemsContainer.addView(item);
    }

    private void showEditStorageDialog(String key, String currentValue) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_storage, null);
        EditText editKey   = dialogView.findViewById(R.id.editKey);
        EditText editValue = dialogView.findViewById(R.id.editValue);

        // Pre-fill and lock the key field (edit-only)
        editKey.setText(key);
        // Edit mode keeps the key fixed, so only the value of an existing entry can change; new
        // keys go through the add dialog.
        editKey.setEnabled(false);
        editKey.setAlpha(0.6f);

        editValue.setText(currentValue);

        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("Edit Entry")
                .setView(dialogView)
                .setPositiveButton("Save", (d, w) -> {
                    String newValue = editValue.getText().toString();
                    // After the write, the panel is rebuilt so that the row and its captured value
                    // show the new text.
                    settingsManager.setEntry(key, newValue);
                    refreshStoragePanel();
                    AppDevLogger.getInstance().i(TAG, "Storage edited: " + key);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAddStorageDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_storage, null);
        EditText editKey   = dialogView.findViewById(R.id.editKey);
        EditText editValue = dialogView.findViewById(R.id.editValue);

        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("Add Entry")
                .setView(dialogView)
                .setPositiveButton("Add", (d, w) -> {
                    // The key is trimmed but the value is stored as typed, keeping any spaces the
                    // user entered.
                    String key   = editKey.getText().toString().trim();
                    String value = editValue.getText().toString();
                    // A blank key closes the dialog without writing anything.
                    if (!key.isEmpty()) {
                        settingsManager.setEntry(key, value);
                        refreshStoragePanel();
                        AppDevLogger.getInstance().i(TAG, "Storage added: " + key);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showDeleteConfirmation(String key) {
        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("Delete Entry")
                .setMessage("Delete \"" + key + "\"?")
                .setPositiveButton("Delete", (d, w) -> {
                    // Runs only after the user confirms, then rebuilds the rows so the deleted key
                    // disappears.
                    settingsManager.removeEntry(key);
                    refreshStoragePanel();
                    AppDevLogger.getInstance().i(TAG, "Storage deleted: " + key);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── App Info panel ────────────────────────────────────────────────────────

    private void refreshAppInfo() {
        StringBuilder sb = new StringBuilder();
        // The device block comes from Build constants and the package name, which are read again
        // on every refresh.
        sb.append("Manufacturer : ").append(Build.MANUFACTURER).append("\n");
        sb.append("Model        : ").append(Build.MODEL).append("\n");
        sb.append("Android      : ").append(Build.VERSION.RELEASE)
          .append("  (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Package      : ").append(getPackageName()).append("\n");
        // Only the first entry of SUPPORTED_ABIS is shown, the device's preferred ABI.
        sb.append("ABI          : ").append(Build.SUPPORTED_ABIS[0]);
        txtInfoDevice.setText(sb.toString());

        sb = new StringBuilder();
        // The settings block reads each value from SettingsManager at call time, so the refresh
        // button shows changes made elsewhere.
        sb.append("Server URL      : ").append(settingsManager.getServerUrl()).append("\n");
        sb.append("Recording method: ").append(settingsManager.getRecordingMethod()).append("\n");
        sb.append("Auto Sync       : ").append(settingsManager.isAutoSyncEnabled()).append("\n");
        sb.append("Dev Tools (native): ").append(settingsManager.isDevToolsEnabled()).append("\n");
        sb.append("Call Notif      : ").append(settingsManager.isCallNotificationsEnabled()).append("\n");
        sb.append("Sync Notif      : ").append(settingsManager.isSyncNotificationsEnabled()).append("\n");
        sb.append("Fallback Rec    : ").append(settingsManager.isFallbackRecordingEnabled()).append("\n");
        // A null folder is shown as a dash instead of the word "null".
        String recordingsFolder = settingsManager.getRecordingsFolder();
        sb.append("Recordings Folder:\n  ")
          .append(recordingsFolder != null ? recordingsFolder : "—");
        txtInfoSettings.setText(sb.toString());

        sb = new StringBuilder();
        // These permissions are checked on every Android version; each line gets a check or cross
        // mark.
        String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        for (String perm : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(this, perm)
                    == PackageManager.PERMISSION_GRANTED;
            // The short name is the text after the last dot, for example
            // "android.permission.RECORD_AUDIO" becomes "RECORD_AUDIO".
            String shortName = perm.substring(perm.lastIndexOf('.') + 1);
            sb.append(granted ? "✔ " : "✖ ").append(shortName).append("\n");
        }
        // READ_MEDIA_AUDIO and POST_NOTIFICATIONS exist only from API 33, so they are checked only
        // on such devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sb.append(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? "✔ " : "✖ ")
              .append("READ_MEDIA_AUDIO\n");
            sb.append(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED ? "✔ " : "✖ ")
              .append("POST_NOTIFICATIONS");
        }
        txtInfoPermissions.setText(sb.toString());
    }
}
