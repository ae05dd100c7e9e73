package com.normetix.app;

/**
 * Version metadata kept in plain Java.
 */
final class BuildConfigVersion {
    static final String NAME = "3.0.9";
    static final int CODE = 20;

    /**
     * The private constructor blocks instantiation because the class holds constants only.
     */
    private BuildConfigVersion() {
    }
}
