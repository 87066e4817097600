/*
 * The README's example: app code that reads the reader's KSN and takes one swipe, printing every
 * callback. It runs here under Robolectric (mvn -q -Pexample test), with the card reader
 * stand-in from stubs/ on a headset that AudioManager reports present.
 */
package com.fenvetix.cswiper5.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.fenvetix.cswiper5.CSwiperController;
import com.fenvetix.cswiper5.reader.CardReader;
import com.fenvetix.cswiper5.reader.PlayedAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android context, the AudioManager and the
 * main looper; the whole example is the one run method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudioTrack.class)
public class SwipeExample {

    /**
     * Set by the callbacks that end a swipe attempt and polled by the loop in run. onError leaves
     * it false, so after an error the loop keeps waiting for a later ending callback.
     */
    private boolean finished;

    @Test
    public void run() throws InterruptedException {
        // The host: a headset is present, and the stand-in reader on it has a KSN and a card.
        Context context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        CardReader reader = CardReader.plugIn();
        // The KSN that getCSwiperKsn reads below, which comes back as uppercase hex:
        // FFFF9876543210E00001.
        reader.setKsn(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01});
        CardReader.Card card = new CardReader.Card();
        card.formatID = new byte[] {0x3A};
        // Differs from the reader's KSN in its last byte; the KSN reported with the swipe is this
        // one.
        card.ksn = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x02};
        // Only track 2 gets a length; the other track lengths keep their Card defaults.
        card.track2Length = 37;
        card.maskedPAN = "622848******1234";
        card.encTracks = new byte[] {0x5C, 0x3E, 0x11, (byte) 0x9A, 0x07, 0x42, (byte) 0xD0, 0x6B};
        card.randomNumber = new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        card.expiryDate = "2912";
        card.cardHolderName = "WANG/WU";
        // The reader answers the next swipe with this card; the other Swipe values make it send an
        // error flag, a timeout or broken replies instead.
        reader.setSwipe(CardReader.Swipe.CARD, card);

        // The app.
        CSwiperController controller = new CSwiperController(context, new CSwiperController.CSwiperStateChangedListener() {
            public void onDevicePlugged() { System.out.println("onDevicePlugged"); }
            public void onDeviceUnplugged() { System.out.println("onDeviceUnplugged"); }
            public void onWaitingForDevice() { System.out.println("onWaitingForDevice"); }
            public void onNoDeviceDetected() { System.out.println("onNoDeviceDetected"); finished = true; }
            public void onWaitingForCardSwipe() { System.out.println("onWaitingForCardSwipe"); }
            public void onCardSwipeDetected() { System.out.println("onCardSwipeDetected"); }
            public void onDecodingStart() { System.out.println("onDecodingStart"); }
            public void onError(int errorCode, String msg) { System.out.println("onError " + errorCode + " " + msg); }
            public void onInterrupted() { System.out.println("onInterrupted"); finished = true; }
            public void onTimeout() { System.out.println("onTimeout"); finished = true; }
            public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
                    int track2Length, int track3Length, String randomNumber, String maskedPAN,
                    String expiryDate, String cardHolderName) {
                // Byte fields arrive as uppercase hex strings, so encTracks prints as
                // 5C3E119A0742D06B, and the track lengths arrive as ints.
                System.out.println("onDecodeCompleted formatID=" + formatID + " ksn=" + ksn
                        + " encTracks=" + encTracks + " track lengths=" + track1Length + "/"
                        + track2Length + "/" + track3Length + " randomNumber=" + randomNumber
                        + " maskedPAN=" + maskedPAN + " expiryDate=" + expiryDate
                        + " cardHolderName=" + cardHolderName);
                finished = true;
            }
            public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
                System.out.println("onDecodeError " + decodeResult);
                finished = true;
            }
        });
        // Read before startCSwiper: while a swipe runs this returns an empty string and reports a
        // busy error instead.
        System.out.println("KSN: " + controller.getCSwiperKsn());
        // Returns at once; every callback after it comes later, through the main looper.
        controller.startCSwiper();

        // The host: callbacks arrive on the main looper.
        while (!finished) {
            // Runs the callbacks queued on the main looper; without it none would be delivered and
            // finished would never change. The loop has no time limit.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The app.
        controller.deleteCSwiper();
    }
}
