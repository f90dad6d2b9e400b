/*
 * Holds one channel's string fields as Config fills them from the feeds XML.
 */
package com.jalnerix.worldnews.tv;

public class ChaineData {
    public String channelTitle;
     public  String channelLink;
    public String channelId;
    public String channelNb;
    public String channelType;
    public String channelLogo;

}
