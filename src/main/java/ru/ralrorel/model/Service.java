/*
 * A code and name pair for a station service, set once in the constructor.
 */
package ru.ralrorel.model;

/**
 * A service a station offers. Server keys (get/services and preloaded_services): "code", "name".
 */
public class Service {
    private int code;
    private String name;

    public Service(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
