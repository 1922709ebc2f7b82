/*
 * Fetches every item of one media type under a container by sending search actions in pages on a
 * single background thread, reporting progress to an optional listener. A first search asking for
 * one result reads totalMatches. A loop then requests pages from a rising start index until the
 * remainder reaches zero, a page comes back empty, or a sixth consecutive failure occurs. Calls to
 * start queue on the executor and run one after another, each setting the shared container and
 * type fields just before the search reads them.
 */
package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.MediaServer;
import com.jalsavik.upnp.service.model.BrowseResult;
import com.jalsavik.upnp.service.model.SearchCriteria;
import com.jalsavik.upnp.xml.DidlObject;
import com.jalsavik.upnp.xml.parser.DidlSaxParser;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServerSearcher
{
    public enum MediaType
    {
        AUDIO, VIDEO, PHOTO
    };

    private MediaServer mediaServer = null;
    private ExecutorService pool;
    private DidlSaxParser parser;
    private String containerID;
    private MediaType mediaType;
    private MediaServerSearcherListener listener;
    /**
     * Page size for each search. For example, 250 matches are fetched as pages starting at 0, 100
     * and 200 when the server returns full pages.
     */
    private static final int THRESHOLD_VAL = 100;

    /**
     * Maps each MediaType to the search expression sent as SearchCriteria. It is static, shared by
     * all instances, and filled once.
     */
    private static HashMap<MediaType, String> mediaTypeMap = new HashMap<MediaType, String>();

    static
    {
        mediaTypeMap.put(MediaType.AUDIO, "upnp:class derivedfrom \"object.item.audioItem\"");
        mediaTypeMap.put(MediaType.VIDEO, "upnp:class derivedfrom \"object.item.videoItem\"");
        mediaTypeMap.put(MediaType.PHOTO, "upnp:class derivedfrom \"object.item.imageItem\"");
    }

    public interface MediaServerSearcherListener
    {
        void onStart(int total);

        void onOneSearchDone(List<DidlObject> didlObjs, int count, int leftOver);

        void onDone();

        void onError();
    }

    public void setListener(MediaServerSearcherListener listener)
    {
        this.listener = listener;
    }

    public MediaServerSearcher(MediaServer mediaServer)
    {
        this.mediaServer = mediaServer;
        // A single worker thread means queued searches never overlap.
        pool = Executors.newSingleThreadExecutor();
    }

    public void start(final String containerID, final MediaType mediaType)
    {
        // The same Runnable instance is reused; each queued call applies its own container and
        // type on the worker thread just before running it.
        pool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                MediaServerSearcher.this.containerID = containerID;
                MediaServerSearcher.this.mediaType = mediaType;
                SearchTask.run();
            }
        });

    }

    private Runnable SearchTask = new Runnable()
    {
        private int amountOfItems;

        @Override
        public void run()
        {
            // With no server, nothing is reported, not even onError.
            if (mediaServer == null)
                return;

            parser = new DidlSaxParser();

            BrowseResult result;

            // Asks for one result only to learn totalMatches; the returned item is not parsed or
            // reported.
            result = mediaServer.search(containerID, new SearchCriteria(mediaTypeMap.get(mediaType)), "*", 0, 1, null);

            if (result.isSuccess)
            {
                // 成功
                amountOfItems = result.totalMatches;

                if (listener != null)
                    listener.onStart(amountOfItems);

                int leftOver = amountOfItems;
                int failCount = 0;
                int startIndex = 0;

                // The do-while sends at least one page request, even when totalMatches is 0.
                do
                {
                    result = mediaServer.search(containerID, new SearchCriteria(mediaTypeMap.get(mediaType)), "*", startIndex,
                        THRESHOLD_VAL, null);

                    // A failed page leaves startIndex and leftOver unchanged, so the same page is
                    // retried; the sixth failure in a row ends the loop.
                    if (!result.isSuccess)
                    {
                        failCount++;

                        // 失败5次, 退出
                        if (failCount > 5)
                        {
                            break;
                        }
                    }
                    else
                    {
                        failCount = 0;

                        // An empty page would not advance startIndex, so it ends the loop even if
                        // leftOver is still positive.
                        if (result.numberReturned <= 0)
                            break;

                        parser.parse(result.result, mediaServer);
                        List<DidlObject> objs = parser.getDidlObjects();

                        // Advancing by numberReturned rather than THRESHOLD_VAL handles short
                        // pages: a reply of 60 out of 100 makes the next start 60.
                        startIndex += result.numberReturned;

                        // leftOver can go below zero if the server returns more than totalMatches
                        // claimed, which also ends the loop.
                        leftOver -= result.numberReturned;

                        if (listener != null)
                            listener.onOneSearchDone(objs, result.numberReturned, leftOver);
                    }

                } while (leftOver > 0);

                // onDone fires however the loop ended, including after giving up on failures.
                if (listener != null)
                    listener.onDone();

            }
            else
            {
                // onError is reported only when the initial count search fails.
                if (listener != null)
                    listener.onError();
            }

        }
    };

}
