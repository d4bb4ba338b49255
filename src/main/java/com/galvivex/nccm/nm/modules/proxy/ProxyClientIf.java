package com.galvivex.nccm.nm.modules.proxy;

import java.util.Map;
import java.util.Set;

/**
 * Client view of remote objects. It looks up one or many target object ids and closes the
 * underlying connection.
 */
public interface ProxyClientIf
{
  /**
   * Looks up details about the specified target object.
   * @param targObjectId String identifier of the target object
   * @return details about the target object
   */
  Object lookup(String targObjectId);
  
  /**
   * Bulk lookup details about the specified target objects
   * @param targetObjectIds Set of String target object id's to lookup
   * @return Map of String => Object with the lookup results
   */
  Map<String, Object> lookupBulk(Set<String> targetObjectIds);
  
  /**
   * Closes the underlying connection.
   */
  void closeConnection();
}
