/*
 * Marker subtype of EventListener adding no callbacks of its own.
 */
package com.ixtetra.qbackup.storage;

public interface ErrorListener extends EventListener {

}
