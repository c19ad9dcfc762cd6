/*
 * Drives the driver's chat screens under Robolectric. The driver signs in, reaches the dashboard,
 * and opens the conversations list, the fleet-manager search and a conversation from the alerts
 * button. Fleet managers act through their own ChatClient instances on the in-process chat service
 * that ChatStore holds. That service is shared, so it is reset before each test. openDashboard
 * must run before any helper that reads the activity field. chatClient, channelWithDriver and send
 * talk to the service directly and may run before or after it. result turns each callback-style
 * chat call into a value by waiting for its first onSuccess.
 */
package com.syrabex.gorillatracks.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalviren.chat.Utilities.ChatManager;
import com.stfalcon.chatkit.messages.MessageInput;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.WorkTesting;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatStore;
import com.twilio.chat.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import backend.Backend;

/**
 * Issue: chat with the fleet managers. A driver signs in, the app restores the session and opens
 * the dashboard, and the chat screens are reached from its alerts button. The fleet managers are
 * second chat clients of the in-process chat stand-in.
 */
public class ChatTest extends AppTest {
    /**
     * The driver's chat identity: the id, an underscore, then the name. The active user's id 1 and
     * name Dana Driver are checked against it, and channelWithDriver adds this identity to
     * channels.
     */
    private static final String DRIVER = "1_Dana Driver";
    /**
     * Set by openDashboard and read by most helpers, so tests call openDashboard before opening
     * any chat screen.
     */
    private DriverActivity activity;

    @Before
    public void emptyChatService() {
        // Empties the in-process chat service before each test, so channels and messages made by
        // one test never show up in the next.
        ChatStore.reset();
    }

    @Test
    public void chatIsSetUpWithTheTokenFromSignIn() {
        // The token comes from the sign-in request: exactly one createToken POST was made, and
        // none was added by opening the dashboard.
        openDashboard();
        String token = ChatManager.getInstance().retrieveAccessToken();
        assertEquals(1, backend.received("POST", "chat/createToken").size());
        assertTrue(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8)
                .contains(DRIVER));
        assertEquals("Dana Driver", ChatManager.getInstance().getActiveUser().getName());
        assertEquals(1L, (long) ChatManager.getInstance().getActiveUser().getId());

        // With no channels the list opens empty after one isChatEnabled check, and the error text
        // stays hidden.
        RecyclerView list = openConversations(0);
        assertEquals(1, backend.received("GET", "chat/isChatEnabled").size());
        assertEquals(View.GONE, view(activity, R.id.error_txt).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
        // the client was created with the driver's identity: a channel the driver is added to is theirs
        ChatClient fiona = chatClient("100_Fiona Fleet");
        channelWithDriver(fiona, "ch_100_1");
        waitUntil(() -> true);
        // The channel made after the list opened counts among the driver client's subscribed
        // channels.
        assertEquals(1, ChatManager.getInstance().getChatClient().getChannels().getSubscribedChannels().size());
    }

    @Test
    public void conversationsListShowsTheOtherPartyLastMessageAndUnreadCount() {
        // Two fleet managers each open a channel with the driver. Fiona sends two messages and
        // Frank sends one later, all before the driver signs in.
        ChatClient fiona = chatClient("100_Fiona Fleet");
        Channel withFiona = channelWithDriver(fiona, "ch_100_1");
        send(withFiona, "Load is ready");
        send(withFiona, "Dock 4");
        ChatClient frank = chatClient("101_Frank Manager");
        send(channelWithDriver(frank, "ch_101_1"), "Call me");
        openDashboard();

        RecyclerView list = openConversations(2);
        // Frank's channel holds the later message and comes first. Each row reads name|last
        // message|unread count, so Fiona's two unread messages end in 2.
        assertEquals("Frank Manager|Call me|1", row(list, 0));
        assertEquals("Fiona Fleet|Dock 4|2", row(list, 1));
    }

