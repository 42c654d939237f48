/*
 * Declares no fields or methods, so it holds no state.
 */
package com.renlenix.lhings.utils;

public class Logger {
}
