package hmi.common.base;

import java.util.List;

/**
 * A property that an object of type T either has or has not.
 *
 * @param <T> the type of the tested objects
 */
public abstract class Characteristic<T> {

    /**
     * Tests whether the object has this characteristic.
     *
     * @param object the tested object
     * @return true if the object has it
     */
    public abstract boolean test(T object);

    /**
     * Combines characteristics: an object has the result if it has each of them.
     *
     * @param characteristics the combined characteristics
     * @param <T> the type of the tested objects
     * @return the conjunction
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Characteristic<T> and(final List<Characteristic> characteristics) {
        return new Characteristic<T>() {
            @Override
            public boolean test(T object) {
                for (Characteristic c : characteristics) {
                    if (!c.test(object)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
