/*
 * Holds a currency's id, code and name, set once in the constructor; ids are strings, so the
 * default id is compared as the text "1".
 */
package ru.ralrorel.model;

/**
 * A currency of station prices; id "1" is the default one.
 */
public class Currency {
    private String id;
    private String code;
    private String name;

    public Currency(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
