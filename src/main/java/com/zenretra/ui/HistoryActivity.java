/*
 * Shows the download records held by HistoryStore in a list and lets the user edit one record or
 * delete one or many. The Adapter reads HistoryStore.all() on each call, and bind wires each row.
 * In normal mode a row tap opens the edit dialog and the row's delete button removes that record.
 * In select mode a tap toggles the record's id in selected. The selected set and the selectMode
 * flag are shared by the toolbar buttons, the dialogs and bind, and while resumed the activity
 * listens to HistoryStore and refreshes the list on each change.
 */
package com.zenretra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretra.R;
import com.zenretra.model.HistoryRecord;
import com.zenretra.model.HistoryStore;
import com.zenretra.util.Fmt;
import com.zenretra.util.ThemeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** 下载记录：查看、多选删除、编辑单条。 */
public class HistoryActivity extends Activity implements HistoryStore.Listener {

    private ListView list;
    private TextView empty;
    private TextView selText;
    private View actionBar;
    private Adapter adapter;

    /**
     * Ids of the records the user has ticked. The set is emptied when select mode is left, when
     * select-all toggles off, or after bulk delete, and deleteOne drops its single id.
     */
    private final HashSet<String> selected = new HashSet<>();
    /**
     * When true, rows show check boxes instead of delete buttons, and the bottom action bar is
     * visible.
     */
    private boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before the layout is set, so the views are built under
        // it.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Done before the adapter is attached, since the adapter reads HistoryStore on every
        // getCount.
        HistoryStore.init(this);

        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        selText = findViewById(R.id.selText);
        actionBar = findViewById(R.id.actionBar);

