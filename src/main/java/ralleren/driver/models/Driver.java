/*
 * Mutable holder of a driver number and vehicle number; the tests store it with
 * AppSharedPreferences and read it back.
 */
package ralleren.driver.models;

public class Driver {
    private String driverNumber;
    private String vehicleNumber;

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
}
