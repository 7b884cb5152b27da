/*
 * An ExView built with all three constructor arguments null.
 */
package com.telvivan.internal;

final class PetitBannerView extends ExView {
	protected PetitBannerView() {
		super(null,null,null);
	}
}
