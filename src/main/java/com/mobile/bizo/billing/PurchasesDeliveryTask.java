/*
 * Delivers the combined in-app and subscription purchase list to the waiting callback on the UI
 * thread; SubsQueryListener posts it only when a callback exists.
 */
package com.mobile.bizo.billing;

class PurchasesDeliveryTask implements Runnable {

    final SubsQueryListener subsListener;

    PurchasesDeliveryTask(SubsQueryListener subsListener) {
        this.subsListener = subsListener;
    }

    @Override
    public void run() {
        subsListener.inAppListener.callback.onPurchasesQueried(subsListener.inAppListener.purchases);
    }
}
