/*
 * Keeps a CometD long-polling connection to the server's messaging endpoint and builds user
 * presence, channel subscriptions and server callbacks on top of it. The constructor opens the
 * connection, subscribes a presence listener on the users channel, announces itself, subscribes to
 * its own client-call channel and starts a ping timer. Outgoing messages go through a
 * single-thread publisher that waits for each reply, so they reach the server in submission order.
 * Incoming messages are unwrapped into sender, receiver and payload before reaching listeners.
 * Subscriptions are recorded in listenerMap so reconnect() can replay them on a fresh client.
 */
package se.pelrabex.mt.store.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.security.Authentication;
import org.eclipse.jetty.client.security.ProxyAuthorization;
import org.eclipse.jetty.util.ajax.JSON;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.store.MTStoreImpl;

public final class CometService implements MessageService {

    /**
     * In milliseconds. It bounds the handshake wait, the disconnect wait and the wait for each
     * published message's reply.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int PING_INTERVAL = 10000;
    /**
     * 30000 ms. A user, this client included, not seen for three ping intervals counts as gone.
     */
    private static final int PING_TIMEOUT = PING_INTERVAL * 3;
    private static final String CHANNEL_USERS = "/mt/users";
    /**
     * KEY_SENDER, KEY_RECEIVER and KEY_PAYLOAD name the envelope map that every publish wraps its
     * payload in; MessageListenerImpl reads the same keys back.
     */
    private static final String KEY_SENDER = "sender";
    private static final String KEY_RECEIVER = "receiver";
    private static final String KEY_PAYLOAD = "payload";
    private final List<MessageServiceListener> listeners = new ArrayList<>();
    private final Set<MTUserHeader> users = new HashSet<>();
    /**
     * Maps a userId to the time of its last login or ping. This client's own entry is refreshed
     * only when its own ping echoes back from the server. Most writes happen under the users lock.
     */
    private final Map<String, Long> lastSeenMap = new HashMap<>();
    /**
     * Maps each public listener to its channel adapters, one per subscribe call. unsubscribe finds
     * adapters here, and reconnect replays them.
     */
    private final Map<MessageListener, List<MessageListenerImpl>> listenerMap = new HashMap<>();
    /**
     * Copy-on-write, so the callback thread can iterate it while other threads add or remove
     * consumers without locking.
     */
    private final List<Consumer<String>> serverCallListeners = new CopyOnWriteArrayList<>();
    private final UserIdentity identity;
    private final Server server;
    private final URL url;
    private final MTStoreImpl store;
    private final ExecutorService publisher;
    private ScheduledExecutorService userTimeoutExecutor;
    private MTUserHeader me;
    private HttpClient httpClient;
    private BayeuxClient bayeuxClient;
    private MessageListener userListener;
    /**
     * While false, me() and sender lookups do not query the store, and a ping timeout only sets
     * connectionLost instead of trying to reconnect.
     */
    private boolean active;
    private boolean disposed;
    /**
     * Set by the ping timer when own pings stop echoing and no reconnect succeeds. Cleared only by
     * a successful reconnect().
     */
    private boolean connectionLost;

