/*
 * Checked exception carrying only a message, thrown when an event record is rejected.
 */
package com.syratec.events.avro;

public class InvalidFive9EventException extends Exception {

  public InvalidFive9EventException(String message) {
    super(message);
  }
}
