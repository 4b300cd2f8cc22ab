/*
 * Adapts a one-argument callback to BillingController.handleRequestPurchases, passing the restore
 * flag and billing service fixed at construction.
 */
package yo.lib.mp.model.billing;

import app.callback.Callback2;

import kotlin.Unit;

import store.BillingService;

// Forwards the purchase request result to BillingController.
public final class BillingResultAdapter implements Callback2 {
    public final boolean restore;
    private final BillingService service;

    public BillingResultAdapter(boolean restore, BillingService service) {
        this.restore = restore;
        this.service = service;
    }

    @Override
    public final Object invoke(Object obj) {
        // The callback argument must be a Boolean, or the cast throws ClassCastException.
        BillingController.handleRequestPurchases(restore, service, (Boolean) obj);
        return Unit.INSTANCE;
    }
}
