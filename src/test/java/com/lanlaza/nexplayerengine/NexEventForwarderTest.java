/*
 * Checks that NexEventForwarder calls its listeners in the order they were added, keeps
 * duplicates, drops null, and removes one occurrence at a time. Each listener is a dynamic proxy
 * that appends its id, the method name and, for calls with three arguments, the second and third
 * arguments to calls. The release listener's entry arrives after the two onEndOfContent entries,
 * so the final list also fixes the order of the calls.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NexEventForwarderTest {
    private final List<String> calls = new ArrayList<>();

    private NexPlayer.IListener listener(String id) {
        return (NexPlayer.IListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { NexPlayer.IListener.class },
                (proxy, method, args) -> {
                    // equals is answered by identity; otherwise the handler would return the id
                    // String where a boolean is needed.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    // For onStateChanged(null, 2, 3), args.length is 3, so the entry becomes
                    // a:onStateChanged2,3.
                    calls.add(id + ":" + method.getName() + (args.length > 2 ? args[1] + "," + args[2] : ""));
                    return id;
                });
    }

    @Test
    public void eventsReachEveryListenerInOrder() {
        NexEventForwarder forwarder = new NexEventForwarder();
        NexPlayer.IListener a = listener("a"), b = listener("b");
        forwarder.addListener(a);
        forwarder.addListener(b);
        forwarder.addListener(a);
        forwarder.addListener(null);
        forwarder.addReleaseListener(p -> calls.add("release"));
        // a was added twice and null was ignored, so the count is 3.
        assertEquals(3, forwarder.getCount(NexPlayer.IListener.class));

        forwarder.onStateChanged(null, 2, 3);
        // Only the first a is removed, leaving b and then a, which is why onEndOfContent reaches b
        // before a.
        forwarder.removeListener(a);
        forwarder.onEndOfContent(null);
        forwarder.onPlayerRelease(null);
        assertEquals(List.of("a:onStateChanged2,3", "b:onStateChanged2,3", "a:onStateChanged2,3",
                "b:onEndOfContent", "a:onEndOfContent", "release"), calls);
    }
}
