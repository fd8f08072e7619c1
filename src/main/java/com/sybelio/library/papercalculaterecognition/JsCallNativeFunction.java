package com.sybelio.library.papercalculaterecognition;

/**
 * Marks a screen whose web content may call native functions.
 */
public interface JsCallNativeFunction {
}