    public CometService(UserIdentity identity, Server server, MTStoreImpl store) throws MalformedURLException {
        this.identity = identity;
        this.server = server;
        // The endpoint path is appended to the server's base URL; if the result is malformed, the
        // constructor throws.
        this.url = new URL(server.getURL() + "/MTServer-WEB/ws/cometd");
        this.store = store;

        // A single thread, so publishes are sent one at a time in submission order.
        this.publisher = Executors.newSingleThreadExecutor();

        // Setup failures are logged, not thrown, which leaves a service whose isOpen() is false
        // until reconnect() succeeds.
        try {
            if (open()) {
                subscribe(CHANNEL_USERS, userListener = new UserListener());
                // Other clients' UserListeners answer "refresh" by publishing "login", which fills
                // the users set. The echo of our own "refresh" is dropped by MessageListenerImpl,
                // because its sender is us.
                publish(CHANNEL_USERS, "refresh");
                publish(CHANNEL_USERS, "login");
                subscribeToServer(identity.getUserId());
                startPingTimer();
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Throws once the service is disposed. It stops the timer, drops the old client, opens a new
     * one and replays every recorded subscription. Returns true only when all of that completes.
     */
    public boolean reconnect() {
        if (disposed) {
            throw new IllegalStateException("Service has been disposed.");
        }

        try {
            stopPingTimer();
            disconnect();
            if (open()) {
                // The map is snapshotted and cleared first because subscribe() records a fresh
                // adapter for each call. Without clearing, every reconnect would duplicate the
                // entries.
                Map<MessageListener, List<MessageListenerImpl>> oldListeners;
                synchronized (listenerMap) {
                    oldListeners = new HashMap<>(listenerMap);
                    listenerMap.clear();
                }
                for (Map.Entry<MessageListener, List<MessageListenerImpl>> entry : oldListeners.entrySet()) {
                    MessageListener ml = entry.getKey();
                    for (MessageListenerImpl impl : entry.getValue()) {
                        subscribe(impl.getChannelID(), ml);
                    }
                }
                // The user id comes from me(), which asks the store for the user only while the
                // service is active.
                subscribeToServer(me().getUserId());
                startPingTimer();
                // Cleared only after the subscriptions, server channel and timer are all restored.
                connectionLost = false;
                return true;
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    /**
     * One-shot: a second call throws. It notifies listeners first, then queues "logout" before
     * unsubscribing and disconnecting.
     */
    public synchronized void dispose() {
        if (disposed) {
            throw new IllegalStateException("Service has been disposed.");
        }

        disposed = true;
        try {
            for (MessageServiceListener l : getServiceListeners()) {
                try {
                    l.serviceClosing();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

            stopPingTimer();
            publish(CHANNEL_USERS, "logout");
            unsubscribe(CHANNEL_USERS, userListener);
            unsubscribeFromServer();
            publisher.shutdown();
            // Waits up to 5 s so the queued logout and its reply wait can finish before
            // disconnect() nulls the client.
            publisher.awaitTermination(5, TimeUnit.SECONDS);
            disconnect();
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            listeners.clear();
            serverCallListeners.clear();
            users.clear();
        }
    }

    public boolean isOpen() {
        return bayeuxClient != null && bayeuxClient.isConnected();
    }

    @Override
    public void addMessageServiceListener(MessageServiceListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public void removeMessageServiceListener(MessageServiceListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    @Override
    public List<MTUserHeader> getUsers() {
        synchronized (users) {
            // Returns a copy, so callers iterate without holding the lock.
            return new ArrayList<>(users);
        }
    }

    /**
     * Linear search by userId. Returns null when the user is not currently present.
     */
    public MTUserHeader getUser(String username) {
        synchronized (users) {
            for (MTUserHeader user : users) {
                if (user.getUserId().equals(username)) {
                    return user;
                }
            }
        }
        return null;
    }

    @Override
    public MTUserHeader me() {
        // Cache the current user once the service is active
        if (me == null && active) {
            me = this.store.getCurrentUser();
        }
        return me;
    }

    public void publish(String channelID, String message) {
        publish(channelID, message, null);
    }

    /**
     * A plain string is stored under "default.value", the key that Message.getDefaultValue() reads
     * on the receiving side.
     */
    public void publish(String channelID, String message, MTUserHeader receiver) {
        Map<String, String> messageData = new HashMap<>();
        messageData.put("default.value", message);
        publish(channelID, messageData, receiver);
    }

    @Override
    public void publish(String channelID, Map<String, String> message) {
        publish(channelID, message, null);
    }

    /**
     * The sender is always this identity. A null receiver means a broadcast. When the service is
     * not open, the message is dropped silently. The /client-call/ prefix is reserved for
     * server-to-client calls.
     */
    public void publish(String channelID, final Map<String, String> message, MTUserHeader receiver) {
        if (channelID.startsWith("/client-call/")) {
            throw new IllegalArgumentException("Cannot publish on the server callback channel");
        }

        if (isOpen()) {
            publisher.submit(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> data = new HashMap<>();
                    // The channel is looked up when the task runs, not when it is submitted. If
                    // the connection dropped in between, the message is skipped.
                    getChannel(channelID).ifPresent((channel) -> {
                        data.put(KEY_SENDER, identity.getUserId());
                        if (receiver != null) {
                            data.put(KEY_RECEIVER, receiver.getUserId());
                        }
                        data.put(KEY_PAYLOAD, message);
                        // Waits for the server's reply, so messages arrive in order and dispose()'s
                        // logout reaches the server before the disconnect.
                        CountDownLatch replied = new CountDownLatch(1);
                        channel.publish(data, (c, reply) -> replied.countDown());
                        try {
                            // Returns after at most 5000 ms even without a reply, so a lost reply
                            // stalls the queue by at most CONNECT_TIMEOUT.
                            replied.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag so the executor's shutdown can observe
                            // it.
                            Thread.currentThread().interrupt();
                        }
                    });
                }
            });
        }
    }

    /**
     * Each message on this user's client-call channel is re-serialized to a JSON string and handed
     * to every registered consumer. Nothing happens when the service is not open.
     */
    private void subscribeToServer(String myUsername) {
        if (isOpen()) {
            getChannel("/client-call/" + myUsername).ifPresent((channel) -> {
                ClientSessionChannel.MessageListener l = (c, message) -> {
                    Map<String, Object> d = message.getDataAsMap();
                    String s = JSON.toString(d);
                    serverCallListeners.forEach((listener) -> {
                        listener.accept(s);
                    });
                };
                channel.subscribe(l);
            });
        }
    }

    private void unsubscribeFromServer() {
        getChannel("/client-call/" + identity.getUserId()).ifPresent((channel) -> {
            // Unsubscribes every listener on the channel, not only the one added by
            // subscribeToServer.
            channel.unsubscribe();
        });
    }

    /**
     * Consumers live in a shared list, so they keep receiving calls across reconnects without
     * registering again.
     */
    public void subscribeToServerCalls(Consumer<String> l) {
        serverCallListeners.add(l);
    }

    public void unsubscribeFromServerCalls(Consumer<String> l) {
        serverCallListeners.remove(l);
    }

    /**
     * Each call creates a new adapter, so subscribing the same listener twice to one channel
     * delivers each message twice. When the service is not open, nothing is recorded, so
     * reconnect() has nothing to replay.
     */
    @Override
    public void subscribe(String channelID, MessageListener l) {
        if (isOpen()) {
            getChannel(channelID).ifPresent((channel) -> {
                MessageListenerImpl ml = new MessageListenerImpl(channelID, l);
                channel.subscribe(ml);
                synchronized (listenerMap) {
                    List<MessageListenerImpl> list = listenerMap.get(l);
                    if (list == null) {
                        list = new ArrayList<>();
                        listenerMap.put(l, list);
                    }
                    list.add(ml);
                }
            });
        }
    }

    /**
     * Removes all of l's adapters for channelID from the map, whether or not the service is open.
     * They are detached from the live channel only when it is open.
     */
    @Override
    public void unsubscribe(String channelID, MessageListener l) {
        List<MessageListenerImpl> removed = new ArrayList<>();
        synchronized (listenerMap) {
            List<MessageListenerImpl> list = listenerMap.get(l);
            if (list != null) {
                for (MessageListenerImpl ml : list) {
                    if (channelID.equals(ml.getChannelID())) {
                        removed.add(ml);
                    }
                }
                list.removeAll(removed);
                // Drops emptied lists, so the map holds only listeners that still have
                // subscriptions.
                if (list.isEmpty()) {
                    listenerMap.remove(l);
                }
            }
        }
        if (isOpen()) {
            getChannel(channelID).ifPresent((channel) -> {
                for (MessageListenerImpl ml : removed) {
                    channel.unsubscribe(ml);
                }
            });
        }
    }

    /**
     * Seeds this client's last-seen time so the first check cannot time out, then starts a new
     * scheduler. Every 10 s it publishes a ping, expires other users silent for more than 30 s and
     * checks that its own ping still echoes.
     */
    private void startPingTimer() {
        lastSeenMap.put(identity.getUserId(), System.currentTimeMillis());
        userTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        userTimeoutExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                publish(CHANNEL_USERS, "ping");

                synchronized (users) {
                    for (MTUserHeader user : new ArrayList<>(users)) {
                        long lastSeen = lastSeenMap.get(user.getUserId());
                        if (System.currentTimeMillis() - lastSeen > PING_TIMEOUT) {
                            removeUser(user);
                        }
                    }
                    // A stale own entry means no ping has made the round trip for over 30 s. For
                    // example, with the last echo at t=0, checks at 10, 20 and 30 s pass (30 is
                    // not more than 30), and the check at 40 s fires.
                    long lastSeen = lastSeenMap.get(identity.getUserId());
                    if (System.currentTimeMillis() - lastSeen > PING_TIMEOUT) {
                        // Resets the timestamp so the next check waits another full timeout before
                        // firing again.
                        lastSeenMap.put(identity.getUserId(), System.currentTimeMillis());
                        if (active) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO,
                                    "CometService lost connection, trying to reconnect...");
                            boolean stillConnected = false;
                            try {
                                // Probes the server through the store before reconnecting. Any
                                // throwable, or a missing user or connection, counts as not
                                // connected.
                                MTUserHeader user = store.getServer().findUser(store.getCurrentUser().getUserId());
                                if (user != null) {
                                    MTServerConnection conn = store.getServerConnection();
                                    if (conn != null) {
                                        // reconnect() runs on this timer thread. Its
                                        // stopPingTimer() shuts down this executor, which lets the
                                        // current run finish but schedules no further runs, and
                                        // startPingTimer() creates a replacement.
                                        stillConnected = reconnect();
                                    }
                                }
                            } catch (Throwable t) {
                                stillConnected = false;
                            }
                            connectionLost = !stillConnected;
                            if (connectionLost) {
                                // The exception is thrown on the Swing event thread, so it
                                // surfaces there instead of ending the timer thread.
                                SwingUtilities.invokeLater(() -> {
                                    throw new ServiceConnectException("ping timeout");
                                });
                            }
                        } else {
                            connectionLost = true;
                        }
                    }
                }
            }
        }, PING_INTERVAL, PING_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown() lets a run in progress finish and cancels later periodic runs.
     */
    private void stopPingTimer() {
        if (userTimeoutExecutor != null) {
            userTimeoutExecutor.shutdown();
        }
    }

    /**
     * Does nothing and returns true when already connected. Otherwise it builds a new HttpClient
     * with any proxy, handshakes and waits up to 5 s. On failure it disconnects, stops the
     * HttpClient and returns false.
     */
    private boolean open() throws Exception {
        if (disposed) {
            throw new IllegalStateException("Service has been disposed.");
        }

        if (!isOpen()) {
            httpClient = new HttpClient();

            // Set proxy
            Address proxy = getProxy();
            if (proxy != null) {
                Logger.getLogger(CometService.class.getName()).log(Level.INFO,
                        "Using proxy settings for comet: {0}", proxy);
                httpClient.setProxy(proxy);

                // Set proxy authentication if set
                Authentication auth = getProxyAuthenticator();
                if (auth != null) {
                    Logger.getLogger(CometService.class.getName()).log(Level.INFO,
                            "Found username and password for comet proxy");
                    httpClient.setProxyAuthentication(auth);
                } else {
                    Logger.getLogger(CometService.class.getName()).log(Level.INFO,
                            "Comet proxy is not using username and password");
                }
            }

            httpClient.start();

            Map<String, Object> options = new HashMap<>();
            // With an empty options map the transport uses its defaults. AuthorizingTransport adds
            // the bearer header.
            ClientTransport transport = new AuthorizingTransport(options, httpClient, server);

            final String urlStr = url.toExternalForm();
            bayeuxClient = new BayeuxClient(urlStr, transport) {
                // Failures are only logged; recovery is left to the ping timer.
                public void onFailure(Throwable x, Message[] messages) {
                    Logger.getLogger(CometService.class.getName()).log(Level.SEVERE,
                            String.format("Commet service failure on url '%s' on messages: %s", urlStr, Arrays.toString(messages)), x);
                }
            };
            bayeuxClient.handshake();
            bayeuxClient.waitFor(CONNECT_TIMEOUT, BayeuxClient.State.CONNECTED);

            if (bayeuxClient.isConnected()) {
                return true;
            }

            bayeuxClient.disconnect(CONNECT_TIMEOUT);
            httpClient.stop();
            return false;
        }

        return true;
    }

    /**
     * Returns the first HTTP proxy with a socket address chosen by the default ProxySelector for
     * the endpoint URL. DIRECT and SOCKS entries are skipped. Returns null when none is found or
     * lookup fails.
     */
    private Address getProxy() {
        try {
            ProxySelector selector = ProxySelector.getDefault();
            List<Proxy> proxies = selector.select(url.toURI());
            for (Proxy proxy : proxies) {
                if (proxy.type() != Proxy.Type.HTTP) {
                    continue;
                }
                if (proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    return new Address(addr.getHostString(), addr.getPort());
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CometService.class.getName()).log(Level.SEVERE, "Failed to find proxy settings for comet");
        }
        return null;
    }

    /**
     * Authentication is used only when both system properties are set; otherwise this returns
     * null.
     */
    private Authentication getProxyAuthenticator() {
        try {
            String proxyUser = System.getProperty("http.proxyUser", null);
            String proxyPasswd = System.getProperty("http.proxyPassword", null);
            return (proxyUser != null && proxyPasswd != null) ? new ProxyAuthorization(proxyUser, proxyPasswd) : null;
        } catch (IOException ex) {
            Logger.getLogger(CometService.class.getName()).log(Level.SEVERE, "Failed to set proxy authenticator");
        }
        return null;
    }

    /**
     * The finally block nulls both clients, so isOpen() reports false and the next open() builds
     * new ones even if stopping failed.
     */
    private void disconnect() throws Exception {
        try {
            if (isOpen()) {
                bayeuxClient.disconnect();
                bayeuxClient.waitFor(CONNECT_TIMEOUT, BayeuxClient.State.DISCONNECTED);
            }
            if (httpClient != null) {
                try {
                    // Stops the HTTP client after a 100 ms pause. Failures here are only logged.
                    Thread.sleep(100);
                    httpClient.stop();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                            "Failed to stop Comet http client.", ex);
                }
            }
        } finally {
            bayeuxClient = null;
            httpClient = null;
        }
    }

    /**
     * Returns empty while not connected, so callers skip channel work silently.
     */
    private Optional<ClientSessionChannel> getChannel(String channelID) {
        if (bayeuxClient != null && bayeuxClient.isConnected()) {
            return Optional.ofNullable(bayeuxClient.getChannel(channelID));
        }
        return Optional.empty();
    }

    /**
     * The user and its timestamp are stored under the users lock. Listeners are notified outside
     * the lock and only for a newly added user. A repeated login or ping, judged by MTUserHeader's
     * equality, just refreshes the timestamp.
     */
    private void addUser(MTUserHeader user) {
        boolean added;
        synchronized (users) {
            added = users.add(user);
            lastSeenMap.put(user.getUserId(), System.currentTimeMillis());
        }
        if (added) {
            for (MessageServiceListener l : getServiceListeners()) {
                l.userAdded(user);
            }
        }
    }

    /**
     * Mirrors addUser: the timestamp is dropped with the user, and listeners hear only about an
     * actual removal.
     */
    private void removeUser(MTUserHeader user) {
        boolean removed;
        synchronized (users) {
            removed = users.remove(user);
            lastSeenMap.remove(user.getUserId());
        }
        if (removed) {
            for (MessageServiceListener l : getServiceListeners()) {
                l.userRemoved(user);
            }
        }
    }

    /**
     * A snapshot, so listeners may add or remove themselves during callbacks.
     */
    private List<MessageServiceListener> getServiceListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Handles the presence protocol on the users channel: "login" and "ping" add or refresh the
     * sender, "logout" removes it, and other values are ignored.
     */
    private class UserListener implements MessageListener {

        @Override
        public void onMessage(se.pelrabex.extensions.messaging.Message message) {
            if (message.getSender() != null) {
                switch (message.getDefaultValue()) {
                    case "login":
                    case "ping":
                        addUser(message.getSender());
                        break;
                    case "logout":
                        removeUser(message.getSender());
                        break;
                }
            }
            // Answers another client's "refresh" by re-announcing this client, so the requester
            // learns that it is online.
            if ("refresh".equals(message.getDefaultValue())) {
                CometService.this.publish(CHANNEL_USERS, "login");
            }
        }
    }

    /**
     * Adapts a CometD channel listener to the public MessageListener. It unwraps the envelope,
     * drops this client's own echoes and messages addressed to others, and resolves the sender.
     */
    private class MessageListenerImpl implements ClientSessionChannel.MessageListener {

        private String channelID;
        private MessageListener delegate;

        public MessageListenerImpl(String channelID, MessageListener delegate) {
            this.delegate = delegate;
            this.channelID = channelID;
        }

        public String getChannelID() {
            return channelID;
        }

        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            try {
                if (delegate == null) {
                    return;
                }

                // Matched by channel id. Such messages reach the delegate with a null sender,
                // flagged as broadcast, and read values straight from the data map.
                if (channel.getChannelId().toString().equals("/mt/repositories")) {
                    // Repository messages carry no sender or payload wrapper - forward directly
                    final Map<String, Object> data = message.getDataAsMap();
                    delegate.onMessage(new se.pelrabex.extensions.messaging.Message() {
                        @Override
                        public MTUserHeader getSender() {
                            return null;
                        }

                        public boolean isBroadcast() {
                            return true;
                        }

                        @Override
                        public String getDefaultValue() {
                            return getValue("default.value");
                        }

                        @Override
                        public String getValue(String key) {
                            return (String) data.get(key);
                        }
                    });
                    return;
                }

                Map<String, Object> data = message.getDataAsMap();
                // The payload is the string map that publish() placed under KEY_PAYLOAD.
                final Map<String, String> payload = (Map<String, String>) data.get(KEY_PAYLOAD);
                String senderName = (String) data.get(KEY_SENDER);
                // Own echoes are never delegated. Their only use is that an echoed ping refreshes
                // this client's last-seen time, which the ping timer watches.
                if (identity.getUserId().equals(senderName)) {
                    if (CHANNEL_USERS.equals(channel.getId())) {
                        if ("ping".equals(payload.get("default.value"))) {
                            synchronized (users) {
                                lastSeenMap.put(identity.getUserId(), System.currentTimeMillis());
                            }
                        }
                    }
                    return;
                }

                // The sender is taken from the presence set first. Otherwise it is looked up on
                // the server, but only while active. An unresolved sender drops the message.
                final MTUserHeader _sender = getUser(senderName);
                final MTUserHeader sender;
                if (_sender == null && active) {
                    sender = CometService.this.store.getServer().findUser(senderName);
                } else {
                    sender = _sender;
                }

                if (sender == null) {
                    return;
                }

                String receiverName = (String) data.get(KEY_RECEIVER);

                // Delivered when there is no receiver, which counts as broadcast, or when the
                // receiver is this user. Messages addressed to someone else are dropped.
                if (receiverName == null || receiverName.equals(identity.getUserId())) {
                    final boolean broadcast = (receiverName == null);
                    delegate.onMessage(new se.pelrabex.extensions.messaging.Message() {
                        @Override
                        public MTUserHeader getSender() {
                            return sender;
                        }

                        public boolean isBroadcast() {
                            return broadcast;
                        }

                        @Override
                        public String getDefaultValue() {
                            return getValue("default.value");
                        }

                        @Override
                        public String getValue(String key) {
                            return payload.get(key);
                        }
                    });
                }
            } catch (Throwable t) {
                // Any failure while handling one message is logged, not propagated to the CometD
                // client.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed message", t);
            }
        }
    }

    /**
     * A long-polling transport that adds a bearer Authorization header to every request.
     */
    private static class AuthorizingTransport extends LongPollingTransport {

        private final Server server;

        public AuthorizingTransport(Map<String, Object> options, HttpClient httpClient, Server server) {
            super(options, httpClient);
            this.server = server;
        }

        @Override
        protected void customize(ContentExchange contentExchange) {
            super.customize(contentExchange);
            // The token is read from the server on each request, so a changed token applies to
            // later requests.
            contentExchange.addRequestHeader("Authorization", "Bearer " + server.getBearerToken());
        }
    }
}
