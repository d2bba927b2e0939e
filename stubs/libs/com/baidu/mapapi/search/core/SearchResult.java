// Stand-in for the Baidu search SDK (com.baidu.mapapi.search, not served by Maven); a search answer and its error code.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR
    }

    public ERRORNO error;
}
