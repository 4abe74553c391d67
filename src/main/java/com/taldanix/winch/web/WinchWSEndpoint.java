/*
 * Runs a WebSocket server on a given port, tracking open clients and passing each open and each
 * text message to every subscribed ServerOperations listener. Connections live in a list that is
 * copied on write only after an iterator has been handed out, so readers walk a snapshot without
 * holding the lock. The started flag is set by the library's onStart callback, and closed is set
 * by stop. Before start and after stop, callbacks close the socket instead of dispatching it.
 * Errors from listeners and from start are logged to the parent service rather than thrown.
 */
package com.taldanix.winch.web;

import com.taldanix.regulus.services.Service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WinchWSEndpoint extends WebSocketServer {

    private final Service parent;
    private static final String prefix = "WinchWSEndpoint";

    private volatile boolean started = false;
    private volatile boolean closed = false;
    private Object synchObj = new Object();
    /**
     * Live list of open sockets, guarded by synchObj.
     */
    private ArrayList<WebSocket> connections = new ArrayList<>();
    /**
     * The list last handed to an iterator. While connections == cache, a change first copies the
     * list so that the outstanding iterator never sees it.
     */
    private ArrayList<WebSocket> cache = null;
    private final Set<ServerOperations> servers = new CopyOnWriteArraySet<>();

    public WinchWSEndpoint(Service parent, int port) {
        super(new InetSocketAddress(port));
        // Lets a restarted endpoint bind while the port's earlier connections are still in TIME_WAIT.
        setReuseAddr(true);

        this.parent = parent;
    }

    /**
     * Marks the current list as shared and returns its iterator. For example, if toString is
     * iterating two clients and a third connects, onOpen adds it to a fresh copy and toString
     * still reports two.
     */
    public Iterator<WebSocket> iterator() {
        Iterator<WebSocket> iterator;

        synchronized (this.synchObj) {
            this.cache = this.connections;
            iterator = this.cache.iterator();
        }

        return iterator;
    }

    public void subscribe(ServerOperations srv) {
        this.servers.add(srv);
    }

    public void unsubscribe(ServerOperations srv) {
        this.servers.remove(srv);
    }

    @Override
    public void onStart() {
        parent.inform(prefix, "successful start");
        this.started = true;
    }

    /**
     * Returns true only while the server is started and not stopped; otherwise it closes the
     * socket with a code that says which case applies and drops it from the list.
     */
    private boolean startCheck(WebSocket ws) {
        boolean result = false;
        if (!this.started) {
            ws.close(CloseFrame.NEVER_CONNECTED, "The service has not successfully started");
            doRemoveConnection(ws);
        } else if (this.closed) {
            ws.close(CloseFrame.GOING_AWAY, "The service has been closed");
            doRemoveConnection(ws);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake ch) {
        parent.inform(prefix, "open() from " + ws.getRemoteSocketAddress());

        if (startCheck(ws)) {
            synchronized (this.synchObj) {
                // The contains check prevents the same socket from being listed twice if onOpen
                // repeats for it.
                if (!this.connections.contains(ws)) {
                    if (this.cache == this.connections) {
                        this.connections = new ArrayList<>();
                        this.connections.addAll(this.cache);
                    }
                    this.connections.add(ws);
                }
            }

            // Listeners are called outside the lock; the CopyOnWriteArraySet lets them subscribe
            // or unsubscribe during dispatch without disturbing this loop.
            for (ServerOperations srv : this.servers) {
                try {
                    srv.onOpen(ws);
                } catch (Throwable t) {
                    parent.severe("WinchWSEnpoint", "onOpen: caught " + t);
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        parent.inform(prefix, "close() from " + ws.getRemoteSocketAddress());

        // When startCheck fails it has already removed the socket, so removal here covers only the
        // normal running case.
        if (startCheck(ws)) {
            doRemoveConnection(ws);
        }
    }

    private boolean doRemoveConnection(WebSocket ws) {
        boolean removed;
        synchronized (this.synchObj) {
            int idx = this.connections.indexOf(ws);
            if (idx != -1) {
                // On a shared list, copy first and then remove by object; otherwise remove by the
                // index just found.
                if (this.connections == this.cache) {
                    this.connections = new ArrayList<>();
                    this.connections.addAll(this.cache);
                    this.connections.remove(ws);
                } else {
                    this.connections.remove(idx);
                }
            }

            removed = (idx != -1);
        }

        return removed;
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        parent.inform(prefix, "onMessage \"" + message + "\" from " + ws.getRemoteSocketAddress());

        if (startCheck(ws)) {
            for (ServerOperations srv : this.servers) {
                try {
                    srv.onMessage(ws, message);
                } catch (Throwable t) {
                    parent.severe("WinchWSEnpoint", "onMessage: caught " + t);
                }
            }
        }
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        // A server-level error, such as a port already in use, comes with no socket.
        parent.inform(prefix, "onError: " + (ws == null ? "server" : ws.getRemoteSocketAddress()) + " reports " + ex);

        // The socket is removed before it is closed, so it no longer appears in snapshots taken
        // after this point.
        if (ws != null && startCheck(ws)) {
            doRemoveConnection(ws);
            ws.close();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        ArrayList<InetSocketAddress> connectList = new ArrayList<>();

        Iterator<WebSocket> it = this.iterator();
        while (it.hasNext()) {
            connectList.add(it.next().getRemoteSocketAddress());
        }

        if (connectList.isEmpty()) {
            sb.append("no websocket clients");
        } else {
            InetSocketAddress[] connectArray = connectList.toArray(new InetSocketAddress[0]);
            sb.append(connectArray.length).append(" websocket clients: ").append(Arrays.toString(connectArray));
        }

        return sb.toString();
    }

    @Override
    public void start() {
        parent.inform(prefix, "start()");
        // Guards against repeat starts, including restarting after stop, since closed stays true;
        // started is set later by onStart, not here.
        if (!this.started && !this.closed) {
            try {
                super.start();
            } catch (Throwable t) {
                parent.severe(prefix, "Caught on start: " + t);
            }
        }
    }

    @Override
    public void stop() throws IOException, InterruptedException {
        parent.inform(prefix, "stop()");
        if (this.started && !this.closed) {
            // closed is set first so that callbacks fired by the closes below take startCheck's
            // closing path instead of dispatching. The loop walks a snapshot, so the removals it
            // makes do not affect the iteration.
            this.closed = true;

            Iterator<WebSocket> it = this.iterator();
            while (it.hasNext()) {
                WebSocket ws = it.next();
                parent.inform(prefix, "closing " + ws.getRemoteSocketAddress() + " on stop");
                doRemoveConnection(ws);
                try {
                    ws.close();
                } catch (Throwable t) {
                    parent.severe(prefix, "Caught on web socket close: " + t);
                }
            }

            super.stop();
        }
    }

    /**
     * Returns each connected client's remote address as a string, or an empty array when none are
     * connected.
     */
    public String[] getStatusRecord() {
        Collection<String> connectList = new ArrayList<>();

        Iterator<WebSocket> it = iterator();
        while (it.hasNext()) {
            connectList.add(it.next().getRemoteSocketAddress().toString());
        }

        return connectList.toArray(new String[0]);
    }

    /**
     * Both methods are called from the endpoint's callbacks inside catch blocks for Throwable, so
     * a failing listener is logged and the remaining listeners still run.
     */
    public interface ServerOperations {

        void onMessage(WebSocket ws, String message) throws Throwable;

        void onOpen(WebSocket ws);
    }
}
