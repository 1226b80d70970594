package zennoto.quranindonesian.service;

import zennoto.quranindonesian.service.callback.IPlayerServiceCallback;

interface IPlayerService {
    void start();
    void pause();
    void stop();
    int getDuration();
    int getCurrentPosition();
    void seekTo(int msec);
    boolean isPlaying();
    void registerCallback(IPlayerServiceCallback cb);
    void unregisterCallback();
    void next();
    void previous();
    void setLooping(boolean loop);
    void setAutoplayNext(boolean autonext);
    void setPlayFromSD(boolean playFromSD);
    void reset();
    int getChapterID();
    int getBufferedPercent();
}
