/*
 * Callback that receives Android Message objects passed on by a handler.
 */
package app.callbacks;

import android.os.Message;

public interface MessageListener {

    void handleMessage(Message msg);

}
