package com.dalteria.securetrackweb;

import java.util.HashMap;

/*
    Interface to get Async web calls response...
*/

public interface HttpHelper {
    /**
     * Gets the raw response, plus the url and params, so one delegate can tell its calls apart.
     */
    void processFinish(String output, String url, HashMap<String, String> param);
}
