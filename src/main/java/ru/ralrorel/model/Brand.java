/*
 * Code-and-name pair exposed through getId and getName, ordered alphabetically by name with case
 * ignored.
 */
package ru.ralrorel.model;

/**
 * Bean class which describes Gas Station Brand
 */
public class Brand implements Comparable<Brand>{
    private int code;
    private String name;

    public Brand() {
    }

    public Brand(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getId() {
        return code;
    }

    public String getName() {
        // A null name becomes, and stays, an empty string, so compareTo never sees a null.
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override
    public String toString() {
        return "Brand{" +
                "code=" + code +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int compareTo(Brand another) {
        // "alpha" sorts before "Beta" here, though a case-sensitive order would put Beta first.
        return getName().compareToIgnoreCase(another.getName());
    }
}
