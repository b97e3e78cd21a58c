package com.solrator.identityGuard.mobile.sdk;

import java.util.List;
import java.util.Map;

/**
 * Holds the outcome of a CommCallback request: body bytes, response headers and status code. Until
 * a setter is called, data and headerFields are null and responseCode is 0.
 */
public class CommResult
{
    private byte[] data;
    private Map<String, List<String>> headerFields;
    private int responseCode;
    
    public CommResult() { }
    
    /**
     * @return the data
     */
    public byte[] getData()
    {
        return data;
    }
    /**
     * @return the headerFields
     */
    public Map<String, List<String>> getHeaderFields()
    {
        return headerFields;
    }
    
    /**
     * @return the responseCode
     */
    public int getResponseCode()
    {
        return responseCode;
    }
    /**
     * @param data the data to set
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }
    /**
     * @param headerFields the headerFields to set
     */
    public void setHeaderFields(Map<String, List<String>> headerFields)
    {
        this.headerFields = headerFields;
    }
    /**
     * @param responseCode the responseCode to set
     */
    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }
}
