/*
 * Contract for storage settings: a readable description, copying, and optional workspace-based
 * defaults.
 */
package com.ixtetra.qbackup.config;

import java.nio.file.Path;

public interface StorageConfig  {
    
  String description();
  
  StorageConfig clone(String containerName);
  
  StorageConfig clone();  
  
  default void setDefaults(Path workspace) {}
}
