/*
 * Builds a fixed in-memory list of two sample chat channels, each with a random id, a last message
 * and the same single-author list. getChannels assembles the channels, taking each last message
 * from getMessage by type number and the member list from getAuthors. Nothing is read from storage
 * or the network.
 */
package com.jalviren.chat.Utilities;

import com.jalviren.chat.model.Author;
import com.jalviren.chat.model.Channels;
import com.jalviren.chat.model.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ChatHelper {

    public static ArrayList<Channels> getChannels() {
        ArrayList<Channels> channels = new ArrayList<>();
        Channels channel = new Channels();
        // The id is the low 64 bits of a random UUID written as a decimal string, so it can be
        // negative and differs on every call.
        channel.setmId(Long.toString(UUID.randomUUID().getLeastSignificantBits()));
        channel.setmDialogName("taylor");
        channel.setLastMessage(getMessage(1));
        channel.setmAuthors(getAuthors());
        channel.setUnReadCount(5L);
        Channels channel1 = new Channels();
        channel1.setmId(Long.toString(UUID.randomUUID().getLeastSignificantBits()));
        channel1.setmDialogName("taylor");
        channel1.setLastMessage(getMessage(2));
        channel1.setmAuthors(getAuthors());
        channel1.setUnReadCount(15L);
        channels.add(channel);
        channels.add(channel1);
        return channels;
    }

    private static com.jalviren.chat.model.Message getMessage(int type) {

        switch (type) {
            case 1:
                return new com.jalviren.chat.model.Message("1001",
                        "Hey,",
                        new Date(),
                        new Author("5", "Jordan", ""));
            case 2:
                return new com.jalviren.chat.model.Message("1002",
                        "Morbi idi vehicula metus. vivamus,",
                        new Date(),
                        new Author("5", "casey", ""));
        }
        // Any type other than 1 or 2 yields null, and a caller that sets that result as a
        // channel's last message stores null.
        return null;
    }

    private static ArrayList<Author> getAuthors() {
        ArrayList<Author> authors = new ArrayList<>();
        authors.add(new Author("5", "Jordan", ""));
        return authors;
    }
}
