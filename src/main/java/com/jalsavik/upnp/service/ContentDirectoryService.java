/*
 * Declares content-directory access: browsing one object or its children, searching under a
 * container, and browsing asynchronously with the outcome delivered to a Callback instead of
 * returned. Results are paged by StartingIndex and RequestedCount, and SortCriteria is the only
 * Optional argument.
 */
package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.annotations.Optional;
import com.jalsavik.upnp.av.annotations.Required;
import com.jalsavik.upnp.service.model.BrowseResult;
import com.jalsavik.upnp.service.model.SearchCriteria;
import com.jalsavik.upnp.service.model.SortCriteria;

public interface ContentDirectoryService
{

    /**
     * With BrowseMetadata the result describes the object itself; MediaServerRambler browses this
     * way with a count of 0 to read a container's childCount.
     */
    String BROWSE_FLAG_META_DATA = "BrowseMetadata";

    /**
     * With BrowseDirectChildren the result lists the object's immediate children, which
     * MediaServerRambler pages through.
     */
    String BROWSE_FLAG_DIRECT_CHILDREN = "BrowseDirectChildren";

    /**
     * startingIndex and requestedCount select a page, so 100 and 100 asks for children 100 to 199.
     */
    BrowseResult browse(@Required(xmlElement = "ObjectID") String objectID, @Required(xmlElement = "BrowseFlag") String browseFlag, 
        @Required(xmlElement = "Filter") String filter, @Required(xmlElement = "StartingIndex") int startingIndex, 
        @Required(xmlElement = "RequestedCount") int requestedCount, 
        @Optional(xmlElement = "SortCriteria") SortCriteria[] sortCriteria);

    /**
     * Takes a SearchCriteria object rather than a raw string; MediaServerSearcher builds one from
     * a upnp:class derivedfrom expression.
     */
    BrowseResult search(@Required(xmlElement = "ContainerID") String containerID, 
        @Required(xmlElement = "SearchCriteria") SearchCriteria searchCriteria, 
        @Required(xmlElement = "Filter") String filter,
        @Required(xmlElement = "StartingIndex") int startingIndex, 
        @Required(xmlElement = "RequestedCount") int requestedCount, 
        @Optional(xmlElement = "SortCriteria") SortCriteria[] sortCriteria);

    /**
     * Callback used by {@link ContentDirectoryService#asynBrowse(String, String, String, int, int, SortCriteria[], Callback) asyncBrowse} method
     *
     */
    interface Callback
    {
        /**
         * Will be called when the operation succeeded.
         * 
         * @param result A {@link BrowseResult} object.
         */
        void onSuccess(BrowseResult result);

        /**
         * Will be called when the operation failed.
         * 
         * @param status Status code.
         */
        void onFailure(int status);
    }

    /**
     * Takes the same arguments as browse, plus an unannotated Callback that receives either the
     * BrowseResult through onSuccess or a status code through onFailure.
     */
    void asynBrowse(@Required(xmlElement = "ObjectID") String objectID, @Required(xmlElement = "BrowseFlag") String browseFlag, 
        @Required(xmlElement = "Filter") String filter, @Required(xmlElement = "StartingIndex") int startingIndex, 
        @Required(xmlElement = "RequestedCount") int requestedCount, @Optional(xmlElement = "SortCriteria") SortCriteria[] sortCriteria, 
        Callback callback);
}
