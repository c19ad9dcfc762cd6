package com.syrabex.gorillatracks.utils.xml;

/**
 * One entry of an enum title file in res/xml: the enum constant name and its display title.
 */
public class ItemInfo {
    private String mName;
    private String mTitle;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
