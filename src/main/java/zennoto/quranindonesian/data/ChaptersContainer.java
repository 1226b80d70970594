/*
 * Lazily builds and caches a list of chapter records parsed from the bundled XML resource, held on
 * a single shared instance. On the first call, getChapters walks the pull-parser events: text
 * following a title, link or meaning start tag is kept, and each closing item tag turns the
 * collected values into a ChapterBean and clears them. Later calls return the cached list, and
 * getChapter indexes into it. setContext only stores a context on the instance; parsing uses the
 * context passed to getChapters.
 */
package zennoto.quranindonesian.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zennoto.quranindonesian.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChaptersContainer {

    // ==============================================//
    // FIELDS
    // ==============================================//
    private List<ChapterBean> chapters;
    private Context context;

    // ==============================================//
    // CONSTRUCTORS
    // ==============================================//
    private ChaptersContainer() {}

    /**
     * INSTANCE is created by JVM class initialisation the first time the holder class is used.
     */
    private static class SingletonHolder {
        private static ChaptersContainer INSTANCE = new ChaptersContainer();
    }

    // ==============================================//
    // GETTERS & SETTERS
    // ==============================================//
    public static void setContext(Context context) {
        ChaptersContainer.SingletonHolder.INSTANCE.context = context;
    }

    public static ChapterBean getChapter(Context context, int position) {
        // position is a zero-based index, so a position equal to the list size throws
        // IndexOutOfBoundsException.
        return ChaptersContainer.getChapters(context).get(position);
    }

    public static List<ChapterBean> getChapters(Context context) {

        // The list is assigned before parsing starts, so if parsing fails part-way, the partly
        // filled list stays cached and is never parsed again.
        if (ChaptersContainer.SingletonHolder.INSTANCE.chapters == null) {
            ChaptersContainer.SingletonHolder.INSTANCE.chapters = new ArrayList<ChapterBean>();
            XmlResourceParser xml = context.getResources().getXml(R.xml.quran);

            try {

                // Getting the first element
                xml.next();
                int eventType = xml.getEventType();

                // Cleared after each item, so a tag missing from an item leaves an empty string
                // rather than the previous item's value.
                String title = "";
                String meaning = "";
                String link = "";

                while (eventType !=  XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {

                        // Here we get title info
                        if (xml.getName().equals("title")) {

                            // Moves onto the element's content, but the outer eventType still
                            // holds START_TAG, so the item check below is unaffected.
                            xml.next();
                            if(xml.getEventType() == XmlPullParser.TEXT) {
                                title = xml.getText();

                            }

                        } else if (xml.getName().equals("link")) {

                            xml.next();
                            if(xml.getEventType() == XmlPullParser.TEXT) {
                                link = xml.getText();
                            }

                        } else if (xml.getName().equals("meaning")) {

                            xml.next();
                            if(xml.getEventType() == XmlPullParser.TEXT) {
                                meaning = xml.getText();
                            }

                        }

                    }


                    if (eventType == XmlPullParser.END_TAG && xml.getName().equals("item")) {

                        ChapterBean chapter = new ChapterBean(title, meaning, link);
                        ChaptersContainer.SingletonHolder.INSTANCE.chapters.add(chapter);

                        title = "";
                        meaning = "";
                        link = "";

                    }

                    xml.next();
                    eventType = xml.getEventType();

                }


            } catch (XmlPullParserException e) {
                // Errors are only printed, and the list built so far is still returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ChaptersContainer.SingletonHolder.INSTANCE.chapters;

    }

}
