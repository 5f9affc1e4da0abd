/*
 * Star-rating dialog that holds a partial wake lock while it is shown and sends the user to the
 * store page. onCreate binds the five star views with this dialog as their click listener and
 * fills starViews. A star click sets rating and redraws the stars, tv_not only dismisses, and
 * tv_ok bumps a counter in the default shared preferences, opens the listing and dismisses. onStop
 * releases the wake lock taken in onCreate.
 */
package app.ui.rate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syterex.secure.vpn.R;

public class RateAppDialog extends Dialog implements View.OnClickListener {

    public TextView okView, notView;
    /**
     * starViews holds the same five views in order, from one to five. updateStars indexes it, so
     * it must be filled before the first updateStars call.
     */
    public ImageView oneStarView, twoStarView, threeStarView, fourStarView, fiveStarView, starViews[] = new ImageView[5];
    public Context context;
    public int firstTimeCount;
    /**
     * Starts at 1, so the dialog opens with one star filled.
     */
    public int rating = 1;
    public SharedPreferences prefs;
    public PowerManager.WakeLock wakeLock;

    public RateAppDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Fills every star whose index is below rating. With rating 3, indices 0 to 2 get the filled
     * image and indices 3 and 4 get the outline.
     */
    public final void updateStars() {
        for (int i = 0; i < starViews.length; i++) {
            if (i < rating) {
                starViews[i].setImageResource(R.drawable.ic_rate_fill);
            } else {
                starViews[i].setImageResource(R.drawable.ic_rate);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Each star sets rating to its position; clicks on any other view change nothing.
        if (v.getId() == R.id.one_call_result_imageView) {
            rating = 1;
            updateStars();
        } else if (v.getId() == R.id.two_call_result_imageView) {
            rating = 2;
            updateStars();
        } else if (v.getId() == R.id.three_call_result_imageView) {
            rating = 3;
            updateStars();
        } else if (v.getId() == R.id.four_call_result_imageView) {
            rating = 4;
            updateStars();
        } else if (v.getId() == R.id.five_call_result_imageView) {
            rating = 5;
            updateStars();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired here with no timeout and released when the dialog goes away.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "MyWakeLock");
        wakeLock.acquire();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here. The OK handler adds one to this snapshot, so the stored "firsttime"
        // counts OK taps across dialog instances.
        firstTimeCount = prefs.getInt("firsttime", 0);
        okView = findViewById(R.id.tv_ok);
        notView = findViewById(R.id.tv_not);

        oneStarView = findViewById(R.id.one_call_result_imageView);
        twoStarView = findViewById(R.id.two_call_result_imageView);
        threeStarView = findViewById(R.id.three_call_result_imageView);
        fourStarView = findViewById(R.id.four_call_result_imageView);
        fiveStarView = findViewById(R.id.five_call_result_imageView);

        oneStarView.setOnClickListener(this);
        twoStarView.setOnClickListener(this);
        threeStarView.setOnClickListener(this);
        fourStarView.setOnClickListener(this);
        fiveStarView.setOnClickListener(this);

        starViews[0] = oneStarView;
        starViews[1] = twoStarView;
        starViews[2] = threeStarView;
        starViews[3] = fourStarView;
        starViews[4] = fiveStarView;

        updateStars();
        notView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }

        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a stored 2, this writes 3, while the log below still prints the old 2.
                int count = firstTimeCount + 1;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("firsttime", count);
                // commit writes synchronously, so the new count is saved before the store intent
                // is launched.
                editor.commit();

                Log.e("hhhh....", "rate click :::  " + firstTimeCount);
                // Open this app's store listing
                String MARKET = "market://details?id=%s";
                Intent rate = new Intent(Intent.ACTION_VIEW);
                rate.setData(Uri.parse(String.format(MARKET, context.getPackageName())));
                context.startActivity(rate);

                Toast.makeText(context,"Thanks for rating....",Toast.LENGTH_SHORT).show();
                 dismiss();
            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Showing the dialog again does not rerun onCreate, so the lock is acquired once while
        // onStop runs on each dismissal. Releasing an unheld lock would throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
