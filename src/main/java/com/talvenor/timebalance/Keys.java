/*
 * Holds one shared constant, a 20-byte array created zero-filled and reached as Keys.key.
 */
package com.talvenor.timebalance;

public interface Keys {
  byte[] key = new byte[20];
}
