/*
 * Shows a splash image, plays the splash animation on it, then opens ChannelActivity and closes
 * itself. The image is set in onCreate, and the animation started in onStart carries a listener
 * whose end callback moves to the next screen.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.gardario.android.tvulite.R;

/**
 * Activity when app start.
 */
public class SplashActivity extends Activity {

    static final String TAG = SplashActivity.class.getSimpleName();

    // The splashView showed on the screen.
    private ImageView splashView = null;

    /**
     * OnCreate called after Activity created.
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        splashView = (ImageView) findViewById(R.id.splashView);
        splashView.setImageResource(R.drawable.splash_tvu);
    }

    /**
     * OnStart called when the Activity becomes visible.
     *
     * @see Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Loaded on every onStart, so if the screen becomes visible again before finishing, the
        // animation starts over.
        Animation splashAnime = AnimationUtils.loadAnimation(this, R.anim.splash);
        // One repeat, so the animation runs twice before onAnimationEnd fires.
        splashAnime.setRepeatCount(1);
        splashAnime.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                findViewById(R.id.splashView).setVisibility(View.GONE);
                // Enter next screen
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, ChannelActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from ChannelActivity
                // does not return here.
                finish();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });
        // Start animation
        splashView.startAnimation(splashAnime);
    }
}
