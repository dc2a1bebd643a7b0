package com.priroro.talterix.weiwu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds the download queue to FileDownUtils one file at a time. The statu column in the download
 * table: 0 done, 1 downloading, 2 waiting, 3 deleted.
 */
public class DownListen implements FileDownUtils.DownLoop{

    Context mC;
    List<Map<String,String>> downlist=new ArrayList<Map<String,String>>();

    String c_file_id,c_model,c_filename,c_file_type,c_id;//c_id 数据id

    public DownListen(Context c){
        mC=c;
        fetchData();
    }
    /**
     * Rows left at statu=1 are reset to 2 first, so an interrupted download is queued again. Only
     * waiting rows are loaded.
     */
    public void fetchData(){
        downlist.clear();
        SQLiteDatabase myDB = ((Wapp)mC.getApplicationContext()).getMyDb();
        myDB.execSQL("update download set statu=2 where statu=1");
        Cursor mc=myDB.rawQuery("select * from download where statu in(2)",null);

        while(mc.moveToNext()){
            Map<String,String> row=new HashMap<String,String>();
            row.put("filename",mc.getString(mc.getColumnIndex("filename")));
            row.put("fileid",mc.getString(mc.getColumnIndex("fileid")));
            row.put("filetype",mc.getString(mc.getColumnIndex("filetype")));
            row.put("model",mc.getString(mc.getColumnIndex("model")));
            row.put("_id",mc.getString(mc.getColumnIndex("_id")));
            downlist.add(row);
        }
        mc.close();
        myDB.close();
    }
    /**
     * Takes the head of the queue and marks it statu=1. If the final file already exists, the row
     * is finished through loopEnd(MSG_FINISH) and the next row is tried. Returns false only once the queue
     * is empty.
     */
    public boolean downIni(){//下载初始化，设置要下载的文件信息
        boolean isneed=false;
        if(downlist.size()>0){
            Map<String,String> row=downlist.remove(0);
            c_filename=row.get("filename");
            c_file_id=row.get("fileid");
            c_model=row.get("model");
            c_file_type=row.get("filetype");
            c_id=row.get("_id");
            //更新文件状态为正在下载
            SQLiteDatabase myDB = ((Wapp)mC.getApplicationContext()).getMyDb();
            myDB.execSQL("update download set statu=1 where fileid=? and model=?",new Object[]{c_file_id,c_model});
            // Final path is store dir + model + "/" + id + "." + type, e.g. music/42.mp3.
            final String f=FileDownUtils.mainStoreDir()+c_model+"/"+c_file_id+"."+c_file_type;
            File file=new File(f);
            if(file.exists()){
                loopEnd(FileDownUtils.MSG_FINISH);
                isneed=downIni();
            }else{
                isneed=true;
            }
        }
        return isneed;
    }
    /**
     * Result MSG_FINISH means success. Any other result puts the row back to waiting (2).
     */
    public void loopEnd(int result){//完成下载后执行结果
        switch(result){
            case FileDownUtils.MSG_FINISH:
                // The downloaded file carries the bare file id. The rename below adds the
                // extension, e.g. music/42 becomes music/42.mp3. A final file that downIni found
                // already there finishes its row too.
                File file=new File(FileDownUtils.mainStoreDir() + currentSubDir(),currentFileName());
                if(file.exists()||new File(FileDownUtils.mainStoreDir() + currentSubDir(),currentFileName()+"."+c_file_type).exists()){
                    SQLiteDatabase myDB = ((Wapp)mC.getApplicationContext()).getMyDb();
                    myDB.execSQL("update download set statu=0 where _id="+c_id);
                    file.renameTo(new File(FileDownUtils.mainStoreDir() + currentSubDir(),currentFileName()+"."+c_file_type));
                }
                break;
            default:
                ((Wapp)mC.getApplicationContext()).getMyDb().execSQL("update download set statu=2 where _id="+c_id);
                break;
        }
        ((Wapp)mC.getApplicationContext()).getMyDb().close();
    }

    public String currentUrl(){//返回文件的唯一标识
        return c_file_id;
    }
    /**
     * The file name is the file id. The extension is added only when loopEnd renames the file.
     */
    public String currentFileName(){
        return c_file_id;
    }
    public String currentSubDir(){
        return c_model;
    }
    public String currentTitle(){//返回当前文件大名
        return c_filename;
    }


}
