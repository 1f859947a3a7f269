/*
 * Pairs a price amount with a currency code. Equality and hashing use both fields.
 */
package com.ixtenix.talkingfriends.billing;

import android.support.annotation.NonNull;

public class PricePair {
    private String priceCurrency;
    /**
     * A boxed Float, so the no-arg constructor leaves it null.
     */
    private Float priceAmount;

    public PricePair() {}

    public PricePair(float priceAmount, String priceCurrency) {
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
    }

    public String getCurrency() {
        return priceCurrency;
    }

    public Float getAmount() {
        return priceAmount;
    }
    
    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PricePair pricePair = (PricePair) o;
		// Requires both fields to be set on this instance; one built with the no-arg constructor
		// has null fields here.
		if (!priceAmount.equals(pricePair.priceAmount) || !priceCurrency.equals(pricePair.priceCurrency))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Combines the two hashes as amount hash × 31 + currency hash, matching the two fields
		// equals compares.
		return priceAmount.hashCode() * 31 + priceCurrency.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PricePair{");
		sb.append("priceAmount=").append(priceAmount);
		sb.append(", priceCurrency='").append(priceCurrency).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
