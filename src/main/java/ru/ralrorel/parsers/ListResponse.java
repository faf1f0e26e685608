/*
 * Shared Gson shape of the list replies: subclasses fix T so that Gson can build the typed array,
 * and a missing list fails isSuccess.
 */
package ru.ralrorel.parsers;

/**
 * A reply holding an array of objects under "list": {"err":0,"list":[...]}.
 */
public class ListResponse<T> extends AbstractParser {

    private T[] list;

    public T[] getList() {
        return list;
    }

    /**
     * A reply without a list (e.g. the empty default that Api returns on failure) is not a success.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && list != null;
    }
}
