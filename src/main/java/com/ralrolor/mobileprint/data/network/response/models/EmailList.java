package com.ralrolor.mobileprint.data.network.response.models;

/**
 * One mail provider offered when adding an e-mail account: its name and its logo drawable.
 */
public class EmailList {
    private String title;
    private int image;

    public EmailList(String title, int image) {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }
}
