/*
 * A reusable alert dialog whose showing flag, title and message survive activity recreation by
 * being parceled, while the AlertDialog window is rebuilt for each new activity. The owner creates
 * or unparcels it, then calls setActivity, then show and dismiss. Before a restart it calls
 * saveInstance.
 */
package sky.tech.skywalkermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class InfoDialog implements Parcelable {
    /**
     * Null until setActivity runs, so show and dismiss must come after it. It is not written to
     * the parcel.
     */
    private AlertDialog alertDialog;
    private String title;
    private String message;
    private boolean showing = false;

    public static final Creator<InfoDialog> CREATOR = new Creator<InfoDialog>() {
        @Override
        public InfoDialog createFromParcel(Parcel in) {
            return new InfoDialog(in);
        }

        @Override
        public InfoDialog[] newArray(int size) {
            return new InfoDialog[size];
        }
    };

    public InfoDialog() {}

    /**
     * Fields must be read in the order writeToParcel writes them: the flag as an int, then the
     * title, then the message.
     */
    private InfoDialog(Parcel in) {
        showing = in.readInt() != 0;
        title = in.readString();
        message = in.readString();
    }

    /**
     * Builds a fresh AlertDialog bound to the given activity. If the dialog was showing when it
     * was parceled, it is shown again with its saved title and message.
     */
    public void setActivity(Activity activity, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A non-cancelable dialog gets no button and ignores the back key and outside touches, so
        // only a dismiss() call closes it.
        if (true == cancelable) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });
            // Closed with the back key, it is no longer showing either.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showing = false;
                }
            });
        }

        alertDialog = builder.create();

        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(false);

        if (true == showing) {
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);

            alertDialog.show();
        }
    }

    /**
     * Closes the window but keeps showing true, so the next setActivity shows it again.
     */
    public void saveInstance() {
        if (true == showing) {
            alertDialog.dismiss();
        }
    }

    public void show(String title, String message) {
        this.title = title;
        this.message = message;
        showing = true;

        alertDialog.setTitle(this.title);
        alertDialog.setMessage(this.message);

        alertDialog.show();
    }

    public void dismiss() {
        showing = false;

        alertDialog.dismiss();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showing ? 1 : 0);
        dest.writeString(title);
        dest.writeString(message);
    }
}
