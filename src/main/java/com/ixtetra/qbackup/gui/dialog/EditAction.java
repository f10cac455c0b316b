/*
 * Marker that tells adding a new item apart from updating an existing one.
 */
package com.ixtetra.qbackup.gui.dialog;

enum EditAction {

   ADD,
   UPDATE

}
