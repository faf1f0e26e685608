/*
 * Empty root type that JsonObjectRequest requires of every response class it parses.
 */
package ru.ralrorel.common.net;

public class BaseResponse {
}
