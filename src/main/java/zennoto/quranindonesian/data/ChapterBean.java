package zennoto.quranindonesian.data;

import android.os.Environment;

import java.io.File;

/**
 * One chapter as read from quran.xml: title, meaning and stream URL, plus the path where its
 * downloaded MP3 is expected.
 */
public class ChapterBean {

    // ==============================================//
    // CONSTANTS
    // ==============================================//
    public static String TITLE = "title";
    public static String MEANING = "meaning";
    public static String URL = "url";

    // ==============================================//
    // FIELDS
    // ==============================================//
    /** The root of the external storage, under which the MP3 folder lives. */
    private File storagePath = Environment.getExternalStorageDirectory();

    /** The title/name of the chapter. Value of the title element of quran.xml */
    private String title;
    /** The meaning of the chapter. Value of the meaning element of quran.xml */
    private String meaning;
    /** The link where the MP3 for the chapter can be streamed. Value of the link element of quran.xml */
    private String url;
    /** The MP3 file of the chapter in the storage: storage root + /MP3QuranIndonesian/ + title + .mp3 */
    private File localMP3FilePath;

    // ==============================================//
    // CONSTRUCTORS
    // ==============================================//
    public ChapterBean(String title, String meaning, String url) {
        super();
        this.title = title;
        this.meaning = meaning;
        this.url = url;
        // The local path is built once, here, from the title, so setTitle does not change it. A
        // title "X" gives <storage root>/MP3QuranIndonesian/X.mp3.
        this.localMP3FilePath = new File(this.storagePath+"/MP3QuranIndonesian/"+title+".mp3");
    }

    // ==============================================//
    // GETTERS & SETTERS
    // ==============================================//

    public String getLocalMP3FilePath() {
        return this.localMP3FilePath.getAbsolutePath();
    }

    /**
     * Checks the file system on every call, so the answer changes once a download lands at that
     * path.
     */
    public boolean localMP3FileExists() {
        return this.localMP3FilePath.exists();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // ==============================================//
    // METHODS
    // ==============================================//
    @Override
    public String toString() {
        // Title and meaning joined by one space.
        return title+" "+meaning;
    }

}
