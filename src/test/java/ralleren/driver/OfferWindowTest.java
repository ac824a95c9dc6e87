package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.models.TripOffer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferWindowTest {
    /**
     * Set by each test before show, which refreshes the service through it.
     */
    private MainActivity activity;

    /**
     * A trip offer that lives 30000 ms, with drop-off zone "DZ" plus its id and a fixed pickup
     * address.
     */
    private static TripOffer trip(String id, String zone) {
        return new TripOffer(id, "Trip " + id, zone, "DZ" + id, "1 Main St", 30000L, "valid", false, "");
    }

    /**
     * A bid offer: no drop-off zone or address, the bid flag set, and the region that the answer
     * sends back.
     */
    private static TripOffer bid(String id, String zone, String region) {
        return new TripOffer(id, "Bid " + id, zone, "", "", 30000L, "", true, region);
    }

    private void show(TripOffer... offers) {
        Collections.addAll(StaticDeclarations.tripOfferArrayList, offers);
        StaticFunctions.refreshFloatingService(activity);
        // Waits until the window exists and holds one row for each offer in the shared list.
        Host.idleUntil(() -> window() != null && window().getChildCount() == StaticDeclarations.tripOfferArrayList.size());
    }

    /**
     * Null when no window holds a RecyclerView, which is how a closed window is detected.
     */
    private static RecyclerView window() {
        for (View view : Host.floatingWindows()) {
            if (view instanceof RecyclerView) {
                return (RecyclerView) view;
            }
        }
        return null;
    }

    // the row whose pickup zone is zone.
    private static View row(String zone) {
        for (int i = 0; i < window().getChildCount(); i++) {
            if (text(window().getChildAt(i), R.id.puZone).equals("PU Zone: " + zone)) {
                return window().getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + zone);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as its visibility number in brackets, so View.GONE gives "(8)" and
        // View.INVISIBLE gives "(4)".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(" + view.getVisibility() + ")";
    }

    private static void click(String zone, int button) {
        row(zone).findViewById(button).performClick();
        // A condition that is already true makes idleUntil run the looper and the started services
        // exactly once.
        Host.idleUntil(() -> true);
    }

    @Test
    public void offersShowTheirZonesAddressButtonsAndCountdownAndAreSpoken() throws Exception {
        activity = Host.start("ShowAddressOnTripOffer=true");
        show(bid("C", "Z3", "R9"), trip("A", "Z1"));
        View trip = row("Z1");
        assertEquals(Arrays.asList("DO Zone: DZA", "Pickup: 1 Main St", "Accept", "Reject"), Arrays.asList(text(trip, R.id.doZone),
                text(trip, R.id.OFFER_PICKUP_ADDRESS), text(trip, R.id.acceptBtn), text(trip, R.id.rejectBtn)));
        View bid = row("Z3");
        // For a bid the drop-off zone and address are gone, the countdown is invisible, and the
        // buttons read Bid and No Bid.
        assertEquals(Arrays.asList("(8)", "(8)", "(4)", "Bid", "No Bid"), Arrays.asList(text(bid, R.id.doZone),
                text(bid, R.id.OFFER_PICKUP_ADDRESS), text(bid, R.id.tv_countdown), text(bid, R.id.acceptBtn), text(bid, R.id.rejectBtn)));
        // whole seconds left of 30000 ms.
        int countdown = Integer.parseInt(text(trip, R.id.tv_countdown));
        // 29 or 30 depending on whether any time passed before the row was drawn.
        assertTrue(countdown == 29 || countdown == 30);
        // Moving the main looper's clock 3 s must lower the shown seconds by exactly 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.valueOf(countdown - 3), text(row("Z1"), R.id.tv_countdown));

        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's init listener is called by hand with SUCCESS; after that, the spoken list
        // must hold both offers' titles.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speech.getSpokenTextList().containsAll(Arrays.asList("Trip A", "Bid C")));

        // the row that showed the bid shows the trip's drop-off zone and countdown once it is bound to it.
        click("Z3", R.id.rejectBtn);
        assertEquals("DO Zone: DZA", text(row("Z1"), R.id.doZone));
        assertFalse(text(row("Z1"), R.id.tv_countdown).startsWith("("));
        // bound again, the trip counts on from the time it has left, with one timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 3 s earlier plus 1 s now gives countdown - 4; a second timer on the row would take off
        // more.
        assertEquals(String.valueOf(countdown - 4), text(row("Z1"), R.id.tv_countdown));
    }

    @Test
    public void acceptAndRejectSendTheTripStatusWithTheStoredPositionAndCloseTheEmptyWindow() throws Exception {
        activity = Host.start("ShowAddressOnTripOffer=false");
        // These stored coordinates, not a live fix, are what the answers send as Latitude and
        // Longitude.
        AppSharedPreferences.setGPSLatLong(activity, 40.5, -75.25);
        show(trip("A", "Z1"), trip("B", "Z2"));
        // With ShowAddressOnTripOffer=false the pickup address is gone.
        assertEquals("(8)", text(row("Z1"), R.id.OFFER_PICKUP_ADDRESS));

        click("Z1", R.id.acceptBtn);
        Map<String, String> accepted = Host.nextRequest();
        assertEquals(Arrays.asList("TripOfferResponse", "A", "ACCEPTED", "EXPLICIT", "40.5", "-75.25", "DEVICE-7"), Arrays.asList(accepted.get("endpoint"),
                accepted.get("ServiceID"), accepted.get("TripStatus"), accepted.get("actionType"), accepted.get("Latitude"), accepted.get("Longitude"), accepted.get("DeviceNum")));
        // The accepted offer leaves the window, so one row remains.
        Host.idleUntil(() -> window().getChildCount() == 1);
        Host.idleUntil(() -> "Received TripOfferResponse for DEVICE-7".equals(ShadowToast.getTextOfLatestToast()));

        click("Z2", R.id.rejectBtn);
        Map<String, String> rejected = Host.nextRequest();
        assertEquals(Arrays.asList("B", "REJECTED", "EXPLICIT"), Arrays.asList(rejected.get("ServiceID"), rejected.get("TripStatus"), rejected.get("actionType")));
        // Answering the last row closes the window altogether.
        Host.idleUntil(() -> window() == null);
    }

    @Test
    public void bidAndNoBidSendTheBidStatusWithTheRegion() throws Exception {
        activity = Host.start();
        show(bid("C", "Z3", "R9"), bid("D", "Z4", "R4"));
        click("Z3", R.id.acceptBtn);
        Map<String, String> bid = Host.nextRequest();
        // Bid sends status "B" and No Bid sends "N", each with the offer's region.
        assertEquals(Arrays.asList("BidOfferResponse", "C", "B", "R9"), Arrays.asList(bid.get("endpoint"), bid.get("BidOfferID"), bid.get("BidStatus"), bid.get("OaraRegionId")));
        click("Z4", R.id.rejectBtn);
        Map<String, String> noBid = Host.nextRequest();
        assertEquals(Arrays.asList("D", "N", "R4"), Arrays.asList(noBid.get("BidOfferID"), noBid.get("BidStatus"), noBid.get("OaraRegionId")));
    }

    @Test
    public void expiryRejectsOnlyTheTripOffersStillOnShow() throws Exception {
        activity = Host.start();
        show(trip("A", "Z1"), trip("B", "Z2"), bid("C", "Z3", "R9"));
        click("Z1", R.id.acceptBtn);
        assertEquals("ACCEPTED", Host.nextRequest().get("TripStatus"));
        // 31 s passes the 30000 ms lifetime, so every offer still in the list expires at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Map<String, String> expired = Host.nextRequest();
        assertEquals(Arrays.asList("B", "REJECTED", "IMPLICIT"), Arrays.asList(expired.get("ServiceID"), expired.get("TripStatus"), expired.get("actionType")));
        // Only trip B is rejected implicitly: A was already answered and removed, and expiry of
        // bid C posts nothing.
        assertNull(Host.nextRequest());
        assertTrue(StaticDeclarations.tripOfferArrayList.isEmpty());
    }

    @Test
    public void answersWithoutPhoneStatePermissionOrDeviceIdSendNothing() throws Exception {
        activity = Host.start();
        show(trip("A", "Z1"), bid("C", "Z3", "R9"));
        // Without READ_PHONE_STATE, accepting a trip posts no form.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        click("Z1", R.id.acceptBtn);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        // With the permission back but no device id, accepting a bid posts no form either.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(null);
        click("Z3", R.id.acceptBtn);
        assertNull(Host.nextRequest());
    }
}
