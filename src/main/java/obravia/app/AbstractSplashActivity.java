package obravia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows getSplashResource full screen, runs onSplashShown on a background thread, waits until
 * getSplashDuration has passed in total, then calls onSplashFinished on the UI thread and
 * finishes.
 */
public abstract class AbstractSplashActivity extends ImprovedActivity {
    private volatile boolean mLaunchCancelled = false;
    private boolean mSplashStarted = false;
    private long mSplashStart;
    private ImageView mSplashIV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView; here the content is only set later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set the splash view
        mSplashIV = new ImageView(this);
        mSplashIV.setImageResource(getSplashResource());
        mSplashIV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSplashIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mSplashIV);
        // The image is rebuilt on every resume, but this flag keeps later resumes from starting a
        // second splash thread.
        if (mSplashStarted) {
            return;
        }
        mSplashStarted = true;

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                mSplashStart = System.currentTimeMillis();
                onSplashShown();

                try {
                    // Time spent in onSplashShown counts toward the duration. For example, 2000 ms
                    // with 500 ms of init sleeps 1500 ms, and init over 2000 ms skips the sleep.
                    long splashDoneTimestamp = System.currentTimeMillis() - mSplashStart;
                    if (splashDoneTimestamp < getSplashDuration()) {
                        sleep(Math.max(0l, getSplashDuration() - splashDoneTimestamp));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The flag is volatile because onBackPressed writes it on the UI thread. After
                    // a back press, onSplashFinished is skipped.
                    if (!mLaunchCancelled) {
                        mLaunchCancelled = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSplashFinished();
                            }
                        });
                        finish();
                    }
                }
            }
        };
        splashTread.start();
    }

    /**
     * defines how long the splashscreen should show at least; the time spent in onSplashShown counts towards it
     * @return the amount of time to wait before onSplashFinished will be called
     */
    protected abstract long getSplashDuration();

    /**
     * called when the splash is shown; do your init stuff (not UI) here
     */
    protected abstract void onSplashShown();

    /**
     * called when the splash is done; do your UI init stuff here
     */
    protected abstract void onSplashFinished();

    /**
     * Abstract method to be defined by sub class; defines which splashscreen should load
     *
     * @return R file pointer to splash resource
     */
    protected abstract int getSplashResource();

    @Override
    public void onBackPressed() {
        // disable splash completly
        mLaunchCancelled = true;
        // The flag is set before finishing so the splash thread does not call onSplashFinished
        // afterwards.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
