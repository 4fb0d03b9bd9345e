/*
 * Generic wrapper holding a single read-only value.
 */
package com.brivatia.meido.ui

class Loaded<T>(val value: T)
