/*
 * Single-method callback, onAuthenticate, that takes and returns nothing.
 */
package com.syrabex.hodinv.eldlib.application;

public interface HMACAuthenticator {
  void onAuthenticate();
}
