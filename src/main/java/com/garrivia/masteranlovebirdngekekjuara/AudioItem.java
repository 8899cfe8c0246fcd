package com.garrivia.masteranlovebirdngekekjuara;

/**
 * One track of a playlist: its title, its path (a file or a URL), a description and its type.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
