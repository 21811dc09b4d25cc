/*
 * Plain data for one purchase choice: texts, an enabled flag, two sort keys, a formatted price and
 * a Runnable to run on selection.
 */
package com.solvelin.appsupport.adapter.item;

public class PurchaseOption {
	public String title;
	public String subtitle;
	public boolean enabled;
	public int sortOrder1;
	public long sortOrder2;
	public String formattedPrice;
	public Runnable onSelectedListener;

	@Override
	public String toString() {
		return "PurchaseOption{" +
				"title='" + title + '\'' +
				", formattedPrice='" + formattedPrice + '\'' +
				'}';
	}
}
