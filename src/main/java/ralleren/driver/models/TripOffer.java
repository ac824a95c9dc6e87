/*
 * Immutable value object: every field is set once in the constructor, and only getters follow.
 */
package ralleren.driver.models;

/**
 * A trip or bid offer from the dispatcher, as the offer window shows it.
 */
public class TripOffer {
    private String serviceID;
    private String message;
    private String pickUpZone;
    private String dropOffZone;
    private String pickUpLocation;
    // time the offer stays open, in milliseconds.
    private Long expireTime;
    private String tripOfferValidityMessage;
    private boolean isBidOffer;
    private String OARARegionId;

    /**
     * Arguments are stored as given, without checks or copies.
     */
    public TripOffer(String serviceID, String message, String pickUpZone, String dropOffZone, String pickUpLocation,
                     Long expireTime, String tripOfferValidityMessage, boolean isBidOffer, String OARARegionId) {
        this.serviceID = serviceID;
        this.message = message;
        this.pickUpZone = pickUpZone;
        this.dropOffZone = dropOffZone;
        this.pickUpLocation = pickUpLocation;
        this.expireTime = expireTime;
        this.tripOfferValidityMessage = tripOfferValidityMessage;
        this.isBidOffer = isBidOffer;
        this.OARARegionId = OARARegionId;
    }

    public String getServiceID() {
        return serviceID;
    }

    public String getMessage() {
        return message;
    }

    public String getPickUpZone() {
        return pickUpZone;
    }

    public String getDropOffZone() {
        return dropOffZone;
    }

    public String getPickUpLocation() {
        return pickUpLocation;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getTripOfferValidityMessage() {
        return tripOfferValidityMessage;
    }

    public boolean isBidOffer() {
        return isBidOffer;
    }

    public String getOARARegionId() {
        return OARARegionId;
    }
}
