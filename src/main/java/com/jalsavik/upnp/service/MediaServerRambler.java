package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.MediaServer;
import com.jalsavik.upnp.service.model.BrowseResult;
import com.jalsavik.upnp.xml.Container;
import com.jalsavik.upnp.xml.DidlObject;
import com.jalsavik.upnp.xml.Item;
import com.jalsavik.upnp.xml.parser.DidlSaxParser;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Walks a media server's container tree on a single background thread and reports every item
 * found.
 */
public class MediaServerRambler
{

    private MediaServer mediaServer;
    private DidlSaxParser parser;
    /**
     * A single-thread executor runs one traversal at a time, so later start() calls queue behind
     * the current one.
     */
    private ExecutorService pool;
    private Callback callback;
    /**
     * Number of items reported so far; reset when each traversal begins to run.
     */
    private int count;
    /**
     * Maximum page size for browse calls; values of zero or below are replaced by
     * DEFAULT_THRESHOLD when start() runs.
     */
    private int threshold;
    private final static int DEFAULT_THRESHOLD = 100;

    /**
     * Rambler callback.
     *
     */
    public interface Callback
    {
        public void onStartTraversal();

        public void onItemFound(Item item);

        public void onFinishTraversal(int totalCount);

        /**
         * Called when some error happened during traversal.
         * 
         * @param containerID The container ID process during the error.
         * @param errorCode The error code.
         * @param errMsg The error message.
         */
        public void onError(String containerID, int errorCode, String errMsg);

    }

    public MediaServerRambler(MediaServer server, Callback callback)
    {
        this.mediaServer = server;
        parser = new DidlSaxParser();
        // Once stop() has shut this pool down, it cannot be restarted, so a stopped rambler cannot
        // be started again.
        pool = Executors.newSingleThreadExecutor();
        this.callback = callback;
    }

    /**
     * Start traversal with the given container ID.
     * 
     * @param id The container's object ID.
     */
    public void start(String id)
    {
        if (threshold <= 0)
            threshold = DEFAULT_THRESHOLD;

        // The task keeps its own id and resets count only when it begins, so starting again
        // while a traversal runs does not change the running walk.
        pool.execute(new TraversalTask(id));

        if (callback != null)
            callback.onStartTraversal();
    }

    /**
     * Stop the traversal. Should call when done using the content.
     */
    public void stop()
    {
        // Interrupts the running task; onFinishTraversal may therefore be called twice, here and
        // when the task ends.
        pool.shutdownNow();

        if (callback != null)
            callback.onFinishTraversal(count);
    }

    /**
     * Set the threshold for browse() action calls. <br/>
     * Implementers should use this as the <b>max</b> requested count, in case the number of selected container's
     * children exceeds the threshold. <br/>
     * Implementers should handle cases where <code>childCount</code> attribute of the container is missing,
     * since this is an optional attribute.
     * 
     * @param threshold The threshold value.
     */
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    /**
     * Get the threshold for browse() action calls.
     * 
     * @return The threshold value
     */
    public int getThreshold()
    {
        return threshold;
    }

    private class TraversalTask implements Runnable
    {
        private final String rootId;

        TraversalTask(String rootId)
        {
            this.rootId = rootId;
        }

        private int getChildCount(String id)
        {
            // A requested count of 0 asks the server for everything; only the first returned
            // object is read.
            BrowseResult result = mediaServer.browse(id, ContentDirectoryService.BROWSE_FLAG_META_DATA, "*", 0, 0, null);

            parser.parse(result.result, mediaServer);
            List<DidlObject> objs = parser.getDidlObjects();

            if (objs.size() == 0)
                return 0;
            else
            {
                DidlObject aObj = objs.get(0);

                if (!aObj.isContainer())
                    return 0;
                else
                {
                    Container container = (Container) aObj;

                    // Returns 0 if the object is missing or is not a container.
                    return container.childCount;
                }

            }
        }

        private void traversal(String id, int startIndex, int requestCount)
        {
            int childCount;

            BrowseResult result = mediaServer.browse(id, ContentDirectoryService.BROWSE_FLAG_DIRECT_CHILDREN, "*", startIndex, requestCount, null);

            // On a failed browse the error is reported, but parsing still continues with the
            // returned result.
            if (!result.isSuccess)
                if (callback != null)
                    callback.onError(id, result.errorCode, result.errDesc);

            parser.parse(result.result, mediaServer);

            List<DidlObject> didlObjs = parser.getDidlObjects();

            for (DidlObject aDidlObject : didlObjs)
            {
                if (aDidlObject.isContainer())
                {
                    Container container = (Container) aDidlObject;

                    childCount = container.childCount;

                    // A child count of 0 may mean the attribute was missing, so the count is asked
                    // for again with a metadata browse.
                    if (childCount == 0)
                    {
                        childCount = getChildCount(container.id);
                    }

                    if (childCount <= threshold)
                    {
                        // If the count is still 0 here, the request uses count 0, which asks the
                        // server for all children.
                        traversal(container.id, 0, childCount);
                    }
                    else
                    {
                        // Pages through the children, e.g. 250 children with a threshold of 100
                        // gives requests at 0, 100 and 200.
                        for (int i = 0; i < childCount; i += threshold)
                            traversal(container.id, i, threshold);
                    }
                }
                else
                {

                    Item item = (Item) aDidlObject;
                    count++;

                    if (callback != null)
                        callback.onItemFound(item);
                }
            }
        }

        /**
         * Unpaged variant that stops on error; run() does not call it.
         */
        private void traversal(String id)
        {
            BrowseResult result = mediaServer.browse(id, ContentDirectoryService.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null);

            if (!result.isSuccess)
            {
                if (callback != null)
                    callback.onError(id, result.errorCode, result.errDesc);

                return;
            }

            parser.parse(result.result, mediaServer);

            List<DidlObject> didlObjs = parser.getDidlObjects();

            for (DidlObject aDidlObject : didlObjs)
            {
                if (aDidlObject instanceof Container)
                {
                    // container

                    traversal(aDidlObject.id);
                }
                else
                {
                    // item
                    Item item = (Item) aDidlObject;
                    count++;

                    if (callback != null)
                        callback.onItemFound(item);
                }
            }

        }

        public void run()
        {
            // Starts at the root with count 0, so the first level is requested in one call.
            count = 0;
            traversal(rootId, 0, 0);

            if (callback != null)
                callback.onFinishTraversal(count);

        }

    }
}
