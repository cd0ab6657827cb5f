/*
 * Receives the result of a PromoCheckTask after its toast is shown.
 */
package com.obvatia.config;

public interface PromoCheckListener {

    public void onPromoCheckCompleted(boolean success);
}
