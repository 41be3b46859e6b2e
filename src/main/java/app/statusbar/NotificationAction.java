/*
 * Holds the data of one notification action: its title, the intent to fire, icon, extras, reply
 * inputs and flags. It can be written to and rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor must handle the fields in the same order and with the same encodings, because a
 * Parcel is read back strictly in sequence. CREATOR is the entry point the framework uses to
 * rebuild instances.
 */
package app.statusbar;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class NotificationAction implements Parcelable {

    public CharSequence title;
    public PendingIntent actionIntent;
    public boolean allowGeneratedReplies;
    public int icon;
    public Bundle extras;
    public RemoteInput[] remoteInputs;
    public int semanticAction;
    public boolean showsUserInterface;

    @Override
    public Object clone() {
        return new NotificationAction(
          this.title,
          this.actionIntent,
          this.extras != null ? new Bundle(this.extras) : new Bundle(),
          this.remoteInputs,
          this.allowGeneratedReplies,
          this.semanticAction,
          this.showsUserInterface,
          this.icon);
    }

    public NotificationAction(Parcel parcel) {
    this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    // The writer puts a 1 before a present intent and a 0 in its place when the intent is null. On
    // 0 the intent is not read and actionIntent stays null.
    if (parcel.readInt() == 1)
      this.actionIntent = PendingIntent.CREATOR.createFromParcel(parcel);
    this.extras = parcel.readBundle(Bundle.class.getClassLoader());
    this.remoteInputs = parcel.createTypedArray(RemoteInput.CREATOR);
    this.allowGeneratedReplies = parcel.readInt() == 1;
    this.semanticAction = parcel.readInt();
    // Any value other than 1 reads as false, the same decoding used for allowGeneratedReplies.
    if (parcel.readInt() == 1) {
      this.showsUserInterface = true;
    } else {
      this.showsUserInterface = false;
    } 
    this.icon = parcel.readInt();
  }

    public NotificationAction(CharSequence title, PendingIntent actionIntent, Bundle extras, RemoteInput[] remoteInputs, boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface, int icon) {
    this.title = title;
    this.actionIntent = actionIntent;
    // Replacing a null extras with an empty Bundle means this constructor and clone never leave
    // extras null.
    if (extras != null) {
      this.extras = extras;
    } else {
      this.extras = new Bundle();
    } 
    this.remoteInputs = remoteInputs;
    this.allowGeneratedReplies = allowGeneratedReplies;
    this.semanticAction = semanticAction;
    this.showsUserInterface = showsUserInterface;
    this.icon = icon;
  }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    TextUtils.writeToParcel(this.title, parcel, flags);
    // A presence flag precedes the intent so the reader knows whether intent bytes follow.
    if (this.actionIntent != null) {
      parcel.writeInt(1);
      this.actionIntent.writeToParcel(parcel, flags);
    } else {
      parcel.writeInt(0);
    } 
    parcel.writeBundle(this.extras);
    parcel.writeTypedArray(this.remoteInputs, flags);
    parcel.writeInt(this.allowGeneratedReplies ? 1 : 0);
    parcel.writeInt(this.semanticAction);
    parcel.writeInt(this.showsUserInterface ? 1 : 0);
    parcel.writeInt(this.icon);
  }

  /**
   * The framework uses this to turn a Parcel back into an instance and to allocate typed arrays
   * when reading.
   */
  public static final Creator<NotificationAction> CREATOR =
    new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel parcel) {
          return new NotificationAction(parcel);
        }
        
        @Override
        public NotificationAction[] newArray(int size) {
          return new NotificationAction[size];
        }
      };
}
