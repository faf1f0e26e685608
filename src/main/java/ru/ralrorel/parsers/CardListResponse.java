package ru.ralrorel.parsers;

import ru.ralrorel.model.Card;

/**
 * Reply of GET get/... and the preloaded raw list: {"err":0,"list":[Card, ...]}; Gson resolves
 * the list's element type from this class.
 */
public class CardListResponse extends ListResponse<Card> {
}
