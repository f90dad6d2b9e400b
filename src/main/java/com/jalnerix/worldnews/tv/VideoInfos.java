/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.jalnerix.worldnews.tv;

public class VideoInfos {
}
