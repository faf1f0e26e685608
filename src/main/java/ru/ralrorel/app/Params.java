package ru.ralrorel.app;

public interface Params {
    String DEFAULT_CURRENCY_FLAG = "default";
    String DEFAULT_CURRENCY_CODE = "1";
    /**
     * A compile-time constant, separate from RalroRel.DEBUG, which can change at runtime.
     */
    boolean DEBUG = true;
}
