package com.jalviren.chat.model;

/**
 * The signed-in user as the chat knows it.
 */
public class CurrentUser {
    private String mName;
    private Long mId;

    public CurrentUser(String name, Long id) {
        mName = name;
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public Long getId() {
        return mId;
    }
}
