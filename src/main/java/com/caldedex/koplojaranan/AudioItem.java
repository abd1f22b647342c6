package com.caldedex.koplojaranan;

/**
 * One track of a playlist; path is the URL of its audio file.
 */
public class AudioItem {

    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
