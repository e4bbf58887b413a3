package hmi.common.utils.releasablestuff;

/**
 * An object that holds resources until it is released.
 */
public interface Releasable {

    /**
     * Frees the resources of this object.
     */
    void release();
}
