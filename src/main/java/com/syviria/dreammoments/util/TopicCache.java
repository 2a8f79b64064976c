package com.syviria.dreammoments.util;

import com.syviria.dreammoments.model.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics the search screen has loaded: the hot list and the last server search. The search
 * filter narrows these locally while the user types.
 */
public class TopicCache {

    private static TopicCache instance;

    private final List<Topic> hotTopics = new ArrayList<>();
    private final List<Topic> searchResults = new ArrayList<>();

    public static synchronized TopicCache getInstance() {
        if (instance == null) {
            instance = new TopicCache();
        }
        return instance;
    }

    public synchronized void saveHotTopics(List<Topic> topics) {
        hotTopics.clear();
        hotTopics.addAll(topics);
    }

    public synchronized void saveSearchResults(List<Topic> topics) {
        searchResults.clear();
        searchResults.addAll(topics);
    }

    /**
     * The last search results, then the hot topics not among them.
     */
    public synchronized List<Topic> getTopics() {
        List<Topic> topics = new ArrayList<>(searchResults);
        for (Topic topic : hotTopics) {
            if (!topics.contains(topic)) {
                topics.add(topic);
            }
        }
        return topics;
    }
}
