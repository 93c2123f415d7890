/*
 * Pairs two strings for one custom ad, an image and an action, set only through the constructor
 * and read through getters.
 */
package com.melvezo.brantfordtransit.models;

public class CustomAdInfo {

    private String adImage;
    private String adAction;

    public CustomAdInfo() {
    }

    public CustomAdInfo(String adImage, String adAction) {
        this.adImage = adImage;
        this.adAction = adAction;
    }

    public String getAdImage() {
        return adImage;
    }

    public String getAdAction() {
        return adAction;
    }

}
