package hmi.network.hidiscovery.v2;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Finds HiDiscovery v2 devices and changes their settings.
 *
 */
public interface HiDiscoveryService {

  /**
   * Asks every device for its fields.
   *
   * @param deviceHandler called with each device as soon as its reply arrives
   * @return the answering devices, one per source address
   */
  CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Consumer<HiDiscoveryDevice>> deviceHandler);

  /**
   * Switches the blinking of a device on or off.
   *
   * @param device the device, identified by its uuid
   * @param blink {@code true} to make it blink
   * @return {@code true} when the device confirmed
   */
  CompletableFuture<Boolean> blink(HiDiscoveryDevice device, boolean blink);

  /**
   * Sends the fields set in {@code device} to the device with its uuid.
   *
   * @param device a sparse device: only its set fields are sent
   * @return {@code true} when the device confirmed
   */
  CompletableFuture<Boolean> set(HiDiscoveryDevice device);
}
