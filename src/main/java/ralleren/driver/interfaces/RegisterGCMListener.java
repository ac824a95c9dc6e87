/*
 * Called once push registration has finished.
 */
package ralleren.driver.interfaces;

public interface RegisterGCMListener {
    void GCMRegistrationResponseReceived();
}
