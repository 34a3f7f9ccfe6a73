/*
 * Checks that EventListener's onEvent hands each control-port event type to its own handler. The
 * anonymous listener implements every handler to append its method name and message to calls. Each
 * test compares that list, in order, against the calls it expects.
 */
package net.cyrotec.tor.control;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventListenerTest {
    /**
     * JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records each handler call as its method name and message. */
    private final EventListener listener = new EventListener() {
        public void circuitStatus(String msg) { calls.add("circuitStatus " + msg); }
        public void streamStatus(String msg) { calls.add("streamStatus " + msg); }
        public void streamBandwidthUsed(String msg) { calls.add("streamBandwidthUsed " + msg); }
        public void orConnStatus(String msg) { calls.add("orConnStatus " + msg); }
        public void bandwidthUsed(String msg) { calls.add("bandwidthUsed " + msg); }
        public void newDesc(String msg) { calls.add("newDesc " + msg); }
        public void addrMap(String msg) { calls.add("addrMap " + msg); }
        public void debugMsg(String msg) { calls.add("debugMsg " + msg); }
        public void infoMsg(String msg) { calls.add("infoMsg " + msg); }
        public void noticeMsg(String msg) { calls.add("noticeMsg " + msg); }
        public void warnMsg(String msg) { calls.add("warnMsg " + msg); }
        public void errMsg(String msg) { calls.add("errMsg " + msg); }
        public void guard(String msg) { calls.add("guard " + msg); }
        public void circuitStatusMinor(String msg) { calls.add("circuitStatusMinor " + msg); }
        public void confChanged(String msg) { calls.add("confChanged " + msg); }
        public void statusGeneral(String msg) { calls.add("statusGeneral " + msg); }
        public void statusClient(String msg) { calls.add("statusClient " + msg); }
        public void statusServer(String msg) { calls.add("statusServer " + msg); }
        public void ns(String msg) { calls.add("ns " + msg); }
        public void circBandwidthUsed(String msg) { calls.add("circBandwidthUsed " + msg); }
        public void transportLaunched(String msg) { calls.add("transportLaunched " + msg); }
        public void hsDesc(String msg) { calls.add("hsDesc " + msg); }
        public void descChanged(String msg) { calls.add("descChanged " + msg); }
        public void cellStats(String msg) { calls.add("cellStats " + msg); }
        public void buildTimeoutSet(String msg) { calls.add("buildTimeoutSet " + msg); }
        public void clientsSeen(String msg) { calls.add("clientsSeen " + msg); }
        public void connBw(String msg) { calls.add("connBw " + msg); }
        public void gotSignal(String msg) { calls.add("gotSignal " + msg); }
        public void networkLiveness(String msg) { calls.add("networkLiveness " + msg); }
        // The catch-all handler for any type onEvent does not map to a named method.
        public void unrecognized(String msg) { calls.add("unrecognized " + msg); }
    };

    @Test
    public void handsEachTypeToItsMethod() {
        listener.onEvent("CIRC", "1 BUILT");
        // "STREAM_BW" maps to streamBandwidthUsed and "SIGNAL" to gotSignal, with the message
        // passed through unchanged.
        listener.onEvent("STREAM_BW", "2 10 20");
        listener.onEvent("SIGNAL", "NEWNYM");
        assertEquals(List.of("circuitStatus 1 BUILT", "streamBandwidthUsed 2 10 20", "gotSignal NEWNYM"), calls);
    }

    @Test
    public void handsUnknownAndLowerCaseTypesToUnrecognized() {
        // An unknown type goes to unrecognized.
        listener.onEvent("FOO", "a");
        // Matching is case-sensitive: lower-case "circ" does not reach circuitStatus.
        listener.onEvent("circ", "b");
        assertEquals(List.of("unrecognized a", "unrecognized b"), calls);
    }
}
