/*
 * Checks under Robolectric that a NotificationAction keeps all eight constructor values through a
 * Parcel write and read and through clone. It also checks how null values come back from a Parcel.
 */
package app.statusbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {

    /**
     * Writes the action, then rewinds to position 0 so reading starts at the first field. It
     * builds a new instance through CREATOR and recycles the parcel.
     */
    private static NotificationAction roundTrip(NotificationAction action) {
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationAction read = NotificationAction.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelRoundTripAndCloneKeepEveryField() {
        // A mutability flag is given because newer API levels require one when creating a
        // PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        Bundle extras = new Bundle();
        extras.putString("key", "value");
        RemoteInput[] inputs = {new RemoteInput.Builder("answer").setLabel("Answer").build()};
        NotificationAction action = new NotificationAction("Reply", intent, extras, inputs, true, 2, true, 7);

        // The parcel copy and the clone face the same assertions, so both paths must carry every
        // field.
        for (NotificationAction copy : new NotificationAction[] {roundTrip(action), (NotificationAction) action.clone()}) {
            assertEquals("Reply", copy.title.toString());
            assertEquals(intent, copy.actionIntent);
            assertEquals("value", copy.extras.getString("key"));
            assertEquals("answer", copy.remoteInputs[0].getResultKey());
            assertTrue(copy.allowGeneratedReplies);
            assertEquals(2, copy.semanticAction);
            assertTrue(copy.showsUserInterface);
            assertEquals(7, copy.icon);
        }
        NotificationAction clone = (NotificationAction) action.clone();
        // clone gives a new extras Bundle but shares the RemoteInput array itself.
        assertNotSame(extras, clone.extras);
        assertSame(inputs, clone.remoteInputs);
    }

    @Test
    public void missingIntentAndExtrasStayEmptyThroughTheParcel() {
        NotificationAction read = roundTrip(new NotificationAction(null, null, null, null, false, 0, false, 0));
        assertNull(read.title);
        assertNull(read.actionIntent);
        // Null extras come back as an empty Bundle, while the null title, intent and inputs stay
        // null.
        assertTrue(read.extras.isEmpty());
        assertNull(read.remoteInputs);
        assertEquals(0, read.icon);
        assertArrayEquals(new boolean[] {false, false}, new boolean[] {read.allowGeneratedReplies, read.showsUserInterface});
    }
}
