package zennoto.quranindonesian.service.callback;

interface IPlayerServiceCallback {
    void changeBufferingText(boolean bufferingStart);
    void updateProgressBar(int timeElapsed);
    void changePlayButton();
    void changePauseButton();
    void changeChapter(int chapterId);
    void updateBufferingState(int percent);
}