        adapter = new Adapter();
        list.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnManage).setOnClickListener(v -> toggleSelectMode());
        findViewById(R.id.btnCancel).setOnClickListener(v -> toggleSelectMode());
        findViewById(R.id.btnAll).setOnClickListener(v -> selectAll());
        findViewById(R.id.btnEdit).setOnClickListener(v -> editSelected());
        findViewById(R.id.btnDel).setOnClickListener(v -> deleteSelected());

        paint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HistoryStore.addListener(this);
        // Changes made while paused reached no listener.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so the store holds no listener to a paused
        // activity.
        HistoryStore.removeListener(this);
    }

    @Override
    public void onChanged() {
        // Store changes may be reported off the UI thread; runOnUiThread makes sure the adapter is
        // notified on it.
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Leaving select mode drops the selection, so entering it again starts with nothing ticked.
     */
    private void toggleSelectMode() {
        selectMode = !selectMode;
        if (!selectMode) selected.clear();
        actionBar.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateSelText();
    }

    private void selectAll() {
        List<HistoryRecord> all = HistoryStore.all();
        // Acts as a toggle: with 3 records and 3 selected, the selection is cleared; with 2 of 3
        // selected, all 3 ids are selected. Only the sizes are compared, not the ids themselves.
        if (selected.size() == all.size()) {
            selected.clear();
        } else {
            selected.clear();
            for (HistoryRecord r : all) selected.add(r.id);
        }
        adapter.notifyDataSetChanged();
        updateSelText();
    }

    private void updateSelText() {
        selText.setText("已选 " + selected.size() + " 项");
        TextView edit = findViewById(R.id.btnEdit);
        // 编辑仅在选中一项时可用
        edit.setAlpha(selected.size() == 1 ? 1.0f : 0.45f);
    }

    /**
     * Edit needs exactly one selected id. updateSelText only dims the button and does not disable
     * it, so this check is what blocks the other cases.
     */
    private void editSelected() {
        if (selected.size() != 1) {
            Toast.makeText(this, "请仅选择一项进行编辑", Toast.LENGTH_SHORT).show();
            return;
        }
        String id = selected.iterator().next();
        HistoryRecord rec = find(id);
        // The id may match no stored record; then nothing happens.
        if (rec == null) return;
        showEdit(rec);
    }

    /**
     * Linear scan over HistoryStore.all(); returns the first record whose id matches, or null.
     */
    private HistoryRecord find(String id) {
        for (HistoryRecord r : HistoryStore.all()) if (r.id.equals(id)) return r;
        return null;
    }

    private void deleteSelected() {
        if (selected.isEmpty()) {
            Toast.makeText(this, "请先选择要删除的记录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The count is captured now, so the message and the toast both show the number selected
        // when the dialog opened.
        final int n = selected.size();
        new AlertDialog.Builder(this)
            .setTitle("删除记录")
            .setMessage("确定删除选中的 " + n + " 条下载记录吗？此操作不可恢复。")
            .setPositiveButton("删除", (d, w) -> {
                // Copied into a List, the form removeMany takes, before selected is cleared below.
                List<String> ids = new ArrayList<>(selected);
                HistoryStore.removeMany(ids);
                selected.clear();
                // Leaves select mode with an empty selection and a hidden action bar, the same
                // state toggleSelectMode leaves on exit.
                selectMode = false;
                actionBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "已删除 " + n + " 条记录", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Builds the edit dialog in code: two editable fields prefilled from rec and a read-only
     * summary of size, duration, average speed and finish time.
     */
    private void showEdit(HistoryRecord rec) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(8), dp(18), dp(8));

        EditText nameEdit = new EditText(this);
        nameEdit.setHint("文件名");
        nameEdit.setText(rec.fileName);
        nameEdit.setSingleLine(true);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setTextColor(ThemeHelper.textColor(this));
        nameEdit.setHintTextColor(ThemeHelper.subColor(this));

        EditText srcEdit = new EditText(this);
        srcEdit.setHint("下载链接");
        srcEdit.setText(rec.source);
        // The link can be long, so this field wraps over up to 3 lines instead of one.
        srcEdit.setSingleLine(false);
        srcEdit.setMaxLines(3);
        srcEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        srcEdit.setTextColor(ThemeHelper.textColor(this));
        srcEdit.setHintTextColor(ThemeHelper.subColor(this));

        TextView info = new TextView(this);
        info.setText("大小 " + Fmt.size(rec.size) + " · 耗时 " + Fmt.duration(rec.durationMs)
                + " · 平均 " + Fmt.speed(rec.avgSpeed)
                + "\n完成于 " + fmtTime(rec.finishedAt));
        info.setTextSize(12);
        info.setTextColor(ThemeHelper.subColor(this));
        info.setPadding(0, dp(10), 0, dp(6));

        box.addView(nameEdit);
        box.addView(srcEdit);
        box.addView(info);

        new AlertDialog.Builder(this)
            .setTitle("编辑记录")
            .setView(box)
            .setPositiveButton("保存", (d, w) -> {
                // Both values are trimmed. If either ends up empty, only a toast is shown and rec
                // is left unchanged.
                String nm = nameEdit.getText().toString().trim();
                String sr = srcEdit.getText().toString().trim();
                if (nm.isEmpty() || sr.isEmpty()) {
                    Toast.makeText(this, "文件名和链接不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The fields are set on rec itself, and then update is called with that same
                // object.
                rec.fileName = nm;
                rec.source = sr;
                HistoryStore.update(rec);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Deletes a single record from a row's button. The id is also dropped from selected, so the
     * set keeps no id of a removed record.
     */
    private void deleteOne(HistoryRecord rec) {
        new AlertDialog.Builder(this)
            .setTitle("删除记录")
            .setMessage("确定删除「" + rec.fileName + "」的下载记录吗？此操作不可恢复。")
            .setPositiveButton("删除", (d, w) -> {
                HistoryStore.remove(rec.id);
                selected.remove(rec.id);
                adapter.notifyDataSetChanged();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Formats with a new SimpleDateFormat on each call, using the default time zone and Locale.US.
     * Any exception yields an empty string instead.
     */
    private String fmtTime(long ms) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
        } catch (Exception e) {
            return "";
        }
    }

    private int dp(int v) { return ThemeHelper.dp(this, v); }

    /**
     * Colors the root, header and action bar from ThemeHelper and attaches the empty view.
     */
    private void paint() {
        int primary = ThemeHelper.primary(this);
        int bg = ThemeHelper.bgColor(this);
        findViewById(R.id.root).setBackgroundColor(bg);
        findViewById(R.id.header).setBackgroundColor(primary);
        actionBar.setBackgroundColor(primary);
        // The list shows the empty view exactly while it has no records.
        list.setEmptyView(empty);
    }

    /**
     * Holds no data of its own: the count and the items are read from HistoryStore.all() on each
     * call, so notifyDataSetChanged is enough to show store changes. Item ids are list positions,
     * not record ids.
     */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return HistoryStore.all().size(); }
        @Override public Object getItem(int position) { return HistoryStore.all().get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Holder h;
            // A recycled row already carries its Holder in the tag, so its child views are looked
            // up only once, when the row is inflated.
            if (v == null) {
                v = LayoutInflater.from(HistoryActivity.this)
                        .inflate(R.layout.item_history, parent, false);
                h = new Holder(v);
                v.setTag(h);
            } else {
                h = (Holder) v.getTag();
            }
            HistoryRecord r = (HistoryRecord) getItem(position);
            bind(h, r);
            return v;
        }
    }

    /**
     * Caches the child views of one row; it is stored in the row's tag.
     */
    private static final class Holder {
        final View root;
        final CheckBox check;
        final TextView name, source, info, time;
        final TextView btnDelete;
        Holder(View v) {
            root = v;
            check = v.findViewById(R.id.check);
            name = v.findViewById(R.id.name);
            source = v.findViewById(R.id.source);
            info = v.findViewById(R.id.info);
            time = v.findViewById(R.id.time);
            btnDelete = v.findViewById(R.id.btnDelete);
        }
    }

    /**
     * Runs on every getView, including for recycled rows, so each property and listener is set
     * every time and nothing is left over from the record the row showed before.
     */
    private void bind(Holder h, final HistoryRecord r) {
        int text = ThemeHelper.textColor(this);
        int sub = ThemeHelper.subColor(this);
        ThemeHelper.card(this, h.root, 14);
        h.name.setText(r.fileName);
        h.name.setTextColor(text);
        h.source.setText(r.source);
        h.source.setTextColor(sub);
        StringBuilder sb = new StringBuilder();
        sb.append("大小 ").append(Fmt.size(r.size));
        sb.append(" · 耗时 ").append(Fmt.duration(r.durationMs));
        sb.append(" · 平均 ").append(Fmt.speed(r.avgSpeed));
        h.info.setText(sb.toString());
        h.info.setTextColor(sub);
        h.time.setText(fmtTime(r.finishedAt));
        h.time.setTextColor(sub);

        // 多选模式下行点击切换选中；普通模式下显示"删除"按钮，行点击用于编辑。
        h.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        h.check.setChecked(selected.contains(r.id));
        // Earlier check-box listeners are removed; selection changes go through the row click
        // below.
        h.check.setOnCheckedChangeListener(null);
        h.check.setOnClickListener(null);
        h.btnDelete.setTextColor(0xFFE05252);
        h.btnDelete.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // These listeners capture this row's record r and are replaced on each bind.
        h.btnDelete.setOnClickListener(v -> deleteOne(r));
        h.root.setOnClickListener(v -> {
            if (selectMode) {
                if (selected.contains(r.id)) selected.remove(r.id); else selected.add(r.id);
                // Only this row's check box and the count text are updated, without a full list
                // refresh.
                h.check.setChecked(selected.contains(r.id));
                updateSelText();
            } else {
                showEdit(r);
            }
        });
    }
}
