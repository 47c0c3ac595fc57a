package com.nornelin.glassgallery.model;

/**
 * A reflection image: name is its 1-based number within its category, url the name of its
 * drawable (looked up with getIdentifier).
 */
public class ImageModel {
    private String name;
    private String url;

    public ImageModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
