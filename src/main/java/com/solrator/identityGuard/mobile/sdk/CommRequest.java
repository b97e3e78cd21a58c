package com.solrator.identityGuard.mobile.sdk;

import java.util.Hashtable;

/**
 * The generic communication request, used for downloading resources such as logo graphics.
 */
public class CommRequest
{
    /**
     * This stays -1 unless setMaximumResponseSize is called. ConfigFile sets 1000000 for each logo
     * download.
     */
    private int maximumResponseSize = -1;
    /**
     * This stays null unless setParameters is called, matching the null allowed by getParameters.
     */
    private Hashtable parameters;
    private String url;
    
    CommRequest() { }
    
    void setMaximumResponseSize(int maximumResponseSize) {
        this.maximumResponseSize = maximumResponseSize;
    }
    
    void setURL(String url) {
        this.url = url;
    }
    
    void setParameters(Hashtable parameters) {
        this.parameters = parameters;
    }
    
    /**
     * Returns the maximum number of bytes that should be downloaded.
     * @return the maximum number of bytes that should be downloaded.
     */
    public int getMaximumResponseSize() {
        return maximumResponseSize;
    }
    
    /**
     * Returns a generic collection of parameters to use in the request, or null.
     * @return a generic collection of parameters to use in the request, or null.
     */
    public Hashtable getParameters() {
        return parameters;
    }
    
    /**
     * Returns the URL to invoke.
     * @return the URL to invoke.
     */
    public String getURL() {
        return url;
    }
}
