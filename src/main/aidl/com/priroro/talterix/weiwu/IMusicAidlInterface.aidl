// The player's remote control: AudioService hands out its Stub, Wapp keeps it as music_ctrl.
package com.priroro.talterix.weiwu;

interface IMusicAidlInterface {
    void bindStart();
    void play();
    void showNotif();
    void log(String remote_key, String fileId, String musicTitle, String pic);
    void appendItem(String remote_key, String fileId, String musicTitle, String pic, String listName);
    void pause();
    String getCurrentKey();
    boolean isPlaying();
    int getDuration();
    int getCurrentPosition();
    int getBufferingPercent();
    void seekTo(int progress);
    void playList(String fileId, String remote_key, String title, String pic, int listId);
    boolean previous();
    boolean next();
}
