package hmi.network.hidiscovery.v2;

/**
 * Signals a HiDiscovery v2 request that cannot be built.
 *
 */
public class HiDiscoveryV2Exception extends Exception {

  public HiDiscoveryV2Exception(String message) {
    super(message);
  }

  public HiDiscoveryV2Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
