// Stand-in for Firebase Cloud Messaging: no push service is reached. The one instance keeps the
// topics asked for, in the order first asked, so a run or test can read them.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    // As with a real subscription, asking again for a topic already subscribed changes nothing.
    private final Set<String> mTopics = new LinkedHashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, returns no Task; the topic is kept at once.
     */
    public synchronized void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    /** The topics subscribed to, in the order first asked. */
    public synchronized List<String> getSubscribedTopics() {
        return new ArrayList<String>(mTopics);
    }
}
