package obravia.anim;

import android.os.Handler;
import android.os.Message;

public class ValueAnimator {
    private static final double ANIMATIONSPEED = 10.0;
    private static final int ANIM_START = 0;
    private static final int ANIM_FRAME = 1;
    private double mCurrentValue;
    private long mStartTime;
    private ValueAnimatorListener mListener;
    private AnimationHandler mHandler;
    private State mCurrentState = State.STOPPED;
    private int mStartValue;
    private int mEndValue;
    private int mDuration;

    /**
     * Animates values from an int start value to an int end value in a given time span
     *
     * @param startValue
     *            the value to start with
     * @param endValue
     *            the value to stop animating at
     * @param duration
     *            number of milliseconds to do the animation
     * @param listener
     *            the listener which needs to react to the animation updates
     */
    public ValueAnimator(int startValue, int endValue, int duration, ValueAnimatorListener listener) {
        mStartValue = startValue;
        mEndValue = endValue;
        mDuration = duration;
        mListener = listener;
        mHandler = new AnimationHandler();
    }

    /**
     * starts the animation
     */
    public void start() {
        mStartTime = System.currentTimeMillis();
        mCurrentState = State.RUNNING;
        mHandler.sendEmptyMessage(ANIM_START);
    }

    /**
     * stops the animation on the next update
     */
    public void stop() {
        mCurrentState = State.STOPPED;
    }

    /**
     * stops the animation on the next update without a further progress update
     */
    public void forceStop() {
        mCurrentState = State.FORCESTOPPED;
    }

    /**
     * Handles start of animation and the updates
     */
    class AnimationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            boolean continueLater = true;
            long now = System.currentTimeMillis();

            switch (msg.what) {
                case ANIM_START:
                    continueLater = true;

                    mCurrentValue = mStartValue;
                    mListener.onAnimationStart();
                    break;
                case ANIM_FRAME:
                    continueLater = true;

                    if (mCurrentState != State.FORCESTOPPED) {
                        double difference = ((double) (now - mStartTime) / (double) mDuration) * (mEndValue - mStartValue);
                        double newValue = ((double) mStartValue) + difference;

                        if (((mStartValue < mEndValue) && (newValue >= mEndValue)) || ((mStartValue > mEndValue) && (newValue <= mEndValue))|| (mStartValue == mEndValue)) {
                            mCurrentValue = mEndValue;
                            mListener.onAnimationProgress((int) mCurrentValue);
                            mListener.onAnimationDone();
                            continueLater = false;
                        } else {
                            mCurrentValue = newValue;
                            mListener.onAnimationProgress((int) mCurrentValue);
                        }
                    }
                    continueLater = continueLater & (mCurrentState == State.RUNNING);
                    break;
            }
            if (continueLater) {
                sendEmptyMessageDelayed(ANIM_FRAME, (long) ANIMATIONSPEED);
            } else {
                mCurrentState = State.STOPPED;
            }
        }
    }

    enum State {
        RUNNING, STOPPED, FORCESTOPPED
    }

    public interface ValueAnimatorListener {
        /**
         * called when the animation has just started
         */
        void onAnimationStart();

        /**
         * called on an animation update
         *
         * @param value
         *            the current animation value
         */
        void onAnimationProgress(int value);

        /**
         * called when the animation has finished
         */
        void onAnimationDone();
    }
}