    @Test
    public void pickingAFleetManagerCreatesThePrivateChannel() {
        // The search lists the fleet managers from the chat/getFms call in the backend's order,
        // Fiona then Frank.
        openDashboard();
        openConversations(0);
        RecyclerView users = openSearch();
        assertEquals(1, backend.received("GET", "chat/getFms").size());
        assertEquals("Fiona Fleet", text(users.getChildAt(0), R.id.channel_name));
        assertEquals("Frank Manager", text(users.getChildAt(1), R.id.channel_name));

        users.getChildAt(1).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ChatDetailsFragment);
        // Picking Frank asks the backend to add him to a channel named ch_ plus his id plus _ plus
        // the driver's id, giving ch_101_1 for ids 101 and 1.
        assertEquals("{\"channelName\":\"ch_101_1\",\"userId\":\"101_Frank Manager\"}",
                backend.received("POST", "chat/addMemeberToChannel").get(0));
        ChatClient frank = chatClient("101_Frank Manager");
        Channel channel = result(cb -> frank.getChannels().getChannel("ch_101_1", cb));
        // The channel holds two members, Frank and the driver, and ChatManager keeps its sid as
        // the current channel.
        assertEquals(2, channel.getMembers().getMembersList().size());
        assertEquals(channel.getSid(), ChatManager.getInstance().getChannelSid());
        // The title is set asynchronously after the channel opens, so the test waits for Frank's
        // name to appear.
        waitUntil(() -> "Frank Manager".contentEquals(activity.getTitle()));
    }

    @Test
    public void pickingAFleetManagerWithAChannelOpensIt() {
        // Fiona already has a channel with the driver, so picking her in search reuses it.
        send(channelWithDriver(chatClient("100_Fiona Fleet"), "ch_100_1"), "Load is ready");
        openDashboard();
        openConversations(1);
        openSearch().getChildAt(0).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ChatDetailsFragment);
        RecyclerView messages = (RecyclerView) view(activity, R.id.messagesList);
        waitUntil(() -> messages.getChildCount() == 1);
        // Reusing the existing channel shows its one message and makes no addMemeberToChannel
        // request.
        assertEquals(0, backend.received("POST", "chat/addMemeberToChannel").size());
    }

    @Test
    public void chatDisabledForTheCompanyShowsTheServersText() throws IOException {
        // The default backend data with only chatEnabled switched off, so everything else behaves
        // as in the other tests.
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        data.addProperty("chatEnabled", false);
        // The new backend takes the old port, so the app's server address stays valid across the
        // swap.
        int port = backend.getPort();
        backend.stop();
        backend = new Backend(port, data.toString()).start();
        openDashboard();
        openMessagesTab();
        waitUntil(() -> view(activity, R.id.error_txt).getVisibility() == View.VISIBLE);
        // The shown text is the server's message, read from error_txt, and the tab content is
        // hidden.
        assertEquals("Chat is not enabled for your company", text(activity.getWindow().getDecorView(), R.id.error_txt));
        assertEquals(View.GONE, view(activity, R.id.tabcontent).getVisibility());
    }

    @Test
    public void aTokenMissingSinceSignInIsFetchedForTheConversations() {
        send(channelWithDriver(chatClient("100_Fiona Fleet"), "ch_100_1"), "Load is ready");
        openDashboard();
        // as when the token request at sign-in did not get through
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalviren.chat.PREFERENCE", 0).edit()
                .remove("com.jalviren.chat.KEY_ACCESS_TOKEN").commit();
        // With the stored token removed, opening the conversations fetches a new one, so
        // createToken is posted a second time and the list still loads.
        RecyclerView list = openConversations(1);
        assertEquals("Fiona Fleet|Load is ready|1", row(list, 0));
        assertEquals(2, backend.received("POST", "chat/createToken").size());
        // The fetched token again has the dotted three-part form that chatClient also builds.
        assertTrue(ChatManager.getInstance().retrieveAccessToken().contains("."));
    }

    @Test
    public void conversationShowsSendsAndReceivesMessages() {
        ChatClient fiona = chatClient("100_Fiona Fleet");
        Channel withFiona = channelWithDriver(fiona, "ch_100_1");
        send(withFiona, "Load is ready");
        openDashboard();
        RecyclerView list = openConversations(1);
        // Clicking the row opens the conversation, whose list shows Fiona's one earlier message.
        list.getChildAt(0).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ChatDetailsFragment);
        RecyclerView messages = (RecyclerView) view(activity, R.id.messagesList);
        waitUntil(() -> messages.getChildCount() == 1);
        assertEquals("Load is ready", ((TextView) messages.getChildAt(0)).getText().toString());

        MessageInput input = (MessageInput) view(activity, R.id.input);
        // The driver's reply appears in the list and is stored in the channel as message 1, after
        // Fiona's message 0, authored by DRIVER.
        type(input, "On my way");
        waitUntil(() -> messages.getChildCount() == 2);
        List<Message> stored = result(cb -> withFiona.getMessages().getLastMessages(10, cb));
        assertEquals(DRIVER, stored.get(1).getAuthor());
        assertEquals("On my way", stored.get(1).getMessageBody());

        // A message Fiona sends while the screen is open arrives live as the third row.
        send(withFiona, "Thanks");
        waitUntil(() -> messages.getChildCount() == 3);
        // The newest message sits at adapter position 0, so Thanks is found there rather than at
        // the last position.
        assertEquals("Thanks", ((TextView) messages.getLayoutManager().findViewByPosition(0)).getText().toString());
        assertTrue(input.isEnabled());
    }

    @Test
    public void nothingIsSentBeforeTheChannelLoadedNorAnEmptyText() {
        Channel withFiona = channelWithDriver(chatClient("100_Fiona Fleet"), "ch_100_1");
        send(withFiona, "Load is ready");
        openDashboard();
        openConversations(1).getChildAt(0).performClick();
        // the screen is up, its channel not yet loaded
        activity.getSupportFragmentManager().executePendingTransactions();
        MessageInput input = (MessageInput) view(activity, R.id.input);
        // Sending before the channel loads does nothing: the text stays in the input and the input
        // stays enabled.
        type(input, "Too early");
        assertEquals("Too early", input.getInputEditText().getText().toString());
        assertTrue(input.isEnabled());

        RecyclerView messages = (RecyclerView) view(activity, R.id.messagesList);
        waitUntil(() -> messages.getChildCount() == 1);
        // Once the channel is loaded, a text of only spaces is refused with the chat_send_error
        // dialog.
        type(input, "   ");
        waitUntil(() -> true);
        assertEquals(activity.getString(R.string.chat_send_error),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertTrue(input.isEnabled());
        // Only Fiona's first message is in the channel, so neither the early text nor the blank
        // one was sent.
        assertEquals(1, ChatTest.<List<Message>>result(cb -> withFiona.getMessages().getLastMessages(10, cb)).size());
    }

    // ---- helpers

    /** Signs the driver in, passes the start chain and starts the app again, as a later start opens the dashboard. */
    private void openDashboard() {
        // WorkManager is initialised for the application before sign-in and before the
        // DriverActivity starts.
        WorkTesting.initWorkManager(RuntimeEnvironment.getApplication());
        Intent intent = signIn("driver", "driver1");
        ActivityController<DriverActivity> first = Robolectric.buildActivity(DriverActivity.class, intent).setup();
        // The first DriverActivity runs the start chain: the truck confirmation, whose accept
        // leads to the rules setup.
        waitUntil(() -> first.get().getCurrentFragment() instanceof ConfirmCarFragment);
        first.get().findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> first.get().getCurrentFragment() instanceof SetupRulesFragment);
        // markLoginPass records the start chain as passed, so the second DriverActivity built from
        // the same intent goes straight to the driving dashboard.
        new CredentialsHelper(RuntimeEnvironment.getApplication()).markLoginPass();
        // The first activity is destroyed before the second is built, so only one DriverActivity
        // is alive.
        first.pause().stop().destroy();
        activity = Robolectric.buildActivity(DriverActivity.class, intent).setup().get();
        waitUntil(() -> activity.getCurrentFragment() instanceof BaseDrivingFragment);
    }

    /** Dashboard's alerts button, then the Messages tab: the conversations list once it holds its rows. */
    private RecyclerView openConversations(final int rows) {
        openMessagesTab();
        // A one-element array lets the waitUntil lambda hand the found list back out, since a
        // lambda cannot assign a local variable.
        final RecyclerView[] list = new RecyclerView[1];
        waitUntil(() -> {
            Fragment tab = activity.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.tabcontent);
            list[0] = tab instanceof UserListing ? (RecyclerView) tab.getView().findViewById(R.id.my_recycler_view) : null;
            // The wait matches an exact row count, so openConversations(0) still waits for the
            // adapter to be set instead of returning a bare list.
            return list[0] != null && list[0].getAdapter() != null && list[0].getChildCount() == rows;
        });
        return list[0];
    }

    /** The conversations list's add button: the fleet managers to pick from. */
    private RecyclerView openSearch() {
        // The add button opens the search, which is expected to list exactly the backend's two
        // fleet managers before it is returned.
        view(activity, R.id.fab).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof SearchUserFragment);
        RecyclerView users = (RecyclerView) view(activity, R.id.my_recycler_view);
        waitUntil(() -> users.getChildCount() == 2);
        return users;
    }

    /** Types the text into the conversation's input and presses its send button. */
    private static void type(MessageInput input, String text) {
        // Child 1 of the MessageInput is clicked as its send button, so this depends on the
        // input's child order.
        input.getInputEditText().setText(text);
        input.getChildAt(1).performClick();
    }

    private void openMessagesTab() {
        // The alerts button opens the tabbed fragment; tab 1 is the Messages tab that holds the
        // conversations list.
        view(activity, R.id.btn_alerts_main).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof TabsListingFragment);
        ((TabLayout) view(activity, R.id.tabs)).getTabAt(1).select();
    }

    /**
     * Builds name|last message|unread, for example Fiona Fleet|Dock 4|2, with an empty last field
     * when the unread badge is hidden.
     */
    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        View unread = row.findViewById(R.id.unread_count);
        return text(row, R.id.channel_name) + "|" + text(row, R.id.last_msg) + "|"
                + (unread.getVisibility() == View.VISIBLE ? text(row, R.id.unread_count) : "");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A fleet manager's own chat client, with a token of the service's shape for the identity. */
    private static ChatClient chatClient(String identity) {
        // The token has three dot-separated parts like the service's tokens: the header h, the
        // payload, and the signature s. Only the payload carries data, Base64-URL with no padding
        // or wrapping, holding the grants identity.
        String payload = Base64.encodeToString(("{\"grants\":{\"identity\":\"" + identity + "\"}}")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return result(cb -> ChatClient.create(RuntimeEnvironment.getApplication(), "h." + payload + ".s",
                new ChatClient.Properties.Builder().createProperties(), cb));
    }

    /** The fleet manager opens a private channel and adds the driver, as the backend does. */
    private static Channel channelWithDriver(ChatClient fleetManager, String name) {
        // The channel is private with a unique name. ChatStore.addMember then puts the driver in
        // it directly, bypassing the app.
        Channel channel = result(cb -> fleetManager.getChannels().channelBuilder().withUniqueName(name)
                .withType(Channel.ChannelType.PRIVATE).build(cb));
        ChatStore.addMember(name, DRIVER);
        return channel;
    }

    private static void send(Channel channel, String body) {
        // The explicit type argument fixes result's T, since the returned message is discarded and
        // nothing else fixes it.
        ChatTest.<Message>result(cb -> channel.getMessages().sendMessage(Message.options().withBody(body), cb));
    }

    /** Runs a call of the chat stand-in and waits for its result. */
    private static <T> T result(Consumer<CallbackListener<T>> call) {
        // A list holds the value because the anonymous listener cannot assign a local variable.
        final List<T> results = new ArrayList<>();
        call.accept(new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }
        });
        // Only onSuccess adds to results, so the wait ends only when the call succeeds, and the
        // first value delivered is returned.
        waitUntil(() -> !results.isEmpty());
        return results.get(0);
    }
}
