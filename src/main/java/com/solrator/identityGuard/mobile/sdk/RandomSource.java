/*
 * Supplies random bytes to callers such as nextRandomInt.
 */
package com.solrator.identityGuard.mobile.sdk;

interface RandomSource {
    void fillRandom(byte[] value);
}
