/*
 * Holds one glass option: a color code string, a display name, a glossy flag and its position in a
 * list, with plain getters and setters.
 */
package com.nornelin.glassgallery.model;

public class GlassModel {
    String colorCode;
    int position;

    public GlassModel(String colorCode, String name, Boolean isGlossy, int position) {
        this.colorCode = colorCode;
        this.name = name;
        this.isGlossy = isGlossy;
        this.position = position;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    String name;
    /**
     * This is a Boolean object, so it can hold null; getGlossy returns it as is, and unboxing a
     * null into a boolean throws.
     */
    Boolean isGlossy;
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getGlossy() {
        return isGlossy;
    }

    public void setGlossy(Boolean glossy) {
        isGlossy = glossy;
    }
}
