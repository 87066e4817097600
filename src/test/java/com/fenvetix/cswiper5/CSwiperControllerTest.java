/*
 * Drives CSwiperController inside Robolectric against a CardReader. The reader records the command
 * codes it hears and answers as set up with setKsn and setSwipe, while the headset state and the
 * music volume come from AudioManager. Callbacks reach the Recorder only while the main looper is
 * idled, so every test runs idle or awaitEvent before it reads listener.events. The Recorder also
 * notes the controller state at each callback, which shows how the state moves through a swipe.
 * setUp fixes a headset and a volume of 5, and tearDown deletes the controller so its receiver and
 * volume change do not carry into the next test.
 */
package com.fenvetix.cswiper5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.fenvetix.cswiper5.CSwiperController.CSwiperControllerState;
import com.fenvetix.cswiper5.reader.CardReader;
import com.fenvetix.cswiper5.reader.PlayedAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudioTrack.class)
public class CSwiperControllerTest {

    /**
     * Its hex form, 0123456789AB, is what getCSwiperKsn returns.
     */
    private static final byte[] READER_KSN = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB};

    private Context context;
    private AudioManager audioManager;
    private CardReader reader;
    private CSwiperController controller;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setWiredHeadsetOn(true);
        // A known volume, so tests can tell whether it was raised to the maximum or restored.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        reader = CardReader.plugIn();
        controller = new CSwiperController(context, listener);
    }

    @After
    public void tearDown() {
        // One test deletes the controller itself and sets it to null.
        if (controller != null) {
            controller.deleteCSwiper();
        }
    }

    // ---- the KSN ----

    @Test
    public void ksnComesFromTheReaderAndIsCachedUntilAPlugEvent() {
        reader.setKsn(READER_KSN);

        assertEquals("0123456789AB", controller.getCSwiperKsn());
        // The second read is served from the cache: the reader hears 0x21 only once.
        assertEquals("0123456789AB", controller.getCSwiperKsn());
        assertEquals(Collections.singletonList(0x21), reader.getHeardCommands());

        // A plug broadcast drops the cached KSN, so the next read asks the reader again.
        context.sendBroadcast(headsetIntent(1, true, true));
        idle();
        assertEquals("0123456789AB", controller.getCSwiperKsn());
        assertEquals(Arrays.asList(0x21, 0x21), reader.getHeardCommands());
    }

    @Test
    public void ksnIsEmptyWithoutAHeadset() {
        reader.setKsn(READER_KSN);
        audioManager.setWiredHeadsetOn(false);

        // Without a headset the read returns an empty string at once, with no callback and nothing
        // played.
        assertFalse(controller.isDevicePresent());
        assertEquals("", controller.getCSwiperKsn());
        idle();
        assertEquals(Collections.emptyList(), listener.events);
        assertEquals(Collections.emptyList(), reader.getHeardCommands());
    }

    @Test
    public void ksnWhileASwipeRunsReportsBusy() {
        reader.setKsn(READER_KSN);
        controller.startCSwiper();

        // Unlike starting a swipe during a KSN read, which throws, this returns an empty string
        // and reports error -3 through the listener later.
        assertEquals("", controller.getCSwiperKsn());
        awaitEvent("error:");
        assertTrue(listener.events.contains("error:-3:" + CSwiperController.ERRORMSG_STATEBUSY));
    }

    @Test
    public void ksnWhenTheReaderNeverAnswersReportsTimeout() {
        // With no KSN set, the reader never answers.
        assertEquals("", controller.getCSwiperKsn());
        awaitEvent("error:");
        assertEquals(Collections.singletonList("error:-3:" + CSwiperController.ERRORMSG_COMMTIMEOUT),
                listener.events);
        // The command is played four times before the controller gives up.
        assertEquals(Arrays.asList(0x21, 0x21, 0x21, 0x21), reader.getHeardCommands());
    }

    // ---- a swipe and the state it goes through ----

    @Test
    public void swipeReportsEveryFieldOfTheCard() {
        CardReader.Card card = new CardReader.Card();
        card.formatID = new byte[] {0x3A};
        card.ksn = new byte[] {(byte) 0xFF, (byte) 0xFF, 0x01, 0x02};
        card.track1Length = 0;
        card.track2Length = 37;
        card.track3Length = 104;
        card.maskedPAN = "622202******1234";
        card.encTracks = new byte[] {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
        card.randomNumber = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        card.expiryDate = "2812";
        card.cardHolderName = "ZHANG/SAN";
        reader.setSwipe(CardReader.Swipe.CARD, card);

        controller.startCSwiper();
        awaitEvent("completed:");

        // Byte fields are reported as uppercase hex, so the KSN bytes FF FF 01 02 become FFFF0102.
        assertEquals(Arrays.asList("waitingForDevice", "waitingForSwipe", "swipeDetected",
                "decodingStart", "completed:3A,FFFF0102,1020304050607080,0,37,104,"
                        + "0102030405060708,622202******1234,2812,ZHANG/SAN"), listener.events);
        // The state is read as each callback arrives: recording while waiting for the swipe and
        // after it is detected, decoding at decodingStart, and already idle when the completed
        // callback comes.
        assertEquals(Arrays.asList(CSwiperControllerState.STATE_WAITING_FOR_DEVICE,
                CSwiperControllerState.STATE_RECORDING, CSwiperControllerState.STATE_RECORDING,
                CSwiperControllerState.STATE_DECODING, CSwiperControllerState.STATE_IDLE),
                listener.states);
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        // The swipe's KSN is cached: the reader, which has no KSN of its own, is not asked.
        assertEquals("FFFF0102", controller.getCSwiperKsn());

        // The card goes to the listener alone, not to the system log, byte by byte or as text.
        StringBuilder logged = new StringBuilder();
        // Collects every message Robolectric captured from android.util.Log during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.append(item.msg);
        }
        StringBuilder holderBytes = new StringBuilder();
        // The name's bytes as decimal numbers, each after a space, to catch a log that prints the
        // bytes one by one; ISO 8859-1 gives one byte per character.
        for (byte b : card.cardHolderName.getBytes(StandardCharsets.ISO_8859_1)) {
            holderBytes.append(' ').append(b);
        }
        assertFalse(logged.toString().contains(holderBytes));
        assertFalse(logged.toString().contains(card.cardHolderName));
    }

    @Test
    public void swipeWhileAKsnReadRunsOnAnotherThreadThrows() throws InterruptedException {
        // The KSN read runs on its own thread, so this thread can try a swipe while that read
        // waits for the reader.
        Thread ksnRead = new Thread(controller::getCSwiperKsn);
        ksnRead.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds until the reader has heard the ID command, so the read is under
        // way before the swipe is tried.
        while (reader.getHeardCommands().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        try {
            controller.startCSwiper();
            fail("a swipe was started during a KSN read");
        } catch (IllegalStateException expected) {
        }
        // The reader never answers; without the headset the read ends after its current wait.
        audioManager.setWiredHeadsetOn(false);
        ksnRead.join();
        // Once the read has ended, the controller is back to idle.
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeWithoutAHeadsetReportsNoDevice() {
        audioManager.setWiredHeadsetOn(false);

        controller.startCSwiper();
        idle();
        // Only noDevice arrives, with no waitingForDevice before it.
        assertEquals(Collections.singletonList("noDevice"), listener.events);
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeStartedWhileNotIdleThrows() {
        controller.startCSwiper();
        try {
            controller.startCSwiper();
            fail("a second swipe was started");
        } catch (IllegalStateException expected) {
            assertEquals(CSwiperControllerState.STATE_WAITING_FOR_DEVICE, controller.getCSwiperState());
        }
    }

    @Test
    public void swipeWithTheReadersErrorFlagFails() {
        reader.setSwipe(CardReader.Swipe.ERROR_FLAG, null);

        controller.startCSwiper();
        awaitEvent("decodeError:");
        assertEquals("decodeError:DECODE_SWIPE_FAIL", last(listener.events));
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeTimeoutFrameReportsTimeout() {
        reader.setSwipe(CardReader.Swipe.TIMEOUT, null);

        controller.startCSwiper();
        awaitEvent("timeout");
        // The timeout follows waitingForSwipe directly, with no swipeDetected or decodingStart.
        assertEquals(Arrays.asList("waitingForDevice", "waitingForSwipe", "timeout"), listener.events);
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeWithTwoBrokenRepliesReportsACrcError() {
        CardReader.Card card = new CardReader.Card();
        card.maskedPAN = "4111";
        reader.setSwipe(CardReader.Swipe.BROKEN, card);

        controller.startCSwiper();
        awaitEvent("decodeError:");
        // The error comes after decodingStart, so the broken replies are caught while decoding.
        assertEquals(Arrays.asList("waitingForDevice", "waitingForSwipe", "swipeDetected",
                "decodingStart", "decodeError:DECODE_CRC_ERROR"), listener.events);
    }

    // ---- stopping a swipe ----

    @Test
    public void stopWhileWaitingForTheSwipeInterrupts() {
        controller.startCSwiper();
        awaitEvent("waitingForSwipe");

        controller.stopCSwiper();
        awaitEvent("interrupted");
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());

        // While idle a stop does nothing.
        int events = listener.events.size();
        controller.stopCSwiper();
        idle();
        assertEquals(events, listener.events.size());
    }

    // ---- the headset ----

    @Test
    public void plugAndUnplugAreReportedWithDetectionOn() {
        // With detection on, plug events reach the listener and a plug leaves the volume alone;
        // with detection off, as in the next test, a plug raises the volume to the maximum
        // instead.
        controller.setDetectDeviceChange(true);

        context.sendBroadcast(headsetIntent(1, true, true));
        idle();
        assertEquals(Collections.singletonList("plugged"), listener.events);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Unplugging in the middle of a swipe stops it and restores the saved volume.
        controller.startCSwiper();
        awaitEvent("waitingForSwipe");
        // The unplugged callback comes before the interrupted one.
        context.sendBroadcast(headsetIntent(0, true, true));
        awaitEvent("interrupted");
        assertEquals(Arrays.asList("plugged", "waitingForDevice", "waitingForSwipe", "unplugged",
                "interrupted"), listener.events);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void plugWithDetectionOffRaisesTheVolume() {
        context.sendBroadcast(headsetIntent(1, true, true));
        idle();
        // There is no plug callback with detection off, though the receiver still acts on the
        // broadcast.
        assertEquals(Collections.emptyList(), listener.events);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void headsetBroadcastMissingAnExtraIsIgnored() {
        reader.setKsn(READER_KSN);
        controller.setDetectDeviceChange(true);
        // Fills the KSN cache, which a valid plug broadcast would clear.
        controller.getCSwiperKsn();

        // Each broadcast lacks one extra: first state, then name, then microphone.
        context.sendBroadcast(headsetIntent(null, true, true));
        context.sendBroadcast(headsetIntent(0, false, true));
        context.sendBroadcast(headsetIntent(0, true, false));
        idle();
        assertEquals(Collections.emptyList(), listener.events);
        controller.getCSwiperKsn();
        // Still a single 0x21: none of the three broadcasts cleared the cache.
        assertEquals(Collections.singletonList(0x21), reader.getHeardCommands());
    }

    @Test
    public void orderedMediaButtonBroadcastIsAborted() {
        List<Intent> reachedLater = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // An ordered broadcast goes to its receivers one at a time; this receiver never gets it
        // because the controller's receiver aborts it first.
        filter.setPriority(0);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reachedLater.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        idle();
        assertEquals(Collections.emptyList(), reachedLater);
    }

    // ---- creating and deleting ----

    @Test
    public void deleteRestoresTheVolumeAndUnregistersTheReceiver() {
        // With detection off, this plug raises the volume to the maximum, which the delete must
        // undo.
        context.sendBroadcast(headsetIntent(1, true, true));
        idle();

        controller.deleteCSwiper();
        controller = null;
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After the delete, a plug no longer changes the volume.
        context.sendBroadcast(headsetIntent(1, true, true));
        idle();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void nullArgumentsAreRefused() {
        try {
            new CSwiperController(null, listener);
            fail("null context accepted");
        } catch (NullPointerException expected) {
        }
        try {
            new CSwiperController(context, null);
            fail("null listener accepted");
        } catch (NullPointerException expected) {
        }
    }

    // ---- helpers ----

    private static Intent headsetIntent(Integer state, boolean name, boolean microphone) {
        // Builds the broadcast a wired headset sends. It leaves out state when that is null, and
        // name or microphone when false, so tests can send incomplete ones.
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null) {
            intent.putExtra("state", state);
        }
        if (name) {
            intent.putExtra("name", "h2w");
        }
        if (microphone) {
            intent.putExtra("microphone", 1);
        }
        return intent;
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is where the controller's callbacks
        // reach the Recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 20 seconds, idling the looper on each pass. Any event with the prefix
     * counts, wherever it sits in the list, so waiting again for a prefix already seen returns at
     * once.
     */
    private void awaitEvent(String prefix) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String event : listener.events) {
                if (event.startsWith(prefix)) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the test then fails below.
                break;
            }
        }
        fail("no " + prefix + " among " + listener.events);
    }

    private static String last(List<String> events) {
        // Throws when no event has been recorded.
        return events.get(events.size() - 1);
    }

    /** Records each callback, with its values, and the controller state when it came. */
    private class Recorder implements CSwiperController.CSwiperStateChangedListener {
        final List<String> events = new ArrayList<String>();
        final List<CSwiperControllerState> states = new ArrayList<CSwiperControllerState>();

        private void add(String event) {
            events.add(event);
            // The state at the moment the callback runs, read through the test's controller field.
            states.add(controller.getCSwiperState());
        }

        @Override public void onDevicePlugged() { add("plugged"); }
        @Override public void onDeviceUnplugged() { add("unplugged"); }
        @Override public void onWaitingForDevice() { add("waitingForDevice"); }
        @Override public void onNoDeviceDetected() { add("noDevice"); }
        @Override public void onWaitingForCardSwipe() { add("waitingForSwipe"); }
        @Override public void onCardSwipeDetected() { add("swipeDetected"); }
        @Override public void onDecodingStart() { add("decodingStart"); }
        @Override public void onError(int errorCode, String msg) { add("error:" + errorCode + ":" + msg); }
        @Override public void onInterrupted() { add("interrupted"); }
        @Override public void onTimeout() { add("timeout"); }
        @Override public void onDecodeCompleted(String formatID, String ksn, String encTracks,
                int track1Length, int track2Length, int track3Length, String randomNumber,
                String maskedPAN, String expiryDate, String cardHolderName) {
            // Joins the values with commas in the callback's parameter order, which the completed
            // assertion above spells out.
            add("completed:" + formatID + "," + ksn + "," + encTracks + "," + track1Length + ","
                    + track2Length + "," + track3Length + "," + randomNumber + "," + maskedPAN + ","
                    + expiryDate + "," + cardHolderName);
        }
        @Override public void onDecodeError(CSwiperController.DecodeResult decodeError) {
            add("decodeError:" + decodeError);
        }
    }
}
