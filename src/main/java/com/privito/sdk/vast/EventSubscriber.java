/*
 * Callback that EventManager invokes on its executor thread for each matching published event.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;

public interface EventSubscriber {
    void onReceive(Context context, String action, Bundle extras);
}
