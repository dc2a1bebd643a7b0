/*
 * Adapts the play_log SQLite table to a ListView. dataSelect loads up to 100 newest rows,
 * optionally filtered by model, into dataItems and dataCount, and getView binds them into
 * download_items rows. In edit mode, checkboxes record selected rows in selectedMap, keyed by list
 * position. deleteSelected removes those rows by _id and reloads. Every reload clears the
 * selection, so the keys never point at rows from an older load.
 */
package com.talterix.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroro.talterix.weiwu.R;
import com.priroro.talterix.weiwu.Wapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayLogAdapter extends BaseAdapter {
    /**
     * Reported by getCount; it stays 0 until dataSelect runs.
     */
    private int dataCount = 0;
    private List<Map<String, String>> dataItems = new ArrayList<>();
    private Context mContext;
    private boolean editMode = false;
    private LayoutInflater mInflater;
    /**
     * Maps list position to the row's _id. Because keys are positions, any reload must clear this
     * map, as dataSelect does.
     */
    private Map<Integer, String> selectedMap = new HashMap<>();
    private String selectModel;
    private EditChanged onChangedListener = null;
    /**
     * Reads the row's position and _id from the CheckHolder tag, updates the selection, and then
     * tells the edit listener.
     */
    private CompoundButton.OnCheckedChangeListener onChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckHolder holder = (CheckHolder) buttonView.getTag();
            if (isChecked) {
                if (!selectedMap.containsKey(holder.position)) {
                    selectedMap.put(holder.position, holder._id);
                }
            } else {
                if (selectedMap.containsKey(holder.position)) {
                    selectedMap.remove(holder.position);
                }
            }
            if (onChangedListener != null) onChangedListener.onCheckedChanged(isChecked);
        }
    };

    public PlayLogAdapter(Context context) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * A null model loads all models; the model is remembered so that later reloads reuse the same
     * filter. The database handle is closed after every load.
     */
    public void dataSelect(final String model) {
        selectModel = model;
        SQLiteDatabase db = ((Wapp) mContext.getApplicationContext()).getMyDb();
        Cursor cursor;
        if (model == null) {
            cursor = db.rawQuery("select * from play_log order by first_time desc limit 100", null);
        } else {
            cursor = db.rawQuery("select * from play_log where model=? order by first_time desc limit 100",
                    new String[]{model});
        }
        this.dataItems.clear();
        // moveToFirst fails on an empty result, which leaves dataCount 0 and dataItems empty.
        if (cursor.moveToFirst()) {
            this.dataCount = cursor.getCount();
            for (int i = 0; i < this.dataCount; i++) {
                Map<String, String> row = new HashMap<>();
                // Column names are renamed into map keys read by getView: file_id→fileid,
                // title→filename, file_pic→filepic, file_type→filetype.
                row.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                row.put("model", cursor.getString(cursor.getColumnIndex("model")));
                row.put("fileid", cursor.getString(cursor.getColumnIndex("file_id")));
                row.put("filename", cursor.getString(cursor.getColumnIndex("title")));
                row.put("filepic", cursor.getString(cursor.getColumnIndex("file_pic")));
                row.put("remote_key", cursor.getString(cursor.getColumnIndex("remote_key")));
                row.put("filetype", cursor.getString(cursor.getColumnIndex("file_type")));
                dataItems.add(row);
                cursor.moveToNext();
            }
        } else {
            this.dataCount = 0;
        }
        cursor.close();
        db.close();
        selectedMap.clear();
    }

    public void deleteSelected() {
        Iterator<Map.Entry<Integer, String>> iterator = selectedMap.entrySet().iterator();
        SQLiteDatabase db = ((Wapp) mContext.getApplicationContext()).getMyDb();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();
            // One delete statement is run per selected _id; afterwards the list is reloaded and
            // redrawn.
            db.execSQL("delete from play_log where _id=" + entry.getValue());
        }
        db.close();
        selectedMap.clear();
        dataSelect(selectModel);
        notifyDataSetChanged();
    }

    public void changeToEdit(ListView lv, boolean isEdit, EditChanged listener) {
        onChangedListener = listener;
        // Only the currently attached child views are updated here. Rows scrolled in later pick up
        // editMode in getView.
        int c = lv.getChildCount();
        editMode = isEdit;
        for (int i = 0; i < c; i++) {
            ViewHolder holder;
            View v = lv.getChildAt(i);
            holder = (ViewHolder) v.getTag();
            if (isEdit) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
            }
            holder.selectBox.setOnCheckedChangeListener(onChanged);
        }
    }

    public void freshItemViews(ListView lv) {
        dataSelect(selectModel);
        // Remembers the first visible row before the refresh and scrolls back only if it still
        // exists. For example, if oldp is 30 and only 20 rows remain, no scroll happens.
        int oldp = lv.getFirstVisiblePosition();
        notifyDataSetChanged();
        if (dataCount > oldp)
            lv.smoothScrollToPosition(oldp);

    }

    @Override
    public int getCount() {
        return dataCount;
    }

    /**
     * Rows are not exposed through getItem or getItemId; data lives in dataItems and in the view
     * tags set in getView.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CheckHolder checkHolder;
        // A new row gets fresh holders. A recycled row reuses the holders stored in its tags,
        // which is why both tags are set before returning.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.download_items, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.reviewImg);
            holder.textTitleV = (TextView) convertView.findViewById(R.id.textTitle);
            holder.textStateV = (TextView) convertView.findViewById(R.id.textState);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            checkHolder = new CheckHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
            checkHolder = (CheckHolder) holder.selectBox.getTag();
        }
        Map<String, String> item = dataItems.get(position);
        checkHolder._id = item.get("_id");
        checkHolder.position = position;
        holder.model = item.get("model");
        holder.file_id = item.get("fileid");
        holder.img_url = item.get("filepic");
        // Appends a fixed thumbnail query to the picture URL and falls back to musicdf.
        Wapp.fetchImage(holder.imageView, holder.img_url + "?imageMogr2/auto-orient/thumbnail/90x/crop/90x90/gravity/center",
                R.drawable.musicdf);
        holder.textTitle = item.get("filename");
        holder.textTitleV.setText(holder.textTitle);
        holder.remote_key = item.get("remote_key");
        holder.file_type = item.get("filetype");
        // Any other model leaves textStateV as it was.
        switch (holder.model) {
            case "music":
                holder.textStateV.setText("舞曲");
                break;
            case "video":
                holder.textStateV.setText("视频");
                break;
        }
        if (editMode) {
            // On a recycled row the old listener is still attached and already sees the updated
            // CheckHolder. setChecked can therefore fire onChanged for the new position, with a
            // value that matches selectedMap.
            holder.selectBox.setChecked(selectedMap.containsKey(checkHolder.position));
            holder.selectBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }
        holder.selectBox.setTag(checkHolder);
        holder.selectBox.setOnCheckedChangeListener(onChanged);
        convertView.setTag(holder);
        return convertView;
    }

    public final class ViewHolder {
        public ImageView imageView;
        public String img_url;
        public String textTitle;
        public TextView textTitleV;
        public TextView textStateV;
        public String _id;
        public CheckBox selectBox;
        public String file_id;
        public String model;
        public String remote_key;
        public String file_type;
    }

    /**
     * Tag for a checkbox that ties it to its current list position and row _id.
     */
    public final class CheckHolder {
        Integer position;
        String _id;
    }

    public interface EditChanged {
        void onCheckedChanged(boolean checked);
    }
}
