/*
 * Shows pending trip offers in a RecyclerView and sends the driver's answer to each one through
 * the service messenger held by MainActivity. The first time an offer is bound, it gets an expiry
 * time on the elapsedRealtime clock and is read aloud. Each bind gives its row a CountDownTimer
 * for the time that is left. Accepting, rejecting or letting the timer run out removes the offer
 * from StaticDeclarations.tripOfferArrayList and from the expiry map, and an empty list refreshes
 * the floating service. HTTP responses and errors come back through the two listener methods,
 * which show a toast or log the error.
 */
package ralleren.driver.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.TripOffer;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that the request helper built in the constructor can
 * report its results back to this adapter.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> implements CallbackResponseListener, ExceptionListener {
    private Context mContext;
    HttpVolleyRequests mhttpRequest;
    /**
     * Rows are drawn from this list by position, while removals act on
     * StaticDeclarations.tripOfferArrayList.
     */
    private ArrayList<TripOffer> tripOffers;
    /**
     * Layout resource inflated once for each new row.
     */
    private int rowLayout;
    // when each offer on show expires, on the elapsedRealtime clock, fixed when it is first bound.
    private HashMap<TripOffer, Long> expiryTimes = new HashMap<>();

    public OfferAdapter(ArrayList<TripOffer> tripOffers, int rowLayout, Context context) {
        this.tripOffers = tripOffers;
        this.rowLayout = rowLayout;
        this.mContext = context;
        // Hands this adapter in as both the response listener and the exception listener of the
        // request helper.
        mhttpRequest = new HttpVolleyRequests(StaticDeclarations.GLOBAL_CONTEXT, this, this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The position indexes the list given to the constructor.
        final TripOffer tripOffer = tripOffers.get(position);
        // Only the first bind of an offer reads it aloud and starts its expiry time.
        if (!expiryTimes.containsKey(tripOffer)) {
            expiryTimes.put(tripOffer, SystemClock.elapsedRealtime() + tripOffer.getExpireTime());
            StaticFunctions.appTextToSpeech(tripOffer.getMessage());
        }
        Resources res = mContext.getResources();
        viewHolder.puZone.setText(String.format(res.getString(R.string.puZone), tripOffer.getPickUpZone()));
        // Drop-off is first set raw and then replaced by the formatted text for non-bid offers;
        // bid offers hide it.
        viewHolder.doZone.setText(tripOffer.getDropOffZone());
        // Bid offers relabel the buttons and hide the countdown, drop-off and address, but their
        // timer below still runs, so expiry still removes them.
        if (tripOffer.isBidOffer()) {
            viewHolder.acceptBtn.setText(mContext.getResources().getString(R.string.bid));
            viewHolder.rejectBtn.setText(mContext.getResources().getString(R.string.noBid));
            viewHolder.tv_countdown.setVisibility(View.INVISIBLE);
            viewHolder.doZone.setVisibility(View.GONE);
            viewHolder.tv_address.setVisibility(View.GONE);
        } else {
            viewHolder.doZone.setText(String.format(res.getString(R.string.doZone), tripOffer.getDropOffZone()));
            viewHolder.tv_countdown.setVisibility(View.VISIBLE);
            viewHolder.doZone.setVisibility(View.VISIBLE);
            // The dispatcher's general settings from the handshake response decide whether the
            // pickup address is shown, so that response must be loaded before a non-bid offer is
            // bound.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowAddressOnTripOffer()) {
                viewHolder.tv_address.setVisibility(View.VISIBLE);
                viewHolder.tv_address.setText(String.format(res.getString(R.string.pickuplocation), tripOffer.getPickUpLocation()));
            } else {
                viewHolder.tv_address.setVisibility(View.GONE);
            }
            viewHolder.acceptBtn.setText(mContext.getResources().getString(R.string.accept));
            viewHolder.rejectBtn.setText(mContext.getResources().getString(R.string.reject));
        }
        // The raw expiry value is shown until the timer's first tick, which shows the whole
        // seconds left; the timer below treats this value as milliseconds.
        viewHolder.tv_countdown.setText(tripOffer.getExpireTime().toString());
        // Each bind cancels the row's previous timer and starts one for the time its offer has left.
        if (viewHolder.mCountDownTimer != null) {
            viewHolder.mCountDownTimer.cancel();
        }
        // The duration is the stored expiry minus the current time, so a rebound row continues the
        // offer's original countdown. For example, an offer first bound at 100000 ms with expire
        // time 30000 expires at 130000, and a rebind at 112000 runs for 18000 ms. If the expiry
        // has already passed, the duration is zero or below and the timer finishes at once.
        viewHolder.mCountDownTimer = new CountDownTimer(expiryTimes.get(tripOffer) - SystemClock.elapsedRealtime(), 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds left, so 17999 ms appears as 17.
                viewHolder.tv_countdown.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                // On expiry a non-bid offer that is still on show is reported as an implicit
                // rejection. A bid offer is only removed from the list.
                if (StaticDeclarations.tripOfferArrayList.contains(tripOffer)) {
                    notifyDataSetChanged();
                    removeItemFromFloatingWindow(tripOffer);
                    if (!tripOffer.isBidOffer()) {
                        postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.REJECTED.toString(), tripOffer.getPickUpLocation(), tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "IMPLICIT");
                    }
                }
            }
        };
        viewHolder.mCountDownTimer.start();
        viewHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            // Accept sends "B" for a bid offer and an explicit ACCEPTED status otherwise.
            public void onClick(View v) {
                if (tripOffer.isBidOffer()) {
                    postBidOfferResponse(tripOffer.getServiceID(), "B", tripOffer.getOARARegionId());
                } else {
                    postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.ACCEPTED.toString(), tripOffer.getPickUpLocation(), tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "EXPLICIT");
                }
                // Cancelling stops this row's ticks and its onFinish before the offer is removed.
                viewHolder.mCountDownTimer.cancel();
                removeItemFromFloatingWindow(tripOffer);
            }
        });

        viewHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
            // Reject mirrors accept, sending "N" for a bid offer and an explicit REJECTED status
            // otherwise.
            public void onClick(View v) {
                if (tripOffer.isBidOffer()) {
                    postBidOfferResponse(tripOffer.getServiceID(), "N", tripOffer.getOARARegionId());
                } else {
                    postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.REJECTED.toString(), tripOffer.getPickUpLocation(), tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "EXPLICIT");
                }
                viewHolder.mCountDownTimer.cancel();
                removeItemFromFloatingWindow(tripOffer);
            }
        });
    }

    /**
     * Removes the offer only when the shared list is non-empty, and drops its expiry entry with it
     * so that a later bind of the same offer would start a fresh countdown.
     */
    private void removeItemFromFloatingWindow(TripOffer tripOffer) {
        if (!StaticDeclarations.tripOfferArrayList.isEmpty()) {
            StaticDeclarations.tripOfferArrayList.remove(tripOffer);
            expiryTimes.remove(tripOffer);
            notifyDataSetChanged();
        }
        // Runs after the removal, and also when the list was already empty, so that the floating
        // service is refreshed whenever no offers remain.
        if (StaticDeclarations.tripOfferArrayList.isEmpty()) {
            StaticFunctions.refreshFloatingService(mContext);
        }
    }

    /**
     * Builds the status message and sends it to the service messenger. Without the phone-state
     * permission, without a device ID, or without MainActivity.serviceObj, nothing is sent.
     */
    private void postTripOfferStatus(String serviceId,
                                     String tripStatus,
                                     String pickUpLocation,
                                     Long expireTime,
                                     String errorMsg, String actionType) {
        if (StaticFunctions.isPermissionAvailable(mContext, "android.permission.READ_PHONE_STATE")) {
            if (!StaticFunctions.getDeviceID(mContext).equalsIgnoreCase("")) {
                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("MsgTag", StaticFunctions.getDateTime());
                    data.put("DeviceNum", StaticFunctions.getDeviceID(mContext));
                    data.put("ServiceID", serviceId);
                    data.put("TripStatus", tripStatus);
                    // Stored GPS values default to 0.0 and the address defaults to "Unknown
                    // Address" when nothing is saved.
                    Double lat = AppSharedPreferences.getDouble(mContext, "GPSLAT", 0.0);
                    Double lon = AppSharedPreferences.getDouble(mContext, "GPSLONG", 0.0);
                    data.put("Latitude", lat.toString());
                    data.put("Longitude", lon.toString());
                    data.put("DeviceLocation", AppSharedPreferences.getString(mContext, "GPSADDRESS", "Unknown Address"));
                    // Odometer fields are sent as the fixed text "000" for offer responses.
                    data.put("OdometerStartValue", "000");
                    data.put("OdometerEndValue", "000");
                    data.put("IsTripOfferResponse", "true");
                    // If expireTime is null, toString throws, and the catch below absorbs the exception.
                    data.put("expireTime", expireTime.toString());
                    data.put("errorMsg", errorMsg);
                    data.put("actionType", actionType);
                    // Sending is skipped rather than queued when the service object is absent.
                    if (MainActivity.serviceObj != null) {
                        Message msg = Message.obtain();
                        msg.what = 112;
                        msg.obj = data;
                        MainActivity.serviceObj.getmAVLMessenger().send(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same preconditions as postTripOfferStatus; the status is "B" from the accept button and "N"
     * from the reject button.
     */
    private void postBidOfferResponse(String bidOfferId, String bidStatus, String OARARegionID) {
        if (StaticFunctions.isPermissionAvailable(mContext, "android.permission.READ_PHONE_STATE")) {
            if (!StaticFunctions.getDeviceID(mContext).equalsIgnoreCase("")) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("MsgTag", StaticFunctions.getDateTime());
                data.put("DeviceNum", StaticFunctions.getDeviceID(mContext));
                data.put("BidOfferID", bidOfferId);
                data.put("BidStatus", bidStatus);
                data.put("OaraRegionId", OARARegionID);
                try {
                    if (MainActivity.serviceObj != null) {
                        Message msg = Message.obtain();
                        msg.what = 9;
                        msg.obj = data;
                        MainActivity.serviceObj.getmAVLMessenger().send(msg);
                    }
                } catch (RemoteException e) {
                    String exception = "[Exception in MainActivity:postLogOffRequest] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return tripOffers == null ? 0 : tripOffers.size();
    }

    /**
     * Each row keeps its current timer so that a later bind can cancel it before starting a new
     * one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView puZone;
        public TextView doZone;
        public Button acceptBtn;
        public Button rejectBtn;
        public TextView tv_countdown;
        public TextView tv_address;
        public CountDownTimer mCountDownTimer;

        public ViewHolder(final View itemView) {
            super(itemView);
            puZone = itemView.findViewById(R.id.puZone);
            doZone = itemView.findViewById(R.id.doZone);
            acceptBtn = itemView.findViewById(R.id.acceptBtn);
            rejectBtn = itemView.findViewById(R.id.rejectBtn);
            tv_countdown = itemView.findViewById(R.id.tv_countdown);
            tv_address = itemView.findViewById(R.id.OFFER_PICKUP_ADDRESS);
        }

    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
        try {
            if (!jsonResponse.getString("responseMessage").isEmpty()) {
                StaticFunctions.showToast(mContext, jsonResponse.getString("responseMessage"), Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            String exception = "[Exception in OfferAdapter:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(mContext, null, exceptionMessage, false);
    }
}
