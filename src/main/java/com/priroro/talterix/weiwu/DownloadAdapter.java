/*
 * Backs the download list with up to 100 rows of the download table for one model, newest add_time
 * first, copied into memory by dataSelect. getView binds each row to a holder with its file data,
 * a state label and a check box; in edit mode the checked rows live in selectedMap, keyed by list
 * position with the row _id as value. deleteSelected deletes those ids from the database and
 * reloads, and freshItemViews reloads while keeping the scroll position. Check changes are
 * forwarded to an EditChanged listener handed in through changeToEdit.
 */
package com.priroro.talterix.weiwu;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadAdapter extends BaseAdapter {
    private String selectModel;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * getCount returns this rather than dataItems.size(); dataSelect sets both together.
     */
    private int dataCount=0;
    private List<Map<String,String>> dataItems=new ArrayList<Map<String, String>>();
    private boolean editMode=false;
    /**
     * Keys are list positions, which only hold until the next reload, so dataSelect clears the map
     * each time.
     */
    private Map<Integer,String> selectedMap= new HashMap<Integer,String>();
    private EditChanged onChangedListener=null;
    public DownloadAdapter(Context context){
        this.mContext=context;
        this.mInflater=LayoutInflater.from(mContext);
    }
    //从sqlite读取数据
    public void dataSelect(String model){
        selectModel=model;
        SQLiteDatabase myDB = ((Wapp)mContext.getApplicationContext()).getMyDb();
        // add_time desc with limit 100 puts the newest download at position 0 and drops rows past
        // the hundredth.
        Cursor cursor = myDB.rawQuery("select * from download where model='"+model+"' order by add_time desc limit 100",null);
        dataItems.clear();
        // moveToFirst is false on an empty result, so dataCount becomes 0 and the list is empty;
        // otherwise the loop reads exactly getCount rows, moving the cursor after each.
        if(cursor.moveToFirst()){
            dataCount=cursor.getCount();
            Map<String,String> item=null;
            for(int i=0;i<dataCount;i++){
                item=new HashMap<String, String>();
                item.put("_id",cursor.getString(cursor.getColumnIndex("_id")));
                item.put("model",cursor.getString(cursor.getColumnIndex("model")));
                item.put("fileid",cursor.getString(cursor.getColumnIndex("fileid")));
                item.put("filename",cursor.getString(cursor.getColumnIndex("filename")));
                item.put("filepic",cursor.getString(cursor.getColumnIndex("filepic")));
                item.put("remote_key",cursor.getString(cursor.getColumnIndex("remote_key")));
                item.put("filetype",cursor.getString(cursor.getColumnIndex("filetype")));
                item.put("statu",cursor.getString(cursor.getColumnIndex("statu")));
                dataItems.add(item);
                cursor.moveToNext();
            }
        }else{
            dataCount=0;
        }
        cursor.close();
        myDB.close();
        // Old positions no longer match the reloaded rows, so the selection is dropped on every
        // reload, including a tab switch.
        selectedMap.clear();
    }
    public void deleteSelected(){
        Iterator<Map.Entry<Integer, String>> iter=selectedMap.entrySet().iterator();
        Map.Entry entry;
        SQLiteDatabase myDb=((Wapp)mContext.getApplicationContext()).getMyDb();
        while(iter.hasNext()){
            entry=iter.next();
            // Each value is a row _id, so one delete runs per checked row; only the table row is
            // removed here, not any file on disk.
            myDb.execSQL("delete from download where _id="+entry.getValue());
        }
        myDb.close();
        selectedMap.clear();
        // Reloading and notifying makes the deleted rows vanish and renumbers positions.
        dataSelect(selectModel);
        notifyDataSetChanged();
    }
    /**
     * Only rows attached to the ListView right now are updated. Rows bound later follow editMode
     * in getView.
     */
    public void changeToEdit(ListView lv,boolean edit,EditChanged listener){
        onChangedListener=listener;
        int c=lv.getChildCount();
        editMode=edit;
        for(int i=0;i<c;i++){
            View v=lv.getChildAt(i);
            ViewHolder vh=(ViewHolder)v.getTag();
            if(edit){
                vh.selectBox.setVisibility(View.VISIBLE);
            }else{
                vh.selectBox.setVisibility(View.GONE);
            }
            vh.selectBox.setOnCheckedChangeListener(onChanged);
        }
    }
    public void freshItemViews(ListView lv){
        dataSelect(selectModel);
        // The first visible position is read before notifyDataSetChanged and scrolled back to only
        // if the reloaded list still reaches it; e.g. showing from row 5 with 3 rows left skips
        // the scroll.
        int oldp=lv.getFirstVisiblePosition();
        notifyDataSetChanged();
        if(dataCount>oldp){
            lv.smoothScrollToPosition(oldp);
        }
    }
    public int getCount(){
        return dataCount;
    }
    public Object getItem(int position){
        return null;
    }
    public long getItemId(int position){
        return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        CheckHolder checkHolder;
        // A fresh view gets a new ViewHolder and CheckHolder; a recycled one reuses the pair
        // stored in its tags, which are set at the end of this method so the next recycle finds
        // them.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.download_items, null);
            holder.imageView = (ImageView)convertView.findViewById(R.id.reviewImg);
            holder.textTitleV = (TextView)convertView.findViewById(R.id.textTitle);
            holder.textStateV = (TextView)convertView.findViewById(R.id.textState);
            holder.selectBox= (CheckBox)convertView.findViewById(R.id.checkBox);
            checkHolder=new CheckHolder();
        }else {
            holder = (ViewHolder) convertView.getTag();
            checkHolder=(CheckHolder)holder.selectBox.getTag();
        }

        Map<String,String> item=dataItems.get(position);
        // The CheckHolder rides as the box's tag, so onChanged learns which position and _id a
        // toggle belongs to.
        checkHolder._id=item.get("_id");
        checkHolder.position=position;

        holder.model=item.get("model");
        holder.file_id=item.get("fileid");
        holder.img_url=item.get("filepic");
        // A fixed resize query is appended to the stored picture URL; fetchImage also gets the
        // default drawable and a per-model folder such as music/pic/.
        Wapp.fetchImage(holder.imageView, holder.img_url + "?imageMogr2/auto-orient/thumbnail/80x/crop/80x80/gravity/center", R.drawable.musicdf, holder.model+"/pic/");

        holder.textTitle=item.get("filename");
        holder.textTitleV.setText(holder.textTitle);
        // statu is stored as text and parsed here; a value matching none of the four cases leaves
        // the state text and colour from the view's previous row.
        holder.state=Integer.parseInt(item.get("statu"));
        holder.remote_key=item.get("remote_key");
        holder.file_type=item.get("filetype");

        switch(holder.state){
            case FileDownUtils.STATE_DONE:
                holder.textStateV.setTextColor(convertView.getResources().getColor(R.color.colorPress));
                holder.textStateV.setText("已下载");
                break;
            case FileDownUtils.STATE_LOADING:
                holder.textStateV.setTextColor(convertView.getResources().getColor(R.color.colorAccent));
                holder.textStateV.setText("下载中");
                break;
            case FileDownUtils.STATE_WAIT:
                holder.textStateV.setTextColor(convertView.getResources().getColor(R.color.colorWait));
                holder.textStateV.setText("待下载");
                break;
            case FileDownUtils.STATE_NOT_EXIST:
                holder.textStateV.setTextColor(convertView.getResources().getColor(R.color.colorDel));
                holder.textStateV.setText("文件已删除");
                break;
        }
        // The listener is detached while the recycled box takes this row's state, so that no
        // check change of the row it showed before is reported.
        holder.selectBox.setOnCheckedChangeListener(null);
        // In edit mode the box is checked from selectedMap, so a row scrolled away and back keeps
        // its check; outside edit mode the box is only hidden, its checked state left as it was.
        if(editMode){
            holder.selectBox.setChecked(selectedMap.containsKey(checkHolder.position));
            holder.selectBox.setVisibility(View.VISIBLE);
        }else{
            holder.selectBox.setVisibility(View.GONE);
        }
        holder.selectBox.setTag(checkHolder);
        // Attached after the CheckHolder tag is set, so a user toggle from here on updates this
        // row's entry.
        holder.selectBox.setOnCheckedChangeListener(onChanged);
        convertView.setTag(holder);
        return convertView;
    }
    private CompoundButton.OnCheckedChangeListener onChanged=new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
            CheckHolder ch=(CheckHolder)buttonView.getTag();
            if(isChecked){
                // The containsKey checks keep selectedMap unchanged on a repeated event, but the
                // listener is still told of every event.
                if(!selectedMap.containsKey(ch.position)){
                    selectedMap.put(ch.position,ch._id);
                }
            }else{
                if(selectedMap.containsKey(ch.position)){
                    selectedMap.remove(ch.position);
                }
            }
            if(onChangedListener!=null){
                onChangedListener.onCheckedChanged(isChecked);
            }
        }
    };
    public final class ViewHolder {
        ImageView  imageView;
        TextView textTitleV,textStateV;
        String _id,textTitle,img_url,file_type,file_id,model,remote_key;
        int state;
        CheckBox selectBox;
    }
    /**
     * Identifies the row behind a check box: its list position, used as the selectedMap key, and
     * its database _id, used as the value.
     */
    public final class CheckHolder{
        Integer position;
        String _id;
    }
    /**
     * Reports each check toggle to the screen, which keeps its selection count from these calls.
     */
    public interface EditChanged{
        void onCheckedChanged(boolean isChecked);
    }
}
