/*
 * Checked exception with a message and optional cause; StationsStore gets it from getStation and
 * getActivePlace when nothing is found.
 */
package ru.ralrorel.multitoplivo.error;

/**
 * Исключение, возникающее, если данные не найдены.
 */
public class NotFoundException extends Exception {

  private static final long serialVersionUID = -7352515053643564485L;

  public NotFoundException(String detailedMessage) {
    super(detailedMessage);
  }

  public NotFoundException(String detailedMessage, Throwable throwable) {
    super(detailedMessage, throwable);
  }
}
