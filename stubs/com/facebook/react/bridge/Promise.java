// Stand-in for React Native's Promise (handed to native methods by the JS caller).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
