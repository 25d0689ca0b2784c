package com.renrafen.vending.util.exceptions;

/**
 * Thrown when no logged user is stored on the device.
 */
public class UserNotFoundException extends Exception {
}
