// Stand-in for ChatKit (com.github.stfalcon:chatkit): the user a message list shows.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
