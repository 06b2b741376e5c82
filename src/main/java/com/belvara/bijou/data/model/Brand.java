package com.belvara.bijou.data.model;

import org.json.JSONObject;

/**
 * A brand of the catalogue. isActive is the user's brand preference; brands from the server start
 * active. Name and image URL are never null (the DB columns are NOT NULL).
 */
public class Brand {
    private String id;
    private String name;
    private String imageUrl;
    private boolean isActive;

    public Brand(String id, String name, String imageUrl, boolean isActive) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.isActive = isActive;
    }

    /**
     * Reads "id", "name" and "imageUrl". Missing keys give "", so one bad element does not abort
     * the whole brand list.
     */
    public Brand(JSONObject json) {
        this(json.optString("id"), json.optString("name"), json.optString("imageUrl"), true);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
