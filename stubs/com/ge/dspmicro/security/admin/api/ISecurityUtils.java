// Stand-in for the gateway platform's security admin API (not to be had here), written from its callers.
package com.ge.dspmicro.security.admin.api;

/**
 * Security utilities of the gateway.
 */
public interface ISecurityUtils {

  /** Binds the configuration of this pid to the bundle at this location. */
  public void bindConfigurationToBundle(String pid, String location);
}
