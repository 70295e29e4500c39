// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    /**
     * Only one of React Native's reject overloads.
     */
    void reject(String code, String message);
}
