/*
 * Binds one profile to a card built from the category_card layout and reacts to the card's
 * annotated callbacks. The constructor stores the profile, and every annotated method reads it.
 * onResolved loads the profile image into profileImageView and adds the profile's read value to
 * the shared static mCardNameQueue. The swipe methods and the three state methods each pass a new
 * object to succeedReturn.RemoteActionCompatParcelizer().IconCompatParcelizer, and the state
 * methods also switch the accepted and refused markers.
 */
package com.renrafen.vending.model.dto;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.matipay.vending.R;

import java.util.Queue;

import o.AGCException;
import o.BaseHmsClient$ConnectionCallbacks;
import o.CancellationToken;
import o.Token;
import o.TokenSnapshot;
import o.TokenSnapshot$State;
import o.addApi;
import o.addApiWithScope;
import o.addScope;
import o.getErrMsg;
import o.getMessage;
import o.getNotBefore;
import o.getResponseCallbackKey;
import o.removeTokenListener;
import o.setTypeList;
import o.succeedReturn;

@Token(read = R.layout.category_card)
public class SingleCoffeeFriendCard {

    private Context mContext;

    private BaseHmsClient$ConnectionCallbacks mProfile;

    private removeTokenListener mSwipeView;

    @getMessage(RemoteActionCompatParcelizer = R.id.profileImageView)
    private ImageView profileImageView;

    @getMessage(RemoteActionCompatParcelizer = R.id.acceptedImageView)
    private ImageView acceptedImageView;

    @getMessage(RemoteActionCompatParcelizer = R.id.refusedImageView)
    private ImageView refusedImageView;

    /**
     * Shared by every card and starts as null, so it has to be set to a queue before any card's
     * onResolved runs; volatile makes a newly assigned queue reference visible across threads.
     */
    public static volatile Queue<String> mCardNameQueue = null;

    public SingleCoffeeFriendCard(Context context, BaseHmsClient$ConnectionCallbacks coffeeFriends,
            removeTokenListener swipeView) {
        mContext = context;
        mProfile = coffeeFriends;
        mSwipeView = swipeView;
    }

    @getNotBefore
    private void onResolved() {
        // load the profile image, with the placeholder while loading and on error
        setTypeList.RemoteActionCompatParcelizer().write(mProfile.EncrypterException)
                .IconCompatParcelizer(R.drawable.ic_profile_image_placeholder)
                .read(R.drawable.ic_profile_image_placeholder)
                .write(profileImageView, null);
        // Runs after the image request is issued; because the queue is static, values from several
        // cards land in one queue in the order the cards resolve.
        mCardNameQueue.add(mProfile.read);
    }

    @TokenSnapshot$State
    private void onSwipedOut() {
        // Tags the object with SWIPE_OUT and the profile's IconCompatParcelizer value, the same
        // value onSwipeIn sends with SWIPE_IN.
        succeedReturn.RemoteActionCompatParcelizer()
                .IconCompatParcelizer(new getResponseCallbackKey("SWIPE_OUT", mProfile.IconCompatParcelizer));
    }

    @getErrMsg
    private void onSwipeIn() {
        succeedReturn.RemoteActionCompatParcelizer()
                .IconCompatParcelizer(new getResponseCallbackKey("SWIPE_IN", mProfile.IconCompatParcelizer));
    }

    @AGCException
    private void onSwipeCancelState() {
        // Hides both markers, so neither the accepted nor the refused look stays after the swipe
        // is cancelled.
        acceptedImageView.setVisibility(View.INVISIBLE);
        refusedImageView.setVisibility(View.INVISIBLE);
        succeedReturn.RemoteActionCompatParcelizer().IconCompatParcelizer(new addApi());
    }

    @TokenSnapshot
    private void onSwipeInState() {
        // Shows the accepted marker and hides the refused one; onSwipeOutState does the reverse,
        // so each state method leaves at most one marker visible.
        acceptedImageView.setVisibility(View.VISIBLE);
        refusedImageView.setVisibility(View.INVISIBLE);
        succeedReturn.RemoteActionCompatParcelizer().IconCompatParcelizer(new addApiWithScope());
    }

    @CancellationToken
    private void onSwipeOutState() {
        refusedImageView.setVisibility(View.VISIBLE);
        acceptedImageView.setVisibility(View.INVISIBLE);
        succeedReturn.RemoteActionCompatParcelizer().IconCompatParcelizer(new addScope());
    }
}
