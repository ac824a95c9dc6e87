/*
 * Receives an error text and whether it is high priority.
 */
package ralleren.driver.interfaces;

public interface ExceptionListener {
    void callBackExceptionListener(String exceptionMessage, boolean isHighPriority);
}
