/*
 * Reads the bundled feeds XML resource with a pull parser and turns each item element into a
 * ChaineData, keeping those whose type matches the filter. START_TAG events choose which field the
 * following text belongs to, TEXT events write the trimmed text into that field of the current
 * item, and the END_TAG of item decides whether the item is kept. The parser is opened, walked to
 * END_DOCUMENT and closed within one call, so Config keeps no parse state between calls.
 */
package com.jalnerix.worldnews.tv;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Config {

    Context context;

    public Config(Context context){
        this.context = context;
    }


    //PARSE THE FEED
    public List<ChaineData> getConfigList(String chainFilter) throws IOException, XmlPullParserException {
        List<ChaineData> channelChaines = new ArrayList<>();
        ChaineData currentPost = null;
        // Field that incoming text goes to; end tags do not reset it, so whitespace between
        // elements still reaches the last field, and the empty-word checks drop it.
        RSSXMLTag currentTag = RSSXMLTag.IGNORETAG;
        XmlResourceParser  parser=context.getResources().getXml(R.xml.feeds);

        // Steps past the document start so the loop begins at the first real event.
        parser.next();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // Each item start begins a fresh record and clears the target field, so text
                    // before the item's first child is ignored.
                    if (name.equalsIgnoreCase("item")){
                        currentPost = new ChaineData();
                        currentTag = RSSXMLTag.IGNORETAG;
                    } else if (name.equalsIgnoreCase("id")){
                        currentTag = RSSXMLTag.CHAINEID;
                    } else if (name.equalsIgnoreCase("title")){
                        currentTag = RSSXMLTag.TITLE;
                    } else if (name.equalsIgnoreCase("link")){
                        currentTag = RSSXMLTag.LINK;
                    } else if (name.equalsIgnoreCase("type")){
                        currentTag = RSSXMLTag.TYPE;
                    } else if (name.equalsIgnoreCase("logo")){
                        // The logo comes from the url attribute, not from element text; a second
                        // logo tag in the same item appends its url to the first.
                        if (currentPost != null){
                            if(currentPost.channelLogo != null){
                                currentPost.channelLogo = currentPost.channelLogo +parser.getAttributeValue(null, "url");
                            }else{
                                currentPost.channelLogo = parser.getAttributeValue(null, "url");

                            }

                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is trimmed, so text that is only whitespace becomes empty and the
                    // length checks skip it.
                    String word = parser.getText().trim();
                    // Text seen before the first item has no record to go into and is dropped.
                    if (currentPost != null){
                        switch (currentTag){
                            case TITLE:
                                if (word.length() != 0){
                                    // Title keeps only the last non-empty piece of text, while
                                    // type, id and link join their pieces together.
                                    if(currentPost.channelTitle != null){
                                        currentPost.channelTitle = word;
                                    }else{
                                        currentPost.channelTitle = word;
                                    }

                                }
                                break;
                            case TYPE:
                                if (word.length() != 0){
                                    if(currentPost.channelType != null){
                                        // Pieces of split text are joined with no separator, so
                                        // pieces a and b give ab.
                                        currentPost.channelType = currentPost.channelType + word;
                                    }else{
                                        currentPost.channelType = word;
                                    }

                                }
                                break;

                            case CHAINEID:
                                if (word.length() != 0){
                                    if(currentPost.channelId != null){
                                        currentPost.channelId = currentPost.channelId + word;
                                    }else{
                                        currentPost.channelId = word;
                                    }

                                }
                                break;
                            case LINK:
                                if (word.length() != 0){
                                    if(currentPost.channelLink != null){
                                        currentPost.channelLink = currentPost.channelLink + word;
                                    }else{
                                        currentPost.channelLink = word;
                                    }

                                }
                                break;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("item")){
                        // Filter "3" keeps every item; any other value keeps only items whose
                        // channelType equals it exactly, so those items need a type element,
                        // because otherwise channelType stays null.
                        if("3".equals(chainFilter)){
                            channelChaines.add(currentPost);
                        }else if(currentPost.channelType.equals(chainFilter)){
                            channelChaines.add(currentPost);
                        }

                    }
            }
            eventType = parser.next();
            //Advance Parser
        }
        parser.close();
        //Return the list of channels
        return channelChaines;
    }

    /**
     * IGNORETAG marks text that belongs to no field, such as text directly inside an item.
     */
    private enum RSSXMLTag {
        TITLE, LINK, CHAINEID, IGNORETAG, LOGO, TYPE
    }
}
