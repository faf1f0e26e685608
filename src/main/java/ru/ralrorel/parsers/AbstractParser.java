/*
 * Gson fills err from the reply, and it stays 0 when the "err" key is missing; isSuccess compares
 * it with Codes.OK.
 */
package ru.ralrorel.parsers;

import ru.ralrorel.api.Codes;
import ru.ralrorel.common.net.BaseResponse;

/**
 * Base of the replies read with Gson: every reply carries the integer error code "err"
 * ({@link Codes}; 0 is success).
 */
public class AbstractParser extends BaseResponse {

    private int err;

    public int getErr() {
        return err;
    }

    public boolean isSuccess() {
        return err == Codes.OK;
    }
}
