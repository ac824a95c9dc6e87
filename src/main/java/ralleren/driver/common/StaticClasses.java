/*
 * Shared enums; TripStatus has two values, accepted and rejected.
 */
package ralleren.driver.common;

public class StaticClasses {
    public enum TripStatus {
        ACCEPTED, REJECTED
    }
}
